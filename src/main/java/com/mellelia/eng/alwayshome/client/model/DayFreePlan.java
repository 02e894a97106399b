/*
 * Data model for a free plan entry: its id, whether it is used, and its free hours.
 */
package com.mellelia.eng.alwayshome.client.model;

public class DayFreePlan {
    public String plan_id;
    public boolean used;
    public int free_hours;
}
