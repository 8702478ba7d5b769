/*
 * Backs up every shared-preferences file the app currently has, passing their names without
 * extension to the framework preferences helper under the key "sharedpref".
 */
package app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import app.files.FileNames;

import java.io.File;

public final class AppBackupAgent extends BackupAgentHelper {

    private String[] getSharedPrefsNames() {

        // shared_prefs sits beside the files directory in the app data directory; a missing or
        // unlistable directory yields no names.
        File sharedPrefsDir = new File(getFilesDir().getParent(), "shared_prefs");
        if (!sharedPrefsDir.exists())
            return new String[0];

        String[] prefsFiles = sharedPrefsDir.list();
        if (prefsFiles == null)
            return new String[0];

        for (int i = 0; i < prefsFiles.length; i++)
            prefsFiles[i] = FileNames.getNameWithoutExtension(prefsFiles[i]);

        return prefsFiles;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        addHelper("sharedpref", new SharedPreferencesBackupHelper(this, getSharedPrefsNames()));
    }
}
