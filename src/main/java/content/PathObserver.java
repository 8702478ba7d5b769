package content;

import android.os.FileObserver;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Observes a single path, shared by
 * multiple clients.
 * <p/>
 * Since possibly multiple clients will
 * register observers on the same path,
 * only a single actual observer is created
 * for each distinct path, and all registered
 * clients whose event mask and filter match
 * are notified.
 * <p/>
 * <h1>Listener Registration</h1>
 * As listeners get notified of observed events
 * we need to add it to an internal registration
 * list, and check the list whether an event
 * listener is already registered for the path
 * in question. If so, we do nothing, except
 * restarting it with the combined event mask
 * if the mask differs.
 */
public abstract class PathObserver
        extends FileObserver
{
    /**
     * Manages a single local observer to watch
     * a specific directory.
     */
    private static final class RegisteredObserver
            extends FileObserver
    {
        /**
         * Watched path.
         */
        File watchedPath;

        /**
         * Watched events.
         */
        int eventMask;

        /**
         * Constructor.
         * @param path file / directory path.
         * @param mask of events to listen for.
         */
        public RegisteredObserver(String path, int mask)
        {
            // This is the single OS-level watch for the path. All PathObserver instances on the
            // path are served through it.
            super(path, mask);

            // init
            watchedPath = new File(path);
            // The mask is kept so registerWatcher can test whether a later observer needs events
            // outside it.
            eventMask = mask;
        }

        /**
         * Forwards events to real listeners.
         * @param event the file system event.
         * @param path the affected path (if any).
         */
        @Override
        public void onEvent(int event, String path)
        {
            // filter non-valid events
            event &= FileObserver.ALL_EVENTS;
            // Bits outside ALL_EVENTS are dropped, and an event left with no bits is not
            // forwarded. dispatchEvent then reaches only active observers on this path whose own
            // mask covers the event, because this watch may carry the union of several masks.
            if (event != 0)
                // dispatch
                dispatchEvent(watchedPath, path, event);
        }
    }

    /**
     * Holds all the directory observers. Note
     * that we create a single file observer for
     * each specific directory, so different
     * loaders registered on a specific path
     * will receive the event notification.
     */
    private static final ArrayList<RegisteredObserver> observerRegistry =
            new ArrayList<>(6);

    /**
     * Active file listeners
     */
    private static final ArrayList<PathObserver> activeObservers =
            new ArrayList<>(6);

    /**
     * File to observe.
     */
    private File watchedFile;

    /**
     * File filter.
     */
    private FileFilter filter;

    /**
     * The mask of system file events to
     * watch for.
     */
    private int eventMask;

    /**
     * Constructor.
     * @param path the watched file/dir path.
     * @param mask the event mask.
     */
    public PathObserver(String path, int mask)
    {
        // The inherited FileObserver watch is never started, since startWatching and stopWatching
        // are final overrides routed through the shared registry. Events reach this object only
        // through dispatchEvent.
        super(path, mask);

        // init
        watchedFile = new File(path);
        eventMask = mask;
    }

    /**
     * Sets an optional file filter.
     * @param filter the filter.
     */
    public void setFilter(FileFilter filter)
    {
        // set
        this.filter = filter;
    }

    /**
     * Starts watching for events (filesystem changes).
     * @see FileObserver#startWatching()
     */
    @Override
    public final void startWatching()
    {
        synchronized (activeObservers)
        {
        // check
        if (activeObservers.contains(this))
            // already watching
            return;

        // start
        activeObservers.add(this);
        // Membership in activeObservers is what makes dispatchEvent deliver to this object. A
        // repeated start is ignored by the check above.
        registerWatcher(watchedFile, eventMask);
        }
    }

    /**
     * Stops the observer.
     * @see FileObserver#stopWatching()
     */
    @Override
    public final void stopWatching()
    {
        synchronized (activeObservers)
        {
        // validate
        if (!activeObservers.contains(this))
            // don't listen anymore
            return;

        // stop registration
        activeObservers.remove(this);

        // remove from global list
        removeWatcher(watchedFile);
        }
    }

    /**
     * Finds a registered observer for a specific
     * directory.
     * @param file the directory.
     * @return the observer, or null.
     */
    private static RegisteredObserver findRegistration(File file)
    {
        // loop
        for (RegisteredObserver listener : observerRegistry)
        {
            // match?
            if (listener.watchedPath.equals(file))
                // that was it
                return listener;
        }

        // not found
        return null;
    }

    /**
     * Registers a file listener. If there is already
     * a listener for the file in question we only
     * add event mask in case events differ.
     * @param file the file to observe.
     * @param eventMask the of events to listen for.
     */
    private static void registerWatcher(File file,
                                        int eventMask)
    {
        // look for existing observer
        RegisteredObserver observer = findRegistration(file);
        // If the existing mask already covers the requested one, the watch is reused as is. For
        // example, an existing CREATE|DELETE watch serves a later CREATE request. A request that
        // adds MOVED_TO restarts the watch with CREATE|DELETE|MOVED_TO.
        if (observer != null)
        {
            // mask validated?
            if (((observer.eventMask & eventMask) != eventMask))
            {
                // a previous listener has observed the
                // same path. However we need to listen
                // for additional events, hence restart
                // the file observer.
                eventMask |= observer.eventMask;

                // restart
                observer.stopWatching();
                // The old entry is removed before the merged one is added, keeping one registry
                // entry per path. A combined mask is never narrowed while the path stays watched.
                observerRegistry.remove(observer);

                // fall through
            }

            // done
            else
                return;
        }

        // register new observer
        observer = new RegisteredObserver(file.getPath(), eventMask);
        observer.startWatching();

        // add to global registry
        observerRegistry.add(observer);
    }

    /**
     * Removes registered listener for specific
     * folder.
     * @param file the folder.
     */
    private static void removeWatcher(File file)
    {
        // check if there are still observers
        // listening on the same file
        for (PathObserver activeObserver : activeObservers)
            if (activeObserver.watchedFile.equals(file))
                // keep watching
                return;

        // find the one in question
        Iterator<RegisteredObserver> iterator = observerRegistry.iterator();
        // This point is reached only when no active observer still watches the path. stopWatching
        // removes its caller from activeObservers first, or this loop would never run.
        while (iterator.hasNext())
        {
            // is it?
            RegisteredObserver observer = iterator.next();
            if (observer.watchedPath.equals(file))
            {
                // stop and forget it
                observer.stopWatching();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the registry.
                iterator.remove();
            }
        }
    }

    /**
     * Notifies active subscribers (if filter matches).
     * @param watchedFile the file to watch.
     * @param path the affected path.
     * @param event the file system event.
     */
    protected static void dispatchEvent(File watchedFile,
                                        String path,
                                        int event)
    {
        // filter
        File file = (path != null) ? new File(path) : null;

        // notify listener (if filter matches)
        ArrayList<PathObserver> listeners;
        synchronized (activeObservers)
        {
            listeners = new ArrayList<>(activeObservers);
        }
        for (PathObserver listener : listeners)
            // target file match?
            if ((listener.watchedFile.equals(watchedFile)))
                // event mask matches?
                if ((listener.eventMask & event) == event)
                    // file filter applies?
                    if (listener.filter == null ||
                            listener.filter.accept(file))
                        // notify
                        listener.onEvent(event, path);
    }
}
