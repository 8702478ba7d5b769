/*
 * Each public operation first resolves the external directory for its content type and returns -1
 * when it is unavailable. Preference operations act on a fixed list of three file names in the
 * app's shared_prefs directory, the third derived from the current database name. Database
 * operations close the shared AppDatabase while its file is copied and reopen it afterwards,
 * throwing IllegalStateException when reopening fails rather than returning a code. Counters n
 * (files found) and m (files handled) turn per-file outcomes into result codes.
 */
package app;

import android.content.Context;
import android.os.Environment;

import data.AppDatabase;

import app.files.FileNames;
import app.files.FileUtils;

import java.io.File;

/**
 * Copies the database (content type 0) and preferences (content type 1) between
 * the application storage and the external backup directory.
 * Result codes: 0 success, 1 partial success, -1 storage unavailable,
 * -2 nothing found, -3 not enough space, -4 failed.
 */
public final class LocalBackupHelper {

    /**
     * Application context, so the helper does not keep a caller's activity alive.
     */
    private Context context;

    public LocalBackupHelper(Context context) {

        this.context = context.getApplicationContext();
    }

    /**
     * Example: type 0 maps to backup/databases under the app's external files directory. Null
     * means no such directory was returned or storage is not mounted, and unknown types throw
     * before any file is touched.
     */
    private File getExternalBackupDir(int contentType) {

        String contentTypeDir;
        switch (contentType) {

            case 1:
                contentTypeDir = "backup/shared_prefs";
                break;

            case 0:
                contentTypeDir = "backup/databases";
                break;

            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }

        File contentDir = context.getExternalFilesDir(contentTypeDir);
        if (contentDir == null || !Environment.MEDIA_MOUNTED.equals(android.support.v4.os.EnvironmentCompat.getStorageState(contentDir)))
            return null;

        return contentDir;
    }

