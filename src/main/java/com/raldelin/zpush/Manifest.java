package com.raldelin.zpush;

/**
 * Holds permission names as constants, in the nested layout of android.Manifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission that grants receiving push messages 
         */
        public static final String C2D_MESSAGE = "com.raldelin.zpush.permission.C2D_MESSAGE";
    }
}
