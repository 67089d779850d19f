/*
 * Carries the backup together with whether deleting it succeeded, so subscribers can handle a
 * failed delete as well.
 */
package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.models.FontBackup;

/**
 * Posted when a backup was deleted.
 */
public class DeletedFontBackupEvent {

  public final FontBackup backup;
  public final boolean success;

  public DeletedFontBackupEvent(FontBackup backup, boolean success) {
    this.backup = backup;
    this.success = success;
  }
}