    public int createBackup(int contentType) {

        File externalDir = getExternalBackupDir(contentType);
        if (externalDir == null)
            return -1;

        switch (contentType) {

            case 1: {

                final String[] fileNames = new String[]{

                        "preferences.xml",
                        "profile.xml",
                        "server_"
                                + FileNames.replaceExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")
                };

                //noinspection ConstantConditions
                File contentDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");

                int n = 0, m = 0;

                for (String name : fileNames) {

                    File backupFile = new File(externalDir, name);
                    File appFile = new File(contentDir, name);

                    // Missing preference files are skipped without being counted, so only present
                    // files decide the result.
                    if (!appFile.exists())
                        continue;

                    n++;

                    if (FileUtils.copyFile(appFile, backupFile))
                        m++;
                }

                if (n == 0)
                    return -2;

                if (m == 0)
                    return -4;

                // Example: 3 files present and 2 copied gives n = 3, m = 2 and result 1; none
                // copied gives -4.
                return (n == m) ? 0 : 1;
            }

            case 0: {

                AppDatabase db = AppDatabase.getInstance();

                String srcFileName = db.getDatabasePath();
                if (srcFileName == null)
                    return -2;

                File srcFile = new File(srcFileName);
                if (!srcFile.exists())
                    return -2;

                File destFile = new File(externalDir, srcFile.getName());

                // Space is checked before closing the database, so a full target leaves the
                // database open and untouched.
                if (externalDir.getUsableSpace() < srcFile.length())
                    return -3;

                // Close the database before copying its file
                db.close();

                // The copy result is kept while the database is reopened whatever the outcome.
                int result = FileUtils.copyFile(srcFile, destFile) ? 0 : -4;

                if (!db.openPath(srcFileName))
                    throw new IllegalStateException("Unable to reopen database file: " + srcFileName);

                return result;
            }

            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }

    /**
     * Deletes every entry in the backup directory, not only the known names. An empty or
     * unlistable directory gives -2, and an entry that cannot be deleted, such as a non-empty
     * subdirectory, counts as a failure. Example: 4 entries with 3 deleted gives 1.
     */
    public int clearBackupDir(int contentType) {

        File dir = getExternalBackupDir(contentType);
        if (dir == null)
            return -1;

        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
            return -2;

        int n = 0;
        for (File f : files) {

            if (f.delete())
                n++;
        }

        if (n == 0)
            return -4;

        return (n == files.length) ? 0 : 1;
    }

    /**
     * For preferences any one of the three files counts as a backup; for the database only a file
     * named after the current database name does.
     */
    public boolean hasBackup(int contentType) {

        File dir = getExternalBackupDir(contentType);
        if (dir == null)
            return false;

        switch (contentType) {

            case 1: {

                final String[] fileNames = new String[]{

                        "preferences.xml",
                        "profile.xml",
                        "server_"
                                + FileNames.replaceExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")
                };

                for (String name : fileNames) {

                    if (new File(dir, name).exists())
                        return true;
                }

                return false;
            }

            case 0: {

                String fileName = AppDatabase.getInstance().getDatabaseName();
                return (fileName != null) && new File(dir, fileName).exists();
            }

            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }

    /**
     * Unlike clearBackupDir, this removes only the known names and leaves other files in the
     * directory.
     */
    public int deleteBackup(int contentType) {

        File dir = getExternalBackupDir(contentType);
        if (dir == null)
            return -1;

        switch (contentType) {

            case 1: {

                final String[] fileNames = new String[]{

                        "preferences.xml",
                        "profile.xml",
                        "server_"
                                + FileNames.replaceExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")
                };

                int n = 0, m = 0;
                for (String name : fileNames) {

                    File file = new File(dir, name);
                    if (file.exists()) {

                        n++;
                        if (file.delete())
                            m++;
                    }
                }

                if (n == 0)
                    return -2;

                if (m == 0)
                    return -4;

                return (n == m) ? 0 : 1;
            }

            case 0: {

                String fileName = AppDatabase.getInstance().getDatabaseName();
                if (fileName == null)
                    return -2;

                File file = new File(dir, fileName);
                if (!file.exists())
                    return -2;

                return file.delete() ? 0 : -4;
            }

            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }

    /**
     * Copies backup files back over the live ones; preferences use the same counting and codes as
     * createBackup.
     */
    public int restoreContent(int contentType) {

        File dir = getExternalBackupDir(contentType);
        if (dir == null)
            return -1;

        switch (contentType) {

            case 1: {

                final String[] fileNames = new String[]{

                        "preferences.xml",
                        "profile.xml",
                        "server_"
                                + FileNames.replaceExtension(AppDatabase.getInstance().getDatabaseName(), ".xml")
                };

                //noinspection ConstantConditions
                File contentDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");

                int n = 0, m = 0;

                for (String name : fileNames) {

                    File srcFile = new File(dir, name);
                    File destFile = new File(contentDir, name);

                    if (!srcFile.exists())
                        continue;

                    n++;

                    if (FileUtils.copyFile(srcFile, destFile))
                        m++;
                }

                if (n == 0)
                    return -2;

                if (m == 0)
                    return -4;

                return (n == m) ? 0 : 1;
            }

            case 0: {

                AppDatabase db = AppDatabase.getInstance();

                String srcFileName = db.getDatabasePath();
                if (srcFileName == null)
                    return -2;

                // The live database path is the destination, and the backup is looked up by that
                // file's name.
                File destFile = new File(srcFileName);

                File srcFile = new File(dir, destFile.getName());
                if (!srcFile.exists())
                    return -2;

                // The current database is parked at its path plus ".tmp" while the backup is
                // copied in.
                File tempFile = new File(srcFileName + ".tmp");

                // Space is measured on the database's own directory; the parked file is renamed
                // rather than copied, so only the backup's size is needed.
                if (destFile.getParentFile().getUsableSpace() < srcFile.length())
                    return -3;

                // Close the database before replacing its file
                db.close();

                // Move the current database file aside so it can be put back on failure
                if (!destFile.renameTo(tempFile)) {

                    // The rename failed, so the original is still in place; it is reopened and -4
                    // returned.
                    if (!db.openPath(srcFileName))
                        throw new IllegalStateException("Unable to reopen database file: " + srcFileName);

                    return -4;
                }

                // Success needs both the copy and a reopen of the restored file; a failed copy
                // skips the reopen.
                if (FileUtils.copyFile(srcFile, destFile) && db.openPath(srcFileName)) {

                    // The parked original is deleted only after the restored database has opened.
                    tempFile.delete();

                    return 0;
                }

                // On failure the parked original is moved back before reopening.
                tempFile.renameTo(destFile);

                if (!db.openPath(srcFileName))
                    throw new IllegalStateException("Unable to reopen database file: " + srcFileName);

                return -4;
            }

            default:
                throw new IllegalArgumentException("Unknown content type: " + contentType);
        }
    }
}
