/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * Shows the page in a WebView, creates and loads the registered plugins, and runs the page's
 * calls on their @PluginMethod methods.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(final Activity activity, final List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        activity.setContentView(webView);
        for (final Class<? extends Plugin> type : pluginClasses) {
            try {
                final Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
        }
        for (final Plugin plugin : plugins.values()) {
            plugin.load();
        }
        // The folder saved for this start, else the packaged page.
        final String saved = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", "");
        if (saved.isEmpty()) {
            setServerAssetPath("public");
        } else {
            setServerBasePath(saved);
        }
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(final String name) {
        return plugins.get(name);
    }

    /** Serves index.html of a folder on disk. */
    public void setServerBasePath(final String path) {
        webView.loadUrl(new File(path, "index.html").toURI().toString());
    }

    /** Serves index.html of a folder in the packaged assets. */
    public void setServerAssetPath(final String path) {
        webView.loadUrl("file:///android_asset/" + path + "/index.html");
    }

    /** A call from the page; an unknown plugin or method, or one that throws, rejects it. */
    public void callPluginMethod(final String pluginName, final String methodName, final PluginCall call) {
        final Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject(pluginName + " is not implemented");
            return;
        }
        try {
            final Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    void onResume() {
        for (final Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onPause() {
        for (final Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onDestroy() {
        for (final Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
