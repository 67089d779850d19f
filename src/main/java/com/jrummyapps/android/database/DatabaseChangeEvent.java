package com.jrummyapps.android.database;

/**
 * Posted on EventBus when a table's content changes.
 */
public class DatabaseChangeEvent {

  public final String tableName;

  /**
   * Carries only the table name, not which rows changed.
   */
  public DatabaseChangeEvent(String tableName) {
    this.tableName = tableName;
  }
}
