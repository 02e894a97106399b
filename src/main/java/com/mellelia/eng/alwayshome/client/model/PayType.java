/*
 * String constants naming the payment methods PayPal, AppleIAP, Free_Trial and Alipay.
 */
package com.mellelia.eng.alwayshome.client.model;

public class PayType {
    public static final String PayPal = "PayPal";
    public static final String AppleIAP = "AppleIAP";
    public static final String Free_Trial = "Free_Trial";
    public static final String Alipay = "Alipay";
}
