package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Shared file filters for directory listings, and file-name cleanup.
 */
public final class FileFilters {

    /**
     * Accepts every entry.
     */
    public static final FileFilter ANY = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return true;
        }
    };

    /**
     * Accepts entries that are not hidden (their names do not start with a dot).
     */
    public static final FileFilter DEFAULT = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isHidden();
        }
    };

    private FileFilters() {
    }

    /**
     * Makes text usable as a file name: path separators, characters that file systems reject and
     * control characters become '_'. For example "A/B:1" gives "A_B_1".
     */
    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            switch (c) {
                case '/': case '\\': case ':': case '*': case '?': case '"': case '<': case '>': case '|':
                    sb.append('_');
                    break;
                default:
                    sb.append(c < ' ' ? '_' : c);
                    break;
            }
        }
        return sb.toString();
    }
}
