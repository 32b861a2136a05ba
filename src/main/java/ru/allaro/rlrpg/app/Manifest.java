/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package ru.allaro.rlrpg.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.allaro.rlrpg.app.permission.C2D_MESSAGE";
    }
}
