/*
 * Splits file names into their last path part and extension, taking the extension as the text
 * after the last dot only when that dot follows the last separator.
 */
package app.files;

import android.text.TextUtils;

import java.io.File;

import app.text.StringUtils;

public final class FileNames {

    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int ls = fileName.lastIndexOf(File.separatorChar);
        int ld = fileName.lastIndexOf('.');
        // For "dir.v2/file" the dot precedes the separator, so there is no extension and the
        // result is null; "a.tar.gz" gives "gz", and "name." gives an empty string.
        if (ld > -1 && ld > ls) {
            return fileName.substring(ld + 1);
        }
        return null;
    }

    public static String getFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int ls = fileName.lastIndexOf(File.separatorChar);
        if (ls > -1) {
            fileName = fileName.substring(ls + 1);
        }
        return fileName;
    }

    public static String getNameWithoutExtension(String fileName) {
        return replaceExtension(getFileName(fileName), null);
    }

    public static String replaceExtension(String fileName, String newExt) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int ls = fileName.lastIndexOf(File.separatorChar);
        int ld = fileName.lastIndexOf('.');

        // Leading dots on newExt are removed, so "txt" and ".txt" both turn "a.doc" into "a.txt";
        // a null newExt drops the extension, and a name without one has newExt appended.
        if (ld > -1 && ld > ls) {
            if (newExt == null) {
                return fileName.substring(0, ld);
            } else {
                return fileName.substring(0, ld) + "." + StringUtils.removeLeading(newExt, '.');
            }
        } else if (newExt != null) {
            return fileName + "." + StringUtils.removeLeading(newExt, '.');
        } else {
            return fileName;
        }
    }

}
