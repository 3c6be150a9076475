/*
 * Registers the shared preferences file "paced-breathing-prefs" with Android backup, under the
 * same key, so its contents are backed up and restored.
 */
package com.apps.paced.breathing.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class ProfileBackupAgent extends BackupAgentHelper {
  @Override
  public void onCreate() {
    SharedPreferencesBackupHelper profileBackupHelper = new SharedPreferencesBackupHelper(this, "paced-breathing-prefs");
    addHelper("paced-breathing-prefs", profileBackupHelper);
  }
}
