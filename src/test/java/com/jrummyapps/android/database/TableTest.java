/*
 * Tests Table against an in-memory SQLite table of songs under Robolectric, and collects the
 * DatabaseChangeEvents it posts on EventBus. setUp creates a new Songs table for each test and
 * registers the test to receive events; tearDown unregisters it. The assertions fix Table's
 * behaviour: a repeated row is refused, selecting, updating and deleting by example match only on
 * fields that are set, and only some writes post an event.
 */
package com.jrummyapps.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableTest {

  static class Song extends TableRow {
    String title;
    int plays;

    Song(String title, int plays) {
      this.title = title;
      this.plays = plays;
    }
  }

  static class Songs extends Table<Song> {
    /**
     * A null path gives an in-memory database, so each Songs instance starts empty and nothing is
     * written to disk.
     */
    final SQLiteDatabase db = SQLiteDatabase.create(null);

    Songs() {
      // No open helper runs here, so the constructor creates the table itself.
      onCreate(db);
    }

    @Override public String getName() {
      return "songs";
    }

    @Override public SQLiteDatabase getReadableDatabase() {
      return db;
    }

    @Override public SQLiteDatabase getWritableDatabase() {
      return db;
    }

    @Override public Song onCreateObject(Cursor c) {
      Song song = new Song(c.getString(c.getColumnIndexOrThrow("title")), c.getInt(c.getColumnIndexOrThrow("plays")));
      // Copies _id into the row so that later update and delete calls on that object can find it.
      song.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
      return song;
    }

    @Override public ContentValues getValues(Song song) {
      ContentValues values = new ContentValues();
      values.put("title", song.title);
      values.put("plays", song.plays);
      return values;
    }

    @Override protected void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY, title TEXT, plays INTEGER)");
    }

    @Override protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  private final List<DatabaseChangeEvent> events = new ArrayList<>();
  private Songs songs;

  @Subscribe
  public void onChange(DatabaseChangeEvent event) {
    events.add(event);
  }

  @Before
  public void setUp() {
    songs = new Songs();
    EventBus.getDefault().register(this);
  }

  @After
  public void tearDown() {
    EventBus.getDefault().unregister(this);
  }

  @Test
  public void insertSelectUpdateDeleteClear() {
    Song a = new Song("a", 1);
    assertTrue(songs.insert(a) > 0);
    assertTrue(a.getId() > 0);
    // A row equal to one already stored is not inserted, and the call returns 0.
    assertEquals(0, songs.insert(new Song("a", 1)));
    assertTrue(songs.insert(new Song("b", 2), new Song("c", 0)));
    assertEquals(3, songs.select().size());
    // The example has title null and plays 2 and matches "b", so a null field is left out of the
    // match.
    assertEquals("b", songs.selectOne(new Song(null, 2)).title);
    assertEquals(1, songs.select(new Song("c", 0)).size());
    // The two events come from the first insert and the two-row insert; the refused duplicate and
    // the selects add none.
    assertEquals(2, events.size());
    assertEquals("songs", events.get(0).tableName);

    a.plays = 5;
    assertTrue(songs.update(a));
    // The example has plays 0, yet it matches "a" with 5 plays, so a zero field is also left out
    // of the match.
    assertEquals(5, songs.selectOne(new Song("a", 0)).plays);
    // A row that was never inserted has no id, and updating it reports false.
    assertFalse(songs.update(new Song("missing", 9)));

    assertEquals(1, songs.delete(a));
    assertNull(songs.selectOne(new Song("a", 0)));
    assertEquals(2, songs.clear());
    assertEquals(0, songs.select().size());
    assertEquals(0, songs.clear());
    // The count rises from 2 to 5, so three of the five calls since then each posted one event.
    assertEquals(5, events.size());
  }

  @Test
  public void aRowWithNoSetValuesDeletesAndUpdatesNothing() {
    songs.insert(new Song("a", 1), new Song("b", 2));
    // An example with only null and zero fields matches nothing here: delete removes no rows and
    // update reports false.
    assertEquals(0, songs.delete(new Song(null, 0)));
    assertFalse(songs.update(new Song(null, 0)));
    assertEquals(2, songs.select().size());
    assertEquals("a", songs.selectOne(new Song(null, 1)).title);
  }
}
