package com.jrummyapps.fontfix.work;

/**
 * Told on the main thread when a {@link Worker} is done.
 */
public interface OnCompleteListener<T> {

  /**
   * @param result what the work returned, or null when it failed
   * @param error  what the work threw, or null
   */
  void onComplete(T result, Exception error);
}
