package content;

import android.content.Context;
import android.database.Cursor;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.OperationCanceledException;
import android.text.TextUtils;

import data.AppDatabase;
import data.FilterSpec;
import data.TableSpec;
import data.TableSpec;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loader which queries the database table
 * for the specified search filter and
 * column mapping.
 */
public final class TableCursorLoader
        extends ContentLoader<Cursor>
        implements AppDatabase.ChangeListener
{
    /**
     * Watches the directory of the table spec.
     */
    private static final class DatabaseObserver
            extends PathObserver
            implements Handler.Callback
    {

        /**
         * Handler.
         */
        private Handler handler;

        /**
         * Loader.
         */
        private WeakReference<TableCursorLoader> owner;

        /**
         * Constructor.
         * @param loader the parent
         * @param path the directory path.
         */
        public DatabaseObserver(TableCursorLoader loader, String path)
        {
            // observe modify events
            super(path, FileObserver.DELETE | FileObserver.MOVED_FROM |
                        FileObserver.MOVED_TO | FileObserver.CREATE |
                        FileObserver.DELETE_SELF);

            // init
            handler = new Handler(Looper.getMainLooper(), this);
            // The Handler above moves events from the file observer's thread to the main thread.
            // The loader is held weakly because PathObserver's static list holds this observer
            // while it watches, and must not keep the loader alive.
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
            // get
            TableCursorLoader loader = owner.get();
            // If the loader has been collected, the message is reported as unhandled and nothing
            // is refreshed.
            if (loader == null)
                return false;

            // refresh data
            loader.onContentChanged();
            // Each file event posts its own message, so a burst of events calls onContentChanged
            // once per event.
            return true;
        }

        /**
         * Called when a file event occurs.
         * @param event the filesystem event.
         * @param path the affected file, or null.
         */
        @Override
        public void onEvent(int event, String path)
        {
            // notify
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Column list.
     */
    private String projection;

    /**
     * Table spec.
     */
    private TableSpec tableSpec;

    /**
     * File system observer.
     */
    private DatabaseObserver observer;

    /**
     * Column set to query.
     */
    private TableSpec columnMapping;

    /**
     * Additional selection filters.
     */
    private ArrayList<String> extraSelections;

    /**
     * Primary search filter.
     */
    private FilterSpec searchFilter;

    /**
     * Filter text.
     */
    private String filterText;

    /**
     * Database connection.
     */
    private AppDatabase database;

    /**
     * LIKE clause format.
     */
    private String searchFormat;

    /**
     * Cancellation signal.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Column providing the color expression.
     */
    private String colorColumn;

    /**
     * Color expression verified?
     */
    private boolean colorVerified;

    /**
     * Query string builder.
     */
    private StringBuilder queryBuilder;

    /**
     * Constructor
     * @param context the context.
     */
    public TableCursorLoader(Context context)
    {
        super(context);

        // init
        database = AppDatabase.getInstance();
        // Every loader opens the default connection on the shared instance. loadInBackground still
        // checks isOpen before each query.
        database.openDefault(context);

        // build buffer
        queryBuilder = new StringBuilder(700);
    }

    /**
     * @return false
     */
    @Override
    public boolean isInterested()
    {
        return false;
    }

    /**
     * Constructs the final query.
     */
    private String buildQuery(ArrayList<String> conditions)
    {
        // reset
        queryBuilder.setLength(0);
        // The builder is shared with buildSearchSelections. This works only because
        // loadInBackground converts the search condition to a String before this reset clears the
        // buffer. Without a color column or table spec, an index column "name" on table "t" with
        // two conditions gives "SELECT name AS _index, <projection> FROM t_list WHERE (a) AND (b)
        // ORDER BY name COLLATE LOCALIZED ASC".
        queryBuilder.append("SELECT ");

        // build color expression
        if (colorColumn != null)
        {
            // validate only once
            if (!colorVerified)
            {
                // validate
                if (!database.canQueryColumns(columnMapping.tableName + "_list",
                                colorColumn))
                    colorColumn = null;

                // done
                colorVerified = true;
            }
        }

        // append color column
        if (!TextUtils.isEmpty(colorColumn))
            queryBuilder.append('(').append(colorColumn)
                        .append(") AS _color, ");

        // append photo expression
        if (tableSpec != null)
            queryBuilder.append(tableSpec.getPhotoExpression())
                        .append(" AS _photo, ");

        // append optional index column
        if (!TextUtils.isEmpty(columnMapping.sortOrder))
            queryBuilder.append(columnMapping.sortOrder).append(" AS _index, ");

        // append main query
        queryBuilder.append(projection);

        // source table
        queryBuilder.append(" FROM ").append(columnMapping.tableName).append("_list");

        // apply where clauses
        if (conditions != null && !conditions.isEmpty())
        {
            // append
            queryBuilder.append(" WHERE ");

            // loop
            Iterator<String> iterator = conditions.iterator();
            // Each condition is wrapped in parentheses so that an OR inside one condition cannot
            // bind across the joining AND. For example, "a=1" and "b=2 OR c=3" become "(a=1) AND
            // (b=2 OR c=3)".
            while (iterator.hasNext())
            {
                // add condition spec
                queryBuilder.append('(').append(iterator.next()).append(')');

                // add operator
                if (iterator.hasNext())
                    queryBuilder.append(" AND ");
            }
        }

        // append custom sort order
        if (!TextUtils.isEmpty(columnMapping.sortOrder))
        {
            // append specific
            queryBuilder.append(" ORDER BY ").append(columnMapping.sortOrder)
                        .append(" COLLATE LOCALIZED ")
                        .append(columnMapping.sortDirection == 0 ? "ASC" : "DESC");
        }

        // no, use default one
        else
        {
            // append
            queryBuilder.append(" ORDER BY _id");
        }

        // done
        return queryBuilder.toString();
    }

    /**
     * Starts observing the table directory and
     * database changes.
     * @return true
     */
    @Override
    protected boolean startObserving()
    {
        // pass to base
        super.startObserving();

        // init observer
        if (observer == null && tableSpec != null)
        {
            // The directory is watched only when a table spec is set and it supplies a watch path.
            // Otherwise only database change notifications trigger reloads.
            String path;
            if ((path = tableSpec.getWatchPath()) != null)
            {
                // create single observer
                observer = new DatabaseObserver(this, path);
                // Once created, the observer is kept across repeated starts until stopObserving
                // clears it.
                observer.startWatching();
            }
        }

        // register listener
        database.addChangeListener(this);
        // The listener is added on every start and removed in stopObserving.
        return true;
    }

    /**
     * Stops observing the table directory and
     * database changes.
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
            observer.stopWatching();
            // The field is cleared so the next start creates a fresh observer for the current
            // table spec.
            observer = null;
        }

        // unregister listener
        database.removeChangeListener(this);
        return true;
    }

    /**
     * When the loader is canceled the background
     * work (from loadInBackground) is aborted via the cancellation signal.
     */
    @Override
    public void cancelLoadInBackground()
    {
        // pass to base class
        super.cancelLoadInBackground();

        // cancel background load
        synchronized (this)
        {
            // got query going on?
            if (cancellationSignal != null)
                cancellationSignal.cancel();
        }
    }

    /**
     * Called when underlying data changes.
     * @param table the affected table name.
     * @param keys the affected row keys.
     * @param singleRow true for single row.
     */
    @Override
    public void onChanged(String table, long[] keys, boolean singleRow)
    {
        // purge
        if (table == null || table.equalsIgnoreCase(columnMapping.tableName))
            onContentChanged();
    }

    /**
     * Fetches the data dispatched to the
     * query runner.
     * @return the query result.
     */
    @Override
    public Cursor loadInBackground()
    {
        // start
        Cursor result = null;
        // This block shares the lock with cancelLoadInBackground. A cancel either sets the
        // canceled flag before this check, or finds the signal created here and cancels the
        // running query.
        synchronized (this)
        {
            // stopped?
            if (isLoadInBackgroundCanceled())
                throw new OperationCanceledException();

            // prepare
            cancellationSignal = new CancellationSignal();
        }

        // assemble query
        String query = buildQuery(buildSearchSelections(filterText));

        // getCount below makes the query actually run on this background thread rather than later
        // on the main thread. If it throws, including on cancellation, the cursor is closed before
        // the exception is rethrown.
        try
        {
            // query
            try
            {
                // got db?
                if (database.isOpen())
                {
                    // execute query
                    result = database.rawQuery(query, cancellationSignal,
                                              new String[0]);

                    // wait for hit
                    result.getCount();
                }
            }

            // failed
            catch (RuntimeException e)
            {
                // cleanup
                if (result != null)
                    result.close();

                // forward
                throw e;
            }

            // This is null when the database is not open.
            return result;
        }

        finally
        {
            // cleanup
            synchronized (this)
            {
                // The signal is cleared under the lock so that a cancel arriving after the query
                // has finished does nothing.
                cancellationSignal = null;
            }
        }
    }

    /**
     * Closes a data set that is no longer needed.
     */
    @Override
    public void onCanceled(Cursor data)
    {
        // check
        if (data != null && !data.isClosed())
            data.close();
    }

    /**
     * Sets an optional secondary filter.
     * @param spec the filter.
     */
    public void setSearchFilter(FilterSpec spec)
    {
        // set
        searchFilter = spec;
    }

    /**
     * Sets the column list to query.
     * @param spec the column list.
     */
    public void setColumnMapping(TableSpec spec)
    {
        // already set?
        if (columnMapping == spec)
            return;

        // set; the mapping also gives the photo expression and the watched folder
        columnMapping = spec;
        tableSpec = spec;

        // comma separated list of columns
        projection = spec.columnList();

        // search string
        searchFormat = spec.globPattern();
    }

    /**
     * Sets the color column expression.
     * @param value the column name.
     */
    public void setColorColumn(String value)
    {
        // compare
        if (TextUtils.equals(colorColumn, value))
            return;

        // set
        colorColumn = value;

        // validate
        colorVerified = false;
    }

    /**
     * Sets table spec.
     * @param value the spec.
     */
    public void setTableSpec(TableSpec value)
    {
        // set; the list's layout is also its column mapping
        tableSpec = value;
        setColumnMapping(value);

        // update blob dir
        if (observer != null)
        {
            observer.stopWatching();
            String path;
            if ((path = tableSpec.getWatchPath()) != null)
            {
                // create new observer
                observer = new DatabaseObserver(this, path);
                observer.startWatching();
            }

            else
                observer = null;
        }
    }

    /**
     * Applies filter text to search in
     * columns defined by column mapping.
     * @param filterText the filter text.
     */
    public void setFilterText(CharSequence filterText)
    {
        // set
        this.filterText = (filterText != null) ? filterText.toString() : null;
    }

    /**
     * Sets extra where clauses.
     * @param value filter specs.
     */
    public void setExtraSelections(ArrayList<String> value)
    {
        // set
        extraSelections = value;
    }

    /**
     * Builds the selection conditions, including
     * the one for the search text.
     * @return the sql conditions.
     */
    private ArrayList<String> buildSearchSelections(CharSequence text)
    {
        // init result
        ArrayList<String> result = new ArrayList<>(6);

        // add optional filter
        if (extraSelections != null)
            result.addAll(extraSelections);

        // add optional filter
        if (searchFilter != null)
            result.add(searchFilter.buildCondition());

        // add text phrase
        if (!TextUtils.isEmpty(text))
        {
            // got applicable columns?
            if (columnMapping.searchColumns != null &&
                    columnMapping.searchColumns.length > 0)
            {
                // escape
                String bindArgument =
                        FilterSpec.escape(text);

                // reset
                queryBuilder.setLength(0);

                // loop
                for (String column : columnMapping.searchColumns)
                {
                    // validate
                    if (queryBuilder.length() > 0)
                        queryBuilder.append(" OR ");

                    // append
                    queryBuilder.append('(')
                            .append(String.format(searchFormat, column, bindArgument))
                            .append(')');
                }

                // done
                result.add(queryBuilder.toString());
            }
        }

        // done
        return result;
    }
}
