package com.jrummyapps.android.analytics;

import android.os.Bundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Sends every event, a name with a Bundle of parameters, to each added {@link EventLogger} (a
 * logger added again is still told once).
 */
public class Analytics {

  /**
   * A copy-on-write set, so log can iterate while another thread adds a logger, and a logger added
   * twice is held once.
   */
  private static final Set<EventLogger> LOGGERS = new CopyOnWriteArraySet<>();

  public static void add(EventLogger logger) {
    LOGGERS.add(logger);
  }

  public static void log(String event) {
    newEvent(event).log();
  }

  public static Event newEvent(String name) {
    return new Event(name);
  }

  /**
   * An event being built; {@link #log()} sends it.
   */
  public static class Event {

    private final String name;
    private final Bundle params = new Bundle();

    Event(String name) {
      this.name = name;
    }

    public Event put(String key, String value) {
      params.putString(key, value);
      return this;
    }

    public Event put(String key, int value) {
      params.putInt(key, value);
      return this;
    }

    /** Sends the event; one without parameters goes with a null Bundle. */
    public void log() {
      for (EventLogger logger : LOGGERS) {
        // Every logger gets the same Bundle instance, so a logger that changes it changes what the
        // loggers after it see.
        logger.log(name, params.isEmpty() ? null : params);
      }
    }
  }

  /**
   * Receives the events.
   */
  public interface EventLogger {

    void log(String eventName, Bundle params);
  }

  private Analytics() {
    throw new AssertionError("no instances");
  }
}
