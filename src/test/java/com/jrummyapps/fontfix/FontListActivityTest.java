/*
 * Drives FontListActivity against a catalogue server each test starts in setUp and stops in
 * tearDown, reading the grid through its adapter. Most tests call consent() before opening so the
 * consent dialog is not shown; the launcher test skips it to check that dialog. Tests cover search
 * and filters, sorting, the preview and long-press actions, font packs, a catalogue that is down,
 * and the subscription, promo and crash-report paths, with await wherever results arrive later.
 */
package com.jrummyapps.fontfix;

import static com.jrummyapps.fontfix.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.jrummyapps.fontfix.activities.FontListActivity;
import com.jrummyapps.fontfix.activities.FontPreviewActivity;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.dialogs.PackageFontsDialog;
import com.jrummyapps.fontfix.flow.AppOpenFlowHelper;
import com.jrummyapps.fontfix.utils.FontPackage;
import com.jrummyapps.fontfix.fragments.FontListFragment;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.utils.FontFavorites;
import com.jrummyapps.fontfix.utils.CustomDialogHelper;
import com.jrummyapps.fontfix.utils.Monetize;
import com.jrummyapps.fontfix.remoteconfig.RemoteConfig;
import com.jrummyapps.fontfix.utils.base.BaseMonetize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jrummyapps.android.util.Jot;
import com.torverel.ivorysdk.core.PlatformHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import billingstore.BillingStore;
import fontcatalogue.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class FontListActivityTest {

  private CatalogueServer server;
  private FontListActivity activity;

  @Before
  public void setUp() throws Exception {
    server = TestUtil.startCatalogue(null);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Builds and sets up a new activity, replacing the field, then waits until the grid shows the
   * whole catalogue of 12 fonts.
   */
  private void open() throws InterruptedException {
    activity = Robolectric.buildActivity(FontListActivity.class).setup().get();
    await(() -> names().size() == 12);
  }

  private FontListFragment fragment() {
    return (FontListFragment) activity.getFragmentManager().findFragmentByTag("FontListFragment");
  }

  private GridView grid() {
    return activity.findViewById(R.id.grid);
  }

  /**
   * Returns an empty list while the activity, grid or adapter is not ready, so await can poll it
   * before loading finishes without a null pointer; the first getNumColumns positions are skipped
   * as a non-font row.
   */
  private List<String> names() {
    List<String> names = new ArrayList<>();
    if (activity == null || grid() == null || grid().getAdapter() == null) return names;
    for (int i = grid().getNumColumns(); i < grid().getAdapter().getCount(); i++) {
      names.add(((FontInfo) grid().getAdapter().getItem(i)).name);
    }
    return names;
  }

  private String filterLabel() {
    TextView label = activity.findViewById(R.id.filter_name_fixed);
    // Null when the label is hidden, which the tests take as no active filter.
    return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
  }

  private void select(int id) {
    shadowOf(activity).clickMenuItem(id);
  }

  private void consent() {
    // Sets the consent flag in PlatformHelper user data; tests call it before open() so the launch
    // already sees it.
    PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
  }

  @Test
  public void launcherShowsTheCatalogueAndTheConsentDialog() throws Exception {
    open();
    assertTrue(names().contains("Montserrat"));
    assertEquals(View.VISIBLE, grid().getVisibility());
    // With consent() never called, the consent dialog is shown after launch.
    await(() -> ShadowDialog.getLatestDialog() != null);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
    assertEquals(activity.getString(R.string.gdpr_dialog_title), title.getText().toString());

    // Recreated from its saved state in a new process, the screen loads the catalogue again.
    Bundle state = new Bundle();
    // A second activity supplies the saved state, and a third built from that Bundle must load all
    // 12 fonts again.
    ActivityController<FontListActivity> controller = Robolectric.buildActivity(FontListActivity.class).setup();
    controller.saveInstanceState(state);
    activity = Robolectric.buildActivity(FontListActivity.class).setup(state).get();
    await(() -> names().size() == 12);
  }

  @Test
  public void searchFiltersAndBackClearsThem() throws Exception {
    consent();
    open();
    // The query matches inside names regardless of case: "san" finds Sansita and Open Sans.
    fragment().onQueryTextChange("san");
    assertEquals(List.of("Sansita", "Open Sans"), names());
    fragment().onQueryTextChange("");
    assertEquals(12, names().size());

    // An index in names() is offset by getNumColumns to give the adapter position.
    FontInfo lato = (FontInfo) grid().getAdapter().getItem(grid().getNumColumns() + names().indexOf("Lato"));
    FontFavorites.getSingleton().setFavorite(lato, true);
    select(R.id.action_filter_favorites);
    assertEquals(List.of("Lato"), names());
    assertEquals(activity.getString(R.string.filter_text, activity.getString(R.string.filter_favorites)), filterLabel());
    // Back clears the filter first instead of finishing the activity.
    activity.onBackPressed();
    assertEquals(12, names().size());
    assertEquals(null, filterLabel());
    assertFalse(activity.isFinishing());

    // The cells' previews have downloaded the fonts shown so far.
    List<String> downloaded = new ArrayList<>();
    for (int i = grid().getNumColumns(); i < grid().getAdapter().getCount(); i++) {
      FontInfo font = (FontInfo) grid().getAdapter().getItem(i);
      if (font.getFontFile().exists()) downloaded.add(font.name);
    }
    select(R.id.action_filter_downloaded);
    // The list must not be empty, or the filter checks below would pass on any result.
    assertFalse(downloaded.isEmpty());
    // Previews may still be downloading: the filter has at least those, and only downloaded ones.
    assertTrue(names().containsAll(downloaded));
    for (int i = grid().getNumColumns(); i < grid().getAdapter().getCount(); i++) {
      assertTrue(((FontInfo) grid().getAdapter().getItem(i)).getFontFile().exists());
    }
    assertEquals(activity.getString(R.string.filter_text, activity.getString(R.string.filter_downloaded)), filterLabel());
    activity.onBackPressed();

    Menu menu = shadowOf(activity).getOptionsMenu();
    MenuItem serif = null;
    // The serif item sits in the tags submenu and is found by title, then delivered through
    // onMenuItemSelected as the options panel would.
    android.view.SubMenu tags = menu.findItem(R.id.action_filter_tags).getSubMenu();
    for (int i = 0; i < tags.size(); i++) {
      if (tags.getItem(i).getTitle().toString().equals("serif")) serif = tags.getItem(i);
    }
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, serif);
    assertEquals(List.of("Noto Serif", "Merriweather", "Roboto Slab"), names());
    assertEquals(activity.getString(R.string.filter_text, "serif"), filterLabel());
    activity.onBackPressed();
    assertEquals(12, names().size());
  }

  @Test
  public void sortsOrderTheGrid() throws Exception {
    consent();
    open();
    select(R.id.action_sort_rank);
    // The two unranked fonts come first, by name.
    assertEquals(List.of("Noto Serif", "Sansita", "Montserrat", "Poppins", "Lato"), names().subList(0, 5));
    select(R.id.action_sort_alpha);
    List<String> alpha = new ArrayList<>(names());
    List<String> sorted = new ArrayList<>(alpha);
    sorted.sort(String.CASE_INSENSITIVE_ORDER);
    assertEquals(sorted, alpha);
    select(R.id.action_sort_shuffle);
    // Shuffle keeps the same twelve fonts; only the order may change.
    assertEquals(12, names().size());
    assertTrue(names().containsAll(alpha));
  }

  @Test
  public void tappingAFontOpensItsPreview() throws Exception {
    consent();
    open();
    int position = grid().getNumColumns() + names().indexOf("Lato");
    grid().performItemClick(null, position, position);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(FontPreviewActivity.class.getName(), started.getComponent().getClassName());
    // The preview intent carries the whole FontInfo as a Serializable extra and opens on the
    // regular variant.
    assertEquals("Lato", ((FontInfo) started.getSerializableExtra("font_info")).name);
    assertEquals("regular", started.getStringExtra("variant"));
  }

  @Test
  public void longPressOffersFavouriteAndInstall() throws Exception {
    consent();
    open();
    int position = grid().getNumColumns() + names().indexOf("Poppins");
    // The long-click listener is invoked directly, then the looper is idled so the actions dialog
    // is showing; its row 0 marks the font a favourite.
    grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    android.app.AlertDialog actions = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    actions.getListView().performItemClick(null, 0, 0);
    FontInfo poppins = (FontInfo) grid().getAdapter().getItem(position);
    assertTrue(FontFavorites.getSingleton().isFavorite(poppins));

    grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
    await(() -> activity.getFragmentManager().findFragmentByTag("FontInstallDialog") != null);
    assertTrue(poppins.getFontFile().exists());
  }

  @Test
  public void packTapOffersThePackOrDownloadsItsFonts() throws Exception {
    consent();
    open();
    // An unpurchased pack opens PackageFontsDialog.
    activity.findViewById(R.id.modern_pack).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(activity.getFragmentManager().findFragmentByTag(PackageFontsDialog.TAG) != null);
    ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(PackageFontsDialog.TAG)).dismiss();

    // Marking the pack purchased in Prefs makes the same tap download its fonts and switch to the
    // downloaded filter.
    Prefs.getInstance().save(FontPackage.MODERN_PACK.getKeyIsPurchased(), true);
    activity.findViewById(R.id.modern_pack).performClick();
    await(() -> activity.getString(R.string.filter_text, activity.getString(R.string.filter_downloaded)).equals(filterLabel()));
    assertTrue(names().containsAll(List.of("Montserrat", "Poppins", "Lato")));
  }

  @Test
  public void catalogueDownShowsTheErrorAndTheLogo() throws Exception {
    consent();
    // Stopping the server before launch makes the catalogue load fail; tearDown stops it again
    // afterwards.
    server.stop();
    activity = Robolectric.buildActivity(FontListActivity.class).setup().get();
    await(() -> ShadowToast.getLatestToast() != null);
    assertEquals(activity.getString(R.string.font_loading_error_message), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
    assertEquals(View.GONE, grid().getVisibility());
  }

  @Test
  public void removeAdsStaysUnpaid() throws Exception {
    consent();
    open();
    select(R.id.action_remove_ads);
    // Choosing remove ads does not make the app ad free here, so the banner stays visible.
    assertFalse(Monetize.isAdFree());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_ad_view).getVisibility());
  }

  @Test
  public void subscriptionIsOfferedOnAppOpenOnceADay() throws Exception {
    consent();
    // Before any launch the offer would show on app open; opening records it, so neither another
    // open nor a resume the same day shows it again.
    assertTrue(AppOpenFlowHelper.INSTANCE.shouldDisplaySubscriptionOnAppOpen(null));
    open();
    assertFalse(AppOpenFlowHelper.INSTANCE.shouldDisplaySubscriptionOnAppOpen(activity));
    // Nor on a return to the app the same day.
    assertFalse(AppOpenFlowHelper.INSTANCE.shouldDisplaySubscriptionOnAppResume(activity));
    assertFalse(Monetize.isAdFree());
  }

  @Test
  public void subscriptionIsOfferedOnAReturnToTheAppADayLaterOnce() throws Exception {
    consent();
    List<String> asked = new ArrayList<>();
    // Records the product each time BillingStore notifies its listeners, to count subscription
    // offers.
    BillingStore.Listener listener = (product, purchased) -> asked.add(product);
    BillingStore.getInstance().addListener(listener);
    ActivityController<FontListActivity> controller = Robolectric.buildActivity(FontListActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The launch itself asks once.
    assertEquals(1, asked.size());

    // A day later the user leaves the app and comes back, twice.
    long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
    Prefs.getInstance().save("subscription_last_shown_on_app_open", Long.toString(dayAgo));
    controller.pause().stop().start().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // The return asked for the ad-free product, as the launch did.
    assertEquals(List.of(BaseMonetize.PRODUCT_AD_FREE, BaseMonetize.PRODUCT_AD_FREE), asked);
    controller.pause().stop().start().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // A second return straight after asks nothing more, so the offer on return is made once, not
    // every time.
    assertEquals(2, asked.size());
    // Removed because BillingStore is a shared instance later tests also use.
    BillingStore.getInstance().removeListener(listener);
  }

  @Test
  public void promoDialogShowsOnTheSecondLaunchWhenItsFlagIsOn() throws Exception {
    consent();
    // Saving now as the last offer time keeps the subscription from taking the launch; appLaunched
    // counts one launch, so open() is the second.
    Prefs.getInstance().save("subscription_last_shown_on_app_open", Long.toString(System.currentTimeMillis()));
    CustomDialogHelper.appLaunched(RuntimeEnvironment.getApplication());
    // The remote config flag is read from a system property named with
    // RemoteConfig.PROPERTY_PREFIX; the finally block clears it so no later test sees it on.
    System.setProperty(RemoteConfig.PROPERTY_PREFIX + "show_customizable_upgrade_dialog", "true");
    try {
      open();
      assertTrue(activity.getFragmentManager().findFragmentByTag("DialogCustomizableUpgrade") != null);
    } finally {
      System.clearProperty(RemoteConfig.PROPERTY_PREFIX + "show_customizable_upgrade_dialog");
    }
  }

  @Test
  public void crashlyticsGetsWarningsOnlyWithConsent() {
    List<Throwable> recorded = FirebaseCrashlytics.getInstance().recordedExceptions;
    // The Crashlytics stub's list outlives a single test, so it is cleared first.
    recorded.clear();
    Jot.w("no consent yet", new IllegalStateException("a"));
    Jot.d("debug");
    // Before consent neither the warning nor the debug line reaches Crashlytics.
    assertTrue(recorded.isEmpty());
    consent();
    Jot.w("with consent", null);
    // Each MainApp made in this test run added its logger, so there may be several.
    assertFalse(recorded.isEmpty());
    for (Throwable t : recorded) {
      // A warning with no throwable is still recorded, as an exception whose message is the log
      // text, and the same text is stored under the custom key "message".
      assertEquals("with consent", t.getMessage());
    }
    assertEquals("with consent", FirebaseCrashlytics.getInstance().customKeys.get("message"));
  }
}
