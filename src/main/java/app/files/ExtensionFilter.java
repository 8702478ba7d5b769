/*
 * Accepts files whose extension, as found by FileNames.getExtension, equals a fixed extension
 * ignoring case, serving both the FileFilter and FilenameFilter interfaces.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FileFilter, FilenameFilter {

    private String extension;

    public ExtensionFilter(String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(File pathname) {
        return this.accept(pathname.getName());
    }

    @Override
    public boolean accept(File dir, String name) {
        return this.accept(name);
    }

    private boolean accept(String name) {
        String ext;
        if (name != null) {
            ext = FileNames.getExtension(name);
        } else {
            ext = null;
        }

        // A null extension selects names without one, so "notes" passes and "notes.txt" fails; a
        // null name also counts as having none.
        if (this.extension == null) {
            return ext == null;
        } else {
            return this.extension.equalsIgnoreCase(ext);
        }
    }

}
