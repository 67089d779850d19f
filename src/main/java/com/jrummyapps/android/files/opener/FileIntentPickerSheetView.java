/*
 * Shows a picker listing the apps that can handle either an open intent or a share intent, with a
 * button to switch between the two modes. A Builder collects the intents, pinned top apps,
 * last-used components, starting mode and callback. The view keeps that Builder and writes the
 * current mode back into builder.sheetView. Each load queries the package manager, drops apps the
 * Filter rejects, and moves pinned, own and last-chosen apps into a top group. It then sorts both
 * groups and feeds them to AppListAdapter inside a sectioned adapter. User actions leave the view
 * only through IntentPickerCallback.
 */
package com.jrummyapps.android.files.opener;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jrummyapps.android.animations.Technique;
import com.jrummyapps.android.filepicker.R;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.util.AppUtils;
import com.jrummyapps.android.util.Colors;
import com.jrummyapps.android.view.ViewHolder;
import com.jrummyapps.android.widget.astickyheader.PinnedSectionListView;
import com.jrummyapps.android.widget.astickyheader.SimpleSectionedListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileIntentPickerSheetView extends FrameLayout {

  /**
   * Mode values stored in Builder.sheetView; 0 is also the int default, so a Builder with no
   * setSheetView call starts in open-with mode.
   */
  public static final int SHEET_VIEW_OPEN_WITH = 0;
  public static final int SHEET_VIEW_SHARE_WITH = 1;

  /**
   * Orders both the top group and the rest in setAppsFromIntent; a comparator passed to
   * setComparator is used from the next load on.
   */
  private Comparator<ResolveInfo> comparator = new NameComparator();
  /**
   * Optional; when null every resolved activity is kept.
   */
  private Filter filter;

  final SimpleSectionedListAdapter adapter;
  final Builder builder;
  /**
   * Read once in init; when false, imagebutton1 does nothing in share mode and its icon is neither
   * swapped nor zoomed back in.
   */
  boolean isNfcEnabled;

  private static class NameComparator implements Comparator<ResolveInfo> {

    private final AppUtils.AppNames names = AppUtils.AppNames.getInstance();

    @Override
    public int compare(ResolveInfo a, ResolveInfo b) {
      // Case-insensitive comparison of display labels, so "camera" and "Camera" compare equal
      // instead of capitals sorting first.
      return names.getAppName(a).compareToIgnoreCase(names.getAppName(b));
    }
  }

  /**
   * Inflates the layout before wrapping AppListAdapter in the sectioned adapter, whose headers use
   * fp_list_item_header_small; apps are not loaded here but when the view is attached.
   */
  public FileIntentPickerSheetView(Builder builder) {
    super(builder.context);
    this.builder = builder;
    inflate(getContext(), R.layout.fp_intent_picker_sheet_view, this);
    adapter = new SimpleSectionedListAdapter(getContext(), new AppListAdapter(getContext()), R.layout.fp_list_item_header_small, R.id.text);
    init();
  }

  protected void init() {
    PinnedSectionListView list = findViewById(android.R.id.list);
    ImageButton imagebutton1 = findViewById(R.id.imagebutton1);
    ImageButton imagebutton2 = findViewById(R.id.imagebutton2);
    ImageButton imagebutton3 = findViewById(R.id.imagebutton3);
    // Checked once here; the handlers below read the cached flag.
    isNfcEnabled = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    list.setAdapter(adapter);

    Radiant radiant = Radiant.getInstance(getContext());
    list.setPinnedBackgroundColor(radiant.backgroundColor());
    imagebutton1.setColorFilter(radiant.subMenuItemColor());
    imagebutton2.setColorFilter(radiant.subMenuItemColor());
    imagebutton3.setColorFilter(radiant.subMenuItemColor());

    // In share mode this sends to NFC only when the device has it; in open mode it asks for an
    // open-as choice regardless of NFC.
    imagebutton1.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (builder.sheetView == SHEET_VIEW_SHARE_WITH) {
          if (isNfcEnabled) {
            builder.callback.onNfc();
          }
        } else if (builder.sheetView == SHEET_VIEW_OPEN_WITH) {
          builder.callback.onOpenAs();
        }
      }
    });

    imagebutton2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        builder.callback.onInfo();
      }
    });

    imagebutton3.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the mode; setSheetView animates the swap and reloads the list for the new mode.
        setSheetView(builder.sheetView == SHEET_VIEW_OPEN_WITH ? SHEET_VIEW_SHARE_WITH : SHEET_VIEW_OPEN_WITH);
      }
    });

    findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        builder.callback.onCancel();
      }
    });

    // Acts on the highlighted app: "Always" in open mode, reported with always set to true, and
    // "Share" in share mode; nothing happens until a row has been selected.
    findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AppListAdapter baseAdapter = (AppListAdapter) adapter.getBaseAdapter();
        if (baseAdapter.selectedItem != null) {
          if (builder.sheetView == SHEET_VIEW_SHARE_WITH) {
            builder.callback.onShare(builder.shareIntent, baseAdapter.selectedItem);
          } else {
            builder.callback.onOpen(builder.openIntent, baseAdapter.selectedItem, true);
          }
        }
      }
    });

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position includes header rows of the sectioned adapter, so the item is fetched from
        // it rather than from the base adapter.
        final ResolveInfo selectedItem = (ResolveInfo) adapter.getItem(position);
        AppListAdapter baseAdapter = (AppListAdapter) adapter.getBaseAdapter();
        SparseArray<SimpleSectionedListAdapter.Section> sections = adapter.getSections();

        // A second tap on the selected app, or a tap above the first section, launches directly
        if (baseAdapter.selectedItem == selectedItem || (sections.size() >= 1 && sections.keyAt(0) > position)) {
          if (builder.sheetView == SHEET_VIEW_OPEN_WITH) {
            builder.callback.onOpen(builder.openIntent, selectedItem, false);
          } else if (builder.sheetView == SHEET_VIEW_SHARE_WITH) {
            builder.callback.onShare(builder.shareIntent, selectedItem);
          }
        } else {
          // A first tap only highlights the row and enables button2; the selection is compared by
          // reference both here and in getView.
          baseAdapter.selectedItem = selectedItem;
          adapter.notifyDataSetChanged();
          findViewById(R.id.button2).setEnabled(true);
        }
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // builder.sheetView already equals the argument, so this takes the non-animated branch and
    // loads the list for the starting mode.
    setSheetView(builder.sheetView);
  }

  /**
   * Switches in two phases. When the mode changes, the new mode is stored and the controls animate
   * out. When button2's zoom-out ends, the controls animate back and this method runs again with
   * the now-equal mode, which fills the list, title, labels and icons. Example: from open-with,
   * tapping imagebutton3 passes 1; 1 differs from 0, so the animation runs, and the later call
   * with 1 takes the share branch and loads shareIntent's apps.
   */
  protected void setSheetView(@SheetView int sheetView) {
    if (sheetView != builder.sheetView) {
      builder.sheetView = sheetView;

      final Technique.AnimatorCallback setAppsCallback = new Technique.AnimatorCallback() {
        @Override
        public void call(Technique.SimpleAnimator animator) {
          Technique.FADE_IN_UP.getComposer().duration(500).playOn(findViewById(android.R.id.list));
          Technique.FADE_IN.getComposer().duration(500).playOn(findViewById(R.id.title));
          Technique.ZOOM_IN.getComposer().duration(500).playOn(findViewById(R.id.button2));
          if (isNfcEnabled) {
            Technique.ZOOM_IN.getComposer().duration(500).playOn(findViewById(R.id.imagebutton1));
          }
          Technique.ZOOM_IN.getComposer().duration(500).onEnd(new Technique.AnimatorCallback() {
            @Override
            public void call(Technique.SimpleAnimator animator) {
              findViewById(R.id.imagebutton3).setEnabled(true);
            }
          }).playOn(findViewById(R.id.imagebutton3));
          setSheetView(builder.sheetView);
        }
      };

      Technique.FADE_OUT_DOWN.getComposer().duration(500).playOn(findViewById(android.R.id.list));
      Technique.FADE_OUT.getComposer().duration(500).playOn(findViewById(R.id.title));
      Technique.ZOOM_OUT.getComposer().duration(500).onEnd(setAppsCallback).playOn(findViewById(R.id.button2));
      Technique.ZOOM_OUT.getComposer().duration(500).playOn(findViewById(R.id.imagebutton3));
      Technique.ZOOM_OUT.getComposer().duration(500).playOn(findViewById(R.id.imagebutton1));
      // Disabled during the transition so repeated taps cannot start another switch; it is
      // re-enabled when its zoom-in ends.
      findViewById(R.id.imagebutton3).setEnabled(false);
    } else if (sheetView == SHEET_VIEW_OPEN_WITH) {
      setAppsFromIntent(builder.openIntent, builder.openWithTopApps);
      ((TextView) findViewById(R.id.title)).setText(R.string.open_with);
      ((Button) findViewById(R.id.button2)).setText(R.string.always);
      ((ImageButton) findViewById(R.id.imagebutton3)).setImageResource(R.drawable.ic_share_variant_white_24dp);
      if (isNfcEnabled) {
        ((ImageButton) findViewById(R.id.imagebutton1)).setImageResource(R.drawable.ic_open_in_new_white_24dp);
      }
    } else if (sheetView == SHEET_VIEW_SHARE_WITH) {
      setAppsFromIntent(builder.shareIntent, builder.shareWithTopApps);
      ((TextView) findViewById(R.id.title)).setText(R.string.share_using);
      ((Button) findViewById(R.id.button2)).setText(R.string.share);
      ((ImageButton) findViewById(R.id.imagebutton3)).setImageResource(R.drawable.ic_open_in_browser_white_24dp);
      if (isNfcEnabled) {
        ((ImageButton) findViewById(R.id.imagebutton1)).setImageResource(R.drawable.ic_nfc_white_24dp);
      }
    }
  }

  /**
   * Queries matching activities with no flags and removes, in place, those the Filter rejects.
   */
  protected List<ResolveInfo> queryIntentActivities(Intent intent) {
    List<ResolveInfo> apps = getContext().getPackageManager().queryIntentActivities(intent, 0);
    if (filter != null) {
      for (Iterator<ResolveInfo> iterator = apps.iterator(); iterator.hasNext(); ) {
        ResolveInfo info = iterator.next();
        if (!filter.include(info)) {
          iterator.remove();
        }
      }
    }
    return apps;
  }

  /**
   * topApps is the Builder's own list, so own and last-chosen apps added here stay in it for later
   * loads; the inner check keeps them from being added twice.
   */
  protected void setAppsFromIntent(Intent intent, List<ResolveInfo> topApps) {
    List<ResolveInfo> apps = queryIntentActivities(intent);
    ComponentName chosenApp = null;
    // The last choice is looked up by the current mode, which setSheetView has already stored.
    if (builder.sheetView == SHEET_VIEW_OPEN_WITH) {
      chosenApp = builder.lastOpenedWith;
    } else if (builder.sheetView == SHEET_VIEW_SHARE_WITH) {
      chosenApp = builder.lastSharedWith;
    }

    String packageName = getContext().getPackageName();

    // This app and the last chosen app are moved to the top list
    app_loop:
    for (ResolveInfo info : apps) {
      boolean isOwnApp = info.activityInfo.packageName.equals(packageName);
      // A component matches only when both its package and its activity class name agree.
      boolean isChosenApp = chosenApp != null
          && info.activityInfo.packageName.equals(chosenApp.getPackageName())
          && info.activityInfo.name.equals(chosenApp.getClassName());
      if (isOwnApp || isChosenApp) {
        for (ResolveInfo topApp : topApps) {
          if (topApp.activityInfo.packageName.equals(info.activityInfo.packageName)
              && topApp.activityInfo.name.equals(info.activityInfo.name)) {
            continue app_loop;
          }
        }
        topApps.add(info);
      }
    }

    // Removes from the main group any app already in the top group, matched by package and class,
    // so no app is listed twice.
    for (Iterator<ResolveInfo> iterator = apps.iterator(); iterator.hasNext(); ) {
      ResolveInfo info = iterator.next();
      for (ResolveInfo topApp : topApps) {
        if (topApp.activityInfo.packageName.equals(info.activityInfo.packageName)
            && topApp.activityInfo.name.equals(info.activityInfo.name)) {
          iterator.remove();
          break;
        }
      }
    }

    Collections.sort(topApps, comparator);
    Collections.sort(apps, comparator);

    List<ResolveInfo> listedApps = new ArrayList<>(topApps.size() + apps.size());

    // Without top apps no header is shown; otherwise one header labelled use_a_different_app sits
    // at index topApps.size(). Example: 2 top apps and 5 others give a section keyed 2 and 7 apps
    // in the base adapter.
    if (topApps.isEmpty()) {
      adapter.getSections().clear();
    } else {
      listedApps.addAll(topApps);
      adapter.setSections(new SimpleSectionedListAdapter.Section(topApps.size(), getContext().getString(R.string.use_a_different_app)));
    }

    listedApps.addAll(apps);
    ((AppListAdapter) adapter.getBaseAdapter()).setApps(listedApps);
    // The empty text depends only on the non-top group, so it can show below listed top apps.
    findViewById(R.id.empty_text).setVisibility(apps.isEmpty() ? VISIBLE : GONE);
  }

  /**
   * Takes effect on the next setAppsFromIntent call.
   */
  public FileIntentPickerSheetView setComparator(Comparator<ResolveInfo> comparator) {
    this.comparator = comparator;
    return this;
  }

  public FileIntentPickerSheetView setFilter(Filter filter) {
    this.filter = filter;
    return this;
  }

  /**
   * Holds the configuration the view reads and, for sheetView, updates; the view keeps this
   * instance, so later changes to it affect later loads.
   */
  public static class Builder {

    /**
     * Every button and row handler calls this without a null check, so set it before the view is
     * shown.
     */
    private IntentPickerCallback callback;

    final Context context;
    /**
     * Pinned apps for each mode; the view appends own and last-chosen apps to these lists.
     */
    final List<ResolveInfo> openWithTopApps = new ArrayList<>();
    final List<ResolveInfo> shareWithTopApps = new ArrayList<>();

    ComponentName lastOpenedWith;
    ComponentName lastSharedWith;
    Intent openIntent;
    Intent shareIntent;

    @SheetView
    int sheetView;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setCallback(IntentPickerCallback callback) {
      this.callback = callback;
      return this;
    }

    /**
     * Varargs are appended as given; duplicates passed here are not removed.
     */
    public Builder addOpenWithTopApp(ResolveInfo... openWithTopApp) {
      openWithTopApps.addAll(Arrays.asList(openWithTopApp));
      return this;
    }

    public Builder addShareWithTopApp(ResolveInfo... shareWithTopApp) {
      shareWithTopApps.addAll(Arrays.asList(shareWithTopApp));
      return this;
    }

    public Builder setOpenIntent(Intent openIntent) {
      this.openIntent = openIntent;
      return this;
    }

    public Builder setShareIntent(Intent shareIntent) {
      this.shareIntent = shareIntent;
      return this;
    }

    public Builder setSheetView(@SheetView int sheetView) {
      this.sheetView = sheetView;
      return this;
    }

    public Builder setLastOpenedWith(ComponentName lastOpenedWith) {
      this.lastOpenedWith = lastOpenedWith;
      return this;
    }

    public Builder setLastSharedWith(ComponentName lastSharedWith) {
      this.lastSharedWith = lastSharedWith;
      return this;
    }

    /**
     * Each call builds a new view that shares this Builder.
     */
    public FileIntentPickerSheetView create() {
      return new FileIntentPickerSheetView(this);
    }
  }

  /**
   * A plain list of resolved apps plus the single highlighted one; headers come from the wrapping
   * sectioned adapter.
   */
  private static class AppListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Picasso picasso;
    private final ArrayList<ResolveInfo> apps = new ArrayList<>();

    private ResolveInfo selectedItem;

    AppListAdapter(Context context) {
      this.inflater = LayoutInflater.from(context);
      this.picasso = Picasso.with(context);
    }

    @Override
    public int getCount() {
      return apps.size();
    }

    @Override
    public ResolveInfo getItem(int position) {
      return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        // Inflated with a null parent; on reuse the holder is read back from the view's tag.
        convertView = inflater.inflate(R.layout.dp_list_item_iconic, null, false);
        holder = new ViewHolder(convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      ResolveInfo item = getItem(position);

      // The highlight is the theme accent at 60% alpha; other rows are reset to transparent
      // because rows are recycled.
      if (item == selectedItem) {
        int color = Radiant.getInstance(parent.getContext()).accentColor();
        color = Colors.adjustAlpha(color, 0.6f);
        convertView.setBackgroundColor(color);
      } else {
        convertView.setBackgroundColor(Color.TRANSPARENT);
      }

      String label = AppUtils.AppNames.getInstance().getAppName(item);
      // The icon is requested from Picasso with a cmp: URI made of package and activity class.
      Uri uri = Uri.parse("cmp:" + item.activityInfo.packageName + "/" + item.activityInfo.name);
      picasso.load(uri).into(holder.imageView(R.id.image));
      holder.setText(R.id.title, label);

      return convertView;
    }

    /**
     * Copies into the adapter's own list, so later changes to the argument do not alter the rows.
     */
    public void setApps(List<ResolveInfo> apps) {
      this.apps.clear();
      this.apps.addAll(apps);
      notifyDataSetChanged();
    }
  }

  /**
   * Return false to hide an activity in both modes.
   */
  public interface Filter {

    boolean include(ResolveInfo info);
  }

  public interface IntentPickerCallback {

    /**
     * always is true from the Always button and false from a direct tap on a row.
     */
    void onOpen(Intent openIntent, ResolveInfo appInfo, boolean always);

    void onShare(Intent shareIntent, ResolveInfo appInfo);

    void onCancel();

    void onNfc();

    void onOpenAs();

    void onInfo();
  }

  /**
   * Marker annotation for the mode ints; it declares no members or retention.
   */
  public @interface SheetView {
  }
}
