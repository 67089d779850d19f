/*
 * Shows the downloadable font catalog as a grid and lets the user search it, filter it by
 * downloaded state, favorites or tag, sort it, and unlock or download font packs. Catalog and
 * exclusive-font loads run in the background and return through EventBus events handled on the
 * main thread; the handlers call setFonts, which rebuilds the adapter, reapplies the current sort
 * and refreshes the floating filter label. The full catalog stays in fonts, and every search or
 * filter shows a subset of it. Filter, sort, tag and grid state survive recreation through a
 * retained FontListFragmentData fragment rather than the Bundle. Pack purchases, rewarded videos
 * and reload requests arrive as events that refresh the packs or reload the catalog.
 */
package com.jrummyapps.fontfix.fragments;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.picker.FilePickerDialog;
import com.jrummyapps.android.permiso.Permiso;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.roottools.RootTools;
import com.jrummyapps.android.util.Strings;
import com.jrummyapps.android.util.ThreadUtils;
import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.activities.CrossPromoActivity;
import com.jrummyapps.fontfix.activities.FontBackupActivity;
import com.jrummyapps.fontfix.activities.FontPreviewActivity;
import com.jrummyapps.fontfix.activities.FontSettingsActivity;
import com.jrummyapps.fontfix.activities.base.BaseFontListActivity;
import com.jrummyapps.fontfix.adapters.FontListAdapter;
import com.jrummyapps.fontfix.ads.AdsManager;
import com.jrummyapps.fontfix.dialogs.ExclusiveFontsPackDialog;
import com.jrummyapps.fontfix.dialogs.FontInstallDialog;
import com.jrummyapps.fontfix.dialogs.FontLongClickDialog;
import com.jrummyapps.fontfix.dialogs.PackageFontsDialog;
import com.jrummyapps.fontfix.events.FinishedLoadPackageEvent;
import com.jrummyapps.fontfix.events.FinishedLoadingExclusiveFontsEvent;
import com.jrummyapps.fontfix.events.FinishedLoadingFontsEvent;
import com.jrummyapps.fontfix.events.FontDetailsDownloadedFromListEvent;
import com.jrummyapps.fontfix.events.ProductPurchasedEvent;
import com.jrummyapps.fontfix.events.RequestReloadFontsEvent;
import com.jrummyapps.fontfix.events.RewardedVideoShownEvent;
import com.jrummyapps.fontfix.models.Filter;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.retain_fragments.FontListFragmentData;
import com.jrummyapps.fontfix.utils.FlipFontUtils;
import com.jrummyapps.fontfix.utils.FontApi;
import com.jrummyapps.fontfix.utils.FontFavorites;
import com.jrummyapps.fontfix.utils.FontInfoLoader;
import com.jrummyapps.fontfix.utils.FontPackage;
import com.jrummyapps.fontfix.utils.IvoryHelper;
import com.jrummyapps.fontfix.utils.Monetize;
import com.jrummyapps.fontfix.utils.PackageFontsDownloader;
import com.jrummyapps.fontfix.utils.base.BaseMonetize;
import com.jrummyapps.fontfix.work.OnCompleteListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main fragment of the app. It contains a list of all the fonts available.
 */
