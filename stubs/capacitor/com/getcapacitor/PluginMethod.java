/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * Marks the plugin methods that the page may call through the Bridge.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {}
