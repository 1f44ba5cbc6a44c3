/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.adcolony.unityplugin;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.homagames.pvz2.permission.C2D_MESSAGE";
    }
}
