/*
 * Starts an asynchronous preview load of a font into a TextView, keeping a weak reference to the
 * task in the view's tag so that a reused view can find its previous task. A task still running
 * for a different font name is cancelled first. If the task is for the same font, no new task
 * starts.
 */
package com.jrummyapps.fontfix.utils;

import android.util.Log;
import android.widget.TextView;

import com.jrummyapps.android.util.NetworkUtils;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.tasks.FontPreviewLoaderTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class FontPreviewLoader {

    private static final String TAG = "FontPreviewLoader";

    public static void load(FontInfo font, TextView view) {
        if (cancelPotentialWork(font, view)) {
            try {
                FontPreviewLoaderTask task = new FontPreviewLoaderTask(view);
                view.setTag(new WeakReference<>(task));
                task.executeOnExecutor(NetworkUtils.LARGE_THREAD_POOL_EXECUTOR, font);
            } catch (RejectedExecutionException e) {
                Log.i(TAG, "Rejected task for font " + font.name);
            }
        }
    }

    /**
     * Returns true when the tag holds no live task, or when the live task was for another font and
     * has been cancelled. A task whose font is null counts as another font.
     */
    private static boolean cancelPotentialWork(FontInfo font, TextView view) {
        if (view.getTag() instanceof WeakReference) {
            WeakReference<FontPreviewLoaderTask> taskWeakReference = (WeakReference<FontPreviewLoaderTask>) view.getTag();
            FontPreviewLoaderTask task = taskWeakReference.get();
            if (task != null) {
                if (task.getFont() == null || !task.getFont().name.equals(font.name)) {
                    task.cancel(true);
                } else {
                    return false;
                }
            }
        }
        return true;
    }
}
