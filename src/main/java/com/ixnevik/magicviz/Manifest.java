/*
 * Defines one permission name string constant under a nested permission class.
 */
package com.ixnevik.magicviz;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.ixnevik.magicviz.permission.JPUSH_MESSAGE";
    }
}
