package com.jrummyapps.android.files.opener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.filepicker.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.thumbnails.FileThumbnail;
import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.android.view.ViewHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpenAsDialog extends DialogFragment {

  /**
   * Shared by all instances and filled once in the static block; the order of the adds is the
   * display order.
   */
  private static final List<Item> ITEMS = new ArrayList<Item>();

  static {
    // Runs at class load, so App.getContext() must already be available by then.
    final File temp = App.getContext().getCacheDir();
    LocalFile image = new LocalFile(temp, "temp.jpg");
    LocalFile music = new LocalFile(temp, "temp.mp3");
    LocalFile video = new LocalFile(temp, "temp.mp4");
    LocalFile text = new LocalFile(temp, "temp.txt");
    LocalFile archive = new LocalFile(temp, "temp.zip");
    LocalFile unknown = new LocalFile(temp, "temp.unknown");

    ITEMS.add(new Item("image/*", R.string.image, image));
    ITEMS.add(new Item("audio/*", R.string.music, music));
    ITEMS.add(new Item("video/*", R.string.video, video));
    ITEMS.add(new Item("text/*", R.string.text, text));
    ITEMS.add(new Item("application/zip", R.string.archive, archive));
    ITEMS.add(new Item("*/*", R.string.any, unknown));

    // Placeholder files used only to pick a thumbnail for each type
    for (Item item : ITEMS) {
      try {
        // Failures are ignored; the thumbnail lookup still receives the file object even if it was
        // not created.
        item.file.createNewFile();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * The file is stored as a Parcelable argument so it is kept if the fragment is recreated, and it
   * is read back in onCreateDialog.
   */
  public static OpenAsDialog newInstance(LocalFile file) {
    OpenAsDialog dialog = new OpenAsDialog();
    Bundle args = new Bundle();
    args.putParcelable("file", file);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final LocalFile file = getArguments().getParcelable("file");
    ListView listView = new ListView(getActivity());
    listView.setPadding(0, ResUtils.dpToPx(16), 0, 0);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = (Item) parent.getAdapter().getItem(position);
        // A host activity that implements OnAsListener takes over; otherwise the picker sheet is
        // opened with the chosen MIME type.
        if (getActivity() instanceof OnAsListener) {
          ((OnAsListener) getActivity()).openAs(file, item.mimeType);
        } else {
          FileIntentPickerDialog.newBuilder(file).setMimeType(item.mimeType).show(getActivity());
        }
        // Dismissed after either path.
        dismiss();
      }
    });
    listView.setAdapter(new Adapter());

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.open_as_type)
        .setView(listView)
        .setNeutralButton(android.R.string.cancel, null)
        .create();
  }

  public interface OnAsListener {

    void openAs(File file, String mimeType);
  }

  public static class Item {

    public final String mimeType;
    public final int stringRes;
    public final LocalFile file;

    public Item(String mimeType, int stringRes, LocalFile file) {
      this.mimeType = mimeType;
      this.stringRes = stringRes;
      this.file = file;
    }
  }

  /**
   * A fixed list over ITEMS; it is non-static so it can use getActivity() for inflation.
   */
  private final class Adapter extends BaseAdapter {

    @Override
    public int getCount() {
      return ITEMS.size();
    }

    @Override
    public Item getItem(int position) {
      return ITEMS.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dp_list_item_iconic, parent, false);
        holder = new ViewHolder(convertView);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      Item item = getItem(position);
      holder.setText(R.id.title, item.stringRes);
      FileThumbnail thumbnailer = FileThumbnail.getInstance();
      // The icon comes from the thumbnail creator given the placeholder file, whose name carries
      // the category's extension.
      holder.setDrawable(R.id.image, thumbnailer.getCreator().getDrawable(item.file));
      return convertView;
    }
  }

}
