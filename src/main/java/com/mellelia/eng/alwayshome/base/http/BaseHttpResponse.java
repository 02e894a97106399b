/*
 * Common body shape; BaseHttpCallback treats a code of 0 as success.
 */
package com.mellelia.eng.alwayshome.base.http;

public class BaseHttpResponse<T> {
    public int code;
    public String error;
    public T data;
}
