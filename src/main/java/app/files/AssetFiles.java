/*
 * Checks for and copies files packaged in the app's assets through an AssetManager. A copy first
 * confirms the asset exists by listing its parent asset folder and matching the name without
 * regard to case. It then streams the asset into a local file, creating any missing parent
 * folders. Failures come back as false rather than as exceptions.
 */
package app.files;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetFiles {

    public static boolean existsInAssets(AssetManager am, String fileName) {
        if (am != null && fileName != null && fileName.length() != 0) {
            try {
                File fn = new File(fileName);
                String name = fn.getName();
                String path = fn.getParent();
                // Asset paths are relative, so a leading slash is stripped. A bare name such as
                // "a.txt" has no parent and is looked up in the root listing "". For
                // "/data/a.txt", the listing of "data" is searched for "a.txt".
                if (path != null && path.length() > 0) {
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                } else {
                    path = "";
                }

                String[] filenames = am.list(path);
                for (String aname : filenames) {
                    // The match ignores case, so "A.TXT" counts as present when the listing holds
                    // "a.txt"; the later open in copyAsset still uses the name as passed.
                    if (name.equalsIgnoreCase(aname)) {
                        return true;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    public static boolean copyAsset(AssetManager am, String source, File fdest) {
        return copyAsset(am, source, fdest, true);
    }

    /**
     * Returns false without touching the disk when the asset is absent, the target is null or a
     * directory, or the target exists and overwrite is false; an IOException during open or copy
     * also yields false.
     */
    public static boolean copyAsset(AssetManager am, String source, File fdest, boolean overwrite) {
        if (!existsInAssets(am, source)) {
            return false;
        }

        if (fdest == null || fdest.isDirectory()) {
            return false;
        } else if (fdest.exists() && !overwrite) {
            return false;
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            File dest_dir = fdest.getParentFile();
            if (dest_dir != null) {
                if (!dest_dir.exists()) {
                    dest_dir.mkdirs();
                }
            }

            is = am.open(source.startsWith("/") ? source.substring(1) : source);
            os = new FileOutputStream(fdest);

            int size;

            // Bytes move through an 8192-byte buffer until read returns -1, and each write uses
            // only the count actually read.
            byte[] buffer = new byte[8192];
            while ((size = is.read(buffer)) != -1) {
                os.write(buffer, 0, size);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Each stream is closed in its own try, so a failed input close still lets the output
            // close.
            if (is != null)
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            if (os != null)
                try {
                    os.close();
                } catch (IOException ignored) {
                }
        }

        return true;

    }

}
