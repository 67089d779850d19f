package com.jrummyapps.android.database;

/**
 * A row of a {@link Table}, carrying its SQLite rowid (0 until it is inserted).
 */
public abstract class TableRow {

  /**
   * Zero until set; SQLite gives inserted rows positive rowids, so 0 means not inserted.
   */
  private long id;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}
