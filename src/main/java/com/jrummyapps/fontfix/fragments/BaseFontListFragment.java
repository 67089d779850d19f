/*
 * Base for the font list screens. It inflates a shared layout, attaches a header of pack buttons
 * to the grid, and gives subclasses helpers to show and hide parts of the screen. Subclasses
 * decide what the FAB, pack and remove-ads clicks do; apart from onClickedFab, these hooks do
 * nothing by default. EventBus registration lasts from onCreate to onDestroy, which is longer than
 * the view lives. Pack labels are computed again from purchase state on every view creation.
 */
package com.jrummyapps.fontfix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.ads.AdsManager;
import com.jrummyapps.fontfix.utils.FontPackage;
import com.jrummyapps.fontfix.utils.Monetize;
import com.jrummyapps.fontfix.widget.HeaderGridView;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen of font cells: a grid under swipe-to-refresh whose first row is a header with the font
 * packs and the filter placeholder, a FAB, a progress bar, and a logo shown when there is nothing
 * to list. It is on EventBus while it lives, for its subclasses' subscribers.
 */
public abstract class BaseFontListFragment extends Fragment {

  protected HeaderGridView gridView;
  protected View fab;
  protected View progressBar;
  protected SwipeRefreshLayout swipeRefreshLayout;
  protected View svgLogo;
  protected View svgBackground;
  protected View modernPack;
  protected View playfulPack;
  protected View excPack;
  protected View adsPack;
  private View header;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets subclasses contribute menu items.
    setHasOptionsMenu(true);
    // EventBus throws when a registered object has no @Subscribe method, so every concrete
    // subclass needs at least one subscriber.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_font_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    gridView = view.findViewById(R.id.grid);
    fab = view.findViewById(R.id.fab);
    progressBar = view.findViewById(R.id.progress);
    swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
    svgLogo = view.findViewById(R.id.logo);
    svgBackground = view.findViewById(R.id.logo_background);

    // Inflated with the grid as parent to get layout params but not attached to it; setHeaderView
    // places it as the grid's first row.
    header = LayoutInflater.from(getActivity()).inflate(R.layout.font_list_header, gridView, false);
    gridView.setHeaderView(header);
    modernPack = header.findViewById(R.id.modern_pack);
    playfulPack = header.findViewById(R.id.playful_pack);
    excPack = header.findViewById(R.id.exclusive_pack);
    adsPack = header.findViewById(R.id.ads_pack);
    // Each pack view passes its own FontPackage to onPackClick, while the ads view goes to
    // onRemoveAdsClick instead.
    modernPack.setOnClickListener(v -> onPackClick(FontPackage.MODERN_PACK));
    playfulPack.setOnClickListener(v -> onPackClick(FontPackage.PLAYFUL_PACK));
    excPack.setOnClickListener(v -> onPackClick(FontPackage.EXCLUSIVE_PACK));
    adsPack.setOnClickListener(v -> onRemoveAdsClick());

    // showFab is read once per view creation; a later change in its answer needs the visibility to
    // be set again by hand.
    fab.setVisibility(showFab() ? View.VISIBLE : View.GONE);
    fab.setOnClickListener(v -> onClickedFab());
    // Must run after the pack fields above are assigned, because updatePackages dereferences them.
    updatePackages();
  }

  public Radiant getRadiant() {
    return Radiant.getInstance(getActivity());
  }

  public View getViewById(int id) {
    // getView() is null before onCreateView returns and after the view is destroyed, so calls
    // outside that span fail.
    return getView().findViewById(id);
  }

  public abstract void onClickedFab();

  public boolean showFab() {
    return true;
  }

  protected void onRemoveAdsClick() {
  }

  protected void onPackClick(FontPackage pack) {
  }

  public void hidePacks() {
    // Requires the header, which exists only after onViewCreated.
    header.findViewById(R.id.packs).setVisibility(View.GONE);
  }

  public void hideFilterNamePlaceholder() {
    header.findViewById(R.id.filter_name_placeholder).setVisibility(View.GONE);
  }

  /** Shows the logo in place of the grid, with no progress. */
  public void showLogoView() {
    svgLogo.setVisibility(View.VISIBLE);
    svgBackground.setVisibility(View.VISIBLE);
    gridView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    // Also stops a running swipe-refresh spinner, so no loading state remains while the logo
    // shows.
    swipeRefreshLayout.setRefreshing(false);
  }

  public void showProgress() {
    progressBar.setVisibility(View.VISIBLE);
  }

  public void hideProgress() {
    progressBar.setVisibility(View.GONE);
  }

  /** Marks each pack unlocked or not, and hides the ads pack once ads are off. */
  public void updatePackages() {
    // Buying the exclusive pack unlocks the other two as well: with exclusive bought and modern
    // not bought, modern still reads unlocked, and the exclusive button reads Download instead of
    // Buy.
    boolean exclusive = Monetize.isExclusiveFontPackPurchased();
    setPackState(modernPack, R.id.modern_bundle_tv, exclusive || Prefs.getInstance().get(FontPackage.MODERN_PACK.getKeyIsPurchased(), false));
    setPackState(playfulPack, R.id.playful_bundle_tv, exclusive || Prefs.getInstance().get(FontPackage.PLAYFUL_PACK.getKeyIsPurchased(), false));
    ((TextView) excPack.findViewById(R.id.exclusive_package_btn)).setText(exclusive ? R.string.download : R.string.buy);
    // Only hides the ads pack; when ads become allowed again, it stays hidden until the view is
    // created anew.
    if (!AdsManager.canShowAds()) {
      disableAds();
    }
  }

  /**
   * The text view is looked up inside the given pack view, so the same id in another pack is never
   * hit.
   */
  private static void setPackState(View pack, int textId, boolean unlocked) {
    ((TextView) pack.findViewById(textId)).setText(unlocked ? R.string.pack_unlocked : R.string.pack_locked);
  }

  /** Hides what only serves ads, once the user is ad-free. */
  public void disableAds() {
    adsPack.setVisibility(View.GONE);
  }
}
