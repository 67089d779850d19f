/*
 * Installs a font described by a RequestInstallFontEvent in one of two ways: it copies the font
 * file over a file in /system/fonts using root, or it downloads a font APK and hands it to the
 * system installer for the FlipFont mechanism. execute registers the instance on the EventBus,
 * runs install, and turns any FontInstallException into a toast. While a download or the warning
 * dialog is pending, the calling thread waits on the shared lock object, and the main-thread event
 * handlers wake it with notify. The install mode and the variant are worked out on first use and
 * kept in fields, and the detected FlipFont default is kept in a static field shared by every
 * instance.
 */
package com.jrummyapps.fontfix.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.ActivityMonitor;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.downloader.Download;
import com.jrummyapps.android.downloader.DownloadRequest;
import com.jrummyapps.android.downloader.dialogs.DownloadProgressDialog;
import com.jrummyapps.android.downloader.events.DownloadError;
import com.jrummyapps.android.downloader.events.DownloadFinished;
import com.jrummyapps.android.exceptions.InvalidApkException;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.util.AppUtils;
import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.dialogs.FontWarningDialog;
import com.jrummyapps.fontfix.dialogs.RebootPromptDialog;
import com.jrummyapps.fontfix.dialogs.SystemFontsDialog;
import com.jrummyapps.fontfix.dialogs.UninstallFlipFontDialog;
import com.jrummyapps.fontfix.events.RequestInstallFontEvent;
import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.models.SystemFontFile;
import com.jrummyapps.fontfix.work.Worker;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/** Installs the font. */
public class FontInstaller extends Worker<Void> {

    public static final String INSTALL_MODE_ROOT = "ROOT";
    public static final String INSTALL_MODE_FLIPFONT = "FLIPFONT";
    public static final String INSTALL_MODE_LEGACY_FLIPFONT = "LEGACY_FLIPFONT";
    public static final String INSTALL_MODE_AUTOMATIC = "AUTOMATIC";
    public static final String PREF_SHOW_FONT_INSTALL_WARNING = "show_font_install_warning_dialog";
    public static final String PREF_PROMPT_UNINSTALL_FLIPFONT_APK = "prompt_uninstall_flipfont_apk";
    private static final String TAG = "FontInstaller";
    /**
     * Holds the result of getDefaultFlipFontInstallMode for all instances; it is null until that
     * method first finishes.
     */
    private static String defaultFlipFontInstallMode;
    /**
     * Monitor that the worker waits on during a download or the warning dialog; the download and
     * decision handlers, and a delayed fallback, notify it.
     */
    private final Object lock = new Object();
    private final FontInfo fontInfo;
    private final FontDetails fontDetails;
    private final LocalFile fontFile;
    private final String fontName;
    /**
     * The download events compare their download's id with this value, so events for other
     * downloads are ignored. It stays zero until installFlipFont starts a download.
     */
    private long downloadId;
    private String installMode;
    private SystemFontFile systemFontFile;
    /**
     * Starts as the event's variant; getVariant fills it in when that is null.
     */
    private String variant;