public class FontListFragment extends BaseFontListFragment
        implements
        SearchView.OnQueryTextListener,
        SwipeRefreshLayout.OnRefreshListener {

    @SuppressWarnings("unused")
    public static final String TAG = "FontListFragment";

    /**
     * Filter codes kept in filter. getFilterText uses the nonzero codes as indexes into
     * Filter.values(), so 1 and 2 must stay in step with that enum's order.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_DOWNLOADED = 1;
    public static final int FILTER_FAVORITES = 2;

    /**
     * Sort codes kept in sort and reapplied by sort() on every setFonts call.
     */
    public static final int SORT_TOP = 0;
    public static final int SORT_ALPHA = 1;
    public static final int SORT_SHUFFLE = 2;

    /**
     * Exclusive-pack fonts, static and so shared by every instance. The list is replaced as a
     * whole when a load succeeds and is left as it was when a load fails.
     */
    public static final ArrayList<FontInfo> exclusiveFonts = new ArrayList<>();

    /**
     * Asset paths of the typefaces that setPackagesFonts applies to the pack banners.
     */
    private static final String BUNDLE_FONT = "fonts/lato_light.ttf";
    private static final String POPPINS_FONT = "fonts/Poppins-Regular.ttf";
    private static final String POPPINS_BOLD_FONT = "fonts/Poppins-SemiBold.ttf";
    private static final String MODERN_FONT = "fonts/montserrat_regular.ttf";
    private static final String PLAYFUL_FONT = "fonts/pacifico_regular.ttf";

    /**
     * Master catalog from the last full load. Searches and filters build subsets from it and never
     * change it; only setFonts with isFiltered false replaces it.
     */
    private final ArrayList<FontInfo> fonts = new ArrayList<>();
    private final FontListAdapter adapter = new FontListAdapter();
    private TextView uiFilterFixedTv;
    private TextView uiFilterPlaceHolderTv;
    /**
     * Top margin in pixels for the floating filter label when the grid has no rows to align with.
     * It is set to 168dp in onViewCreated.
     */
    private int filterMargin = 0;
    /**
     * Set once a catalog load has delivered fonts. Restoring from retained data only happens when
     * this is true.
     */
    private boolean finishedLoading;
    private int filter;
    private int sort;
    /**
     * Active tag filter, or null. When filter is nonzero it takes precedence in getFilterText and
     * onBackPressed.
     */
    private String tag;
    /**
     * Sorted distinct tags from the last load. A menu item's id is its index in this list.
     */
    private ArrayList<String> tags;

    /**
     * Wires the grid, refresh control and pack banners, starts the exclusive-font load, then
     * either restores retained state or starts a fresh catalog load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!Monetize.isAdFree()) {
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Grid positions below the column count are not backed by adapter items and
                    // are ignored; later positions are shifted down. For example, with 3 columns,
                    // position 5 opens adapter item 2.
                    int actualPosition = position - gridView.getNumColumns();
                    if (actualPosition < 0) return;
                    final FontInfo fontInfo = adapter.getItem(actualPosition);
                    FontPreviewActivity.openPreview(getActivity(), fontInfo, fontInfo.getPreferredVariant());
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Same offset as the click handler. Returning true consumes the long press
                    // even for the leading row.
                    int actualPosition = position - gridView.getNumColumns();
                    if (actualPosition < 0) return true;
                    FontInfo fontInfo = adapter.getItem(actualPosition);
                    FontLongClickDialog.show(getActivity(), fontInfo);
                    return true;
                }
            });
        } else {
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    int actualPosition = position - gridView.getNumColumns();
                    if (actualPosition < 0) return;
                    final FontInfo fontInfo = adapter.getItem(actualPosition);
                    FontPreviewActivity.openPreview(getActivity(), fontInfo, fontInfo.getPreferredVariant());
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                    int actualPosition = position - gridView.getNumColumns();
                    if (actualPosition < 0) return true;
                    FontInfo fontInfo = adapter.getItem(actualPosition);
                    FontLongClickDialog.show(getActivity(), fontInfo);
                    return true;
                }
            });
        }
        uiFilterFixedTv = (TextView) getViewById(R.id.filter_name_fixed);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getRadiant().primaryColor());
        setPackagesFonts();
        // 168dp converted for this screen, e.g. 336 px at density 2.0.
        filterMargin = (int) dipToPixels(getActivity(), 168);

        overflowMenu();

        loadExclusiveFonts();

        fab.setContentDescription(getString(R.string.pick_local_font));

        // Runs last, so that the adapter, listeners and views it touches already exist.
        onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
        // The scroll listener moves the floating filter label as the grid scrolls and is removed
        // again in onPause. Only the first row counts as the top.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isAtTop = (firstVisibleItem == 0);
                updateFilterView(isAtTop);
            }
        });
        // Works out whether the grid is scrolled to the top by checking that the first font cell,
        // at child index numColumns, shows the name of adapter item 0.
        boolean isAtTop = true;
        if (   gridView != null
            && gridView.getNumColumns() > 0
            && gridView.getChildCount() > gridView.getNumColumns()) {
            TextView title = gridView.getChildAt(gridView.getNumColumns()).findViewById(R.id.font_name);
            if (title != null) {
                isAtTop = title.getText().equals(adapter.getItem(0).name);
            }
        }
        updateFilterView(isAtTop);
    }

    @Override public void onPause() {
        super.onPause();
        gridView.setOnScrollListener(null);
    }

    /**
     * Keeps the full catalog, grid scroll state and filter, sort and tag choices in the retained
     * data fragment instead of the Bundle, so large font lists need not be parcelled.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        FontListFragmentData fontListFragmentData = getData(getActivity().getFragmentManager());
        fontListFragmentData.setFonts(fonts);
        fontListFragmentData.setGridViewInstanceState(gridView.onSaveInstanceState());
        fontListFragmentData.setFinishedLoading(finishedLoading);
        fontListFragmentData.setFilter(filter);
        fontListFragmentData.setSort(sort);
        fontListFragmentData.setListTags(tags);
        fontListFragmentData.setListTag(tag);
        super.onSaveInstanceState(outState);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        FontListFragmentData fontListFragmentData = getData(getActivity().getFragmentManager());

        // A fresh start (no saved state), or one whose retained data did not outlive the process,
        // triggers a non-refresh load; the retained data fragment is only read when recreating.
        if (savedInstanceState == null || fontListFragmentData.getGridViewInstanceState() == null) {
            loadFonts(false);
            return;
        }

        // The retained fonts are the earlier instance's master list. They are fed back through
        // setFonts so this instance's own list is refilled.
        Parcelable gridViewInstanceState = fontListFragmentData.getGridViewInstanceState();
        ArrayList<FontInfo> fonts = fontListFragmentData.getFonts();

        finishedLoading = fontListFragmentData.isFinishedLoading();
        filter = fontListFragmentData.getFilter();
        sort = fontListFragmentData.getSort();
        tags = fontListFragmentData.getListTags();
        tag = fontListFragmentData.getListTag();

        // When the previous load had not finished, the restored fields are kept and nothing is
        // shown from retained data here.
        if (!finishedLoading
            || gridViewInstanceState == null
            || fonts == null) {
            return;
        }

        setFonts(fonts, false);
        gridView.onRestoreInstanceState(gridViewInstanceState);

        // The numeric filter wins over the tag, the same precedence getFilterText uses.
        if (filter != 0) {
            filter(filter);
        } else if (tag != null) {
            filter(tag);
        }
    }

    /**
     * Finds the retained data fragment by its fixed tag and adds an empty one when it is absent.
     * The add is committed, not run immediately.
     */
    private FontListFragmentData getData(FragmentManager fm) {
        FontListFragmentData fontListFragmentData = (FontListFragmentData) fm
                .findFragmentByTag("FontListFragmentData");

        if (fontListFragmentData == null) {
            fontListFragmentData = new FontListFragmentData();
            fm.beginTransaction().add(fontListFragmentData, "FontListFragmentData").commit();
        }
        return fontListFragmentData;
    }

    /**
     * Uses reflection to make ViewConfiguration report no permanent menu key, so the action bar
     * shows the overflow button. Any reflection failure is only printed, and the menu then behaves
     * as the platform decides.
     */
    private void overflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.font_main_menu, menu);

        final MenuItem itemSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) itemSearch.getActionView();
        searchView.setOnQueryTextListener(this);
        // Collapses the search view when it loses focus, so an abandoned search does not stay
        // expanded.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryFocus) {
                if (!queryFocus) {
                    itemSearch.collapseActionView();
                }
            }
        });

        // Backups are offered only when root is available, and font size only when a font-size
        // intent exists.
        menu.findItem(R.id.action_backups).setVisible(RootTools.isRootAvailable());
        menu.findItem(R.id.action_font_size).setVisible(FlipFontUtils.getFontSizeIntent() != null);

        MenuItem filterTagsItem = menu.findItem(R.id.action_filter_tags);

        // The tag submenu is hidden until a load has produced tags. loadFonts clears tags, and the
        // finished-load handler rebuilds the menu.
        if (tags == null || tags.isEmpty()) {
            filterTagsItem.setVisible(false);
        } else {
            filterTagsItem.setVisible(true);

            SubMenu subMenu = filterTagsItem.getSubMenu();

            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i);
                // The item id is the tag's index, which onOptionsItemSelected uses to read the tag
                // back. For example, with tags [Script, Serif], id 1 selects Serif.
                subMenu.add(R.id.group_tags, i, 0, tag)
                        .setChecked(TextUtils.equals(tag, this.tag))
                        .setIcon(R.drawable.ic_tag_white_24dp)
                        .setCheckable(true);
            }
            // Exclusive checkable group, so checking one tag unchecks the others.
            subMenu.setGroupCheckable(R.id.group_tags, true, true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_promo).setIcon(R.drawable.ic_shop_two_white_24dp);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        // Tag items are recognised by group, because their ids are plain indexes that could
        // collide with other menu ids.
        if (groupId == R.id.group_tags) {
            try {
                filter(tags.get(itemId));
                item.setChecked(true);
            } catch (Exception e) {
                // A failing tag lookup or filter is reported to Crashlytics only when the user has
                // given performance consent.
                if (IvoryHelper.hasPerformanceConsent()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        } else if (itemId == R.id.action_settings) {
            startActivity(new Intent(getActivity(), FontSettingsActivity.class));

        } else if (itemId == R.id.action_backups) {
            startActivity(new Intent(getActivity(), FontBackupActivity.class));

        } else if (itemId == R.id.action_filter_downloaded) {
            filter(FILTER_DOWNLOADED);

        } else if (itemId == R.id.action_filter_favorites) {
            filter(FILTER_FAVORITES);

        } else if (itemId == R.id.action_sort_rank) {
            sort(SORT_TOP);

        } else if (itemId == R.id.action_sort_alpha) {
            sort(SORT_ALPHA);

        } else if (itemId == R.id.action_sort_shuffle) {
            sort(SORT_SHUFFLE);

        } else if (itemId == R.id.action_font_size) {
            onFontSizeClicked();

        } else if (itemId == R.id.action_promo) {
            startActivity(new Intent(getActivity(), CrossPromoActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void onFontSizeClicked() {
        // When ads may be shown, the font-size screen is started from a callback handed to
        // AdsManager instead of directly.
        if (AdsManager.canShowAds()) {
            AdsManager.onFontSizeClicked(() -> startActivity(FlipFontUtils.getFontSizeIntent()));

        } else {
            startActivity(FlipFontUtils.getFontSizeIntent());
        }
    }

    /**
     * Typing a query first clears any filter or tag so that the label goes away, then shows the
     * master fonts whose names contain the query, ignoring case. An empty query shows the whole
     * catalog again.
     */
    @Override public boolean onQueryTextChange(String name) {
        if (getFilterText() != null) {
            filter = FILTER_NONE;
            tag = null;
            setFilterText();
        }

        if (TextUtils.isEmpty(name)) {
            setFonts(fonts, true);
            return true;
        }

        ArrayList<FontInfo> filteredFonts = new ArrayList<>();

        for (FontInfo fontInfo : fonts) {
            if (Strings.containsIgnoreCase(fontInfo.name, name)) {
                filteredFonts.add(fontInfo);
            }
        }

        setFonts(filteredFonts, true);

        return true;
    }

    @Override public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * A swipe to refresh reloads with refresh set, which also resets the filter, tag and tags.
     */
    @Override public void onRefresh() {
        loadFonts(true);
    }

    @Override public void onClickedFab() {
        // On Android 10 and later the host activity's own picker is used after the storage
        // permission is granted; on older versions a file picker dialog is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getActivity() instanceof BaseFontListActivity) {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The request is made on a background thread. The result is posted back to the
                    // main handler before the activity is touched, and a rationale request is
                    // answered at once.
                    ThreadUtils.runOnBackgroundThread(() -> Permiso.getInstance().request(new Permiso.RequestListener() {
                        @Override
                        public void onPermissionResult(Permiso.ResultSet resultSet) {
                            App.getHandler().post(() -> {
                                if (resultSet.areAllPermissionsGranted()) {
                                    ((BaseFontListActivity) getActivity()).pickLocalFontFile();
                                }
                            });
                        }

                        @Override
                        public void onRationaleRequested(Permiso.RationaleCallback callback, String... permissions) {
                            callback.onRationaleProvided();
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                } else {
                    ((BaseFontListActivity) getActivity()).pickLocalFontFile();
                }
            }
        } else {
            // Reopens the picker in the last directory used when that path still exists as a
            // directory, otherwise in the dialog's default place.
            String filePath = Prefs.getInstance().get("font_picker_last_directory");
            if (filePath != null) {
                LocalFile file = new LocalFile(filePath);
                if (file.isDirectory()) {
                    FilePickerDialog.show(getActivity(), file);
                    return;
                }
            }
            FilePickerDialog.show(getActivity());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishedLoadingFontsEvent event) {
        // A failed or empty-result load shows an error toast and the logo view, and leaves the
        // grid and the master list as they were.
        if (event.error != null || event.fonts == null) {
            Toasts.show(R.string.font_loading_error_message);
            if (IvoryHelper.hasPerformanceConsent()) {
                FirebaseCrashlytics.getInstance().recordException(event.error);
            }

            showLogoView();
            return;
        }

        // get all classifications and categories
        Set<String> allTags = new TreeSet<>();
        for (FontInfo fontInfo : event.fonts) {
            if (fontInfo.classifications != null) {
                for (String s : fontInfo.classifications) {
                    if (!TextUtils.isEmpty(s)) {
                        allTags.add(s);
                    }
                }
            }
            if (fontInfo.categories != null) {
                for (String s : fontInfo.categories) {
                    if (!TextUtils.isEmpty(s)) {
                        allTags.add(s);
                    }
                }
            }
        }
        tags = new ArrayList<>(allTags);
        // Rebuilds the options menu so the tag submenu reflects the new tags.
        getActivity().invalidateOptionsMenu();

        finishedLoading = true;

        setFonts(event.fonts, false);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishedLoadingExclusiveFontsEvent event) {
        if (event.error == null && event.fonts != null) {
            exclusiveFonts.clear();
            exclusiveFonts.addAll(event.fonts);

        } else {
            if (IvoryHelper.hasPerformanceConsent()) {
                FirebaseCrashlytics.getInstance().recordException(event.error);
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestReloadFontsEvent event) {
        loadFonts(true);
    }

    /**
     * Clears the filter, tag and tag list, then fetches the catalog in the background. The URL
     * depends on whether the exclusive pack was bought, and the result comes back as a
     * FinishedLoadingFontsEvent.
     */
    private void loadFonts(boolean doRefresh) {
        filter = FILTER_NONE;
        tags = null;
        tag = null;
        FontInfoLoader loader = new FontInfoLoader(FontApi.getFontsUrl(Monetize.isExclusiveFontPackPurchased()));
        loader.setRefresh(doRefresh);
        loader.setOnCompleteListener(new OnCompleteListener<ArrayList<FontInfo>>() {
            @Override public void onComplete(ArrayList<FontInfo> result, Exception error) {
                EventBus.getDefault().post(new FinishedLoadingFontsEvent(result, error));
            }
        });
        loader.runInBackground();
    }

    /**
     * Fetches the exclusive-pack list without refresh and hands it over as a
     * FinishedLoadingExclusiveFontsEvent.
     */
    private void loadExclusiveFonts() {
        FontInfoLoader loader = new FontInfoLoader(FontApi.getExclusiveFontsUrl());
        loader.setRefresh(false);
        loader.setOnCompleteListener(new OnCompleteListener<ArrayList<FontInfo>>() {
            @Override public void onComplete(ArrayList<FontInfo> result, Exception error) {
                EventBus.getDefault().post(new FinishedLoadingExclusiveFontsEvent(result, error));
            }
        });
        loader.runInBackground();
    }

    /**
     * Undoes one level of narrowing per back press, the numeric filter first and then the tag. It
     * returns false only when neither is active.
     */
    public boolean onBackPressed() {
        if (filter != FILTER_NONE) {
            filter(FILTER_NONE);
            return true;
        } else if (tag != null) {
            filter((String) null);
            return true;
        }
        return false;
    }

    /**
     * Central display update. It ignores calls while detached, replaces the master list only when
     * isFiltered is false, hands the list to the adapter and re-sorts it. It then shows the grid,
     * or the logo when the list is empty, and updates the filter label.
     */
    private void setFonts(ArrayList<FontInfo> fonts, boolean isFiltered) {
        if (!isAdded()) return;

        swipeRefreshLayout.setRefreshing(false);

        if (!isFiltered) {
            this.fonts.clear();
            this.fonts.addAll(fonts);
        }

        updatePackages();

        // The adapter is told when the downloaded filter is active.
        adapter.setFonts(fonts, filter == FILTER_DOWNLOADED);
        // Because every display update re-sorts, SORT_SHUFFLE reshuffles each time the list is
        // filtered or searched.
        sort(sort);

        progressBar.setVisibility(View.GONE);

        if (fonts.isEmpty()) {
            showLogoView();

        } else {
            svgLogo.setVisibility(View.GONE);
            svgBackground.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }

        setFilterText();
    }

    private void setPackagesFonts() {
        TextView modernPackFontTv = modernPack.findViewById(R.id.modern_tv);
        TextView playfulPackFontTv = playfulPack.findViewById(R.id.playful_tv);
        TextView extraBundleTv = excPack.findViewById(R.id.exclusive_bundle);
        TextView modernPackBundleTv = modernPack.findViewById(R.id.modern_bundle_tv);
        TextView playfulPackBundleTv = playfulPack.findViewById(R.id.playful_bundle_tv);
        TextView adsPackBundleTv = adsPack.findViewById(R.id.ads_bundle_tv);
        TextView packageBtnExc = excPack.findViewById(R.id.exclusive_package_btn);
        TextView packageBtnAds = adsPack.findViewById(R.id.ads_package_btn);

        modernPackFontTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), MODERN_FONT));
        playfulPackFontTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), PLAYFUL_FONT));
        extraBundleTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), POPPINS_FONT));
        packageBtnExc.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), POPPINS_BOLD_FONT));
        packageBtnAds.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), POPPINS_BOLD_FONT));
        adsPackBundleTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), BUNDLE_FONT));
        modernPackBundleTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), BUNDLE_FONT));
        playfulPackBundleTv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), BUNDLE_FONT));
    }

    /**
     * A null tag clears tag filtering and rebuilds the menu so no tag stays checked. Otherwise it
     * keeps fonts whose categories or classifications contain the exact tag. It also resets the
     * numeric filter.
     */
    private void filter(String tag) {
        this.tag = tag;
        this.filter = FILTER_NONE;

        if (tag == null) {
            getActivity().invalidateOptionsMenu();
            setFonts(fonts, true);
            return;
        }

        ArrayList<FontInfo> filteredFonts = new ArrayList<>();

        for (FontInfo fontInfo : fonts) {
            if (   (fontInfo.categories != null && fontInfo.categories.contains(tag))
                || (fontInfo.classifications != null && fontInfo.classifications.contains(tag))) {
                filteredFonts.add(fontInfo);
            }
        }

        setFonts(filteredFonts, true);
    }

    /**
     * Builds a subset of the master list for the given code: all fonts, fonts whose file exists on
     * disk, or favorites. The tag is left as it is. AdsManager is notified after any code when ads
     * may be shown.
     */
    private void filter(int filter) {
        this.filter = filter;
        switch (filter) {
            case FILTER_NONE:
                setFonts(fonts, true);
                break;
            case FILTER_DOWNLOADED:
                ArrayList<FontInfo> downloadedFonts = new ArrayList<>();
                for (FontInfo fontInfo : fonts) {
                    if (fontInfo.getFontFile().exists()) {
                        downloadedFonts.add(fontInfo);
                    }
                }
                setFonts(downloadedFonts, true);
                break;
            case FILTER_FAVORITES:
                ArrayList<FontInfo> favoriteFonts = new ArrayList<>();
                FontFavorites favoritesInstance = FontFavorites.getSingleton();
                for (FontInfo fontInfo : fonts) {
                    if (favoritesInstance.isFavorite(fontInfo)) {
                        favoriteFonts.add(fontInfo);
                    }
                }
                setFonts(favoriteFonts, true);
                break;
            default:
                // ignore
        }

        if (AdsManager.canShowAds()) {
            AdsManager.onFontListFiltered();
        }
    }

    /**
     * Sorts the adapter's own list in place and tells the adapter to redraw. Any unknown code
     * leaves the order unchanged but is still stored and reported to AdsManager.
     */
    private void sort(int sort) {
        this.sort = sort;
        switch (sort) {
            case SORT_TOP:
                Collections.sort(adapter.getFonts(), new Comparator<FontInfo>() {
                    @Override
                    public int compare(FontInfo font1, FontInfo font2) {
                        // A null rank becomes -1, so unranked fonts come first, by name.
                        int font1Rank = font1.rank == null ? -1 : font1.rank;
                        int font2Rank = font2.rank == null ? -1 : font2.rank;

                        // Ascending by rank, with ties ordered by name ignoring case. For example,
                        // ranks null, 3, 1 give the order null(-1), 1, 3.
                        if (font1Rank > font2Rank) {
                            return 1;
                        } else if (font1Rank < font2Rank) {
                            return -1;
                        } else {
                            return font1.name.compareToIgnoreCase(font2.name);
                        }
                    }
                });
                adapter.notifyDataSetChanged();
                break;

            case SORT_ALPHA:
                Collections.sort(
                        adapter.getFonts(),
                        (o1, o2) -> o1.name.compareToIgnoreCase(o2.name)
                );
                adapter.notifyDataSetChanged();
                break;

            case SORT_SHUFFLE:
                Collections.shuffle(adapter.getFonts());
                adapter.notifyDataSetChanged();
                break;
        }

        if (AdsManager.canShowAds()) {
            AdsManager.onFontListSorted();
        }
    }

    @Override public boolean showFab() {
        return true;
    }

    @Override protected void onRemoveAdsClick() {
        if (!Monetize.isAdFree()) {
            Monetize.purchaseAdFree(getActivity());
        }
    }

    /**
     * Collects the pack's fonts by name from the master list. The pack counts as bought if its own
     * purchased flag is set or if the exclusive pack was bought.
     */
    @Override protected void onPackClick(FontPackage packToShow) {
        ArrayList<FontInfo> packageFonts = getPackageFonts(
                getActivity().getResources().getStringArray(packToShow.getFontsListRes()),
                this.fonts
        );

        boolean isPackPurchased = Prefs.getInstance().get(packToShow.getKeyIsPurchased(), false)
                                || Monetize.isExclusiveFontPackPurchased();

        if (isPackPurchased) {
            showProgress();
            // The exclusive pack downloads the separately loaded exclusive list, and other packs
            // download the matched fonts. Completion arrives as a FinishedLoadPackageEvent, which
            // hides the progress and shows downloaded fonts.
            new PackageFontsDownloader(packToShow == FontPackage.EXCLUSIVE_PACK ? exclusiveFonts : packageFonts).runInBackground();
        } else {
            if (packToShow == FontPackage.EXCLUSIVE_PACK) {
                ExclusiveFontsPackDialog.show(getActivity());
            } else {
                PackageFontsDialog.show(getActivity(), packToShow, packageFonts);
            }
        }
    }

    /**
     * Results follow the order of the names array. Names with no match are skipped, and a name
     * matching several fonts adds each of them.
     */
    private ArrayList<FontInfo> getPackageFonts(String[] fontsToUnlockNames, List<FontInfo> fontsList) {
        ArrayList<FontInfo> packageFonts = new ArrayList<>();

        for (String fontsToUnlockName : fontsToUnlockNames) {
            for (FontInfo fontListItem : fontsList) {
                if (fontsToUnlockName.equals(fontListItem.name)) {
                    packageFonts.add(fontListItem);
                }
            }
        }
        return packageFonts;
    }

    /**
     * Shows the fixed label only while a filter or tag is active, then recomputes its position as
     * if the grid were at the top.
     */
    @SuppressWarnings("ConstantConditions")
    private void setFilterText() {
        if (!isAdded()) return;
        uiFilterFixedTv.setVisibility(getFilterText() != null ? View.VISIBLE : View.GONE);
        uiFilterFixedTv.setText(getString(R.string.filter_text, getFilterText()));
        uiFilterFixedTv.setBackgroundColor(getRadiant().backgroundColor());
        updateFilterView(true);
    }

    /**
     * The label is positioned from the grid only once the grid has cells beyond the first row.
     * With an empty adapter it falls back to filterMargin.
     */
    private void updateFilterView(boolean scrolledToTop) {
        if (   gridView != null
            && gridView.getNumColumns() > 0
            && gridView.getChildCount() > gridView.getNumColumns()) {
            changeFilterFixedPosition(scrolledToTop);
        } else if (adapter.getCount() == 0) {
            ((ViewGroup.MarginLayoutParams) uiFilterFixedTv.getLayoutParams()).topMargin = filterMargin;
        }
    }

    /**
     * When scrolled away from the top, margin 0 pins the label at the top of the screen. At the
     * top it sits just above the first font cell: for example, a cell top of 500 and a placeholder
     * height of 40 give 500 - 40 - 4 = 456, and negative results are clamped to 0.
     */
    private void changeFilterFixedPosition(boolean scrolledToTop) {
        if (!scrolledToTop) {
            ((ViewGroup.MarginLayoutParams) uiFilterFixedTv.getLayoutParams()).topMargin = 0;
            return;
        }

        if (uiFilterPlaceHolderTv == null) {
            // The placeholder view is looked up once, from the first grid child, and then cached.
            uiFilterPlaceHolderTv = (TextView) gridView.getChildAt(0).findViewById(R.id.filter_name_placeholder);
        }
        View filterPlaceHolder = gridView.getChildAt(gridView.getNumColumns());
        int finalFilterMargin = filterMargin;

        if (adapter.getCount() != 0 && uiFilterPlaceHolderTv != null) {
            uiFilterPlaceHolderTv.setVisibility(getFilterText() != null ? View.INVISIBLE : View.GONE);
            finalFilterMargin = filterPlaceHolder.getTop() - uiFilterPlaceHolderTv.getHeight() - 4;
        }

        // Layout is only requested when the margin actually changes, which avoids a relayout on
        // every scroll callback.
        if (((ViewGroup.MarginLayoutParams) uiFilterFixedTv.getLayoutParams()).topMargin != finalFilterMargin) {
            ((ViewGroup.MarginLayoutParams) uiFilterFixedTv.getLayoutParams()).topMargin = finalFilterMargin > 0 ? finalFilterMargin : 0;
            filterPlaceHolder.requestLayout();
        }
    }

    /**
     * Returns the label text: the Filter enum's name for a nonzero filter, else the tag, else
     * null, meaning no label.
     */
    private String getFilterText() {
        if (filter != FILTER_NONE) {
            return getString(Filter.values()[filter].getFilterName());
        } else if (tag != null) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics, e.g. 10dp at density
     * 3.0 gives 30 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FinishedLoadPackageEvent event) {
        // After a pack download finishes, the grid switches to downloaded fonts so the new files
        // are shown.
        hideProgress();
        filter(FILTER_DOWNLOADED);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontDetailsDownloaded(FontDetailsDownloadedFromListEvent event) {
        FontInfo font = event.font;
        FontInstallDialog.show(getActivity(), font, event.details, font.getFontFile(), font.name, font.getPreferredVariant());
    }

    /**
     * The exclusive pack is checked against the exclusive list, and other packs against the master
     * list.
     */
    public boolean isPackDownloaded(FontPackage pack) {
        return pack == FontPackage.EXCLUSIVE_PACK
               ? isPackDownloaded(exclusiveFonts, pack)
               : isPackDownloaded(fonts, pack);
    }

    private boolean isPackDownloaded(List<FontInfo> fonts, FontPackage pack) {
        // An empty list counts as not downloaded, since nothing has been loaded to check against.
        if (fonts.isEmpty()) {
            return false;
        }

        ArrayList<FontInfo> packFonts = getPackageFonts(
                getActivity().getResources().getStringArray(pack.getFontsListRes()),
                fonts
        );

        for (FontInfo fontInfo : packFonts) {
            if (!fontInfo.getFontFile().exists()) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventShownRewardedVideo(RewardedVideoShownEvent event) {
        // Stores the same per-pack purchased flag that onPackClick reads, so a watched rewarded
        // video unlocks that pack.
        Prefs.getInstance().edit().put(event.pack.getKeyIsPurchased(), true).apply();
        updatePackages();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseEvent(BaseMonetize.PurchaseEvent event) {
        // Only this product id triggers a catalog reload with refresh.
        if (event.productId.equals("creativefabrica")) {
            loadFonts(true);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductPurchasedEvent(ProductPurchasedEvent event) {
        // Refreshes the pack views and reloads the catalog, since the URL depends on what was
        // bought. Ads are turned off when they may no longer be shown.
        updatePackages();

        loadFonts(true);

        if (!AdsManager.canShowAds()) {
            disableAds();
        }
    }
}
