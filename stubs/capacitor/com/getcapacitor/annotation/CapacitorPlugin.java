/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * Names a plugin class for the Bridge.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name the page calls the plugin by. */
    String name();
}
