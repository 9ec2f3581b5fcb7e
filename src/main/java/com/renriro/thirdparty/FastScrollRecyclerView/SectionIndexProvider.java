/*
 * Supplies the map from section label to first adapter position that the fast-scroll view reads
 * when loading sections and handling touches.
 */
package com.renriro.thirdparty.FastScrollRecyclerView;

import java.util.HashMap;

public interface SectionIndexProvider {
    HashMap<String, Integer> getSectionPositions();
}
