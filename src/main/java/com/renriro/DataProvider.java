/*
 * Data provider with no members of its own, so everything comes from ZmDataProvider.
 */
package com.renriro;

import com.brarinix.zoemob.api.data.providers.ZmDataProvider;

public class DataProvider extends ZmDataProvider {
}
