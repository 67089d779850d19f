/*
 * Previews a font, either a catalogue FontInfo with a chosen variant or, when no FontInfo extra is
 * given, a local file passed under EXTRA_FILE. For a catalogue font the variant keys, sorted by
 * weight class, fill a spinner. Each chosen variant goes through load, which downloads its file on
 * a Worker and hands it to show. For a local file the spinner is hidden and show runs at once.
 * show applies the typeface and enables the install button, which passes the current font, file,
 * name and variant to FontInstallDialog.
 */
package com.jrummyapps.fontfix.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.base.BaseActivity;
import com.jrummyapps.fontfix.dialogs.FontInstallDialog;
import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontUtils;
import com.jrummyapps.fontfix.utils.PackageFontsDownloader;
import com.jrummyapps.fontfix.work.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Shows sample text in a font, a catalogue font's variant (its file downloaded when missing) or a
 * local font file ("com.jrummyapps.FILE"), with the action to install it.
 */
public class FontPreviewActivity extends BaseActivity {

  public static final String EXTRA_FILE = "com.jrummyapps.FILE";

  public static void openPreview(Activity activity, FontInfo fontInfo, String variant) {
    activity.startActivity(new Intent(activity, FontPreviewActivity.class)
        .putExtra("font_info", fontInfo)
        .putExtra("variant", variant));
  }

  private FontInfo fontInfo;
  private String variant;
  private LocalFile fontFile;
  private String fontName;
  private TextView nameView;
  private TextView sampleView;
  private Button installButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_font_preview);
    nameView = findViewById(R.id.font_name);
    sampleView = findViewById(R.id.sample);
    installButton = findViewById(R.id.install);
    Spinner variants = findViewById(R.id.variants);
    // The listener reads the fields when tapped, not when set, so it gets the latest variant and
    // file. The button stays disabled until show succeeds.
    installButton.setOnClickListener(v -> FontInstallDialog.show(this, fontInfo,
        fontInfo != null ? new FontDetails(variant) : null, fontFile, fontName, variant));

    fontInfo = (FontInfo) getIntent().getSerializableExtra("font_info");
    if (fontInfo == null) {
      LocalFile file = getIntent().getParcelableExtra(EXTRA_FILE);
      try {
        // The name comes from the font's own name table. When the file cannot be parsed, the file
        // name is used instead.
        fontName = TTFFile.open(file).getFullName();
      } catch (IOException e) {
        fontName = file.getName();
      }
      variants.setVisibility(View.GONE);
      show(file);
      return;
    }

    fontName = fontInfo.name;
    final List<String> keys = new ArrayList<>(fontInfo.variants.keySet());
    keys.sort(Comparator.comparingInt(FontUtils::getWeightClass));
    List<String> labels = new ArrayList<>();
    for (String key : keys) {
      // The weight's display name gets " Italic" added when the key ends with "italic". labels
      // stays index-aligned with keys, which the spinner positions rely on.
      labels.add(FontUtils.getVariantDisplayName(FontUtils.getWeightClass(key)) + (key.endsWith("italic") ? " Italic" : ""));
    }
    variants.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
    String start = getIntent().getStringExtra("variant");
    // indexOf gives -1 when the variant extra is missing or unknown, so the first (lightest)
    // variant is chosen.
    variants.setSelection(Math.max(0, keys.indexOf(start)));
    variants.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // This skips reloading the variant already being shown, for example when the spinner
        // reports its first selection after the load below.
        if (!keys.get(position).equals(variant)) {
          load(keys.get(position));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    load(keys.get(variants.getSelectedItemPosition()));
  }

  private void load(final String variant) {
    // The field is set before the download starts, so the completion check can tell whether the
    // user has switched variants in the meantime.
    this.variant = variant;
    // Disabled while loading, so install cannot pick up the previous variant's file, which
    // fontFile still holds.
    installButton.setEnabled(false);
    nameView.setText(fontName);
    final LocalFile file = fontInfo.getFontFile(variant);
    new Worker<LocalFile>() {
      @Override
      public LocalFile execute() throws IOException {
        PackageFontsDownloader.download(fontInfo, variant, file);
        return file;
      }
    }.setOnCompleteListener((result, error) -> {
      if (error != null) {
        Toasts.show(R.string.download_unsuccessful);
      } else if (variant.equals(this.variant)) {
        show(result);
      }
    }).runInBackground();
  }

  private void show(LocalFile file) {
    fontFile = file;
    nameView.setText(fontName);
    try {
      // createFromFile gives the default typeface for a file that is no font, so it is parsed first
      TTFFile.open(file);
      Typeface typeface = Typeface.createFromFile(file);
      nameView.setTypeface(typeface);
      sampleView.setTypeface(typeface);
      installButton.setEnabled(true);
    } catch (IOException | RuntimeException e) {
      Toasts.show(R.string.message_invalid_font);
    }
  }
}
