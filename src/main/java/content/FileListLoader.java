package content;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Loads a list of files (e.g. from a specific
 * local storage directory).
 */
public final class FileListLoader
        extends ContentLoader<File[]>
{
    /**
     * Directory observer.
     */
    private static final class DirectoryObserver
            extends PathObserver
            implements Handler.Callback
    {
        /**
         * Parent loader.
         */
        private WeakReference<FileListLoader> owner;

        /**
         * Handler.
         */
        private Handler handler;

        /**
         * Constructor.
         * @param loader the parent
         * @param path the directory path.
         */
        public DirectoryObserver(FileListLoader loader, String path)
        {
            // observe modify events
            super(path, FileObserver.CREATE | FileObserver.DELETE |
                        FileObserver.ATTRIB |
                        FileObserver.CLOSE_WRITE |
                        FileObserver.DELETE_SELF |
                        FileObserver.MOVED_FROM |
                        FileObserver.MOVED_TO);

            // init
            handler = new Handler(Looper.getMainLooper(), this);
            owner = new WeakReference<>(loader);
        }

        /**
         * Handles directory changes.
         * @param message the message.
         * @return true, if handled.
         */
        @Override
        public boolean handleMessage(Message message)
        {
            // get loader
            FileListLoader loader = owner.get();
            // Once the loader has been collected, every message is reported as unhandled.
            if (loader != null)
            {
                // take action
                switch (message.what)
                {
                    // force refresh
                    case 1:
                        loader.forceLoad();
                    return true;

                    // re-query data
                    case 2:
                        // This re-reads the directory listing through the loader.
                        loader.onContentChanged();
                    return true;

                    // pass
                    default:
                    // Unknown message codes are left to other handlers.
                    return false;
                }
            }

            // pass
            return false;
        }

        /**
         * Called when a file event occurs.
         * @param event the filesystem event.
         * @param path the affected file, or null.
         */
        @Override
        public void onEvent(int event, String path)
        {
            // determine action
            switch (event)
            {
                // force refresh (on attribute change or close)
                case ATTRIB:
                // Attribute changes and finished writes post message 1. Every other event in the
                // mask, such as create, delete, moves and deletion of the directory, posts message
                // 2 and re-queries the listing.
                case CLOSE_WRITE:
                    handler.sendEmptyMessage(1);
                    break;

                // refresh
                default:
                    handler.sendEmptyMessage(2);
                break;
            }
        }
    }

    /**
     * Watches directory contents.
     */
    private DirectoryObserver observer;

    /**
     * Directory to load.
     */
    private File directory;

    /**
     * File filter.
     */
    private FileFilter fileFilter;

    /**
     * Implements sorting.
     */
    private Comparator<File> sortOrder;

    /**
     * Constructor
     * @param context the context.
     */
    public FileListLoader(Context context)
    {
        // pass to base
        super(context);
    }

    /**
     * Starts observing the directory.
     * @return false, if no directory is set.
     */
    @Override
    protected boolean startObserving()
    {
        // pass to base
        super.startObserving();

        // init observer
        if (observer == null)
        {
            // got folder ?
            if (directory == null)
                return false;

            // make sure the folder exists
            if (!directory.exists())
                directory.mkdirs();

            // create single observer
            observer = new DirectoryObserver(this, directory.getPath());
            // The directory is created first because a watch on a missing path receives no events.
            // With no directory set, startObserving returns false and creates no observer.
            observer.startWatching();
        }

        // done
        return true;
    }

    /**
     * Stops observing the directory.
     * @return true
     */
    @Override
    protected boolean stopObserving()
    {
        // pass to base
        super.stopObserving();

        // purge observer
        if (observer != null)
        {
            // Stopping drops this observer from the shared registry. The OS watch ends only when
            // no other observer uses the same path.
            observer.stopWatching();
            observer = null;
        }

        // done
        return true;
    }

    /**
     * Sets the content directory.
     * @param dir the directory.
     */
    public void setDirectory(File dir)
    {
        // set
        directory = dir;

        // update file system observer
        if (observer != null)
        {
            // dispose old one
            observer.stopWatching();

            // create new
            if (directory != null)
            {
                // check
                if (!directory.exists())
                    directory.mkdirs();

                // start
                observer = new DirectoryObserver(this, directory.getPath());
                // The watch is swapped only while observing. If not observing, startObserving
                // picks up the new directory later.
                observer.startWatching();
            }

            // no folder set
            else
                observer = null;
        }
    }

    /**
     * Fetches the data dispatched to the
     * query runner.
     * @return the query result.
     */
    @Override
    public File[] loadInBackground()
    {
        // no folder set
        if (directory == null)
            return null;

        // list files
        File[] files = directory.listFiles(fileFilter);

        // sort (listing fails with null)
        if (sortOrder != null && files != null)
            Arrays.sort(files, sortOrder);

        // done
        return files;
    }

    /**
     * Sets a file filter.
     * @param filter the filter.
     */
    public void setFileFilter(FileFilter filter)
    {
        // A filter set earlier stays in force: a file is listed only when it passes both.
        final FileFilter previous = fileFilter;
        // set
        fileFilter = previous == null || filter == null ? filter : new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return previous.accept(file) && filter.accept(file);
            }
        };
    }

    /**
     * Sets sort order.
     * @param sort the order.
     */
    public void setSortOrder(Comparator<File> sort)
    {
        // set
        sortOrder = sort;
    }
}
