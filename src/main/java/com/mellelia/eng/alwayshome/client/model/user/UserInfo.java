package com.mellelia.eng.alwayshome.client.model.user;

import java.io.Serializable;

/**
 * The account's credentials as the server names them.
 */
public class UserInfo implements Serializable {
    /**
     * Named as the server's JSON keys; keep these names.
     */
    public String username;
    public String password;
}
