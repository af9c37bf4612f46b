/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package com.normera.mutepro;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE = "com.normera.mutepro.permission.MAPS_RECEIVE";
    }
}
