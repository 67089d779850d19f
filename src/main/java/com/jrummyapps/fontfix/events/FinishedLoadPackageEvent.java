package com.jrummyapps.fontfix.events;

/**
 * Posted when a font pack's fonts are downloaded.
 */
public class FinishedLoadPackageEvent {
}
