/*
 * Builds a padded vertical layout in code with a consent switch and a line showing the user's id,
 * both read from the Ivory SDK. Turning the switch writes the new consent back through SetUserData
 * under "has_gdpr_consent".
 */
package com.jrummyapps.fontfix.activities;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.base.BaseActivity;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

/**
 * The privacy choices the Ivory SDK keeps: the consent to personalised ads and analytics, which
 * can be given or taken back here, and the user's id.
 */
public class PrivacyCenterActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(Ivory_Java.ConsentHelper.GetPrivacyCenterText());
    int padding = ResUtils.dpToPx(16f);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(padding, padding, padding, padding);

    Switch consent = new Switch(this);
    consent.setId(R.id.privacy_consent);
    consent.setText(R.string.privacy_consent);
    // The stored consent is set before the listener is attached, so filling in the first state
    // does not write it back to the SDK.
    consent.setChecked(PlatformHelper.Instance.HasGDPRConsent());
    consent.setOnCheckedChangeListener((CompoundButton button, boolean checked) ->
        PlatformHelper.Instance.SetUserData("has_gdpr_consent", checked));
    layout.addView(consent);

    TextView userId = new TextView(this);
    userId.setPadding(0, padding, 0, 0);
    userId.setText(getString(R.string.privacy_user_id, Ivory_Java.Instance.UserProfile.GetUserId()));
    layout.addView(userId);
    setContentView(layout);
  }
}
