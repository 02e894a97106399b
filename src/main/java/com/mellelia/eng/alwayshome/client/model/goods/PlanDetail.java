/*
 * Serializable subscription plan with its id, pid, name, price, scope, remark, duration, monthly
 * and extra flow, speed limit and device limit.
 */
package com.mellelia.eng.alwayshome.client.model.goods;

import java.io.Serializable;

public class PlanDetail implements Serializable {
    public int id;
    public String pid;
    public String name;

    public double price;
    public String plan_scope;
    public String remark;
    public String duration;

    public double month_flow; // 每月流量
    public double extra_flow;  // 赠送流量
    public int speed_limit;
    public int device_number_limit;

    /**
     * Prints name, plan_scope, remark, both flows and both limits as one key:value pair per line,
     * leaving out id, pid, price and duration; a null string field prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("name:").append(name);
        sBuilder.append("\nplan_scope:").append(plan_scope);

        sBuilder.append("\nremark:").append(remark);

        sBuilder.append("\nmonth_flow:").append(month_flow);
        sBuilder.append("\nextra_flow:").append(extra_flow);
        sBuilder.append("\nspeed_limit:").append(speed_limit);
        sBuilder.append("\ndevice_number_limit:").append(device_number_limit);

        return sBuilder.toString();
    }
}
