package com.mellelia.eng.alwayshome.client.model.usage;

/**
 * Traffic of one chart, in MB per slot (24 hours, 7 days or 31 days).
 */
public class UsageData {
    /**
     * One value per slot, so the length is the chart's slot count: 24, 7 or 31.
     */
    public float[] download;
    public float[] upload;
}
