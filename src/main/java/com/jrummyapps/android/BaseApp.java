package com.jrummyapps.android;

import android.app.Application;

/**
 * Base Application of the library modules.
 */
public class BaseApp extends Application {
}
