package com.jrummyapps.android.database;

/**
 * A selection clause and its arguments.
 */
public class WhereStatement {

  /**
   * Each ? in the clause takes the next entry of whereArgs, in order.
   */
  public String whereClause;
  public String[] whereArgs;
}
