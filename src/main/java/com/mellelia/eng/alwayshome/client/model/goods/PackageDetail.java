/*
 * Data model for a traffic package: its name, flow amount, price and remark.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

public class PackageDetail {
    public String name;
    public double flow;// 流量
    public double price;
    public String remark;
}
