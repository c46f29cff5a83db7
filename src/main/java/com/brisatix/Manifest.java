/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.brisatix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brisatix.permission.C2D_MESSAGE";
    }
}
