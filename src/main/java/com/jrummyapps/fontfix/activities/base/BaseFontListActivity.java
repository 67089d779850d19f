/*
 * Base screen for the font list, showing FontListFragment above a banner ad. At start it runs a
 * root check or may offer a monetize dialog, then registers analytics, ads and billing. It then
 * requests consent and, in the callback, shows either the ad-free purchase on app open or a chain
 * of popups: email onboarding, notification permission and at most one promotional dialog. The
 * root dialog flag, the rewarded video flags and the font package being bought survive recreation
 * through the saved bundle, and a pending reward is posted as an event on resume. Fonts picked in
 * the system picker are checked by extension, resolved to a local file in the background and
 * opened in the preview screen.
 */
package com.jrummyapps.fontfix.activities.base;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.android.material.snackbar.Snackbar;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.FileType;
import com.jrummyapps.android.files.FileUriHelper;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.picker.FilePickerDialog;
import com.jrummyapps.android.permiso.Permiso;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.FontPreviewActivity;
import com.jrummyapps.fontfix.ads.AdsManager;
import com.jrummyapps.fontfix.ads.BannerAdView;
import com.jrummyapps.fontfix.analytics.IvoryAnalytics;
import com.jrummyapps.fontfix.dialogs.DialogCustomizableUpgrade;
import com.jrummyapps.fontfix.dialogs.ExclusiveFontsDialog;
import com.jrummyapps.fontfix.dialogs.ExclusiveFontsSaleDialog;
import com.jrummyapps.fontfix.dialogs.MonetizeDialog;
import com.jrummyapps.fontfix.dialogs.PackageFontsDialog;
import com.jrummyapps.fontfix.dialogs.SnowboardPartyDialogFragment;
import com.jrummyapps.fontfix.emailcollection.EmailCollectionHelper;
import com.jrummyapps.fontfix.events.ExclusiveFontsInAppEvent;
import com.jrummyapps.fontfix.events.ProductPurchasedEvent;
import com.jrummyapps.fontfix.events.RewardedVideoShownEvent;
import com.jrummyapps.fontfix.flow.AppOpenFlowHelper;
import com.jrummyapps.fontfix.fragments.FontListFragment;
import com.jrummyapps.fontfix.utils.CustomDialogHelper;
import com.jrummyapps.fontfix.utils.FontPackage;
import com.jrummyapps.fontfix.utils.InAppBilling;
import com.jrummyapps.fontfix.utils.Intents;
import com.jrummyapps.fontfix.utils.IvoryHelper;
import com.jrummyapps.fontfix.utils.Monetize;
import com.jrummyapps.fontfix.utils.PermissionsHelper;
import com.jrummyapps.fontfix.utils.RootChecker;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFontListActivity
    extends BaseActivity
    implements FilePickerDialog.OnFileSelectedListener {

  /**
   * Intent extra holding a link; openLink opens it in a browser at creation and on each new
   * intent.
   */
  protected static final String EXTRA_URI_KEY = "extra_web_link";
  private static final String TAG = "FontListActivity";
  /**
   * Request code for the system file picker started by pickLocalFontFile and matched in
   * onActivityResult.
   */
  private static final int REQUEST_CODE_CHOOSE_LOCAL_FONT_PATH = 1;

  /**
   * True between onResume and onPause; read through isDisplayed.
   */
  private boolean displayed = false;
  /**
   * Restored from the saved bundle. Together with rewardShown, it decides in onCreate whether an
   * orientation change counts as a watched reward.
   */
  private boolean rewardClicked = false;
  /**
   * When true, onResume posts a RewardedVideoShownEvent for packageFontsForPurchase and clears the
   * flag, so each reward is posted once.
   */
  private boolean rewardShown = false;
  /**
   * The font package that the reward or purchase is for; saved as a Serializable across recreation
   * and may be null.
   */
  private FontPackage packageFontsForPurchase;
  /**
   * Becomes true once the root check has started and is kept through recreation, so a restored
   * instance takes the monetize dialog path instead of checking again.
   */
  private boolean isRootDialogShown = false;
  /**
   * Set one second after the app-open purchase flow starts; the next onStart treats this as the
   * flow being dismissed and then runs the popups.
   */
  private boolean iapDisplayedOnAppOpen = false;
  private BannerAdView bannerAdView;

  private static final String EXTRA_ROOT_DIALOG_IS_SHOWN = "extraRootDialogIsShown";
  private static final String EXTRA_REWARD_CLICKED = "extraRewardClicked";
  private static final String EXTRA_REWARD_SHOWN = "extraRewardShown";
  private static final String EXTRA_PACKAGE_FONTS_FOR_PURCHASE = "extraPackageFontsForPurchase";
  private static final String EXTRA_ORIENTATION = "extraOrientation";

  /** {@inheritDoc} */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(
        new ColorDrawable(Radiant.getInstance(this).backgroundColor())
    );

    // When started from the launcher icon while not the task root, this copy finishes at once and
    // the existing task stays in front.
    if (!this.isTaskRoot() && Intents.isActivityStartedFromLauncherIcon(getIntent())) {
      finish();
      return;
    }

    // Registered once here and unregistered in onDestroy; EventBus throws on a second registration
    // of the same subscriber.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }

    setContentView(R.layout.activity_fontlist);

    bannerAdView = findViewById(R.id.banner_ad_view);
    // The same setup call is repeated in onResume and on ProductPurchasedEvent.
    bannerAdView.setup();

    // A fresh start adds the list fragment. After recreation the fragment manager restores it, and
    // only the saved flags are read back.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .add(R.id.fragment, new FontListFragment(), "FontListFragment")
          .commit();
    } else {
      isRootDialogShown = savedInstanceState.getBoolean(EXTRA_ROOT_DIALOG_IS_SHOWN);
      rewardClicked = savedInstanceState.getBoolean(EXTRA_REWARD_CLICKED);
      int oldOrientation = savedInstanceState.getInt(EXTRA_ORIENTATION);
      rewardShown = savedInstanceState.getBoolean(EXTRA_REWARD_SHOWN);
      packageFontsForPurchase =
          (FontPackage)savedInstanceState.getSerializable(EXTRA_PACKAGE_FONTS_FOR_PURCHASE);
      // When a rewarded video was clicked but not yet credited and the orientation changed, the
      // reward is counted as shown. The previous orientation is requested, then the user's
      // orientation.
      if (rewardClicked && !rewardShown) {
        if (oldOrientation != getResources().getConfiguration().orientation) {
          rewardShown = true;
          setRequestedOrientation(oldOrientation);
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
      }
    }

    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle("");
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setIcon(R.drawable.fontfix_logo_words);
    }
    // On first creation the root check runs on its executor, falling back to the backup executor
    // when the task is rejected. A restored instance instead may show a MonetizeDialog to users
    // without ad-free.
    if (!isRootDialogShown) {
      try {
        RootChecker.execute();
      } catch (RejectedExecutionException e) {
        e.printStackTrace();
        RootChecker.executeOnBackupExecutor();
      }
      isRootDialogShown = true;
    } else if (!Monetize.isAdFree()) {
      // No MonetizeDialog is shown while a PackageFontsDialog is present.
      if (getFragmentManager().findFragmentByTag(PackageFontsDialog.TAG) == null) {
        int versionCode = App.getPackageInfo().versionCode;
        // The key includes the installed version code. For version code 45026 it is
        // changelog_dialog_version_45026, and its default of true makes the dialog show once per
        // version.
        String changelogKey = String.format(Locale.ENGLISH, "changelog_dialog_version_%d", versionCode);
        if (Prefs.getInstance().get(changelogKey, true)) {
          Prefs.getInstance().save(changelogKey, false);
          MonetizeDialog dialog = new MonetizeDialog();
          dialog.show(getFragmentManager(), "MonetizeDialog");
        } else if (Math.random() > 0.9) {
          MonetizeDialog dialog = new MonetizeDialog();
          dialog.show(getFragmentManager(), "MonetizeDialog");
        }
      }
    }

    Analytics.add(IvoryAnalytics.getInstance());
    AdsManager.initialize();
    InAppBilling.getInstance().initialize(this);

    Analytics.log("font_list_opened");

    if (getIntent() != null) {
      openLink(getIntent());
    }

    // The callback runs after the consent request and leads to either the purchase flow or
    // checkPopups. When the purchase flow is shown, checkPopups runs later from onStart.
    IvoryHelper.requestConsentAndInitializeModules(getApplicationContext(), () -> {

      if (AppOpenFlowHelper.INSTANCE.shouldDisplaySubscriptionOnAppOpen(BaseFontListActivity.this)) {

        if (AdsManager.canShowAds()) {
          AppOpenFlowHelper.INSTANCE.onSubscriptionDisplayedOnAppOpen(BaseFontListActivity.this);

          // The purchase flow starts one second later on the main thread. The flag is set right
          // after, so the onStart that follows the purchase screen runs the popups.
          new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Monetize.purchaseAdFree(BaseFontListActivity.this);
            iapDisplayedOnAppOpen = true;
          }, 1000);
        } else {
          checkPopups();
        }

      } else {
        checkPopups();
      }
      return null;
    });

    checkDeepLinks();
  }

  private void checkPopups() {
    // setupDialogs is called directly after this call returns, independent of its callback, which
    // only checks the notification permission.
    EmailCollectionHelper.maybeShowOnboardingPopup(this, () -> {
      PermissionsHelper.checkNotificationsPermission(BaseFontListActivity.this);
      return null;
    });

    setupDialogs();
  }

  private void checkDeepLinks() {
    // Code below is used to catch deep links and open subscription modal
    AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkResult -> {
      // Only a found deep link whose value equals "subscribe", ignoring case, opens the purchase
      // flow, and only while ads can be shown.
      if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
        DeepLink deepLink = deepLinkResult.getDeepLink();
        if (deepLink != null) {
          String value = deepLink.getDeepLinkValue();
          if (value != null && value.equalsIgnoreCase("subscribe")) {
            if (AdsManager.canShowAds()) {
              Monetize.purchaseAdFree(BaseFontListActivity.this);
            }
          }
        }
      }
    });
  }


  /** {@inheritDoc} */
  @Override protected void onResume() {
    super.onResume();
    this.displayed = true;

    if (bannerAdView != null) {
      bannerAdView.setup();
    }

    // A reward flagged during onCreate is posted once the activity is in front again, then cleared
    // so it is not posted twice.
    if (rewardShown) {
      EventBus.getDefault().post(new RewardedVideoShownEvent(packageFontsForPurchase));
      rewardShown = false;
    }
  }

  @Override public void onStart() {
    super.onStart();

    // The flag is cleared first, so returning from the app-open purchase flow runs the dismissal
    // handling and the popups once.
    if (iapDisplayedOnAppOpen) {
      iapDisplayedOnAppOpen = false;
      AdsManager.onAppOpenSubscriptionDismissed(this);
      checkPopups();
    }
  }

  /** {@inheritDoc} */
  @Override protected void onPause() {
    this.displayed = false;
    super.onPause();
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Releases the billing instance that onCreate initialized.
    InAppBilling.getInstance().destroy();
    EventBus.getDefault().unregister(this);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so onCreate can tell whether the orientation changed while a rewarded video was in
    // progress.
    outState.putInt(EXTRA_ORIENTATION, getResources().getConfiguration().orientation);
    outState.putBoolean(EXTRA_ROOT_DIALOG_IS_SHOWN, isRootDialogShown);
    outState.putBoolean(EXTRA_REWARD_SHOWN, rewardShown);
    outState.putSerializable(EXTRA_PACKAGE_FONTS_FOR_PURCHASE, packageFontsForPurchase);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_fontfix_free, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // The remove ads item is hidden once the user is ad-free; this runs each time the menu is
    // prepared for display.
    menu.findItem(R.id.action_remove_ads).setVisible(!Monetize.isAdFree());
    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_remove_ads) {
      Monetize.purchaseAdFree(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** {@inheritDoc} */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Permiso gets the result first; otherwise the default handling runs and then
    // PermissionsHelper.
    if (Permiso.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionsHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
  }

  /** {@inheritDoc} */
  @Override public void onBackPressed() {
    Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment);
    if (fragment instanceof FontListFragment && ((FontListFragment)fragment).onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }

  @Override public int getThemeResId() {
    return getRadiant().getActionBarTheme();
  }

  public void pickLocalFontFile() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Any MIME type is accepted; onActivityResult checks the picked file by its extension.
    intent.setType("*/*");
    startActivityForResult(intent, REQUEST_CODE_CHOOSE_LOCAL_FONT_PATH);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (REQUEST_CODE_CHOOSE_LOCAL_FONT_PATH == requestCode) {
      // Cancelled picks and results with no data or URI are ignored silently.
      if (resultCode != RESULT_OK || data == null) {
        return;
      }
      final Uri uri = data.getData();
      if (uri == null) {
        return;
      }

      // A new single-thread pool is created for each picked file, and shut down once its one task
      // ends. The name lookup and copy run off the main thread, and results are posted back to it.
      ExecutorService backgroundExecutor = Executors.newFixedThreadPool(1);
      backgroundExecutor.execute(() -> {
        String fileName;
        Cursor returnCursor;
        try {
          String[] projection = new String[] { OpenableColumns.DISPLAY_NAME };
          // If the query throws, the invalid font message is shown on the main thread and
          // processing stops.
          returnCursor = getContentResolver().query(uri, projection, null, null, null);
        } catch (Exception e) {
          new Handler(Looper.getMainLooper()).post(BaseFontListActivity.this::showPickFileError);
          return;
        }
        // The provider's display name is preferred; without a row, the URI's last path segment is
        // used, so a URI ending in /Roboto.ttf gives Roboto.ttf.
        if (returnCursor != null && returnCursor.moveToFirst()) {
          fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } else {
          fileName = uri.getLastPathSegment();
        }
        if (returnCursor != null) {
          returnCursor.close();
        }

        String extension = FileUtils.getExtension(fileName);
        FileType fileType = FileType.get(extension);

        Handler handler = new Handler(Looper.getMainLooper());

        // Files whose extension does not map to FileType.FONT are rejected before any file is
        // resolved.
        if (fileType != FileType.FONT) {
          handler.post(BaseFontListActivity.this::showPickFileError);
          return;
        }

        File file = null;
        try {
          // Tries getFileFromUri with false, then with true when that gave no file. Each failure
          // is only printed, and the error message is shown when neither call gives a file.
          file = FileUriHelper.getFileFromUri(uri, false);
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (file == null) {
          try {
            file = FileUriHelper.getFileFromUri(uri, true);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (file != null) {
          LocalFile localFile = new LocalFile(file);
          // The LocalFile is built on the background thread, but the preview screen is started on
          // the main thread.
          handler.post(() -> openFontPreview(localFile));
        } else {
          handler.post(BaseFontListActivity.this::showPickFileError);
        }
      });
      // shutdown lets the queued task finish and stops the pool from accepting more work.
      backgroundExecutor.shutdown();
      return;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onPickedFile(LocalFile selectedFile) {
    // The parent directory is saved as the picker's last directory even when the file is not a
    // font.
    Prefs.getInstance().save("font_picker_last_directory", selectedFile.getParent());
    if (selectedFile.getFileType() == FileType.FONT) {
      openFontPreview(selectedFile);
    } else {
      showPickFileError();
    }
  }

  private void openFontPreview(LocalFile selectedFile) {
    Intent intent = new Intent(this, FontPreviewActivity.class);
    intent.putExtra("com.jrummyapps.FILE", (Parcelable) selectedFile);
    startActivity(intent);
  }

  private void showPickFileError() {
    Snackbar snackbar = Snackbar.make(
        findViewById(R.id.coordinator_layout),
        R.string.message_invalid_font,
        Snackbar.LENGTH_LONG
    );
    // While ads are shown, the snackbar is anchored to the banner so it sits above it.
    if (AdsManager.canShowAds() && bannerAdView != null) {
      snackbar.setAnchorView(bannerAdView);
    }
    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
    snackbar.show();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null) {
      openLink(intent);
    }
  }

  private void openLink(@NonNull Intent intent) {
    final String extraUri = intent.getStringExtra(EXTRA_URI_KEY);
    if (extraUri != null) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(extraUri));
      // The link opens only when some activity can handle it; otherwise nothing happens.
      if (browserIntent.resolveActivity(getPackageManager()) != null) {
        startActivity(browserIntent);
      }
    }
  }

  private void setupDialogs() {
    // At most one promotional dialog is shown, checked in this order; when none applies, the
    // session-based email popup may show.
    if (CustomDialogHelper.isNeedShowCustomDialog(this)) {
      DialogCustomizableUpgrade.show(this);
    } else if (CustomDialogHelper.isNeedShowSnowboardDialog(this)) {
      SnowboardPartyDialogFragment.show(this);
    } else if (CustomDialogHelper.isNeedShowExclusiveFontsDialog(this)) {
      ExclusiveFontsDialog.show(this);
    } else if (CustomDialogHelper.isNeedShowExclusiveFontsSaleDialog(this)) {
      ExclusiveFontsSaleDialog.show(this);
    } else {
      EmailCollectionHelper.maybeShowInAppPopupTiedToSessions(this);
    }
  }

  public boolean isDisplayed() {
    return displayed;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventInAppFontClicked(ExclusiveFontsInAppEvent event){
  }

  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onProductPurchasedEvent(ProductPurchasedEvent event) {
    // A completed purchase runs banner setup again, the same call made in onCreate and onResume.
    if (bannerAdView != null) {
      bannerAdView.setup();
    }
  }
}
