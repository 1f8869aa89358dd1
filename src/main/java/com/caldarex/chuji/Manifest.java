/*
 * Holds the app's permission names as string constants, one custom permission and one platform
 * permission.
 */
package com.caldarex.chuji;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.caldarex.chuji.permission.JPUSH_MESSAGE";

        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
