/*
 * Response model carrying four page strings and a total page count, all held as strings.
 */
package com.mellelia.eng.alwayshome.client.model;

import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;

public class GuidPage extends BaseHttpResponse {
    public String page1;
    public String page2;
    public String page3;
    public String page4;
    public String total_pages;

}
