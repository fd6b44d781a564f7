/*
 * Holds a single integer constant for the native layer; the class cannot be instantiated.
 */
package com.telbenia.test;

/** Native-layer version. */
public final class NativeVersion {
    public static final int VALUE = 4;
    private NativeVersion() {}
}
