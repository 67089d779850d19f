package com.jrummyapps.fontfix.events;

/**
 * Asks the font list to load the catalogue again.
 */
public class RequestReloadFontsEvent {
}
