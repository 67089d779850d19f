package com.jrummyapps.fontfix.activities;

import com.jrummyapps.fontfix.activities.base.BaseFontListActivity;

/**
 * The launcher screen: the font list.
 */
public class FontListActivity extends BaseFontListActivity {
}
