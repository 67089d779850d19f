/*
 * Checks analytics forwarding, the GDPR consent flow and purchase gating against the stubbed
 * platform helper and billing store. setUp gives App and IvoryHelper the Robolectric application,
 * builds an activity to host dialogs, and registers this instance on the default EventBus;
 * tearDown unregisters it. The two subscriber methods append purchase events to one list, so index
 * order is delivery order and tests can check which event came first.
 */
package com.jrummyapps.fontfix.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.fontfix.analytics.IvoryAnalytics;
import com.jrummyapps.fontfix.dialogs.MonetizeDialog;
import com.jrummyapps.fontfix.events.ProductPurchasedEvent;
import com.jrummyapps.fontfix.utils.InAppBilling;
import com.jrummyapps.fontfix.utils.IvoryHelper;
import com.jrummyapps.fontfix.utils.Monetize;
import com.jrummyapps.fontfix.utils.base.BaseMonetize;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import billingstore.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndPurchasesTest {

  /**
   * Shared by both handlers and fresh for each test instance; tests index into it to check event
   * order.
   */
  private final List<Object> events = new ArrayList<>();
  private AppCompatActivity activity;

  @Subscribe
  public void on(BaseMonetize.PurchaseEvent event) {
    events.add(event);
  }

  @Subscribe
  public void on(ProductPurchasedEvent event) {
    events.add(event);
  }

  @Before
  public void setUp() {
    App.init(RuntimeEnvironment.getApplication());
    IvoryHelper.initializeIvory(RuntimeEnvironment.getApplication());
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
  }

  @Test
  public void analyticsEventsReachIvoryAsLowerCaseNamesWithJsonParams() {
    // Adds the analytics sink for this test. The stub's loggedEvents list is shared state, so it
    // is cleared so that index 0 is this test's first event.
    Analytics.add(IvoryAnalytics.getInstance());
    List<String[]> logged = Ivory_Java.Instance.Analytics.loggedEvents;
    logged.clear();
    Analytics.newEvent("Font Applied").put("font_name", "Lato").put("count", 2).log();
    Analytics.log("Font List Opened");
    // Expected mapping: the name is lower-cased with spaces turned to underscores, and the
    // parameters become a JSON object in insertion order with numbers unquoted. An event with no
    // parameters has null as its second element.
    assertArrayEquals(new String[]{"font_applied", "{\"font_name\":\"Lato\",\"count\":2}"}, logged.get(0));
    assertArrayEquals(new String[]{"font_list_opened", null}, logged.get(1));
  }

  @Test
  public void consentGivenBeforeRunsTheCallbackAtOnce() {
    // With consent already stored, the callback is expected to run inside the call itself, so the
    // count is 1 as soon as it returns.
    PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
    AtomicInteger calls = new AtomicInteger();
    IvoryHelper.requestConsentAndInitializeModules(activity, () -> {
      calls.incrementAndGet();
      return null;
    });
    assertEquals(1, calls.get());
    assertTrue(IvoryHelper.isConsentProcessCompleted());
    assertTrue(IvoryHelper.hasPerformanceConsent());
  }

  @Test
  public void consentDueWaitsForTheStatusThenTheDialog() {
    assertFalse(IvoryHelper.hasPerformanceConsent());
    // The SDK has not yet told whether the user is subject to GDPR.
    PlatformHelper.Instance.SetSubjectToGDPRStatus(PlatformHelper.SubjectToGDPRStatus.Initializing);
    AtomicInteger calls = new AtomicInteger();
    IvoryHelper.requestConsentAndInitializeModules(activity, () -> {
      calls.incrementAndGet();
      return null;
    });
    assertEquals(PlatformHelper.SubjectToGDPRStatus.Initializing, PlatformHelper.Instance.GetSubjectToGDPRStatus());
    // While the status is still Initializing, neither the callback nor any dialog has appeared.
    assertEquals(0, calls.get());
    assertEquals(null, ShadowDialog.getLatestDialog());

    // Setting the status alone, with no looper idle, is expected to show the consent dialog, while
    // the callback still waits for the user's answer.
    PlatformHelper.Instance.SetSubjectToGDPRStatus(PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR);
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(0, calls.get());
    assertFalse(IvoryHelper.isConsentProcessCompleted());

    // Accepting runs the callback exactly once and leaves consent stored and the process marked
    // complete.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, calls.get());
    assertTrue(PlatformHelper.Instance.HasGDPRConsent());
    assertTrue(IvoryHelper.hasPerformanceConsent());
    assertTrue(IvoryHelper.isConsentProcessCompleted());
  }

  @Test
  public void purchasesStayUnpaidUntilATestOwnsTheProduct() {
    // Billing is set up with the activity here and torn down by destroy at the end of the test.
    InAppBilling.getInstance().initialize(activity);
    new MonetizeDialog().show(activity.getFragmentManager(), "MonetizeDialog");
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Accepting the monetize dialog alone grants nothing: ads stay allowed and no purchase event
    // arrives.
    assertFalse(Monetize.isAdFree());
    assertTrue(AdsManager.canShowAds());
    assertTrue(events.isEmpty());
    // A banner built with null attributes shows while ads are allowed.
    BannerAdView banner = new BannerAdView(activity, null);
    banner.setup();
    assertEquals(View.VISIBLE, banner.getVisibility());

    // Marking the product owned is expected to act at once, with no looper idle: ad-free turns on,
    // and a PurchaseEvent for the product arrives before a ProductPurchasedEvent.
    BillingStore.getInstance().markOwned(BaseMonetize.PRODUCT_AD_FREE);
    assertTrue(Monetize.isAdFree());
    assertFalse(AdsManager.canShowAds());
    assertEquals(BaseMonetize.PRODUCT_AD_FREE, ((BaseMonetize.PurchaseEvent) events.get(0)).productId);
    assertTrue(events.get(1) instanceof ProductPurchasedEvent);
    assertEquals(List.of(BaseMonetize.PRODUCT_AD_FREE), Monetize.getOwnedPurchases());
    // setup is called again to re-read the state, after which the banner is GONE.
    banner.setup();
    assertEquals(View.GONE, banner.getVisibility());
    InAppBilling.getInstance().destroy();
  }
}
