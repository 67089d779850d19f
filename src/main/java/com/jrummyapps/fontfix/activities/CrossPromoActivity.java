/*
 * Lists app names from one string array. A tap opens the store listing for the package at the same
 * index in a second array. When the device has no activity that handles the store intent, the tap
 * does nothing.
 */
package com.jrummyapps.fontfix.activities;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jrummyapps.android.util.Intents;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.base.BaseActivity;

/**
 * The developers' other apps; a tap opens the app's store listing.
 */
public class CrossPromoActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.more_apps);
    final String[] packages = getResources().getStringArray(R.array.cross_promo_packages);
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.cross_promo_apps)));
    list.setOnItemClickListener((parent, view, position, id) -> {
      try {
        // The two arrays must stay in the same order, and the package array must be at least as
        // long as the names, or a tap maps to the wrong package or overruns the array.
        startActivity(Intents.newAppStoreIntent(packages[position]));
      } catch (ActivityNotFoundException ignored) {
        // no store on the device
      }
    });
    setContentView(list);
  }
}
