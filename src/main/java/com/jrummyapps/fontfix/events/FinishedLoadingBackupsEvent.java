package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.models.FontBackup;
import java.util.ArrayList;

/**
 * Posted when the backups are read, with them or the error.
 */
public class FinishedLoadingBackupsEvent {

  public final ArrayList<FontBackup> backups;
  /**
   * Non-null when reading failed; check it before using backups.
   */
  public final Exception error;

  public FinishedLoadingBackupsEvent(ArrayList<FontBackup> backups, Exception error) {
    this.backups = backups;
    this.error = error;
  }
}
