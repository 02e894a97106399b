/*
 * Response model wrapping a single PlanDetail under plan_detail.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;

public class PlanInfo extends BaseHttpResponse {
    public PlanDetail plan_detail;
}
