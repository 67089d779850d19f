/*
 * Shows and edits the mode bits, owner and group of one LocalFile, passed in the arguments bundle
 * under "file". The twelve permission check boxes are the working copy of the mode: getPermissions
 * reads them into a nine-character rwx string, setPermissions writes such a string into them, and
 * every box change redraws the symbolic and octal text. The apply buttons start ChmodTask or
 * ChownTask on the thread pool. Their results come back as EventBus events, as do the uid list
 * built by UidLoader and the choice made in UidPickerDialog. The fragment stays registered from
 * onCreate to onDestroy, and its handlers run on the main thread.
 */
package com.jrummyapps.android.fileproperties.fragments;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.fileproperties.R;
import com.jrummyapps.android.fileproperties.dialogs.UidPickerDialog;
import com.jrummyapps.android.fileproperties.models.Uid;
import com.jrummyapps.android.fileproperties.tasks.ChmodTask;
import com.jrummyapps.android.fileproperties.tasks.ChownTask;
import com.jrummyapps.android.fileproperties.tasks.PermissionChangeTask;
import com.jrummyapps.android.files.AndroidFilesystemConfig;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.materialviewpager.MaterialViewPagerHelper;
import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.android.widget.observablescrollview.ObservableScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener serves all four buttons and all twelve permission boxes; onClick tells the buttons
 * apart by reference, while onCheckedChanged ignores which box changed.
 */
