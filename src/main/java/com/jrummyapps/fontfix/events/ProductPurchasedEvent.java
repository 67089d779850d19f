package com.jrummyapps.fontfix.events;

/**
 * Posted when a product was bought.
 */
public class ProductPurchasedEvent {
}
