package com.jrummyapps.android.permiso;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.jrummyapps.android.app.ActivityMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests through the resumed activity, which hands the results back to
 * {@link #onRequestPermissionsResult}.
 */
public class Permiso {

  private static final Permiso INSTANCE = new Permiso();
  /**
   * Request codes count up from here and must not collide with the activity's own request codes.
   */
  private static final int FIRST_REQUEST_CODE = 0x5E00;

  public static Permiso getInstance() {
    return INSTANCE;
  }

  /**
   * request() runs its work on the main thread, where activity permission results also arrive, so
   * pending and nextRequestCode are touched only there.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final SparseArray<RequestListener> pending = new SparseArray<>();
  private int nextRequestCode = FIRST_REQUEST_CODE;

  /**
   * Asks for the permissions not yet granted (after the listener's rationale, when the activity
   * should show one); the listener gets the result on the main thread. Can be called from any
   * thread.
   */
  public void request(final RequestListener listener, final String... permissions) {
    handler.post(() -> {
      final Activity activity = ActivityMonitor.getInstance().getCurrentActivity();
      final List<String> missing = new ArrayList<>();
      boolean rationale = false;
      for (String permission : permissions) {
        // Without a resumed activity, every permission counts as missing, and the listener gets
        // "not granted" without a prompt.
        if (activity == null || activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          missing.add(permission);
          // One permission that wants a rationale is enough to show it for the whole request.
          rationale |= activity != null && activity.shouldShowRequestPermissionRationale(permission);
        }
      }
      // All granted reports success at once with no prompt.
      if (missing.isEmpty() || activity == null) {
        listener.onPermissionResult(new ResultSet(missing.isEmpty()));
        return;
      }
      final String[] ask = missing.toArray(new String[0]);
      RationaleCallback askForThem = () -> {
        // A code is taken only when actually asking, so a listener that never calls the callback
        // leaves nothing pending.
        int code = nextRequestCode++;
        pending.put(code, listener);
        activity.requestPermissions(ask, code);
      };
      if (rationale) {
        // The listener may call back later; the activity found at posting time is the one asked.
        listener.onRationaleRequested(askForThem, ask);
      } else {
        askForThem.onRationaleProvided();
      }
    });
  }

  /** @return whether the result was for a request made here. */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    RequestListener listener = pending.get(requestCode);
    if (listener == null) {
      return false;
    }
    // Removed before notifying, so each code is delivered once.
    pending.remove(requestCode);
    // Empty results mean the request was cancelled, and that counts as denied.
    boolean granted = grantResults.length > 0;
    for (int result : grantResults) {
      granted &= result == PackageManager.PERMISSION_GRANTED;
    }
    listener.onPermissionResult(new ResultSet(granted));
    return true;
  }

  public interface RequestListener {

    void onPermissionResult(ResultSet resultSet);

    /** Show why the permissions are needed, then call the callback to ask for them. */
    void onRationaleRequested(RationaleCallback callback, String... permissions);
  }

  public interface RationaleCallback {

    void onRationaleProvided();
  }

  public static class ResultSet {

    private final boolean allGranted;

    ResultSet(boolean allGranted) {
      this.allGranted = allGranted;
    }

    public boolean areAllPermissionsGranted() {
      return allGranted;
    }
  }
}