public class PermissionsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private static final int REQUEST_SELECT_OWNER = 117; // ASCII 'u'
  private static final int REQUEST_SELECT_GROUP = 103; // ASCII 'g'

  /**
   * The special boxes hold setuid, setgid and sticky; they change the letter written in each
   * execute slot rather than adding a slot of their own.
   */
  private CheckBox checkOwnerSpecial;
  private CheckBox checkOwnerRead;
  private CheckBox checkOwnerWrite;
  private CheckBox checkOwnerExecute;

  private CheckBox checkGroupSpecial;
  private CheckBox checkGroupRead;
  private CheckBox checkGroupWrite;
  private CheckBox checkGroupExecute;

  private CheckBox checkOtherSpecial;
  private CheckBox checkOtherRead;
  private CheckBox checkOtherWrite;
  private CheckBox checkOtherExecute;

  /**
   * The recursive boxes are shown only when the file is a directory.
   */
  private CheckBox checkChmodRecursive;
  private CheckBox checkChownRecursive;

  private Button buttonChmod;
  private Button buttonChown;
  private Button buttonSelectOwner;
  private Button buttonSelectGroup;

  private TextView textOctal;
  private TextView textPerm;
  private TextView textOwner;
  private TextView textGroup;

  /**
   * permissions is only read while the view is being built; after that the boxes hold the truth.
   * owner and group are names, not numeric ids. uids stays null until UidLoader's event arrives or
   * a saved state supplies it.
   */
  private LocalFile file;
  private ArrayList<Uid> uids;
  private String permissions;
  private String owner;
  private String group;


  /**
   * Create a new instance of {@link PermissionsFragment}.
   */
  public static PermissionsFragment newInstance(LocalFile file) {
    final PermissionsFragment permissionsFragment = new PermissionsFragment();
    final Bundle args = new Bundle();
    // This key must match the one read back in onViewCreated.
    args.putParcelable("file", file);
    permissionsFragment.setArguments(args);
    return permissionsFragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registration spans the fragment's life, not the view's, so events can arrive while getView()
    // returns null.
    EventBus.getDefault().register(this);
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fileproperties__permissions, container, false);
  }


  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // file has to be set before onRestoreInstanceState, which reads the file's permission on a
    // fresh start.
    file = getArguments().getParcelable("file");
    onRestoreInstanceState(savedInstanceState);
    ObservableScrollView observableScrollView = view.findViewById(R.id.observablescrollview);
    MaterialViewPagerHelper.registerScrollView(getActivity(), observableScrollView, null);

    checkOwnerSpecial = view.findViewById(R.id.permissions_owner_special);
    checkOwnerRead = view.findViewById(R.id.permissions_owner_read);
    checkOwnerWrite = view.findViewById(R.id.permissions_owner_write);
    checkOwnerExecute = view.findViewById(R.id.permissions_owner_execute);

    checkGroupSpecial = view.findViewById(R.id.permissions_group_special);
    checkGroupRead = view.findViewById(R.id.permissions_group_read);
    checkGroupWrite = view.findViewById(R.id.permissions_group_write);
    checkGroupExecute = view.findViewById(R.id.permissions_group_execute);

    checkOtherSpecial = view.findViewById(R.id.permissions_others_special);
    checkOtherRead = view.findViewById(R.id.permissions_others_read);
    checkOtherWrite = view.findViewById(R.id.permissions_others_write);
    checkOtherExecute = view.findViewById(R.id.permissions_others_execute);

    checkChmodRecursive = view.findViewById(R.id.cb_recursive_chmod);
    checkChownRecursive = view.findViewById(R.id.cb_recursive_chown);
    buttonChmod = view.findViewById(R.id.button_apply_chmod);
    buttonChown = view.findViewById(R.id.button_apply_chown);
    buttonSelectOwner = view.findViewById(R.id.button_owner);
    buttonSelectGroup = view.findViewById(R.id.button_group);

    textOctal = view.findViewById(R.id.text_octal);
    textPerm = view.findViewById(R.id.text_perm);
    textOwner = view.findViewById(R.id.text_owner);
    textGroup = view.findViewById(R.id.text_group);

    checkChmodRecursive.setVisibility(file.isDirectory() ? View.VISIBLE : View.GONE);
    checkChownRecursive.setVisibility(file.isDirectory() ? View.VISIBLE : View.GONE);

    // Listeners are attached before setPermissions runs below, so loading the initial mode fires
    // onCheckedChanged for each box whose state changes.
    checkOwnerSpecial.setOnCheckedChangeListener(this);
    checkOwnerRead.setOnCheckedChangeListener(this);
    checkOwnerWrite.setOnCheckedChangeListener(this);
    checkOwnerExecute.setOnCheckedChangeListener(this);

    checkGroupSpecial.setOnCheckedChangeListener(this);
    checkGroupRead.setOnCheckedChangeListener(this);
    checkGroupWrite.setOnCheckedChangeListener(this);
    checkGroupExecute.setOnCheckedChangeListener(this);

    checkOtherSpecial.setOnCheckedChangeListener(this);
    checkOtherRead.setOnCheckedChangeListener(this);
    checkOtherWrite.setOnCheckedChangeListener(this);
    checkOtherExecute.setOnCheckedChangeListener(this);

    buttonSelectOwner.setOnClickListener(this);
    buttonSelectGroup.setOnClickListener(this);
    buttonChmod.setOnClickListener(this);
    buttonChown.setOnClickListener(this);

    textPerm.setTypeface(Typeface.MONOSPACE);
    textOctal.setTypeface(Typeface.MONOSPACE);

    // These calls write into the views, so they must come after every lookup. setPermissions
    // throws IllegalArgumentException if the string is not 9 or 10 characters from its allowed
    // set.
    setPermissions(permissions);
    setOwner(owner);
    setGroup(group);
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the boxes' current state, not the permissions field, so edits that were never applied
    // survive recreation.
    outState.putString("permissions", getPermissions());
    outState.putString("owner", owner);
    outState.putString("group", group);
    // uids may still be null here if UidLoader has not reported yet.
    outState.putParcelableArrayList("uids", uids);
  }


  /**
   * Called from onViewCreated, not by the framework. A null bundle means a fresh start: mode and
   * names are read from the file and uids start loading. Otherwise all four values come from the
   * bundle, and UidLoader is not started again.
   */
  public void onRestoreInstanceState(@Nullable Bundle restoredState) {
    if (restoredState == null) {
      new UidLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      FilePermission filePermission = file.getFilePermission();
      this.permissions = filePermission.permissions;
      this.owner = filePermission.getUidName();
      this.group = filePermission.getGidName();
    } else {
      this.permissions = restoredState.getString("permissions");
      this.owner = restoredState.getString("owner");
      this.group = restoredState.getString("group");
      this.uids = restoredState.getParcelableArrayList("uids");
    }
  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Rebuilds the whole string from all twelve boxes. setChecked only calls this when a box's
    // state actually changes. The file type character is prefixed to the symbolic text but is not
    // passed to the octal conversion.
    String newPermissions = getPermissions();
    String newOctalPerms = FilePermission.toOctalString(newPermissions);
    String newPerms = file.getFilePermission().type + newPermissions;
    textPerm.setText(newPerms);
    textOctal.setText(newOctalPerms);
  }


  @Override
  public void onClick(View view) {
    // The picker buttons do nothing until uids has been loaded.
    if (view == buttonSelectOwner) {
      if (uids != null) {
        UidPickerDialog.show(getActivity(), uids, REQUEST_SELECT_OWNER);
      }

    } else if (view == buttonSelectGroup) {
      if (uids != null) {
        UidPickerDialog.show(getActivity(), uids, REQUEST_SELECT_GROUP);
      }

    } else if (view == buttonChmod) {
      // The octal text view is the value sent to chmod, so it must stay in step with the boxes.
      String octalPermissions = textOctal.getText().toString();
      boolean recursive = checkChmodRecursive.isChecked();
      new ChmodTask(file, octalPermissions, recursive).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    } else if (view == buttonChown) {
      boolean recursive = checkChownRecursive.isChecked();
      // Sends the names chosen in the picker or read from the file, not numeric ids.
      new ChownTask(file, recursive, owner, group).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }


  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ArrayList<Uid> uids) {
    this.uids = uids;
  }


  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(PermissionChangeTask.PermissionChangeEvent event) {
    // Events from tasks working on any other file are ignored.
    if (file.equals(event.file)) {
      if (event.success) {
        // Any exception while making, styling or showing the snackbar falls back to a toast with
        // the same message.
        try {
          Snackbar snackbar = Snackbar.make(getView(), R.string.changes_applied_successfully, Snackbar.LENGTH_LONG);
          ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
          snackbar.show();
        } catch (Exception e) {
          Toasts.show(R.string.changes_applied_successfully);
        }
      } else {
        try {
          Snackbar snackbar = Snackbar.make(getView(), R.string.error_changing_permissions, Snackbar.LENGTH_LONG);
          ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
          snackbar.show();
        } catch (Exception e) {
          Toasts.show(R.string.error_changing_permissions);
        }
      }
    }
  }


  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(UidPickerDialog.SelectUidEvent event) {
    // ownership echoes the request code given to UidPickerDialog.show, which lets one event type
    // serve both pickers; any other code is ignored.
    if (event.ownership == REQUEST_SELECT_OWNER) {
      setOwner(event.uid.name);
    } else if (event.ownership == REQUEST_SELECT_GROUP) {
      setGroup(event.uid.name);
    }
  }


  /**
   * Keeps the field and the label in step; the view must exist, because textOwner is written
   * directly.
   */
  public void setOwner(String owner) {
    this.owner = owner;
    textOwner.setText(owner);
  }


  public void setGroup(String group) {
    this.group = group;
    textGroup.setText(group);
  }


  /**
   * Reads the boxes in owner, group, other order. Each execute slot combines execute and special:
   * both give 's' ('t' for others), special alone gives 'S' ('T'), and execute alone gives 'x'.
   * For example, owner all plus special, group read and execute, and others read gives
   * "rwsr-xr--".
   */
  private String getPermissions() {
    StringBuilder permissions = new StringBuilder();

    if (checkOwnerRead.isChecked()) {
      permissions.append('r');
    } else {
      permissions.append('-');
    }
    if (checkOwnerWrite.isChecked()) {
      permissions.append('w');
    } else {
      permissions.append('-');
    }
    if (checkOwnerExecute.isChecked()) {
      if (checkOwnerSpecial.isChecked()) {
        permissions.append('s');
      } else {
        permissions.append('x');
      }
    } else if (checkOwnerSpecial.isChecked()) {
      permissions.append('S');
    } else {
      permissions.append('-');
    }

    if (checkGroupRead.isChecked()) {
      permissions.append('r');
    } else {
      permissions.append('-');
    }
    if (checkGroupWrite.isChecked()) {
      permissions.append('w');
    } else {
      permissions.append('-');
    }
    if (checkGroupExecute.isChecked()) {
      if (checkGroupSpecial.isChecked()) {
        permissions.append('s');
      } else {
        permissions.append('x');
      }
    } else if (checkGroupSpecial.isChecked()) {
      permissions.append('S');
    } else {
      permissions.append('-');
    }

    if (checkOtherRead.isChecked()) {
      permissions.append('r');
    } else {
      permissions.append('-');
    }
    if (checkOtherWrite.isChecked()) {
      permissions.append('w');
    } else {
      permissions.append('-');
    }
    if (checkOtherExecute.isChecked()) {
      if (checkOtherSpecial.isChecked()) {
        permissions.append('t');
      } else {
        permissions.append('x');
      }
    } else if (checkOtherSpecial.isChecked()) {
      permissions.append('T');
    } else {
      permissions.append('-');
    }

    return permissions.toString();
  }


  /**
   * Shows the given permission string in the check boxes and text views.
   *
   * @param rwx The filesystem permissions.
   */
  private void setPermissions(String rwx) {

    if (!rwx.matches("[rwxSTstdcb\\-lp?]+")) {
      throw new IllegalArgumentException("Invalid characters in string " + rwx);
    }
    final int length = rwx.length();

    // A 10-character string carries the type first, so "-rwxr-xr-x" becomes "rwxr-xr-x".
    if (length == 10) {
      rwx = rwx.substring(1);
    } else if (length != 9) {
      throw new IllegalArgumentException(
          "Invalid length. Expected 9 or 10, got " + length + " '" + rwx + "'");
    }

    // Index i here is the slot of character i in rwx, so slots 2, 5 and 8 are the execute slots
    // that can carry a special letter.
    final CheckBox[] permBoxes = new CheckBox[]{
        checkOwnerRead,
        checkOwnerWrite,
        checkOwnerExecute,
        checkGroupRead,
        checkGroupWrite,
        checkGroupExecute,
        checkOtherRead,
        checkOtherWrite,
        checkOtherExecute
    };

    for (int i = 0; i < 9; i++) {
      char perm = rwx.charAt(i);
      // '-' clears the box. This loop never clears a special box; a special box is only set when a
      // special letter appears.
      if (perm == '-') {
        permBoxes[i].setChecked(false);
        continue;
      }
      // Any other character the pattern allows, such as '?', leaves its box unchanged.
      switch (perm) {
        case 's':
        case 't':
        case 'S':
        case 'T':
          // Lowercase also means execute. 's' at slot 2 checks both owner execute and owner
          // special, while 'S' unchecks execute but still checks special.
          permBoxes[i].setChecked(Character.isLowerCase(perm));
          switch (i) {
            case 2: // owner execute
              checkOwnerSpecial.setChecked(true);
              break;
            case 5: // group execute
              checkGroupSpecial.setChecked(true);
              break;
            case 8: // others execute
              checkOtherSpecial.setChecked(true);
              break;
          }
          break;
        case 'w':
        case 'x':
          permBoxes[i].setChecked(true);
          break;
        case 'r':
          permBoxes[i].setChecked(true);
          break;
      }
    }

    // The text is written again here because the per-box callbacks do not fire for boxes that were
    // already in the right state.
    String newPerms = file.getFilePermission().type + rwx;
    textPerm.setText(newPerms);
    textOctal.setText(FilePermission.toOctalString(rwx));
  }


  /**
   * Static, so it holds no reference to the fragment; its result reaches the fragment only through
   * EventBus.
   */
  private static class UidLoader extends AsyncTask<Void, Void, ArrayList<Uid>> {

    @Override
    protected ArrayList<Uid> doInBackground(Void... params) {
      ArrayList<Uid> uids = new ArrayList<>();

      // System ids come first, in the SparseArray's ascending key order.
      SparseArray<String> systemIds = AndroidFilesystemConfig.getSystemIds();
      for (int i = 0, n = systemIds.size(); i < n; ++i) {
        uids.add(new Uid(systemIds.keyAt(i), systemIds.valueAt(i)));
      }

      PackageManager pm = App.getContext().getPackageManager();
      List<ApplicationInfo> packages = pm.getInstalledApplications(0);

      // Installed apps are then added in ascending uid order. An app whose uid is already a system
      // id is skipped, and apps that share a uid each get their own entry.
      Collections.sort(packages, new Comparator<ApplicationInfo>() {
        @Override
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
          if (o1.uid > o2.uid) {
            return 1;
          } else if (o1.uid < o2.uid) {
            return -1;
          } else {
            return 0;
          }
        }
      });

      for (ApplicationInfo appInfo : packages) {
        if (systemIds.get(appInfo.uid) == null) {
          String name = AndroidFilesystemConfig.getNameForUid(appInfo.uid);
          // Each app entry keeps a "pkg:" URI built from its package name, next to the uid and its
          // name.
          Uri uri = Uri.parse("pkg:" + appInfo.packageName);
          uids.add(new Uid(appInfo.uid, name, uri));
        }
      }

      return uids;
    }


    @Override
    protected void onPostExecute(ArrayList<Uid> uids) {
      // Runs on the main thread; onEvent(ArrayList<Uid>) picks the list up if the fragment is
      // still registered.
      EventBus.getDefault().post(uids);
    }
  }
}
