/*
 * Lists the entries of the open_source_libraries string array, one per row, in a plain ListView
 * built in code, under the open-source licences title.
 */
package com.jrummyapps.android.preferences.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jrummyapps.android.common.R;

/**
 * The open-source libraries the app ships, with their licences (from the string-array
 * open_source_libraries).
 */
public class OpenSourceLibrariesActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.open_source_licenses);
    ListView list = new ListView(this);
    // Each array entry becomes one row's text through the platform's one-line list item layout; no
    // click listener is set, so the rows only display.
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
        getResources().getStringArray(R.array.open_source_libraries)));
    setContentView(list);
  }
}
