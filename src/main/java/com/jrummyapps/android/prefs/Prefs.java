/*
 * Wraps a SharedPreferences file with typed getters, setters that apply asynchronously, and an int
 * counter. getInstance caches one wrapper over the default preferences of App's context, while
 * Builder creates uncached wrappers over a named file and mode. Every write goes through a fresh
 * Editor that is applied at once.
 */
package com.jrummyapps.android.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jrummyapps.android.app.App;

/**
 * Typed access to SharedPreferences: {@link #getInstance()} for the app's default preferences,
 * {@link Builder} for a named file.
 */
public class Prefs {

  private static Prefs instance;

  public static synchronized Prefs getInstance() {
    // The contexts are compared by identity, so a different object from App.getContext() replaces
    // the cached wrapper instead of reusing the old one.
    if (instance == null || instance.context != App.getContext()) {
      Context context = App.getContext();
      instance = new Prefs(context, PreferenceManager.getDefaultSharedPreferences(context));
    }
    return instance;
  }

  private final Context context;
  private final SharedPreferences preferences;

  private Prefs(Context context, SharedPreferences preferences) {
    this.context = context;
    this.preferences = preferences;
  }

  public String get(String key) {
    return preferences.getString(key, null);
  }

  public String get(String key, String defValue) {
    return preferences.getString(key, defValue);
  }

  public boolean get(String key, boolean defValue) {
    return preferences.getBoolean(key, defValue);
  }

  public int get(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  public void save(String key, String value) {
    // Each save opens and applies its own editor; to write several keys with one apply, call
    // edit() and chain put calls.
    edit().put(key, value).apply();
  }

  public void save(String key, boolean value) {
    edit().put(key, value).apply();
  }

  public void save(String key, int value) {
    edit().put(key, value).apply();
  }

  /**
   * Adds one to the int stored under the key.
   *
   * @return the new value, 1 on the first call.
   */
  public int increment(String key) {
    // A missing key reads as 0, so the first call stores and returns 1; a key holding 4 becomes 5.
    int value = get(key, 0) + 1;
    save(key, value);
    return value;
  }

  public Editor edit() {
    return new Editor(preferences.edit());
  }

  public static class Editor {

    private final SharedPreferences.Editor editor;

    Editor(SharedPreferences.Editor editor) {
      this.editor = editor;
    }

    /** A null value removes the key. */
    public Editor put(String key, String value) {
      // After a null put, get(key) returns null and get(key, def) returns def.
      if (value == null) {
        editor.remove(key);
      } else {
        editor.putString(key, value);
      }
      return this;
    }

    public Editor put(String key, boolean value) {
      editor.putBoolean(key, value);
      return this;
    }

    public Editor put(String key, int value) {
      editor.putInt(key, value);
      return this;
    }

    public void apply() {
      editor.apply();
    }
  }

  /**
   * Builds a Prefs for a named preferences file.
   */
  public static class Builder<T extends Builder<T>> {

    private final Context context;
    private String name;
    private int mode = Context.MODE_PRIVATE;

    public Builder(Context context) {
      this.context = context;
      // This is the platform's default preferences file name, so a Builder without name() reads
      // and writes that same file.
      this.name = context.getPackageName() + "_preferences";
    }

    @SuppressWarnings("unchecked")
    public T name(String name) {
      this.name = name;
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T mode(int mode) {
      this.mode = mode;
      return (T) this;
    }

    public Prefs build() {
      return new Prefs(context, context.getSharedPreferences(name, mode));
    }
  }
}
