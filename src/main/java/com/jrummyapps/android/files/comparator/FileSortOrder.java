package com.jrummyapps.android.files.comparator;

/**
 * Implemented by the file comparators, whose sort orders are the codes 0-7: name ascending and
 * descending, date oldest and newest, size smallest and largest, extension ascending and
 * descending.
 */
public interface FileSortOrder {
}
