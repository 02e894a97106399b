/*
 * Response model wrapping a single PackageDetail under package_plan.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;

public class PackageInfo extends BaseHttpResponse {
    public PackageDetail package_plan;
}
