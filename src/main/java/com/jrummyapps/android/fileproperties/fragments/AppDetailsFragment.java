/*
 * Shows the details of an APK or installed app: icon and name, permissions, a storage pie chart,
 * metadata and process tables, plus open/install, clear-cache, clear-data and force-stop actions.
 * On a fresh start it runs an AppDetailsRunnable on a background thread. It then fills each
 * section as EventBus delivers results on the main thread. The ApkInfoEvent handler in turn starts
 * the process-metadata runnable and the package-size query. Handlers keep their results in fields,
 * which onSaveInstanceState writes and onRestoreInstanceState reads back to redraw the same
 * sections without redoing the work. The chart uses per-package PackageStats when the size query
 * succeeds, whole-volume DiskUsage when it fails, and is hidden after a PackageStatsError.
 */
package com.jrummyapps.android.fileproperties.fragments;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.charts.PieChart;
import com.jrummyapps.android.charts.PieModel;
import com.jrummyapps.android.drawable.CircleDrawable;
import com.jrummyapps.android.drawable.TextDrawable;
import com.jrummyapps.android.fileproperties.R;
import com.jrummyapps.android.fileproperties.models.AppPermission;
import com.jrummyapps.android.fileproperties.models.FileMeta;
import com.jrummyapps.android.fileproperties.tasks.AppDetailsRunnable;
import com.jrummyapps.android.fileproperties.tasks.AppProcessMetadataRunnable;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.materialviewpager.MaterialViewPagerHelper;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.AppUtils;
import com.jrummyapps.android.util.Colors;
import com.jrummyapps.android.util.Intents;
import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.android.util.Strings;
import com.jrummyapps.android.widget.SimpleDivider;
import com.jrummyapps.android.widget.cpb.CircularProgressBar;
import com.jrummyapps.android.widget.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppDetailsFragment extends Fragment {

    /**
     * Package-level fields are written by the event handlers and read by click listeners; most
     * click paths need apkInfo.packageName, so they only work once the ApkInfoEvent has arrived.
     */
    PackageInfo apkInfo;
    LocalFile file;
    boolean isInstalledPackage;
    Intent launcherIntent;
    ArrayList<String> processNames;

    /**
     * Results kept so they can be parcelled into the saved state and redrawn after recreation.
     */
    private ArrayList<FileMeta> apkMetadata;
    private ArrayList<FileMeta> processMetadata;
    private ArrayList<AppPermission> permissions;
    private PackageStats packageStats;
    private DiskUsage diskUsage;
    private boolean hideChart;
    private AppDetailsRunnable appDetailsRunnable;

    /**
     * Passes the file through the arguments bundle under "file", which onViewCreated reads back,
     * so the fragment can be recreated by the framework without constructor arguments.
     */
    public static AppDetailsFragment newInstance(LocalFile file) {
        AppDetailsFragment fragment = new AppDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("file", file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onViewCreated means events posted before the view exists
        // still reach this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The background task is cancelled only when the activity itself is going away; on a
        // configuration change it keeps running and is not restarted by the new instance.
        if (getActivity().isFinishing() || getActivity().isDestroyed()) {
            if (appDetailsRunnable != null) appDetailsRunnable.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fileproperties__appdetails, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The file must be read before the runnable is built from it; it is also needed later by
        // the disk-usage fallback in loadPackageStats.
        file = getArguments().getParcelable("file");
        ObservableScrollView scrollView = view.findViewById(R.id.observablescrollview);
        MaterialViewPagerHelper.registerScrollView(getActivity(), scrollView, null);

        // A null saved state marks a first start, so the details are computed; otherwise the
        // previously gathered results are reused and no background work is started here.
        if (savedInstanceState == null) {
            appDetailsRunnable = new AppDetailsRunnable(file);
            new Thread(appDetailsRunnable).start();
        } else {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every field filled by an event handler is saved, so a recreated fragment can rebuild all
        // sections; keys must match those read in onRestoreInstanceState.
        outState.putParcelable("apk_info", apkInfo);
        outState.putParcelableArrayList("permissions", permissions);
        outState.putParcelable("package_stats", packageStats);
        outState.putParcelable("disk_usage", diskUsage);
        outState.putBoolean("hide_chart", hideChart);
        outState.putParcelable("launcher_intent", launcherIntent);
        outState.putBoolean("is_installed_package", isInstalledPackage);
        outState.putParcelableArrayList("apk_metadata", apkMetadata);
        outState.putParcelableArrayList("process_metadata", processMetadata);
        outState.putStringArrayList("process_names", processNames);
    }

    /**
     * Not a Fragment lifecycle callback; it is called only from onViewCreated, so getView() is
     * already non-null when the load methods run.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            apkInfo = savedInstanceState.getParcelable("apk_info");
            permissions = savedInstanceState.getParcelableArrayList("permissions");
            packageStats = savedInstanceState.getParcelable("package_stats");
            diskUsage = savedInstanceState.getParcelable("disk_usage");
            hideChart = savedInstanceState.getBoolean("hide_chart");
            launcherIntent = savedInstanceState.getParcelable("launcher_intent");
            isInstalledPackage = savedInstanceState.getBoolean("is_installed_package");
            apkMetadata = savedInstanceState.getParcelableArrayList("apk_metadata");
            processMetadata = savedInstanceState.getParcelableArrayList("process_metadata");
            processNames = savedInstanceState.getStringArrayList("process_names");

            // Each load method returns early when its data is null or empty, so sections whose
            // events never arrived before saving simply stay hidden.
            loadApkInfo();
            loadPermissions();
            loadAppButtonLabel();
            loadApkMetadata();
            loadProcessMetadata();
            // The two chart loaders are alternatives: at most one of packageStats and diskUsage is
            // normally set, and the one that is null returns at once.
            if (!hideChart) {
                loadChartFromPackageStats();
                loadChartFromDiskUsage();
            } else {
                getView().findViewById(R.id.chart).setVisibility(View.GONE);
                getView().findViewById(R.id.storage_divider).setVisibility(View.GONE);
            }
        }
    }

    private void loadApkInfo() {
        if (apkInfo == null) {
            return;
        }
        // Picasso loads the icon asynchronously into the view from a URI built from the APK's
        // source path.
        Uri uri = Uri.parse("apk:" + apkInfo.applicationInfo.sourceDir);
        ImageView iconView = getView().findViewById(R.id.launcher_icon);
        Picasso.with(getActivity()).load(uri).into(iconView);

        TextView appNameView = getView().findViewById(R.id.app_name);
        String appName = AppUtils.AppNames.getInstance().getAppName(apkInfo.applicationInfo);
        appNameView.setText(appName);
    }

    /**
     * Inflates one row per permission into the permissions layout and only then reveals the layout
     * and its divider; an empty or null list leaves both hidden.
     */
    private void loadPermissions() {
        if (permissions == null || permissions.isEmpty()) {
            return;
        }

        SimpleDivider permissionsDivider = getView().findViewById(R.id.permissions_divider);
        LinearLayout permissionsLayout = getView().findViewById(R.id.permissions_layout);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        for (AppPermission p : permissions) {
            View view = layoutInflater.inflate(R.layout.fileproperties__list_item_app_permissions, permissionsLayout, false);
            View protectionColor = view.findViewById(R.id.protection_color);
            TextView permissionLabel = view.findViewById(R.id.permission_label);
            TextView permissionDetails = view.findViewById(R.id.permission_details);

            // The colour strip shows the protection level: dangerous and signature levels each get
            // their own colour, and every other level shares a third.
            if (p.info.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                protectionColor.setBackgroundColor(0xFFFF4444);
            } else if (p.info.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
                protectionColor.setBackgroundColor(0xFF2196F3);
            } else {
                protectionColor.setBackgroundColor(0xFF99CC00);
            }
            // setSelected(true) is what starts marquee scrolling on a TextView set up for it, so
            // only long labels (28 characters or more) scroll.
            if (p.label.length() >= 28) {
                permissionLabel.setSelected(true);
            }

            permissionLabel.setText(Strings.capitalize(p.label));
            permissionDetails.setText(p.description);

            permissionsLayout.addView(view);
        }
        permissionsDivider.setVisibility(View.VISIBLE);
        permissionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Queries the package's code, data and cache sizes through PackageManager.getPackageSizeInfo,
     * looked up by reflection because it is not public API. The result comes back on an observer
     * callback and is always forwarded as an EventBus event: PackageStats on success, DiskUsage as
     * a fallback, or PackageStatsError if both fail.
     */
    void loadPackageStats() {
        try {
            PackageManager pm = getActivity().getPackageManager();
            Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            // The observer runs on a binder thread, which is why it posts events instead of
            // touching views; the MAIN-mode subscribers move the work to the UI thread.
            getPackageSizeInfo.invoke(pm, apkInfo.packageName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                    if (succeeded) {
                        EventBus.getDefault().post(pStats);
                    } else {
                        try {
                            // Fallback: measures the whole volume that holds the file, so the
                            // chart compares the file's size against the free and used space of
                            // that volume.
                            MountPoint mp = MountPoint.findMountPoint(file.path);
                            String path = mp.getMountPoint();
                            // A mount point of "/" is measured at /system instead.
                            if (path.equals("/")) path = "/system";
                            StatFs statFs = new StatFs(path);
                            long fileSize = file.length();
                            long freeSpace = Storage.getFreeSpace(statFs);
                            long diskSpace = Storage.getTotalSpace(statFs);
                            // Used space is derived, e.g. a 32 GB volume with 12 GB free gives 20
                            // GB used.
                            long usedSpace = diskSpace - freeSpace;
                            EventBus.getDefault().post(new DiskUsage(fileSize, freeSpace, diskSpace, usedSpace));
                        } catch (Exception e) {
                            EventBus.getDefault().post(new PackageStatsError());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any reflection failure (method missing, access denied, invocation error) also ends
            // in PackageStatsError, which hides the chart section.
            EventBus.getDefault().post(new PackageStatsError());
        }
    }

    /**
     * Draws three slices that together cover the volume: the file, free space, and the remaining
     * used space.
     */
    private void loadChartFromDiskUsage() {
        if (diskUsage == null) {
            return;
        }

        Radiant radiant = Radiant.getInstance(getActivity());
        int colorApk = radiant.primaryColor();
        int colorFree = radiant.accentColor();
        int colorUsed = radiant.accentColorDark();
        // When the theme's primary and accent colours match, the app slice would blend into the
        // free slice, so its colour is inverted.
        if (colorApk == colorFree) {
            // Make the main app slice inverted color
            colorApk = Colors.invert(colorApk);
        }

        // Main app data
        PieModel mainApp = new PieModel(diskUsage.fileSize, colorApk);
        // Free space
        PieModel free = new PieModel(diskUsage.freeSpace, colorFree);
        // Other used space
        PieModel used = new PieModel(diskUsage.usedSpace - diskUsage.fileSize, colorUsed);

        // Legend labels
        setLegendText(R.id.text_item, getString(R.string.app), diskUsage.fileSize, diskUsage.diskSpace, colorApk);
        // Percentages are relative to total disk space. With 32 GB total, 12 GB free, 20 GB used
        // and a 100 MB app, "other" is 20 GB minus 100 MB, about 19.9 GB (62%).
        setLegendText(R.id.text_free, getString(R.string.free), diskUsage.freeSpace, diskUsage.diskSpace, colorFree);
        setLegendText(R.id.text_used, getString(R.string.other), (diskUsage.usedSpace - diskUsage.fileSize), diskUsage.diskSpace, colorUsed);

        // Swapping the progress spinner for the chart happens only after the slices are in place.
        CircularProgressBar progressBar = getView().findViewById(R.id.progress);
        PieChart pieChart = getView().findViewById(R.id.piechart);

        //Add pie chart information
        pieChart.clearChart();
        pieChart.addPieSlice(mainApp);
        pieChart.addPieSlice(free);
        pieChart.addPieSlice(used);

        // Make the chart visible
        pieChart.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Groups the PackageStats counters into three totals: code (including external code and OBB
     * files), cache (internal plus external), and data (internal, external data and external
     * media). Percentages are taken against their sum.
     */
    private void loadChartFromPackageStats() {
        if (packageStats == null) {
            return;
        }

        long codeSize = packageStats.codeSize + packageStats.externalCodeSize + packageStats.externalObbSize;
        long cacheSize = packageStats.cacheSize + packageStats.externalCacheSize;
        long dataSize = packageStats.dataSize + packageStats.externalDataSize + packageStats.externalMediaSize;
        long totalSize = codeSize + cacheSize + dataSize;

        Radiant radiant = Radiant.getInstance(getActivity());
        int colorApk = radiant.primaryColor();
        int colorData = radiant.accentColor();
        int colorCache = radiant.accentColorDark();
        // Same inversion as the disk-usage chart, here keeping the APK slice apart from the data
        // slice.
        if (colorApk == colorData) {
            // Make the APK slice inverted color
            colorApk = Colors.invert(colorApk);
        }

        // Main app code
        PieModel code = new PieModel(codeSize, colorApk);
        // Data
        PieModel data = new PieModel(dataSize, colorData);
        // Cache
        PieModel cache = new PieModel(cacheSize, colorCache);

        // Legend labels
        setLegendText(R.id.text_item, getString(R.string.app), codeSize, totalSize, colorApk);
        // The legend views are shared with the disk-usage chart; only the labels and values differ
        // between the two modes.
        setLegendText(R.id.text_free, getString(R.string.data), dataSize, totalSize, colorData);
        setLegendText(R.id.text_used, getString(R.string.cache), cacheSize, totalSize, colorCache);

        View appActionsLayout = getView().findViewById(R.id.app_actions_layout);
        Button buttonClearCache = getView().findViewById(R.id.button_clear_cache);
        Button buttonClearData = getView().findViewById(R.id.button_clear_data);
        // With root, the cache directories are deleted on a worker thread; without root, the
        // system app-details screen is opened so the user can clear the cache there.
        buttonClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RootTools.isRootAvailable()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A package context gives the target app's own cache paths rather
                                // than this app's; if the package is not installed,
                                // NameNotFoundException ends the thread without any change.
                                Context packageContext = getActivity().createPackageContext(apkInfo.packageName, 0);

                                List<File> dirs = new ArrayList<>();
                                dirs.add(packageContext.getCacheDir());
                                // getExternalCacheDir can return null when external storage is
                                // unavailable, hence the null check in the loop below.
                                dirs.add(packageContext.getExternalCacheDir());
                                File[] externalCacheDirs = packageContext.getExternalCacheDirs();
                                if (externalCacheDirs != null) {
                                    Collections.addAll(dirs, externalCacheDirs);
                                }

                                for (File dir : dirs) {
                                    if (dir != null) {
                                        ShellCommand.rm(dir);
                                    }
                                }

                                // Re-queries sizes on the main thread after deletion, so a fresh
                                // PackageStats event redraws the chart and updates which buttons
                                // are enabled.
                                App.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadPackageStats();
                                    }
                                });
                            } catch (PackageManager.NameNotFoundException ignored) {
                                return;
                            }
                        }
                    }).start();
                } else {
                    startActivity(Intents.newAppDetailsIntent(apkInfo.packageName));
                }
            }
        });

        // With root, "pm clear" runs through su for the package; without it, the user is sent to
        // the system app-details screen.
        buttonClearData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RootTools.isRootAvailable()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Shell.SU.run("pm clear " + apkInfo.packageName);
                            // The chart is refreshed after the shell command returns, whether or
                            // not it succeeded.
                            App.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    loadPackageStats();
                                }
                            });
                        }
                    }).start();
                } else {
                    startActivity(Intents.newAppDetailsIntent(apkInfo.packageName));
                }
            }
        });

        appActionsLayout.setVisibility(View.VISIBLE);
        // The clear buttons are enabled only when there is something to clear, e.g. a 0-byte cache
        // leaves Clear cache disabled.
        buttonClearCache.setEnabled(cacheSize > 0);
        buttonClearData.setEnabled(dataSize > 0);

        CircularProgressBar progressBar = getView().findViewById(R.id.progress);
        PieChart pieChart = getView().findViewById(R.id.piechart);

        //Add pie chart information
        pieChart.clearChart();
        // Slices are added in the same order as the legend: code, data, cache.
        pieChart.addPieSlice(code);
        pieChart.addPieSlice(data);
        pieChart.addPieSlice(cache);

        // Make the chart visible
        pieChart.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Set the text for one of the legend labels for the pie chart
     *
     * @param viewId    The view id of the text label
     * @param label     The label of the slice
     * @param size      The size associated with the label
     * @param totalSize The total size the percentage is relative to
     */
    private void setLegendText(int viewId, String label, long size, long totalSize, int color) {
        // The percentage is drawn inside a 32 dp coloured circle placed to the left of the label
        // text.
        String percent = formatPercent(size, totalSize);
        TextDrawable textDrawable = new TextDrawable(getActivity(), percent).setBackgroundColor(Color.TRANSPARENT);
        CircleDrawable circleDrawable = new CircleDrawable(textDrawable, color);
        circleDrawable.setBounds(0, 0, ResUtils.dpToPx(32f), ResUtils.dpToPx(32f));

        // Get the text view
        TextView textView = getView().findViewById(viewId);

        // Build padding for the text
        String padding = "";
        // Labels shorter than six characters are padded with "A"s drawn in the background color,
        // so values line up: "APP" gets three, "CACHE" one, labels of six or more none.
        for (int i = label.length(); i <= 5; i++) padding += "A";
        // Masking with 0xFFFFFF drops the alpha so the colour fits #RRGGBB, e.g. 0xFF303030
        // formats as "#303030"; padding drawn in this colour is invisible on the light background.
        String backgroundColor = String.format("#%06X", (0xFFFFFF & Radiant.getInstance(getActivity()).backgroundColorLight()));
        String paddingHtml = "<strong>" + label.toUpperCase() + "<font color='" + backgroundColor + "'>" + padding + "</font></strong>";

        // Set the text of the label
        textView.setText(Html.fromHtml(paddingHtml + Formatter.formatFileSize(getActivity(), size)));

        // Display the drawable
        textView.setCompoundDrawables(circleDrawable, null, null, null);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the main button's action in priority order: launch the app if a launcher intent
     * exists, else open its system details if installed, else install the APK.
     */
    private void loadAppButtonLabel() {
        Button appButton = getView().findViewById(R.id.main_app_button);
        if (launcherIntent == null) {
            if (isInstalledPackage) {
                appButton.setText(R.string.app_info);
            } else {
                appButton.setText(R.string.install);
            }
        } else {
            appButton.setText(R.string.open);
        }
        // The button stays disabled until this runs, i.e. until the ApkIntentEvent arrives or the
        // state is restored.
        appButton.setEnabled(true);
        appButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (launcherIntent != null) {
                    try {
                        // If the launcher activity cannot be started, it falls back to the system
                        // app-details screen.
                        startActivity(launcherIntent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(Intents.newAppDetailsIntent(apkInfo.packageName));
                    }
                } else if (isInstalledPackage) {
                    startActivity(Intents.newAppDetailsIntent(apkInfo.packageName));
                } else {
                    startActivity(Intents.newApkInstallIntent(apkInfo.applicationInfo.sourceDir));

                }
            }
        });
    }

    /**
     * Reveals the properties table and its divider the first time metadata arrives, then rebuilds
     * the table from the full list.
     */
    private void loadApkMetadata() {
        if (apkMetadata == null || apkMetadata.isEmpty()) {
            return;
        }

        TableLayout propertiesTable = getView().findViewById(R.id.properties_table);
        if (propertiesTable.getVisibility() == View.GONE) {
            propertiesTable.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.properties_divider).setVisibility(View.VISIBLE);
        }

        addPropertiesToTable(R.id.properties_table, apkMetadata, false);
    }

    /**
     * Runs once per ProcessMetadataEvent and rebuilds the whole process table from the accumulated
     * list, so rows for earlier processes are redrawn rather than duplicated.
     */
    private void loadProcessMetadata() {
        if (processMetadata == null || processMetadata.isEmpty()) {
            return;
        }

        final TableLayout tableLayout = getView().findViewById(R.id.table_process_info);
        final View divider = getView().findViewById(R.id.process_divider);

        if (tableLayout.getVisibility() == View.GONE) {
            tableLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // Filtering removes empty values from processMetadata itself, so the saved state holds the
        // filtered list.
        addPropertiesToTable(R.id.table_process_info, processMetadata, true);
        final Button forceStopButton = getView().findViewById(R.id.button_force_stop);
        // Force stop kills each recorded process, clears the table and both lists, and disables
        // itself. It then reruns the process scan; any new ProcessMetadataEvent rebuilds the table
        // and re-enables the button.
        forceStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                for (String process : processNames) {
                    // killBackgroundProcesses is called by process name, once for each name
                    // gathered from the events.
                    activityManager.killBackgroundProcesses(process);
                }
                tableLayout.removeAllViews();
                divider.setVisibility(View.GONE);
                tableLayout.setVisibility(View.GONE);
                processMetadata = null;
                processNames = null;
                v.setEnabled(false);

                // Reload the process metadata
                new Thread(new AppProcessMetadataRunnable(apkInfo.packageName)).start();
            }
        });
        forceStopButton.setEnabled(true);
    }

    /**
     * Returns false without touching the table when the list is null or, after optional filtering,
     * empty; otherwise the table is cleared and refilled, so repeated calls do not stack rows.
     */
    private boolean addPropertiesToTable(int table, List<FileMeta> properties, boolean filterEmptyValues) {
        if (properties == null) {
            return false;
        }

        if (filterEmptyValues) {
            // Remove all metadata values that are empty
            Iterator<FileMeta> iterator = properties.iterator();
            while (iterator.hasNext()) {
                FileMeta fileMeta = iterator.next();
                // TextUtils.isEmpty treats both null and "" as empty.
                if (TextUtils.isEmpty(fileMeta.value)) {
                    iterator.remove();
                }
            }
        }

        if (properties.isEmpty()) {
            return false;
        }

        TableLayout tableLayout = getView().findViewById(table);
        tableLayout.removeAllViews();

        for (FileMeta fileProperty : properties) {
            addFilePropertyToTable(tableLayout, fileProperty);
        }

        return true;
    }

    /**
     * Builds one two-column row: a single-line name column fixed at 120 dp and a value column
     * rendered from HTML.
     */
    private void addFilePropertyToTable(TableLayout table, FileMeta fileProperty) {
        int fileInfoColWidth = ResUtils.dpToPx(120f);
        int paddingLeft = ResUtils.dpToPx(16f);
        int padding = ResUtils.dpToPx(6f);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(fileInfoColWidth, TableRow.LayoutParams.WRAP_CONTENT);

        TableRow row = new TableRow(getActivity());

        TextView name = new TextView(getActivity());
        name.setLayoutParams(layoutParams);
        name.setSingleLine(true);
        name.setText(fileProperty.name);
        name.setPadding(0, padding, 0, padding);
        row.addView(name);

        TextView value = new TextView(getActivity());
        value.setPadding(paddingLeft, padding, 0, padding);
        value.setText(Html.fromHtml(fileProperty.value));
        row.addView(value);

        table.addView(row);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppDetailsRunnable.ApkInfoEvent event) {
        // apkInfo must be set before the process runnable and size query start, since both use its
        // package name; every later event that uses apkInfo depends on this one.
        this.apkInfo = event.apkInfo;
        new Thread(new AppProcessMetadataRunnable(apkInfo.packageName)).start();
        loadApkInfo();
        loadPackageStats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppDetailsRunnable.PermissionsEvent event) {
        this.permissions = event.permissions;
        loadPermissions();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PackageStats pStats) {
        this.packageStats = pStats;
        loadChartFromPackageStats();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DiskUsage diskUsage) {
        this.diskUsage = diskUsage;
        loadChartFromDiskUsage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PackageStatsError e) {
        // Remembered in saved state so a recreated fragment hides the chart instead of showing a
        // spinner that would never finish.
        hideChart = true;
        getView().findViewById(R.id.chart).setVisibility(View.GONE);
        getView().findViewById(R.id.storage_divider).setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppDetailsRunnable.ApkIntentEvent event) {
        this.launcherIntent = event.intent;
        this.isInstalledPackage = event.isInstalled;
        loadAppButtonLabel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppDetailsRunnable.ApkMetaEvent event) {
        this.apkMetadata = event.metadata;
        loadApkMetadata();
    }

    /**
     * Adds a single metadata entry by appending one row, without rebuilding the table; contains()
     * uses FileMeta's equals to skip entries already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppDetailsRunnable.ApkMetadataEvent event) {
        if (!apkMetadata.contains(event.meta)) {
            TableLayout tableLayout = getView().findViewById(R.id.properties_table);
            addFilePropertyToTable(tableLayout, event.meta);
            apkMetadata.add(event.meta);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppProcessMetadataRunnable.ProcessMetadataEvent event) {
        if (processMetadata == null) {
            processMetadata = new ArrayList<>();
        }

        if (processNames == null) {
            processNames = new ArrayList<>();
        }

        processNames.add(event.processName);
        processMetadata.addAll(event.metas);
        loadProcessMetadata();
    }

    /**
     * Integer percent of itemSize in deviceSize, truncated: 250 of 1000 gives "25%". Any nonzero
     * share below 1%, e.g. 5 of 1000, gives "< 1%". A zero total gives "0%" to avoid dividing by
     * zero.
     */
    private String formatPercent(long itemSize, long deviceSize) {
        if (deviceSize == 0) return "0%";
        float percent = (itemSize * 1.0f) / deviceSize;
        if (percent > 0 && percent < 0.01f) {
            return "< 1%";
        } else {
            return String.format(Locale.ENGLISH, "%d%%", (int) (percent * 100f));
        }
    }

    /**
     * Carries no data; it is an event type so subscribers can be matched by class.
     */
    private static final class PackageStatsError {
    }

    /**
     * Whole-volume usage in bytes, posted as an event when per-package stats fail and parcelled
     * into saved state.
     */
    private static final class DiskUsage implements Parcelable {

        final long fileSize;
        final long freeSpace;
        final long diskSpace;
        final long usedSpace;

        public DiskUsage(long fileSize, long freeSpace, long diskSpace, long usedSpace) {
            this.fileSize = fileSize;
            this.freeSpace = freeSpace;
            this.diskSpace = diskSpace;
            this.usedSpace = usedSpace;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Parcel fields are written in a fixed order that the Parcel constructor must read
            // back in the same order.
            dest.writeLong(this.fileSize);
            dest.writeLong(this.freeSpace);
            dest.writeLong(this.diskSpace);
            dest.writeLong(this.usedSpace);
        }

        protected DiskUsage(Parcel in) {
            this.fileSize = in.readLong();
            this.freeSpace = in.readLong();
            this.diskSpace = in.readLong();
            this.usedSpace = in.readLong();
        }

        /**
         * Required by the Parcelable contract so Bundle.getParcelable can rebuild a DiskUsage in
         * onRestoreInstanceState.
         */
        public static final Parcelable.Creator<DiskUsage> CREATOR = new Parcelable.Creator<DiskUsage>() {
            public DiskUsage createFromParcel(Parcel source) {
                return new DiskUsage(source);
            }

            public DiskUsage[] newArray(int size) {
                return new DiskUsage[size];
            }
        };
    }

}
