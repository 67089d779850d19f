package com.jrummyapps.android.files.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.jrummyapps.android.app.ActivityMonitor;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.common.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.storage.MountPoint;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.Jot;
import com.jrummyapps.android.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests permission to write to a SD card.
 */
public class ExternalStorageHelper {

  /** The request code for requesting permission. */
  public static final int REQUEST_PERMISSION_CODE = 69;

  /**
   * The single instance shares the root cache and the wait lock across callers, which
   * onUriReceived relies on to wake the waiting thread.
   */
  private static final ExternalStorageHelper INSTANCE = new ExternalStorageHelper();

  public static ExternalStorageHelper getInstance() {
    return INSTANCE;
  }

  /**
   * Keyed by mount point path; synchronized, as callers on several threads use it.
   */
  private final Map<String, DocumentFile> cache = Collections.synchronizedMap(new HashMap<String, DocumentFile>());
  /**
   * Used both as the monitor and as the slot that carries the result from onUriReceived to the
   * waiting thread.
   */
  private final UriHolder lock = new UriHolder();

  final class UriHolder {
    Uri uri;
  }

  public DocumentFile findFile(File file) {
    String filepath = file.getAbsolutePath();
    MountPoint mountPoint = MountPoint.getMountPoint(filepath);
    if (mountPoint == null) {
      return null;
    }

    DocumentFile root = getDocumentRoot(mountPoint);
    if (root == null) {
      return null;
    }

    // The mount point itself maps to the tree root. Without this check the substring below would
    // index past the end of the path.
    if (filepath.equals(mountPoint.getMountPoint())) {
      return root;
    }

    String[] tree;
    try {
      // Drops the mount path plus its separator. For example, "/storage/X/a/b" under "/storage/X"
      // gives ["a", "b"].
      tree = filepath.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    for (String s : tree) {
      root = root.findFile(s);
      if (root == null) {
        return null;
      }
    }

    return root;
  }

  /**
   * Creates or retrieves a document on the provided path.
   *
   * @param file The file path.
   * @return A document on the provided path, or {@code null} on failure or insufficient permissions.
   */
  public DocumentFile mkfile(File file) {
    String filepath = file.getAbsolutePath();
    MountPoint mountPoint = MountPoint.getMountPoint(filepath);
    if (mountPoint == null) {
      return null;
    }

    DocumentFile root = getDocumentRoot(mountPoint);
    if (root == null) {
      return null;
    }

    if (filepath.equals(mountPoint.getMountPoint())) {
      return root;
    }

    String[] tree;
    try {
      tree = filepath.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    for (int i = 0, treeLength = tree.length; i < treeLength; i++) {
      DocumentFile cursor = root.findFile(tree[i]);
      if (cursor == null) {
        // Only the last segment is created as a file, with a MIME type taken from the File. Every
        // earlier segment becomes a directory.
        if (i == tree.length - 1) {
          cursor = root.createFile(MimeTypes.getInstance().getType(file), tree[i]);
        } else {
          cursor = root.createDirectory(tree[i]);
        }
      }
      if (cursor == null) {
        return null;
      }
      root = cursor;
    }

    return root;
  }

  /**
   * Creates or retrieves a document on the provided path.
   *
   * @param path The file path.
   * @return A document on the provided path, or {@code null} on failure or insufficient permissions.
   */
  public DocumentFile mkdirs(File path) {
    String filepath = path.getAbsolutePath();
    MountPoint mountPoint = MountPoint.getMountPoint(filepath);
    if (mountPoint == null) {
      return null;
    }

    DocumentFile root = getDocumentRoot(mountPoint);
    if (root == null) {
      return null;
    }

    if (filepath.equals(mountPoint.getMountPoint())) {
      return root;
    }

    String[] tree;
    try {
      tree = filepath.substring(mountPoint.getMountPoint().length() + 1).split(File.separator);
    } catch (Exception e) {
      Jot.e("Failed to get filenames array from " + filepath, e);
      return null;
    }

    for (String dir : tree) {
      DocumentFile cursor = root.findFile(dir);
      if (cursor == null) {
        cursor = root.createDirectory(dir);
      }
      if (cursor == null) {
        return null;
      }
      root = cursor;
    }

    return root;
  }

  /**
   * Opens an {@link OutputStream} to the file at the specified path.
   *
   * @param path The file path.
   * @return A {@link OutputStream} to the file at the specified path.
   * @throws IOException On error.
   */
  public OutputStream getOutputStream(File path) throws IOException {
    return getOutputStream(path, false);
  }

  /**
   * Opens an {@link OutputStream} to the file at the specified path.
   *
   * @param path   The file path.
   * @param append true to seek to the end of the file before writing
   * @return A {@link OutputStream} to the file at the specified path.
   * @throws IOException On error.
   */
  public OutputStream getOutputStream(File path, boolean append) throws IOException {
    // Existing paths are only looked up. Missing ones are created, parent directories included.
    DocumentFile doc = path.exists() ? findFile(path) : mkfile(path);
    if (doc == null) {
      throw new IOException("Error creating or finding document for " + path);
    }
    ContentResolver cr = App.getContext().getContentResolver();
    // "wa" opens for write-append, "wt" for write with the old content truncated.
    return append ? cr.openOutputStream(doc.getUri(), "wa") : cr.openOutputStream(doc.getUri(), "wt");
  }

  /**
   * Opens an {@link InputStream} to the file at the specified path.
   *
   * @param path The file path.
   * @return A {@link InputStream} to the file at the specified path.
   * @throws IOException On error.
   */
  public InputStream getInputStream(File path) throws IOException {
    // A missing path is created as an empty document before reading.
    DocumentFile file = path.exists() ? findFile(path) : mkfile(path);
    if (file == null) {
      throw new IOException("Error creating or finding document for " + path);
    }
    return App.getContext().getContentResolver().openInputStream(file.getUri());
  }

  /**
   * Checks if a request permission activity result is done and grants permission on SD card.
   *
   * @param requestCode The request code.
   * @param resultCode  The result code.
   * @param data        The result data.
   * @return true if the activity result was for a request permission request.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_PERMISSION_CODE) {
      Uri result = data != null ? data.getData() : null;
      onUriReceived(result);
    }
    // Returns true for this request code even when no Uri came back, so the caller knows the
    // result was consumed.
    return requestCode == REQUEST_PERMISSION_CODE;
  }

  /**
   * Called when the user is done granting permission to the SD card.
   *
   * @param uri The persisted Uri returned by Intent#ACTION_OPEN_DOCUMENT_TREE
   */
  void onUriReceived(Uri uri) {
    // Stores the Uri before notify so the woken thread reads it under the same lock. A null Uri
    // means cancelled.
    synchronized (lock) {
      lock.uri = uri;
      lock.notify();
    }
  }

  private DocumentFile getDocumentRoot(MountPoint mountPoint) {
    String path = mountPoint.getMountPoint();
    if (cache.containsKey(path)) {
      return cache.get(path);
    }

    // do we already have permission for this uri?
    Uri uri = findGrantedUri(mountPoint);
    if (uri != null) {
      return persistAndCreateRoot(uri, path);
    }

    // The code below blocks waiting for user input, so it must not run on the main thread, which
    // also has to show the dialog.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      // we cannot block the UI thread waiting for the permission
      Jot.d("Cannot request the storage permission from the UI thread.");
      return null;
    }

    int rootDescription = R.string.storage_manager_permission_message;
    String label = Storage.getStorageLabel(new LocalFile(path));
    // Repeats until a matching tree is granted, the request is cancelled, or the thread is
    // interrupted. A wrong folder shows the dialog again with an error message.
    while (true) {
      // show a dialog with instructions on what needs to be granted
      try {
        // block this thread until onActivityResult or cancellation delivers a result
        try {
          synchronized (lock) {
            // Posted under the lock, so the prompt's notify cannot come before this wait.
            App.getHandler().post(new DialogPromptRunnable(label, rootDescription));
            lock.wait();
            // A null Uri comes from cancel, a missing activity or an unavailable picker, and is
            // turned into the interrupted path so the method returns null.
            if (lock.uri == null) {
              // cancelled
              throw new InterruptedException();
            }

            uri = checkUri(lock.uri, path);
            if (uri != null) {
              return persistAndCreateRoot(uri, path);
            } else {
              rootDescription = R.string.storage_manager_permission_error;
            }
          }
        } catch (InterruptedException e) {
          Jot.w("Requesting the storage permission was interrupted.", e);
          return null;
        }
      } catch (IllegalStateException e) {
        // The loop then posts the dialog again at once.
        Jot.e("Error showing dialog. Did the Activity get destroyed?", e);
      }
    }
  }

  private final class DialogPromptRunnable implements Runnable {

    private final String label;
    private final int rootDescription;

    DialogPromptRunnable(String label, int rootDescription) {
      this.label = label;
      this.rootDescription = rootDescription;
    }

    @Override
    public void run() {
      Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
      if (activity == null) {
        // With no activity on screen nobody can answer the prompt, so the waiting thread is
        // released as if cancelled.
        onUriReceived(null);
        return;
      }

      RequestStoragePermissionDialog.newInstance(label, rootDescription)
          .show(activity.getFragmentManager(), "RequestStoragePermissionDialog");
    }
  }

  private Uri findGrantedUri(MountPoint mountPoint) {
    ContentResolver resolver = App.getContext().getContentResolver();
    List<UriPermission> uriPermissions = resolver.getPersistedUriPermissions();
    String path = mountPoint.getMountPoint();

    for (UriPermission persistedUri : uriPermissions) {
      Uri granted = checkPermission(persistedUri, path);
      if (granted == null) {
        continue;
      }
      return granted;
    }

    return null;
  }

  private Uri checkPermission(UriPermission persistedUri, String path) {
    // Read-only grants are skipped because callers need to create and write documents.
    if (!persistedUri.isWritePermission()) {
      return null;
    }

    return checkUri(persistedUri.getUri(), path);
  }

  private Uri checkUri(Uri uri, String path) {
    DocumentFile documentFile = DocumentFile.fromTreeUri(App.getContext(), uri);
    if (documentFile == null) {
      return null;
    }

    // check if the granted uri is the root of the storage I am trying to access
    File rootStorage = new File(path);
    // The tree is taken as the storage root only if both its name and its last-modified time match
    // the mount directory.
    if (rootStorage.getName().equals(documentFile.getName())) {
      if (rootStorage.lastModified() == documentFile.lastModified()) {
        return uri;
      }
    }

    return null;
  }

  private DocumentFile persistAndCreateRoot(Uri uri, String path) {
    // Keeps the grant across restarts so findGrantedUri can find it later without asking again.
    App.getContext().getContentResolver().takePersistableUriPermission(uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    DocumentFile root = DocumentFile.fromTreeUri(App.getContext(), uri);
    cache.put(path, root);
    return root;
  }

  public static class RequestStoragePermissionDialog extends DialogFragment {

    public static RequestStoragePermissionDialog newInstance(String label, int rootDescription) {
      RequestStoragePermissionDialog dialog = new RequestStoragePermissionDialog();
      Bundle args = new Bundle();
      args.putInt("message_res_id", rootDescription);
      args.putString("storage_label", label);
      dialog.setArguments(args);
      return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String label = getArguments().getString("storage_label");
      int description = getArguments().getInt("message_res_id", R.string.storage_manager_permission_message);

      // Not cancelable, so the only ways out are the buttons, each of which delivers a result and
      // wakes the waiting thread.
      setCancelable(false);
      return new AlertDialog.Builder(getActivity())
          .setCancelable(false)
          .setTitle(R.string.storage_manager_permission_title)
          .setMessage(getString(description, label, App.getAppLabel()))
          .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ExternalStorageHelper.getInstance().onUriReceived(null);
            }
          })
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              try {
                // The result comes back through onActivityResult with REQUEST_PERMISSION_CODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().startActivityForResult(intent, REQUEST_PERMISSION_CODE);
              } catch (ActivityNotFoundException e) {
                // do not request permission
                ExternalStorageHelper.getInstance().onUriReceived(null);
              }
            }
          })
          .create();
    }
  }

}