    /**
     * Loads the Settings APK in a DexClassLoader, creates its FontPreview class by reflection, and
     * gives it a Settings package context through attachBaseContext and its mContext field. It
     * then asks checkFont about the FlipFont package: false selects INSTALL_MODE_FLIPFONT, and a
     * missing class or method selects the legacy mode. When checkFont returns true, or any other
     * exception is caught, the manufacturer check below decides.
     */
    private static String getDefaultFlipFontInstallMode() {
        if (defaultFlipFontInstallMode == null) {
            try {
                ApplicationInfo applicationInfo = App.getContext().getPackageManager().getApplicationInfo("com.android.settings", 0);
                // Optimized dex output goes to the app cache dir, and the system class loader is
                // the parent.
                ClassLoader dexLoader = new DexClassLoader(applicationInfo.sourceDir, App.getContext().getCacheDir().getAbsolutePath(),
                                                           null, ClassLoader.getSystemClassLoader());
                Class<?> cls = dexLoader.loadClass("com.android.settings.FontPreview");
                Object fontPreview = cls.newInstance();

                // The method is looked up on ContextThemeWrapper, so invoking it on fontPreview
                // only works when FontPreview descends from that class; otherwise the exception
                // ends up in the generic catch.
                Method attachBaseContext = ContextThemeWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                Context settingsContext = App.getContext().createPackageContext(applicationInfo.packageName, 0);
                if (!attachBaseContext.isAccessible()) {
                    attachBaseContext.setAccessible(true);
                }
                attachBaseContext.invoke(fontPreview, settingsContext);

                Field field = cls.getDeclaredField("mContext");
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                field.set(fontPreview, settingsContext);

                Method checkFontMethod = cls.getDeclaredMethod("checkFont", String.class);
                if (!checkFontMethod.isAccessible()) {
                    checkFontMethod.setAccessible(true);
                }
                // A true result leaves the mode null, so the manufacturer check below picks it.
                boolean hasFontInstalled = (boolean) checkFontMethod.invoke(fontPreview, FlipFontUtils.FLIPFONT_PACKAGE);
                if (!hasFontInstalled) {
                    // FlipFont is not installed. Install FlipFont instead of the legacy version.
                    defaultFlipFontInstallMode = INSTALL_MODE_FLIPFONT;
                }
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                defaultFlipFontInstallMode = INSTALL_MODE_LEGACY_FLIPFONT;
            } catch (Exception e) {
                // The failure is recorded only when hasPerformanceConsent returns true; the mode
                // then comes from the manufacturer check.
                if (IvoryHelper.hasPerformanceConsent()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (defaultFlipFontInstallMode == null) {
                // The Settings app did not tell us the mode; decide by manufacturer.
                if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                    defaultFlipFontInstallMode = INSTALL_MODE_FLIPFONT;
                } else {
                    defaultFlipFontInstallMode = INSTALL_MODE_LEGACY_FLIPFONT;
                }
            }
            Log.i(TAG, "FlipFont install mode: " + defaultFlipFontInstallMode);
        }
        return defaultFlipFontInstallMode;
    }

    /**
     * A non-null fontInfo marks the font as coming from the network (see fromNetwork).
     */
    public FontInstaller(RequestInstallFontEvent event) {
        fontInfo = event.fontInfo;
        fontDetails = event.fontDetails;
        fontFile = event.fontFile;
        fontName = event.fontName;
        variant = event.variant;
    }

    @Override
    public Void execute() {
        // Registration must come before install, because the dialogs and downloads started inside
        // install report back only through these handlers.
        EventBus.getDefault().register(this);
        try {
            install();
        } catch (FontInstallException e) {
            handleException(e);
        }
        EventBus.getDefault().unregister(this);
        return null;
    }

    /**
     * Runs on the main thread. It wakes the worker waiting in installFlipFont(), then tries to
     * install the downloaded APK. If that throws (invalid archive, or an installed system
     * package), it falls back to opening the installer directly with the file.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadFinished event) {
        if (event.download.getId() != downloadId) {
            return;
        }
        synchronized (lock) {
            lock.notify();
        }
        try {
            installFlipFont(event.download.getDestinationFile());
        } catch (FontInstallException e) {
            installApk(event.download.getDestinationFile());
        }
    }

    /**
     * Not filtered by any id: any decision event wakes the worker waiting in installWithRoot. A
     * refusal calls cancel first, so isCancelled is already true when the worker resumes.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FontWarningDialog.FontInstallWarningDecisionEvent event) {
        if (!event.install) {
            cancel(false);
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Only wakes the worker and reports the failure, so installFlipFont returns without installing
     * anything.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DownloadError event) {
        if (event.download.getId() != downloadId) {
            return;
        }
        synchronized (lock) {
            lock.notify();
        }
        String url = event.download.getUrl().toString();
        Analytics.newEvent("DownloadError")
                 .put("url", url)
                 .put("error_code", event.download.getError())
                 .log();
        Log.i(TAG, "Error downloading " + url);
        Toasts.show(R.string.download_unsuccessful);
    }

    /**
     * Null selections are ignored. installWithRoot sets systemFontFile before showing the warning
     * dialog, so a selection made while that dialog is open replaces the file the copy later
     * targets.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemFontsDialog.SelectedSystemFontEvent event) {
        if (event.systemFontFile != null) {
            Analytics.newEvent("Selected System Font")
                     .put("filename", event.systemFontFile.filename)
                     .put("fontname", event.systemFontFile.fontname)
                     .log();
            systemFontFile = event.systemFontFile;
        }
    }

    /**
     * Posted to the main handler. It does nothing if no activity is current or the activity is
     * finishing, and exceptions are only printed.
     */
    private void installApk(final File apk) {
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    Uri uri = new LocalFile(apk).getUri();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    //allow all applications as target
                    List<ResolveInfo> resInfoList =
                            activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Grants read and write access on the URI to every package that can handle the
                    // package-archive intent, so whichever installer opens can read the file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, uri,
                                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Do install */
    private void install() throws FontInstallException {
        // Fonts with a FontInfo follow the install mode; local files always go through root.
        if (fromNetwork()) {
            switch (getInstallMode()) {
                case INSTALL_MODE_FLIPFONT:
                case INSTALL_MODE_LEGACY_FLIPFONT:
                    installFlipFont();
                    break;
                case INSTALL_MODE_ROOT:
                // Any unrecognised mode value stored in prefs also falls through to root.
                default:
                    installWithRoot();
                    break;
            }
        } else {
            installWithRoot();
        }
    }

    /** Uses FlipFont to apply the font */
    @SuppressWarnings("ConstantConditions")
    private void installFlipFont() throws FontInstallException {
        Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
        if (activity == null) {
            throw new FontInstallException("activity is null or is finishing.");
        }

        String variant = getVariant();

        // In legacy mode it checks for an existing legacy package for this variant. It hashes that
        // package's first signature with SHA and Base64-encodes the digest; if the result equals
        // the constant, it opens FlipFont settings and skips the download. A missing package
        // throws NameNotFoundException, which is only printed, and the download goes ahead.
        if (getInstallMode().equals(INSTALL_MODE_LEGACY_FLIPFONT)) {
            String packageName = fontInfo.getLegacyPackageName(variant);
            try {
                Signature[] sigs = App.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sigs[0].toByteArray());
                // trim drops the line break that Base64.DEFAULT appends.
                String signature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if ("YoMoKZ6pG7uZGQHbFt83jxRfWmI=".equals(signature)) {
                    // trusted legacy font package is already installed; open the FlipFont settings
                    activity.startActivity(FlipFontUtils.getFlipFontIntent(activity));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String cacheUid = fontInfo.variants.get(variant);
        // The cached APK name is keyed by the variant's cache id, and legacy files get a prefix.
        // For example, id "abc" gives "legacyflipfont.apk_abc.apk" in legacy mode and "abc.apk"
        // otherwise. installMode is already set here by the getInstallMode call above.
        String apkFileName = (installMode.equals(INSTALL_MODE_LEGACY_FLIPFONT) ? "legacyflipfont.apk_" : "") + cacheUid + ".apk";
        File localFile = new File(App.getContext().getExternalCacheDir(), apkFileName);

        // A cached APK is installed directly, without another download.
        if (localFile.exists()) {
            installFlipFont(localFile);
            return;
        }

        String fileType = installMode.equals(INSTALL_MODE_LEGACY_FLIPFONT) ? "legacyflipfont.apk" : "flipfont.apk";
        String url = FontApi.getFileUrl(fontInfo, variant, fileType);

        Download download = new Download.Builder(url)
                .setName(fontName == null ? fontInfo.name : fontName)
                .setDestination(localFile)
                .setFilename(localFile.getName())
                .setShouldRedownload(true)
                .build();

        final DownloadRequest request = download.request()
                                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                                                .build();

        // Stored before the request starts so the finished and error handlers can match their
        // events.
        downloadId = download.getId();

        try {
            // A failure to show the progress dialog is only recorded; the download still starts.
            DownloadProgressDialog.show(activity, download);
        } catch (Exception e) {
            if (IvoryHelper.hasPerformanceConsent()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        synchronized (lock) {
            // Started under the lock, so the finished or error event cannot notify before this
            // wait.
            request.start(activity);
            try {
                // Blocks until the DownloadFinished or DownloadError handler for downloadId
                // notifies; the APK install itself runs on the main thread from that handler.
                lock.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Reads the archive's package name and signatures and looks up an installed package of the
     * same name. If none exists, the installer opens. An installed system app raises an exception.
     * An installed versionCode above the new one, or a different first signature, leads to an
     * uninstall prompt instead; otherwise the installer opens.
     */
    private void installFlipFont(final File apkFile) throws FontInstallException {
        PackageManager pm = App.getContext().getPackageManager();
        try {
            PackageInfo newApk = AppUtils.getPackageArchiveInfo(apkFile, PackageManager.GET_SIGNATURES);
            try {
                PackageInfo installedApk = pm.getPackageInfo(newApk.packageName, PackageManager.GET_SIGNATURES);
                if ((installedApk.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    Analytics.newEvent("FlipFont is a system app")
                             .put("sdk", Build.VERSION.SDK_INT)
                             .put("device", Build.DEVICE)
                             .log();
                    throw new FontInstallException("FlipFont is a system app that we cannot overwrite.");
                }
                boolean isSignatureMismatch;
                try {
                    // Only the first signature of each package is compared; if the comparison
                    // throws, the signatures are treated as matching.
                    isSignatureMismatch = !installedApk.signatures[0].toCharsString().equals(newApk.signatures[0].toCharsString());
                    if (isSignatureMismatch) {
                        Log.d(TAG, "Signature mismatch for " + installedApk.packageName);
                    }
                } catch (Exception e) {
                    isSignatureMismatch = false;
                }
                // Installed 5 and new 3 logs and falls through to the uninstall prompt. Installed
                // 3 and new 5 with equal signatures goes straight to installApk.
                if (installedApk.versionCode > newApk.versionCode) {
                    Log.d(TAG, "New APK versionCode is greater than installed versionCode.");
                } else if (!isSignatureMismatch) {
                    installApk(apkFile);
                    return; // the new APK can be installed without any uninstalls
                }

                App.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // With the pref at its default of true, a dialog is shown; otherwise the
                        // uninstall screen opens directly for FlipFontUtils.FLIPFONT_PACKAGE.
                        if (Prefs.getInstance().get(PREF_PROMPT_UNINSTALL_FLIPFONT_APK, true)) {
                            new UninstallFlipFontDialog().show(activity.getFragmentManager(), "UninstallFlipFontDialog");
                        } else {
                            Uri packageUri = Uri.parse("package:" + FlipFontUtils.FLIPFONT_PACKAGE);
                            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                            activity.startActivity(intent);
                        }
                    }
                });

            } catch (PackageManager.NameNotFoundException notFoundException) {
                // The package is not installed. Don't have to worry about signature mismatches.
                installApk(apkFile);
            }
        } catch (InvalidApkException e) {
            throw new FontInstallException("Invalid APK file", e);
        }
    }

    /** Copies the file to `/system/fonts/` */
    @SuppressWarnings("ConstantConditions")
    private void installWithRoot() throws FontInstallException {
        // Needs root access, otherwise it throws the root-specific exception. It picks the system
        // font file for the variant and may show the warning and wait for the user. It then makes
        // a one-time backup, copies with cp, reapplies ownership and mode, and offers a reboot.
        if (!RootTools.isAccessGiven()) {
            throw new FontInstallNoRootAccessException("Root access is required to install system fonts on this device");
        }

        systemFontFile = getSystemFontFile();

        // The warning defaults to on; with the pref off, the copy happens without waiting.
        if (Prefs.getInstance().get(PREF_SHOW_FONT_INSTALL_WARNING, true)) {
            App.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    try {
                        FontWarningDialog.show(activity, systemFontFile);
                    } catch (Exception e) {
                        if (IvoryHelper.hasPerformanceConsent()) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        // If showing the dialog throws, no decision event will come, so a notify
                        // after 250 ms wakes the worker and the install goes ahead as if it had
                        // been accepted.
                        App.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        }, 250);
                    }
                }
            });

            synchronized (lock) {
                try {
                    // Waits for the decision handler or the delayed fallback above.
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }

            // True only after the decision handler got a refusal.
            if (isCancelled()) {
                Analytics.newEvent("Cancelled Font Install").log();
                return;
            }
        }

        // A backup is made only when none exists yet, so a repeated install does not replace the
        // first backup. The current time in milliseconds is passed to backup.
        if (!FontBackupHelper.hasBackup(systemFontFile.filename) && FontBackupHelper.backup(systemFontFile.filename, new Date().getTime())) {
            // A backup was created
            Log.i(TAG, "Created backup for " + systemFontFile.filename);
        }
        final String destinationFileName = systemFontFile.filename;

        LocalFile destination = new LocalFile("/system/fonts", destinationFileName);
        if (!destination.exists()) {
            Log.w(TAG, destination + " does not exist!");
        }
        // Read before the copy so the destination's previous mode and owner can be reapplied
        // afterwards.
        final FilePermission permission = destination.getFilePermission();
        final boolean copied = ShellCommand.cp(fontFile, destination);
        if (copied) {
            Log.i(TAG, "Copied " + fontFile + " to " + destination);
            FontUtils.installEvents(fontName);
            if (permission != null) {
                ShellCommand.chmod(permission.mode, new File[]{destination});
                ShellCommand.chown(permission.uid, permission.gid, new File[]{destination});
            } else {
                // Used when no permission could be read, for example when the destination did not
                // exist: mode 0644, owned by root:root.
                ShellCommand.chmod("0644", new File[]{destination});
                ShellCommand.chown("root", "root", new File[]{destination});
            }
        } else {
            String msg = String.format("Could not copy %s to %s", fontFile.path, destination.path);
            throw new FontInstallException(msg);
        }

        // Reached only after a successful copy; the prompt is skipped when no activity is current
        // or it is finishing.
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                try {
                    new RebootPromptDialog().show(activity.getFragmentManager(), "RebootPromptDialog");
                } catch (Exception e) {
                    if (IvoryHelper.hasPerformanceConsent()) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Logs and records analytics on the calling thread, then shows a toast on the main thread only
     * while an activity is current. The root-access exception gets its own message.
     */
    private void handleException(final Exception e) {
        Log.d(TAG, "Error installing font", e);
        Analytics.newEvent("Font Install Error")
                 .put("error_message", e.getMessage())
                 .log();
        App.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ActivityMonitor.getInstance().getCurrentActivity() == null) {
                    return;
                }
                if (e instanceof FontInstallNoRootAccessException) {
                    Toasts.show(R.string.install_root_access_required);
                } else {
                    Toasts.show(R.string.dialog_message_font_install_error);
                }
            }
        });
    }

    /**
     * Returns the first entry of DEFAULT_SYSTEM_FONT_FILES whose variant equals the font's
     * variant. Otherwise it returns Roboto-Regular.ttf labelled "regular".
     */
    private SystemFontFile getSystemFontFile() {
        String variant = getVariant();
        for (SystemFontFile systemFontFile : FontUtils.DEFAULT_SYSTEM_FONT_FILES) {
            if (systemFontFile.variant.equals(variant)) {
                return systemFontFile;
            }
        }
        return new SystemFontFile("Roboto-Regular.ttf", "Roboto Regular", "regular");
    }

    /**
     * Order of sources: the event's variant, then fontDetails, then the font file's weight class
     * and italic flag, then fontInfo's preferred variant, then "regular". Examples: weight 700
     * italic gives "700italic", weight 700 upright gives "700", weight 400 italic gives "italic".
     * An IOException leaves it null, which becomes "regular".
     */
    private String getVariant() {
        if (variant == null) {
            if (fontDetails != null) {
                variant = fontDetails.variant;
            } else if (fontFile != null) {
                try {
                    Typeface typeface = Typeface.createFromFile(fontFile);
                    int weight = TTFFile.open(fontFile).getWeightClass();
                    boolean isItalic = typeface.isItalic();
                    // 400 is the normal weight class
                    variant = weight == 400 ? (!isItalic ? "regular" : "italic") : (String.valueOf(weight) + (!isItalic ? "" : "italic"));
                } catch (IOException ignored) {
                }
            } else if (fontInfo != null) {
                variant = fontInfo.getPreferredVariant();
            }
            if (variant == null) {
                variant = "regular";
            }
        }
        return variant;
    }

    /**
     * Reads "font_install_mode", defaulting to AUTOMATIC. AUTOMATIC becomes the detected FlipFont
     * mode when FlipFont is supported and ROOT otherwise. The result is kept for the life of this
     * instance.
     */
    private String getInstallMode() {
        if (installMode == null) {
            installMode = Prefs.getInstance().get("font_install_mode", INSTALL_MODE_AUTOMATIC);
            if (installMode.equals(INSTALL_MODE_AUTOMATIC)) {
                if (FlipFontUtils.isFlipFontSupported()) {
                    installMode = getDefaultFlipFontInstallMode();
                } else {
                    installMode = INSTALL_MODE_ROOT;
                }
            }
        }
        return installMode;
    }

    private boolean fromNetwork() {
        return fontInfo != null;
    }

    /**
     * Checked exception for every install failure; execute catches it and passes it to
     * handleException.
     */
    public static class FontInstallException extends Exception {

        public FontInstallException(String message) {
            super(message);
        }

        public FontInstallException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A separate type so handleException can show the root-access message instead of the general
     * error.
     */
    public static class FontInstallNoRootAccessException extends FontInstallException {
        public FontInstallNoRootAccessException(String message) {
            super(message);
        }
    }
}
