/*
 * Provides file helpers built on java.io and Android support classes. Copying streams bytes
 * through an 8 KB buffer, optionally via AtomicFile so the target is replaced only on success,
 * then checks success by comparing lengths. Copy and truncate failures are logged to FileLogger
 * and reported as false, while the listing helpers return null for a missing or unlistable
 * directory and apply an optional name filter. MIME and Uri helpers derive values from the file's
 * extension and the platform version.
 */
package app.files;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import app.AppApplication;
import app.util.FileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Locale;

public final class FileUtils {

    public static boolean copyFile(File source, File fdest) {
        return copyFile(source, fdest, true);
    }

    public static boolean copyFile(File source, File fdest, boolean overwrite) {
        return copyFile(source, fdest, overwrite, false);
    }

    /**
     * Copying a file onto itself counts as success before any other check. A missing or directory
     * source, a directory destination, or an existing destination with overwrite false all return
     * false.
     */
    public static boolean copyFile(File source, File fdest, boolean overwrite, boolean atomic) {
        if (source.equals(fdest)) {
            return true;
        }

        if (!source.isDirectory() && source.exists()) {
            if (fdest.isDirectory()) {
                return false;
            } else if (fdest.exists() && !overwrite) {
                return false;
            }

            FileInputStream in = null;
            FileOutputStream out = null;
            AtomicFile aFile = null; // can be null

            try {
                File dest_dir = fdest.getParentFile();
                if (dest_dir != null) {
                    if (!dest_dir.exists()) {
                        dest_dir.mkdirs();
                    }
                }

                in = new FileInputStream(source);
                // With atomic true, bytes go to AtomicFile's temporary stream and replace fdest
                // only on finishWrite; failWrite in the catch discards them, leaving any earlier
                // fdest in place.
                if (!atomic) {
                    out = new FileOutputStream(fdest);
                } else {
                    aFile = new AtomicFile(fdest);
                    out = aFile.startWrite();
                }

                int size;

                byte[] buffer = new byte[8192];
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }

                if (aFile != null) {
                    aFile.finishWrite(out);
                }
            } catch (IOException ex) {
                if (aFile != null) {
                    aFile.failWrite(out);
                }

                ex.printStackTrace();
                FileLogger.logError(ex);
                return false;
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
            }

            // Success is judged by equal lengths, so a 10-byte source gives true only if fdest is
            // also 10 bytes once the streams are closed.
            return fdest.length() == source.length();
        }

        return false;
    }

    /**
     * Children are deleted depth-first before the directory itself. The first child that cannot be
     * removed stops the walk and returns false, leaving the rest. A null or missing file returns
     * false, as does a directory whose listFiles returns null.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null) {
                    return false;
                }
                for (File _file : files) {
                    if (!deleteRecursively(_file)) {
                        return false;
                    }
                }
            }
            return file.delete();
        }

        return false;
    }

    /**
     * Truncates an existing regular file to zero length in place, so the file keeps existing. An
     * already empty file returns true without being opened, and null, missing or directory
     * arguments return false.
     */
    public static boolean clearFile(File file) {
        if (file != null && file.exists() && !file.isDirectory()) {
            if (file.length() == 0) {
                return true;
            }

            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "rw");
                raf.setLength(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                FileLogger.logError(ex);
                return false;
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }

            }

            return file.length() == 0;
        }

        return false;
    }

    public static ArrayList<File> listFiles(File directory) {
        return listFilesFiltered(directory, null);
    }

    /**
     * Returns null, not an empty list, when the directory is null, missing or list() fails, so
     * callers must tell that apart from an empty folder; a null filter keeps every name.
     */
    public static ArrayList<String> listFileNames(File directory, FilenameFilter filter) {
        if (directory != null && directory.exists()) {
            String[] files = directory.list();
            if (files == null) {
                return null;
            }

            ArrayList<String> result = new ArrayList<>(files.length);

            String filename;
            int length = files.length;

            for (int i = 0; i < length; i++) {
                filename = files[i];

                if (filter == null || filter.accept(directory, filename)) {
                    result.add(filename);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Same walk as listFileNames, but each kept name is wrapped as a File under directory.
     */
    public static ArrayList<File> listFilesFiltered(File directory, FilenameFilter filter) {
        if (directory != null && directory.exists()) {
            String[] files = directory.list();
            if (files == null) {
                return null;
            }

            ArrayList<File> result = new ArrayList<>(files.length);

            String filename;
            int length = files.length;

            for (int i = 0; i < length; i++) {
                filename = files[i];

                if (filter == null || filter.accept(directory, filename)) {
                    result.add(new File(directory, filename));
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Unlike the list helpers, a missing or unlistable directory yields 0, which cannot be told
     * apart from an empty one.
     */
    public static int countFiles(File directory, FilenameFilter filter) {
        if (directory != null && directory.exists()) {
            String[] files = directory.list();
            if (files == null) {
                return 0;
            }

            int count = 0;

            String filename;

            for (int i = 0, length = files.length; i < length; i++) {
                filename = files[i];

                if (filter == null || filter.accept(directory, filename)) {
                    count++;
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    public static String getMimeType(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File is null");
        }
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase(Locale.US);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension);
        return type == null || type.length() == 0 ? "*/*" : type;
    }

    /**
     * From API 24 (N) a content Uri from the app's FileProvider authority is returned, since file
     * Uris cannot be passed to other apps there; getUriForFile throws if the file lies outside the
     * provider's configured paths. Older versions get a plain file Uri.
     */
    public static Uri getFileUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(AppApplication.getInstance(), "com.mayer.esale2.files", file);
        } else {
            return Uri.fromFile(file);
        }
    }

}
