/*
 * Exposes this package's custom permission name as a string constant.
 */
package com.melroren.towergame.egame;

public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}
