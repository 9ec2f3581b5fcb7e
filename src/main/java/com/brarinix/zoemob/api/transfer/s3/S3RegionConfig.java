package com.brarinix.zoemob.api.transfer.s3;

import com.amazonaws.regions.Regions;

/**
 * Both names resolve to US_EAST_1; S3Clients reads them when first building its clients.
 */
public final class S3RegionConfig
{
    public static final String cognitoRegionName = Regions.US_EAST_1.getName();

    public static final String s3RegionName = Regions.US_EAST_1.getName();
}
