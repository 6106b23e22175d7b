/*
 * Holds the C2D_MESSAGE permission name as a constant in a nested class.
 */
package com.dranonix.niso;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.epicactiononline.ffxv.ane.permission.C2D_MESSAGE";
    }
}
