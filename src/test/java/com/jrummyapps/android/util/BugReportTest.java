/*
 * Checks that BugReport builds a multi-attachment send intent carrying its address, subject and
 * attachment URIs, both with the builder's defaults and with them overridden, and that
 * getDebugInfo fills its app and screen rows under Robolectric.
 */
package com.jrummyapps.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jrummyapps.android.app.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

  @Before
  public void setUp() {
    App.init(RuntimeEnvironment.getApplication());
  }

  @Test
  public void createIntentCarriesAddressSubjectAndAttachments() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // With only subject and body set, the builder falls back to the support address and attaches
    // the logs and the info file.
    Intent intent = BugReport.newBuilder(activity).subject("Crash").body("It broke").build().createIntent();
    assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
    assertEquals(Sites.SUPPORT_EMAIL(), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Crash", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    ArrayList<Uri> attachments = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    File logs = new File(BugReport.BUG_REPORT_DIR, "logcat.txt");
    // The logs are attached only where they could be written (this machine may have no logcat).
    assertEquals(logs.exists() ? 2 : 1, attachments.size());
    // The info file is the last attachment whether or not the log file was written before it.
    Uri info = attachments.get(attachments.size() - 1);
    assertTrue(info.getPath().endsWith("bugreport/info.txt"));
    assertTrue(new File(BugReport.BUG_REPORT_DIR, "info.txt").length() > 0);

    intent = BugReport.newBuilder(activity).emailAddress("me@example.com").includeLogs(false).includeInfo(false).build().createIntent();
    assertEquals("me@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // Turning both attachments off leaves an empty stream list rather than none, and with no
    // subject the package name goes into the bracketed default.
    assertEquals(String.format("[BUG_REPORT][%s]", activity.getPackageName()), intent.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
  }

  @Test
  public void debugInfoNamesTheAppAndScreen() {
    // Robolectric strips "final" from Build's fields, which getBuildInfo requires, so only the
    // app's own rows are there under this host.
    Map<String, String> debug = BugReport.getDebugInfo();
    assertEquals("5.5.0", debug.get("Version name"));
    assertEquals("45026", debug.get("Version code"));
    // The density row ends with the dpi value and, in brackets, the same bucket DeviceUtils
    // reports.
    assertTrue(debug.get("Density").endsWith("dpi (" + DeviceUtils.getDensityBucket() + ")"));
    // No row may fall back to "unknown".
    assertFalse(debug.containsValue("unknown"));
  }
}
