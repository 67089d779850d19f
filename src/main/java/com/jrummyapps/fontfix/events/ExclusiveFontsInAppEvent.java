package com.jrummyapps.fontfix.events;

/**
 * Posted when the exclusive fonts were bought in the app.
 */
public class ExclusiveFontsInAppEvent {
}
