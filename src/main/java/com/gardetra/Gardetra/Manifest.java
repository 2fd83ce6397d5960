/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.gardetra.Gardetra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gardetra.Gardetra.permission.C2D_MESSAGE";
    }
}
