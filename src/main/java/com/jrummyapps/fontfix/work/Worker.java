package com.jrummyapps.fontfix.work;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work that runs on a background thread and reports on the main thread: {@link #onFinished} with
 * the result, and the {@link OnCompleteListener} with the result or what was thrown. A cancelled
 * worker reports nothing.
 */
public abstract class Worker<T> {

  /**
   * A cached pool gives every worker a thread at once, with no limit on how many run together.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private volatile boolean cancelled;
  private volatile Thread thread;
  private OnCompleteListener<T> listener;

  /** Runs on the background thread. */
  public abstract T execute() throws Exception;

  /** Runs on the main thread with the result when execute() returned. */
  public void onFinished(T result) {
  }

  public Worker<T> setOnCompleteListener(OnCompleteListener<T> listener) {
    this.listener = listener;
    return this;
  }

  public void runInBackground() {
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        // Recorded so cancel can interrupt execute(); cleared in finally so a late cancel cannot
        // interrupt a pool thread already running other work.
        thread = Thread.currentThread();
        T result = null;
        Exception error = null;
        try {
          // execute() may return null on success; the listener then gets (null, null).
          result = execute();
        } catch (Exception e) {
          error = e;
        } finally {
          thread = null;
        }
        final T finalResult = result;
        final Exception finalError = error;
        // The result is always posted; cancellation is checked on the main thread at delivery, so
        // a cancel before then silences both callbacks even when execute() finished.
        MAIN.post(new Runnable() {
          @Override
          public void run() {
            if (cancelled) return;
            // onFinished runs only on success; the listener runs either way.
            if (finalError == null) {
              onFinished(finalResult);
            }
            if (listener != null) {
              listener.onComplete(finalResult, finalError);
            }
          }
        });
      }
    });
  }

  /**
   * @param mayInterruptIfRunning whether to interrupt the thread that runs execute()
   */
  public void cancel(boolean mayInterruptIfRunning) {
    // Set before the interrupt, so the delivery step sees it whatever execute() does on
    // interruption.
    cancelled = true;
    Thread running = thread;
    if (mayInterruptIfRunning && running != null) {
      running.interrupt();
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
