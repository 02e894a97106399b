/*
 * Declares a package-private callback with a single no-argument onCall method.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

interface OnListener{
    void onCall();
}
