/*
 * Holds a single string constant, reachable as Manifest.permission.C2D_MESSAGE, that names a
 * C2D_MESSAGE permission.
 */
package com.ibm.iot.maximoanywhere.workexecution;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ibm.iot.maximoanywhere.workexecution.permission.C2D_MESSAGE";
    }
}
