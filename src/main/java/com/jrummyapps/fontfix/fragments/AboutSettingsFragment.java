/*
 * Builds the About settings screen from an XML preference resource. A single handler receives
 * every preference click and compares the clicked object against stored field references. Most
 * entries log an analytics event and open a web page, a store listing or an activity, ignoring
 * ActivityNotFoundException when nothing can handle the intent. Privacy entries go to Ivory_Java's
 * consent helper, and contact-us builds support metadata from owned purchases and the Ivory user
 * ID. Seven taps on the version entry trigger an easter egg, handled by the activity, the
 * application or a local fallback that rewrites visible text.
 */
package com.jrummyapps.fontfix.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.preferences.activities.OpenSourceLibrariesActivity;
import com.jrummyapps.android.preferences.fragments.AboutPreferenceFragment;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.radiant.tinting.EdgeEffectTint;
import com.jrummyapps.android.util.Intents;
import com.jrummyapps.android.util.Sites;
import com.jrummyapps.android.util.Views;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.PrivacyCenterActivity;
import com.jrummyapps.fontfix.utils.Monetize;
import com.torverel.ivorysdk.core.Ivory_Java;

import io.torverel.commons.android.MM_SupportHelper;

public class AboutSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

  private static final String SUPPORT_EMAIL = "support@contact.example";
  private static final String CREATIVE_FABRICA_LICENSE_URL = "https://www.creativefabrica.com/single-sales-license/";

  /**
   * Held so onPreferenceClick can match the clicked preference by reference; each one is set in
   * onCreate from its key.
   */
  private Preference prefCopyright;
  private Preference prefVersion;
  private Preference prefRateApp;
  private Preference prefOpenSourceLicenses;
  private Preference prefPrivacyPolicy;
  private Preference prefTermsOfService;
  private Preference prefPrivacyCenter;
  private Preference prefCreativeFabricaLicense;
  private Preference prefContactUs;
  private Preference prefHelpAndFaq;

  /**
   * Counts version taps since the last easter egg. It is an instance field that is not saved, so a
   * recreated fragment starts again at zero.
   */
  private int numTimesVersionClicked;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.prefs_settings_about);

    // Each key must exist in prefs_settings_about; otherwise findPreference returns null and the
    // listener calls below throw.
    prefCopyright = findPreference("copyright");
    prefVersion = findPreference("version");
    prefRateApp = findPreference("rate_the_app");
    prefOpenSourceLicenses = findPreference("open_source_licenses");
    prefPrivacyPolicy = findPreference("privacy_policy");
    prefTermsOfService = findPreference("terms_of_service");
    prefPrivacyCenter = findPreference("privacy_center");
    prefCreativeFabricaLicense = findPreference("creative_fabrica_license");
    prefContactUs = findPreference("contact_us");
    prefHelpAndFaq = findPreference("help_and_faq");

    prefVersion.setSummary(App.getPackageInfo().versionName);
    // The privacy center title comes from the consent helper at runtime rather than from the XML.
    prefPrivacyCenter.setTitle(Ivory_Java.ConsentHelper.GetPrivacyCenterText());

    prefCopyright.setOnPreferenceClickListener(this);
    prefVersion.setOnPreferenceClickListener(this);
    prefRateApp.setOnPreferenceClickListener(this);
    prefOpenSourceLicenses.setOnPreferenceClickListener(this);
    prefPrivacyPolicy.setOnPreferenceClickListener(this);
    prefTermsOfService.setOnPreferenceClickListener(this);
    prefPrivacyCenter.setOnPreferenceClickListener(this);
    prefCreativeFabricaLicense.setOnPreferenceClickListener(this);
    prefContactUs.setOnPreferenceClickListener(this);
    prefHelpAndFaq.setOnPreferenceClickListener(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // getView can be null and the list can be absent, so both are checked before tinting the
    // overscroll glow.
    if (getView() != null) {
      //noinspection ConstantConditions
      ListView listView = getView().findViewById(android.R.id.list);
      if (listView != null) {
        EdgeEffectTint.setEdgeGlowColor(listView, ContextCompat.getColor(getActivity(), R.color.about_primary_color));
      }
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Matching is by identity against the fields set in onCreate.
    if (preference == prefCopyright) {
      try {
        Analytics.log("preference_website");
        startActivity(Intents.newOpenWebBrowserIntent(Sites.WEBSITE()));
      } catch (ActivityNotFoundException ignored) {
      }
    } else if (preference == prefVersion) {
      onVersionPreferenceClicked();
    } else if (preference == prefRateApp) {
      try {
        Analytics.log("preference_rate_5_stars");
        startActivity(Intents.newAppStoreIntent(getActivity().getPackageName()));
      } catch (ActivityNotFoundException ignore) {
      }
    } else if (preference == prefOpenSourceLicenses) {
      Analytics.log("preference_open_source_libraries");
      startActivity(new Intent(getActivity(), OpenSourceLibrariesActivity.class));
    } else if (preference == prefPrivacyPolicy) {
      Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
    } else if (preference == prefTermsOfService) {
      try {
        Analytics.log("preference_terms_of_service");
        startActivity(Intents.newOpenWebBrowserIntent(Sites.TERMS_OF_SERVICE()));
      } catch (ActivityNotFoundException ignore) {
      }
    } else if (preference == prefPrivacyCenter) {
      startActivity(new Intent(getActivity(), PrivacyCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    } else if (preference == prefCreativeFabricaLicense) {
      try {
        Analytics.log("preference_creative_fabrica");
        startActivity(Intents.newOpenWebBrowserIntent(CREATIVE_FABRICA_LICENSE_URL));
      } catch (ActivityNotFoundException ignore) {
      }
    } else if (preference == prefContactUs) {
      // The metadata carries the app name, the owned purchases and the Ivory user ID; the third
      // argument is passed as null.
      MM_SupportHelper.MM_SupportMetadata metadata = new MM_SupportHelper.MM_SupportMetadata("FontFix", Monetize.getOwnedPurchases(), null, Ivory_Java.Instance.UserProfile.GetUserId());
      MM_SupportHelper.contactSupport(getActivity(), SUPPORT_EMAIL, metadata);
    } else if (preference == prefHelpAndFaq) {
      try {
        startActivity(Intents.newOpenWebBrowserIntent("https://help.example/hc/en-us"));
      } catch (ActivityNotFoundException ignore) {
      }
    } else {
      // Preferences not matched above return false; every matched branch returns true.
      return false;
    }
    return true;
  }

  protected void onVersionPreferenceClicked() {
    // The counter resets to zero on the seventh tap, so taps 7, 14, 21 and so on each trigger the
    // egg.
    numTimesVersionClicked++;
    if (numTimesVersionClicked == 7) {
      System.out.println("⊂(▀¯▀⊂)");
      numTimesVersionClicked = 0;
      // The count is persisted. A value of 1 or less logs the unlock event; higher values log the
      // repeat-click event.
      int numTimesEasterEggUnlocked = Prefs.getInstance().increment("easter_egg_count");
      if (numTimesEasterEggUnlocked <= 1) {
        Analytics.log("preference_unlocked_easter_egg");
      } else {
        Analytics.log("preference_clicked_easter_egg");
      }
      // An activity callback takes precedence over an application callback. Only when neither
      // implements EasterEggCallback is the screen emojified.
      if (getActivity() instanceof AboutPreferenceFragment.EasterEggCallback) {
        ((AboutPreferenceFragment.EasterEggCallback) getActivity()).onRequestEgg(getActivity(), numTimesEasterEggUnlocked);
      } else if (getActivity().getApplication() instanceof AboutPreferenceFragment.EasterEggCallback) {
        ((AboutPreferenceFragment.EasterEggCallback) getActivity().getApplication()).onRequestEgg(getActivity(), numTimesEasterEggUnlocked);
      } else {
        emojify(Views.getRootView(getActivity()));
      }
    }
  }

  /**
   * Walks the view tree depth first and replaces every non-whitespace character in each TextView
   * with an emoji. The tag records the emoji used last. A view tagged with the egg gets the other
   * emoji, and any other view gets the egg, so repeated passes alternate. For example, "Version"
   * becomes seven eggs, then seven of the other emoji.
   */
  private void emojify(ViewGroup viewGroup) {
    for (int i = 0; i < viewGroup.getChildCount(); i++) {
      View child = viewGroup.getChildAt(i);
      if (child instanceof ViewGroup) {
        emojify((ViewGroup) child);
      } else if (child instanceof TextView) {
        TextView textView = (TextView) child;
        String emoji = "🥚";
        if ("🥚".equals(textView.getTag())) {
          emoji = "💩";
        }
        textView.setTag(emoji);
        // \S matches any non-whitespace character, so spaces and line breaks stay in place and the
        // text keeps its layout.
        String newLabel = textView.getText().toString().replaceAll("\\S", emoji);
        textView.setText(newLabel);
      }
    }
  }

}
