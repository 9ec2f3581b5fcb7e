/*
 * Final visit-details type that adds nothing to VisitDetailsBase.
 */
package com.brarinix.zoemob.api.db;

public final class VisitDetails extends VisitDetailsBase {

}
