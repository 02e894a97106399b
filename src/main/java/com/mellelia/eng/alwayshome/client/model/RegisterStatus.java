/*
 * Response model holding a single is_register flag.
 */
package com.mellelia.eng.alwayshome.client.model;

public class RegisterStatus {
    public boolean is_register;
}
