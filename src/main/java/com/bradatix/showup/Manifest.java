/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.bradatix.showup;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bradatix.showup.permission.C2D_MESSAGE";
    }
}
