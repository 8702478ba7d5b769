/*
 * Shows the rows of one table as a list that the user can search by text and narrow with filters.
 * Loader 0, a TableCursorLoader, produces the Cursor, and onLoadFinished hands it to the adapter.
 * Typed text, a new or cleared FilterSpec and a changed table layout all end in reloadCursor,
 * which restarts that loader with the current text and constraint flag. Child dialogs are created
 * with at most an argument Bundle and are set up by tag in onDialogShown. Their buttons and list
 * picks come back through onButtonClick and onItemClick2. The document helpers at the end check
 * locks, exchange deadlines, license and printer setup before they open the realization or print
 * dialogs.
 */
package ui2;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.adapter.CursorListAdapter;
import app.adapter.FilterAdapter;
import app.adapter.FilterableArrayAdapter;

import android.support.v7.view.ActionMode;

import content.IntentFactory;
import content.ProfileSettings;
import content.SettingsStore;
import content.TableCursorLoader;

import data.AppDatabase;
import data.DataResolver;
import data.Document2;
import data.DocumentType;
import data.FilterSpec;
import data.TableSpec;

import ui.dialog.DialogListener;
import ui.dialog.FilterDialog;
import ui.dialog.ListDialog;
import ui.dialog.MessageDialog;
import ui.dialog.PrintCopiesDialog;
import ui.dialog.RealizationDialog;
import ui.dialog.VoiceSearchDialog;

import app.files.FileNames;

import print.PrintFragment;
import print.PrinterSettings;
import print.PrinterType;
import print.PrintingService;
import print.fiscal.ConnectionSettings;

import app.selection.ListInteractionListener;
import app.selection.RecyclerItemListener;
import app.selection.SelectionActionModeCallback;
import app.selection.ViewUtils;

import app.util.Analytics;
import app.util.LicenseManager;

import com.mayer.esale2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import widget.HeaderItemDecoration;
import widget.ItemAnimator;
import widget.ItemClickDetector;
import widget.MultiTextView;
import widget.PanelVisibility;
import widget.StringSectionIndexer;

/**
 * Subclasses must supply getTableName() and may override the hooks that return defaults. The
 * fragment is itself the listener for text, clicks, focus, loader, dialog, list and preference
 * callbacks, so each of those entry points can run while the matching view or dialog exists.
 */
public abstract class FilterableListFragment extends android.support.v4.app.Fragment
    implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener,
    ActionMode.Callback, VoiceSearchDialog.ResultListener,
    SharedPreferences.OnSharedPreferenceChangeListener, TextWatcher,
    DialogListener, android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>,
    RecyclerItemListener, ListInteractionListener, ItemClickDetector.ClickListener {
    /**
     * Obtained and opened in onCreate with openDefault. Used for group values, lock and exchange
     * checks, recovery file naming and loading documents for printing.
     */
    protected AppDatabase db;
    /**
     * Profile values read here include row color per table, fiscal control, send and receive day
     * limits, and order realization mode.
     */
    protected ProfileSettings settings;
    /**
     * Supplies the TableSpec, the per-table selected-row mark, the recent filters and the printer
     * settings. It is registered as a preference listener in onCreate.
     */
    protected SettingsStore contentManager;

    /**
     * The table layout in force: columns, search columns, group column and docFlag. Only
     * updateFilterDefinition replaces it, and only when the stored spec differs.
     */
    protected TableSpec currentSource;
    /**
     * Created in onCreate, so it outlives each view. onDestroyView detaches it from the
     * RecyclerView, and onCreateView attaches it again.
     */
    protected CursorListAdapter adapter;
    protected SelectionActionModeCallback selectionHelper;
    /**
     * Extra selection strings. The same instance is handed to the loader and joined into the
     * group-values query. It stays null until getFilterList first allocates it.
     */
    protected ArrayList<String> constraints;
    /**
     * Null means no structured filter is applied. It is saved under "esale:filter" and restored in
     * onCreate before the loader reads it.
     */
    protected FilterSpec activeFilter;
    /**
     * Ordered newest first and capped at five entries by applyFilter. It is loaded in onCreate and
     * written back in onPause.
     */
    protected ArrayList<FilterSpec> recentFilters;
    protected RecyclerView recyclerView;
    protected TextView emptyView;
    protected EditText filterEditText;
    protected ViewGroup filterPanel;
    protected ViewSwitcher buttonSwitcher;
    protected ImageButton filterButton;
    protected ImageButton clearButton;
    protected ImageButton voiceButton;
    protected ImageButton barcodeButton;
    protected FloatingActionButton fab;
    protected View headerView;
    protected View progressView;
    protected View rootView;

    /**
     * Set before a reload that comes from new text or a new filter. onLoadFinished clears it and
     * scrolls to position 0. With non-empty text it also scrolls past the header.
     */
    protected boolean scrollToEnd;
    /**
     * Makes onPause write recentFilters only when applyFilter has changed the history.
     */
    protected boolean recentFiltersChanged;
    /**
     * Set by a matching layout preference change. onLoadFinished clears it only when the fragment
     * is resumed, and then rebinds the adapter to the new columns with setCursor.
     */
    protected boolean layoutChanged;

    /**
     * Hides the soft keyboard once the user starts dragging the list, so a keyboard opened from
     * the filter field does not cover rows during manual scrolling.
     */
    private static final class KeyboardHidingScrollListener extends
        RecyclerView.OnScrollListener {
        private InputMethodManager inputMethod;

        public KeyboardHidingScrollListener(Context context) {
            // getSystemService can give null, so the listener keeps a possibly null reference and
            // checks it on each use.
            inputMethod = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the drag state acts. Settling and idle states leave the keyboard as it is, so
            // programmatic scrolls such as scrollToPosition do not close it.
            switch(newState) {
            // The value 1 is RecyclerView.SCROLL_STATE_DRAGGING, the state that starts with a
            // touch drag.
            case 1: // dragging
                if(inputMethod != null) {
                    inputMethod.hideSoftInputFromWindow(recyclerView.getWindowToken(),
                        0);
                }
                break;
            }
        }
    }

    /**
     * The name is also lowercased to match layout preference keys, and suffixed with "_list" to
     * form the table that the group-values query reads.
     */
    protected abstract String getTableName();
    /**
     * Called when the floating add button is clicked. The default does nothing, and subclasses
     * that enable the fab override it.
     */
    public void onAddClicked() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the selected row id as the table's mark. onCreate passes it back to the adapter,
        // so the same row is selected on the next visit.
        if(adapter.hasSelection()) {
            contentManager.setMark(currentSource.tableName, adapter.getSelectedId());
        }
        // Writing happens here rather than on each filter change, so several filter changes in a
        // row cost one store call.
        if(recentFiltersChanged) {
            contentManager.setFilters(recentFilters);
            recentFiltersChanged = false;
        }
    }

    /**
     * Applies a layout change that arrived while isResumed() was false.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(layoutChanged) {
            updateFilterDefinition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerListener in onCreate, so preference changes stop reaching a destroyed
        // fragment.
        contentManager.unregisterListener(this);
    }

    /**
     * Listeners are detached before the view fields are nulled. Callbacks that can arrive later,
     * such as load results and scrollToTop, check these fields for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // selectionHelper stays null if the view is destroyed before onActivityCreated ran.
        if(selectionHelper != null) {
            final ActionMode actionMode = selectionHelper.getActionMode();
            // The selection mode is finished only when the fragment is being removed. If the view
            // is torn down without removal, for example on a configuration change, the mode is
            // left running.
            if(actionMode != null && isRemoving()) {
                actionMode.finish();
            }
        }
        filterPanel =null;
        emptyView = null;
        headerView = null;
        progressView = null;
        // Clearing the adapter lets the longer-lived adapter drop its link to the RecyclerView
        // that is going away.
        recyclerView.setAdapter(null);
        recyclerView = null;
        // The fab belongs to the activity layout and outlives this view, so it is hidden and its
        // click listener is dropped instead of being left pointing at this fragment.
        if(fab != null) {
            fab.setOnClickListener(null);
            fab.hide();
        }
        fab = null;
        // Listeners added in onViewStateRestored are removed here one for one, before each view
        // field is nulled.
        filterEditText.removeTextChangedListener(this);
        filterEditText = null;
        voiceButton.setOnClickListener(null);
        voiceButton = null;
        clearButton.setOnClickListener(null);
        clearButton = null;
        buttonSwitcher = null;
        barcodeButton.setOnClickListener(null);
        barcodeButton = null;
        filterButton.setOnClickListener(null);
        filterButton.setOnLongClickListener(null);
        filterButton = null;
        rootView = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reacts only to the filter field's own Editable and ignores any other text this watcher
        // might be attached to.
        if(s == filterEditText.getText()) {
            // Child 0 of the switcher is shown for empty text and child 1 otherwise. The displayed
            // child is changed only when it differs from the current one.
            int displayedChild = TextUtils.isEmpty(s) ? 0 : 1;
            if(buttonSwitcher.getDisplayedChild() != displayedChild) {
                buttonSwitcher.setDisplayedChild(displayedChild);
            }
            // Every edit restarts the loader. The list then returns to the top, and with text
            // present it scrolls past the header.
            scrollToEnd = true;
            reloadCursor();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreate because it needs the RecyclerView created by
        // onCreateView. restoreState brings back saved selection data.
        selectionHelper = new SelectionActionModeCallback(this, recyclerView);
        selectionHelper.restoreState(savedInstanceState);

        // The fab is looked up in the activity layout, so it is absent in hosts without R.id.fab,
        // and every later use checks for null.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if(fab != null) {
            if(isFabEnabled()) {
                fab.setImageResource(R.drawable.ic_add);

                // When the fab has no coordinator anchor and the filter panel is shown, the
                // panel's R.id.space view is made visible.
                if(!ViewUtils.hasCoordinatorAnchor(fab) && isFilterPanelEnabled()) {
                    final View space = filterPanel.findViewById(R.id.space);
                    if(space != null) {
                        space.setVisibility(View.VISIBLE);
                    }
                }
                // While a restored selection mode is active the fab stays hidden, which matches
                // what onPrepareActionMode does.
                if(selectionHelper.getActionMode() == null) {
                    fab.show();
                }
            } else fab.hide();
        }
    }

    /**
     * Order matters. contentManager must exist before getLayout, and currentSource before the
     * adapter. activeFilter is restored before the loader starts because onCreateLoader(int, Bundle) reads it.
     * The listener registered here is removed in onDestroy().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Context context = getContext();
        db = AppDatabase.getInstance();
        // The database must be open before the loader and the document helpers run queries against
        // it.
        db.openDefault(context);
        settings = new ProfileSettings(context);
        contentManager = new SettingsStore(context);
        contentManager.registerListener(this);

        currentSource = contentManager.forTable(getTableName());
        if(savedInstanceState != null) {
            // Restored before initLoader, because onCreateLoader passes activeFilter to the
            // loader.
            activeFilter = savedInstanceState.getParcelable("esale:filter");
        }
        recentFilters = contentManager.getFilters(currentSource.tableName);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        adapter = new CursorListAdapter(null, currentSource.columns, currentSource.docFlag);
        // Restores the row mark that onPause stored for this table.
        adapter.setSelectedId(contentManager.getMark(currentSource.tableName));
        adapter.setListener(this);
        // Hook for subclasses. It runs after the adapter is set up and before initLoader, so state
        // it prepares exists when onCreateLoader runs.
        onAfterCreate(savedInstanceState);

        final Bundle loaderArgs = new Bundle(1);
        // This Bundle carries only "constraint". onCreateLoader therefore defaults
        // "flush-constraints" to true, and the first load clears constraints.
        loaderArgs.putString("constraint", savedInstanceState != null ?
            savedInstanceState.getString("esale:constraint") : null);
        // initLoader reuses an existing loader 0 when one is already there, in which case these
        // args are not used. reloadCursor uses restartLoader to force new args.
        getLoaderManager().initLoader(0, loaderArgs, this);
    }

    public void onAfterCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectionHelper is null if state is saved before onActivityCreated.
        if(selectionHelper != null) {
            selectionHelper.saveState(outState);
        }
        // After onDestroyView filterEditText is null and no constraint is written. onCreate then
        // passes a null constraint to the first load.
        if(filterEditText != null) {
            final String constraint = ViewUtils.getTextOrNull(filterEditText);
            outState.putString("esale:constraint", constraint);
        }
        outState.putParcelable("esale:filter", activeFilter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The superclass call restores the EditText's own text before the listeners below are
        // attached, so restored text does not trigger afterTextChanged or a reload.
        super.onViewStateRestored(savedInstanceState);
        if(selectionHelper != null) {
            selectionHelper.restoreSelection(savedInstanceState);
        }

        filterEditText.addTextChangedListener(this);
        filterEditText.setOnFocusChangeListener(this);
        // Because no watcher fired for restored text, the switcher is moved to child 1 here by
        // hand.
        if(!TextUtils.isEmpty(filterEditText.getText())) {
            buttonSwitcher.setDisplayedChild(1);
        }
        // Click listeners are attached here and removed in onDestroyView, so they exist only while
        // the views do.
        if(fab != null) fab.setOnClickListener(this);

        voiceButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        barcodeButton.setOnClickListener(this);
        filterButton.setOnLongClickListener(this);
    }

    /**
     * Hiding ends any selection mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden && selectionHelper != null) {
            final ActionMode actionMode = selectionHelper.getActionMode();
            if(actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Supplies the selection strings for the group-values query. By default it returns the shared
     * constraints list, which is cleared only when getFilterList first creates it, so it starts
     * empty.
     */
    protected ArrayList<String> createCards() {
        return getFilterList(constraints == null);
    }

    /**
     * Allocates the list lazily with capacity six and always returns the same instance. When
     * resetConstraints is true it empties that shared list, which the loader and createCards both
     * use.
     */
    protected ArrayList<String> getFilterList(boolean resetConstraints) {
        if(constraints == null) {
            constraints = new ArrayList<>(6);
        }
        if(resetConstraints) {
            constraints.clear();
        }
        return constraints;
    }

    /**
     * Requests a reset only while constraints has never been allocated. After that, existing
     * constraints survive text and filter reloads.
     */
    public void reloadCursor() {
        reloadCursor(constraints == null);
    }

    /**
     * Restarts loader 0 with the current text. The spinner stays visible until onLoadFinished(loader, cursor)
     * hides it.
     */
    public void reloadCursor(boolean resetConstraints) {
        // The spinner is shown before the restart. restartLoader drops any load still running with
        // the old args.
        progressView.setVisibility(View.VISIBLE);
        final Bundle args = new Bundle(2);
        args.putString("constraint", ViewUtils.getTextOrNull(filterEditText));
        args.putBoolean("flush-constraints", resetConstraints);
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Hook for subclasses. Returning false hides the filter panel, its menu entry and the
     * fab-related panel toggling.
     */
    protected boolean isFilterPanelEnabled() {
        return true;
    }

    /**
     * Hook for subclasses. Returning true shows the activity's fab with an add icon and routes its
     * clicks to onAddClicked.
     */
    protected boolean isFabEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // All views are looked up eagerly, including the panel's buttons, even when the panel is
        // disabled, because other methods use those fields without checking isFilterPanelEnabled.
        final View view = inflater.inflate(R.layout.fragment_filterable, container, false);
        final Context context = getContext();
        rootView = view;
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty_list);
        progressView = view.findViewById(R.id.progress1);
        filterPanel = (ViewGroup) view.findViewById(R.id.filter_panel);
        filterEditText = (EditText) filterPanel.findViewById(R.id.filter_text);
        barcodeButton = (ImageButton) filterPanel.findViewById(R.id.barcode_button);
        buttonSwitcher = (ViewSwitcher) filterPanel.findViewById(R.id.button_switcher);
        filterButton = (ImageButton) filterPanel.findViewById(R.id.filter_button);
        voiceButton = (ImageButton) buttonSwitcher.findViewById(R.id.voice_button);
        clearButton = (ImageButton) buttonSwitcher.findViewById(R.id.clear_button);

        if(isFilterPanelEnabled()) {
            // The filter button shows its activated state when a restored activeFilter exists.
            filterButton.setActivated(activeFilter != null);
            // Voice search is offered only where a speech recognizer is available on the device.
            voiceButton.setEnabled(SpeechRecognizer.isRecognitionAvailable(context));

            final String[] searchColumns = currentSource.searchColumns;
            // When the TableSpec has no search columns, the text field is made disabled and
            // unfocusable.
            if(searchColumns == null || searchColumns.length == 0) {
                ViewUtils.setEnabledAndFocusable(filterEditText, false);
            }
        } else {
            // With the panel gone, the list padding is set to zero along with hiding the panel.
            recyclerView.setPadding(0, 0, 0, 0);
            filterPanel.setVisibility(View.GONE);
        }

        // The decoration provides header view 0, which bindHeader fills with the column titles.
        // The same view is kept in headerView for later rebinding and for the scroll offset in
        // onLoadFinished.
        final HeaderItemDecoration headerDecoration = new HeaderItemDecoration(context);
        headerDecoration.setHeaderLayout(R.layout.header_content);
        headerView = headerDecoration.getHeaderView(0);
        bindHeader(headerView, currentSource);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new ItemAnimator());
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, android.support.v7.widget.DividerItemDecoration.VERTICAL));
        // The keyboard-hiding scroll listener and the click detector are added once per created
        // view. onDestroyView does not remove them; the view that holds them is dropped instead.
        recyclerView.addOnScrollListener(new KeyboardHidingScrollListener(context));
        recyclerView.addOnItemTouchListener(new ItemClickDetector(context, this));
        recyclerView.setAdapter(adapter);
        // The spinner shows until the first onLoadFinished hides it.
        progressView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item_recent_filters);
        // Recent filters need at least one entry, and group filters need a group column and at
        // least one loaded row.
        menuItem.setEnabled(recentFilters != null && !recentFilters.isEmpty());
        menuItem = menu.findItem(R.id.menu_item_group_filters);
        menuItem.setEnabled(!TextUtils.isEmpty(currentSource.groupColumn) &&
            adapter.getItemCount() > 0);
        // Remove filter is enabled only by a structured filter, even though applyFilter(null) also
        // clears typed text.
        menu.findItem(R.id.menu_item_remove_filter).setEnabled(activeFilter != null);
    }

    @Override
    public void scrollToTop() {
        // recyclerView is null between onDestroyView and the next onCreateView, so a late call
        // does nothing.
        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch(itemId) {
        case R.id.menu_item_filter:
            showFilterDialog();
            return true;
        case R.id.menu_item_group_filters:
            showGroupFiltersDialog();
            return true;
        case R.id.menu_item_layout:
            // Opens the layout preferences screen for this table inside the host activity. Changes
            // made there come back through onSharedPreferenceChanged.
            final Bundle args = new Bundle(1);
            args.putString("esale:TABLE", getTableName());

            final Intent intent = new Intent(getContext(), FragmentHostActivity.class)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",
                    LayoutPreferencesFragment.class.getName())
                .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:layout")
                .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_view)
                .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", args);
            startActivity(intent);
            return true;
        case R.id.menu_item_predefined_filters:
            showPredefinedFiltersDialog();
            return true;
        case R.id.menu_item_recent_filters:
            showRecentFiltersDialog();
            return true;
        case R.id.menu_item_remove_filter:
            // The cast selects the one-argument overload. A null filter clears both activeFilter
            // and the typed text.
            applyFilter((FilterSpec) null);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.content_menu, menu);

        if(!isFilterPanelEnabled()) {
            // With the panel disabled, the filters menu item is hidden as well.
            menu.findItem(R.id.menu_item_filters).setVisible(false);
        }
    }

    /**
     * Selection mode hides the fab and the filter panel. onDestroyActionMode brings them back
     * unless isRemoving() holds.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The argument means multi-choice mode, not visibility, so passing true hides the fab and
        // the panel.
        setFabAndPanelVisible(true);
        // Returning false reports that the action mode menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // When the fragment is being removed, the fab and the panel are not shown again, because
        // the views are going away.
        if(!isRemoving()) {
            setFabAndPanelVisible(false);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // These Callback methods return false by default, so a subclass that needs a menu or item
        // handling overrides them.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With args, "flush-constraints" defaults to true and is forced to true while constraints
        // is null. For example, reloadCursor(false) after constraints exists keeps its entries,
        // but the first load clears them.
        final String constraintText;
        boolean resetConstraints = true;
        if(args != null) {
            constraintText = args.getString("constraint");
            resetConstraints = args.getBoolean("flush-constraints", true) ||
                constraints == null;
        } else constraintText = null;

        final TableCursorLoader cursorLoader = new TableCursorLoader(getContext());
        cursorLoader.setTableSpec(currentSource);
        // The color column is chosen per table from the profile settings.
        cursorLoader.setColorColumn(settings.getRowColor(currentSource.tableName));
        // The loader gets the shared list instance, so it sees the same strings that createCards
        // uses for group values.
        cursorLoader.setExtraSelections(getFilterList(resetConstraints));
        cursorLoader.setFilterText(constraintText);
        cursorLoader.setSearchFilter(activeFilter);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // The empty text appears for a null cursor or zero rows. INVISIBLE keeps the view's layout
        // space.
        if(emptyView != null) {
            emptyView.setVisibility(cursor == null || cursor.getCount() <= 0 ?
                View.VISIBLE : View.INVISIBLE);
        }
        // A pending layout change is applied only while resumed: setCursor rebinds the new columns
        // and docFlag. Otherwise swapCursor keeps the current column mapping, and layoutChanged
        // stays set.
        if(layoutChanged && isResumed()) {
            layoutChanged = false;
            adapter.setCursor(cursor, currentSource.columns, currentSource.docFlag);
        } else adapter.swapCursor(cursor);

        if(progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }

        if(scrollToEnd) {
            scrollToEnd = false;
            final RecyclerView rv = recyclerView;
            if(rv != null) {
                rv.scrollToPosition(0);
                // With text present, the list scrolls by the header's measured height after
                // returning to the top. For a header 48 px tall, row 0 then sits at the top with
                // the header scrolled off.
                if(headerView != null &&
                    filterEditText != null && filterEditText.length() > 0) {
                    rv.scrollBy(0, headerView.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onRecognitionResults(ArrayList<String> results, float[] confidence,
        boolean isFlushingNeeded) {
        // Only the first recognition result is used. setText fires afterTextChanged, which
        // reloads, and selectAll lets the next typing replace the spoken text.
        if(results != null && !results.isEmpty()) {
            filterEditText.setText(results.get(0));
            filterEditText.selectAll();
        }
    }

    @Override
    public void onDialogShown(android.support.v4.app.DialogFragment dialog) {
        final String tag = dialog.getTag();
        // Dialogs are created bare. Titles, adapters and listeners are attached here by tag, and
        // tags that are not listed get no setup.
        switch(tag) {
        case "dialog:filter":
            final FilterSpec mru;
            if(recentFilters != null && !recentFilters.isEmpty()) {
                // The newest recent filter, when one exists, seeds the criteria in the new-filter
                // dialog.
                mru = recentFilters.get(0);
            } else mru = null;
            final FilterDialog filterDialog = (FilterDialog) dialog;
            filterDialog.setTitle(R.string.title_filter);
            filterDialog.setTable(getTableName());
            filterDialog.setCriteria(mru);
            filterDialog.setCloseable(true);
            filterDialog.setListener(this);
            break;
        case "dialog:recentFilters":
            final FilterAdapter filterAdapter = new FilterAdapter(R.layout.listitem_single,
                recentFilters);
            final ListDialog recentFiltersDialog = (ListDialog) dialog;
            recentFiltersDialog.setTitle(R.string.title_select_filter);
            recentFiltersDialog.setCloseable(true);
            recentFiltersDialog.setListener(this);
            recentFiltersDialog.setAdapter(filterAdapter);
            break;
        case "dialog:predefinedFilters":
            final FilterAdapter predefinedFilterAdapter = new FilterAdapter(
                R.layout.listitem_single, getPredefinedFilters());
            final ListDialog predefinedFiltersDialog = (ListDialog) dialog;
            predefinedFiltersDialog.setTitle(R.string.title_select_filter);
            predefinedFiltersDialog.setCloseable(true);
            predefinedFiltersDialog.setListener(this);
            predefinedFiltersDialog.setAdapter(predefinedFilterAdapter);
            break;
        case "dialog:voiceSearch":
            final VoiceSearchDialog voiceSearchDialog = (VoiceSearchDialog) dialog;
            voiceSearchDialog.setResultListener(this);
            break;
        case "dialog:groupFilters":
            // The values come from the arguments that showGroupFiltersDialog stored. The same list
            // feeds both the adapter and the section indexer used for fast scroll.
            final ArrayList<String> groups = dialog.getArguments().getStringArrayList("groups");
            final FilterableArrayAdapter groupAdapter = new FilterableArrayAdapter<>(
                R.layout.listitem_single_choice, groups);
            groupAdapter.setSectionIndexer(new StringSectionIndexer(groups));
            final ListDialog valuesListDialog = (ListDialog) dialog;
            valuesListDialog.setTitle(R.string.title_select_value);
            valuesListDialog.setCloseable(true);
            valuesListDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            valuesListDialog.setFastScroll(true);
            valuesListDialog.setListener(this);
            valuesListDialog.setAdapter(groupAdapter);
            // The current value is preselected only when the active filter is on the group column.
            // indexOf gives -1 when that value is no longer in the list.
            if(activeFilter != null && groups != null && TextUtils.equals(activeFilter.column, currentSource.groupColumn)) {
                valuesListDialog.setCheckedPosition(groups.indexOf(activeFilter.expression));
            }
            break;
        case "dialog:printParams":
            final PrintCopiesDialog printCopiesDialog = (PrintCopiesDialog) dialog;
            printCopiesDialog.setTitle(R.string.title_print);
            // The choice of a secondary printer depends on the profile's fiscal control setting.
            printCopiesDialog.setSecondaryPrinter(settings.isFiscalControl());
            printCopiesDialog.setCloseable(true);
            printCopiesDialog.setCallback(this);
            break;
        case "dialog:realize":
            final Bundle args = dialog.getArguments();
            // An id of -1 is passed on when the arguments hold none.
            final long id = args.getLong("id", -1);
            final RealizationDialog realizationDialog = (RealizationDialog) dialog;
            realizationDialog.setTitle(R.string.title_realization);
            realizationDialog.loadDocument(id);
            realizationDialog.setCloseable(true);
            realizationDialog.setListener(this);
            break;
        case "dialog:recovery":
            final MessageDialog messageDialog = (MessageDialog) dialog;
            messageDialog.setTitle(R.string.title_question);
            messageDialog.setMessageRes(R.string.message_document_recovery);
            messageDialog.setPositiveTextRes(R.string.button_yes);
            messageDialog.setNegativeTextRes(R.string.button_no);
            messageDialog.setCloseable(true);
            messageDialog.setListener(this);
            break;
        }
    }

    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment dialog, int which) {
        final String tag = dialog.getTag();
        switch(tag) {
        case "dialog:filter":
            // Any button other than positive just closes the dialog.
            if(which != DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                return;
            }
            final FilterDialog criteria = (FilterDialog) dialog;
            // The criteria are read before dismiss, while the dialog's state is still available.
            final FilterSpec filter = criteria.getCriteria();
            dialog.dismiss();
            // Only filters built in this dialog are stored in the recent history, because the
            // other callers use the overload that does not store.
            applyFilter(filter, true);
            final Bundle args = new Bundle(5);
            args.putString("table", filter.tableName);
            args.putString("column", filter.column);
            args.putString("expression", filter.expression);
            args.putInt("type", filter.type);
            args.putInt("mode", filter.mode);
            Analytics.getInstance().logEvent("filter_new", args);
            break;
        case "dialog:printParams":
            if(which != DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                return;
            }
            // The ids come from the arguments set by printDocuments.
            final long[] ids = dialog.getArguments().getLongArray("ids");
            final PrintCopiesDialog printCopiesDialog = (PrintCopiesDialog) dialog;
            final PrinterType selectedPrinter = printCopiesDialog.getSelectedPrinter();
            final int copies = printCopiesDialog.getCopies();
            dialog.dismiss();
            // The selection mode is finished before printing, so the list leaves multi-choice mode
            // once a print is confirmed.
            final ActionMode actionMode = selectionHelper.getActionMode();
            if(actionMode != null) {
                actionMode.finish();
            }
            sendToPrinter(ids, selectedPrinter, copies);
            break;
        case "dialog:realize":
            if(which != DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                return;
            }
            final RealizationDialog realizationDialog = (RealizationDialog) dialog;
            // All values are read from the dialog before dismiss. startTransactionFromTemplate
            // then opens the transaction screen under request code 1.
            final DocumentType realizationType = realizationDialog.getSelectedRealizationType();
            final long documentId = realizationDialog.getDocumentId();
            final int priceNumber = realizationDialog.getSelectedPriceNumber();
            final boolean deleteOriginal = realizationDialog.isRemovalChecked();
            dialog.dismiss();
            final ActionMode actionMode1 = selectionHelper.getActionMode();
            if(actionMode1 != null) {
                actionMode1.finish();
            }
            final Bundle eventParams = new Bundle(5);
            eventParams.putString("document_type", String.valueOf(realizationType));
            eventParams.putBoolean("auto_removal", deleteOriginal);
            Analytics.getInstance().logEvent("document_realization", eventParams);
            startTransactionFromTemplate(documentId, realizationType, priceNumber,
                deleteOriginal);
            break;
        case "dialog:recovery":
            // Declining recovery deletes the recovery file. A snackbar with quantity one appears
            // only when the delete succeeds.
            if(which != DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                final File file1 = (File) dialog.getArguments().getSerializable("file");
                if(file1 != null && file1.delete()) {
                    Snackbar.make(rootView, getResources().getQuantityString(
                        R.plurals.toast_documents_removed, 1, 1), Snackbar.LENGTH_SHORT)
                        .show();
                }
                return;
            }
            dialog.dismiss();
            Analytics.getInstance().logEvent("document_recovery", null);
            // Accepting opens the transaction screen in recovery mode under request code 1.
            final Intent intent = new Intent(getContext(), TransactionActivity.class);
            intent.putExtra("com.mayer.esale2.extra.DOCUMENT_RECOVERY", true);
            // Request code 1 routes the result to onActivityResult(int, int, Intent).
            startActivityForResult(intent, 1);
            break;
        }
    }

    @Override
    public void onItemClick2(android.support.v4.app.DialogFragment dialog,
        final AdapterView<?> parent, View view, final int position, long id) {
        final String tag = dialog.getTag();
        switch(tag) {
        case "dialog:recentFilters":
            dialog.dismiss();
            final FilterSpec recentFilter = (FilterSpec) parent.getItemAtPosition(
                position);
            // A recent filter is applied without storing it again, so picking from the list does
            // not reorder the history.
            applyFilter(recentFilter);
            final Bundle recentParams = new Bundle(5);
            recentParams.putString("table", recentFilter.tableName);
            recentParams.putString("column", recentFilter.column);
            recentParams.putString("expression", recentFilter.expression);
            recentParams.putInt("type", recentFilter.type);
            recentParams.putInt("mode", recentFilter.mode);
            Analytics.getInstance().logEvent("filter_recent", recentParams);
            break;
        case "dialog:predefinedFilters":
            dialog.dismiss();
            final FilterSpec predefinedFilter = (FilterSpec) parent.getItemAtPosition(
                position);
            // Predefined filters are applied the same way and also stay out of the recent history.
            applyFilter(predefinedFilter);
            final Bundle predefinedParams = new Bundle(5);
            predefinedParams.putString("table", predefinedFilter.tableName);
            predefinedParams.putString("column", predefinedFilter.column);
            predefinedParams.putString("expression", predefinedFilter.expression);
            predefinedParams.putInt("type", predefinedFilter.type);
            predefinedParams.putInt("mode", predefinedFilter.mode);
            Analytics.getInstance().logEvent("filter_predefined", predefinedParams);
            break;
        case "dialog:groupFilters":
            dialog.dismiss();
            final String value = (String) parent.getItemAtPosition(position);
            // Builds a FilterSpec on the group column with the picked value. It is not stored in
            // the recent history.
            applyFilter(new FilterSpec(getTableName(), currentSource.groupColumn,
                value, 3, 0));
            final Bundle groupParams = new Bundle(2);
            groupParams.putString("table", currentSource.tableName);
            groupParams.putString("column", currentSource.groupColumn);
            Analytics.getInstance().logEvent("filter_group", groupParams);
            break;
        }
    }

    @Override
    public boolean onRepeatedClick(RecyclerView parent, RecyclerView.ViewHolder holder,
        int clickCount) {
        // Repeated taps on a row go to selectionHelper, which decides from clickCount whether they
        // change the selection.
        return selectionHelper.handleHolderClick(holder, clickCount);
    }

    protected void applyFilter(FilterSpec filter) {
        applyFilter(filter, false);
    }

    /**
     * A filter without a column is ignored, and one equal to activeFilter causes no reload. The
     * history moves a repeated filter to the front and keeps five entries: with [A,B,C,D,E],
     * applying C gives [C,A,B,D,E], then applying F gives [F,C,A,B,D,E], which is trimmed to
     * [F,C,A,B,D].
     */
    protected void applyFilter(FilterSpec filter, boolean storeInHistory) {
        if(filter != null) {
            if(filter.column == null) {
                return;
            }
            if(!filter.equals(activeFilter)) {
                activeFilter = filter;
                scrollToEnd = true;
                // activeFilter is assigned before reloadCursor, because onCreateLoader reads it
                // when the loader restarts.
                reloadCursor();
                if(storeInHistory) {
                    recentFilters.remove(filter);
                    recentFilters.add(0, filter);
                    if(recentFilters.size() > 5) {
                        recentFilters.remove(recentFilters.size() - 1);
                    }
                    // onPause() writes recentFilters only when this flag is set.
                    recentFiltersChanged = true;
                }
                filterButton.setActivated(true);
            }
        } else if(activeFilter != null || !TextUtils.isEmpty(filterEditText.getText())) {
            activeFilter = null;
            filterEditText.setText(null);
            filterButton.setActivated(false);
        }
    }

    /**
     * True hides the fab and the panel, and false shows them. Each part is touched only when its
     * own enable hook allows it.
     */
    private void setFabAndPanelVisible(boolean multiChoiceMode) {
        if(multiChoiceMode) {
            if(fab != null && isFabEnabled()) fab.hide();
            if(isFilterPanelEnabled()) {
                PanelVisibility.hide(filterPanel);
            }
        } else {
            if(fab != null && isFabEnabled()) fab.show();
            if(isFilterPanelEnabled()) {
                PanelVisibility.show(filterPanel);
            }
        }
    }

    private void showGroupFiltersDialog() {
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        // Returns early if the dialog is already showing, so double taps do not stack copies.
        if(fm.findFragmentByTag("dialog:groupFilters") != null) {
            return;
        }
        // Without a group column there are no values to offer, so only a snackbar is shown.
        if(TextUtils.isEmpty(currentSource.groupColumn)) {
            Snackbar.make(rootView, R.string.toast_no_group_field, Snackbar.LENGTH_LONG)
                .show();
            return;
        }
        String constraint = null;
        final ArrayList<String> cards = createCards();
        if(cards != null && !cards.isEmpty()) {
            // The selection strings are each wrapped in parentheses and joined with AND. For
            // example, ["a=1","b=2"] becomes "(a=1) AND (b=2)". Typed text and activeFilter are
            // not included.
            final StringBuilder constraintBuilder = new StringBuilder(120);
            final Iterator<String> it = cards.iterator();
            while(it.hasNext()) {
                constraintBuilder.append('(').append(it.next()).append(')');
                if(it.hasNext()) {
                    constraintBuilder.append(" AND ");
                }
            }
            constraint = constraintBuilder.toString();
        }
        // Distinct values of the group column are read from the table name with "_list" appended,
        // restricted by the joined constraint when there is one.
        final ArrayList<String> groupValues = db.queryDistinctValues(getTableName() +
            "_list", currentSource.groupColumn, constraint, true);
        // When no values exist, a snackbar is shown instead of an empty dialog.
        if(groupValues.isEmpty()) {
            Snackbar.make(rootView, R.string.toast_no_filters,
                0).show();
            return;
        }
        final Bundle args = new Bundle(1);
        args.putStringArrayList("groups", groupValues);
        final ListDialog dialog = new ListDialog();
        dialog.setArguments(args);
        dialog.show(fm, "dialog:groupFilters");
    }

    private void showFilterDialog() {
        final android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        // Each show method checks its tag first, so one dialog of each kind is open at a time.
        if(fm.findFragmentByTag("dialog:filter") != null) {
            return;
        }
        final FilterDialog filterDialog = new FilterDialog();
        filterDialog.show(fm, "dialog:filter");
    }

    private void showPredefinedFiltersDialog() {
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        if(fm.findFragmentByTag("dialog:predefinedFilters") != null) {
            return;
        }
        final ListDialog dialog = new ListDialog();
        dialog.show(fm, "dialog:predefinedFilters");
    }

    private void showRecentFiltersDialog() {
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        if(fm.findFragmentByTag("dialog:recentFilters") != null) {
            return;
        }
        // With no history, a snackbar replaces the dialog.
        if(recentFilters.isEmpty()) {
            Snackbar.make(rootView, R.string.toast_no_filters,
                0).show();
            return;
        }
        final ListDialog dialog = new ListDialog();
        dialog.show(fm, "dialog:recentFilters");
    }

    /**
     * Without RECORD_AUDIO this asks for it under request code 1. A grant re-enters here through
     * onRequestPermissionsResult(int, String[], int[]).
     */
    private void showVoiceSearchDialog() {
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        if(fragmentManager.findFragmentByTag("dialog:voiceSearch") != null) {
            return;
        }

        // The dialog opens only with the audio permission granted, and each opening is logged.
        final int permissionCheck = android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(),
            Manifest.permission.RECORD_AUDIO);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Analytics.getInstance().logEvent("filter_voice", null);
            final VoiceSearchDialog voiceSearchDialog = new VoiceSearchDialog();
            voiceSearchDialog.setCloseable(true);
            voiceSearchDialog.setPartialResults(true);
            voiceSearchDialog.show(fragmentManager, "dialog:voiceSearch");
        } else {
            // Asking through the fragment routes the answer to this fragment's
            // onRequestPermissionsResult under code 1.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.fab:
            onAddClicked();
            break;
        case R.id.clear_button:
            // Clearing the text fires afterTextChanged, which reloads the list and switches back
            // to child 0.
            filterEditText.setText(null);
            break;
        case R.id.voice_button:
            showVoiceSearchDialog();
            break;
        case R.id.filter_button:
            // A tap on the filter button opens the group values dialog, and a long press clears
            // the filter.
            showGroupFiltersDialog();
            break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When the filter field loses focus, the keyboard is hidden, but only if that field is the
        // active input target.
        if(view.getId() == R.id.filter_text && !hasFocus) {
            InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null && imm.isActive(view)) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch(view.getId()) {
        case R.id.filter_button:
            applyFilter((FilterSpec) null);
            return true;
        }
        return false;
    }

    /**
     * Reacts only to keys of the form "layout:…-<table>", with the table name lowercased under
     * Locale.US. A table "Orders" matches a key ending in "-orders" whatever the device locale.
     * While layoutChanged is set, further matching keys are ignored until a load finishes. If isResumed()
     * is false, the update waits for onResume().
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(!layoutChanged && key.startsWith("layout:") && key.endsWith('-' +
            getTableName().toLowerCase(Locale.US))) {
            // The flag is set even when not resumed, so onResume can apply the change later.
            layoutChanged = true;
            if(isResumed()) {
                updateFilterDefinition();
            }
        }
    }

    /**
     * Hook for subclasses. The default null is passed as is to the predefined filters adapter.
     */
    protected FilterSpec[] getPredefinedFilters() {
        return null;
    }

    /**
     * Reads the lock_type value from the admin table. Bit 0x01 set means locked: a value of 3
     * blocks creation with a snackbar, and 2 does not.
     */
    protected boolean isDocumentCreationLocked() {
        final int lockType = db.queryInt("SELECT wartosc FROM admin WHERE klucz = ?",
            new Object[]{"lock_type"});
        if((lockType & 0x01) != 0) {
            Snackbar.make(rootView, R.string.toast_document_creation_locked,
                0).show();
            return true;
        }
        return false;
    }

    protected boolean showRecoveryDialog() {
        // The recovery file sits under the app files directory in "recovery", named after the
        // database with its extension replaced by ".bin".
        final File file = new File(getContext().getFilesDir(), "recovery/" +
            FileNames.replaceExtension(db.getDatabaseName(), ".bin"));
        if(!file.exists()) {
            return false;
        }

        final Bundle args = new Bundle(1);
        args.putSerializable("file", file);
        final MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:recovery");
        // Returns true once the recovery question is shown. A false result means there is no file
        // to recover.
        return true;
    }

    /**
     * Returns true after showing a snackbar when sending or receiving is overdue. A day limit of
     * -1 or any other negative value, except -2 for sending, turns that check off.
     */
    protected boolean isExchangeRequired() {
        final int sendDays  = settings.getMaxSendDays();
        final int receiveDays = settings.getMaxReceiveDays();

        // -2: sending is required while any document is neither exported nor locked
        if(sendDays > -1 || sendDays == -2 ||
            receiveDays > -1) {
            final boolean exportRequired;
            final boolean importRequired;

            if(sendDays > -1) {
                // The check is true when the stored last_send date plus the day limit is before
                // today. With a limit of 3 and a last send four days ago it is overdue. If no date
                // is stored, ifnull gives CURRENT_DATE and the check is false.
                exportRequired = db.existsQuery("SELECT ifnull(date(" +
                        "(SELECT wartosc FROM admin WHERE klucz = ?), ?), " +
                        "CURRENT_DATE) < CURRENT_DATE", new Object[]{"last_send",
                    sendDays + " days"});
            } else if(sendDays == -2) {
                exportRequired = db.existsQuery("SELECT count(*) > 0 FROM dokumenty " +
                    "WHERE (flagi & ?) = 0",
                    new Object[]{5});
            } else exportRequired = false;

            if(receiveDays > -1) {
                // Receiving uses the same date test on last_received with its own day limit.
                importRequired = db.existsQuery("SELECT ifnull(date(" +
                        "(SELECT wartosc FROM admin WHERE klucz = ?), ?), " +
                        "CURRENT_DATE) < CURRENT_DATE", new Object[]{"last_received",
                    receiveDays + " days"});
            } else importRequired = false;

            if(exportRequired || importRequired) {
                final int messageResId;
                // Non-short-circuit & on booleans gives the same result as && here. When both are
                // due, the combined message is shown.
                if(exportRequired & importRequired) {
                    messageResId = R.string.toast_exchange_required;
                } else if(exportRequired) {
                    messageResId = R.string.toast_exchange_send_required;
                } else messageResId = R.string.toast_exchange_receive_required;
                Snackbar.make(rootView, messageResId, Snackbar.LENGTH_LONG).show();
                return true;
            }
        }
        return false;
    }

    public void updateFilterDefinition() {
        // The TableSpec is read fresh from the store. An equal spec returns early without touching
        // the views, and layoutChanged then stays set.
        final TableSpec contentSource = contentManager.forTable(getTableName());
        if(contentSource.equals(this.currentSource)) {
            return;
        }

        this.currentSource = contentSource;
        final boolean filterable;
        {
            final String[] searchColumns = currentSource.searchColumns;
            filterable = searchColumns != null && searchColumns.length > 0;
        }
        // Search availability follows the new spec's search columns, as it does in onCreateView.
        ViewUtils.setEnabledAndFocusable(filterEditText, filterable);
        bindHeader(headerView, contentSource);
        // The reload runs while layoutChanged is still set, so onLoadFinished rebinds the adapter
        // to the new columns when resumed.
        reloadCursor();
    }

    /**
     * Header cell i shows the resolved title of columns[i]. Cells past the column count, or with a
     * null column, are disabled. With four cells and columns [name, null, price], cells 0 and 2
     * get titles and cells 1 and 3 are disabled.
     */
    private void bindHeader(View headerView, TableSpec source) {
        final MultiTextView textView = (MultiTextView) headerView.findViewById(R.id.text);
        final View imageViewXL = headerView.findViewById(R.id.image_large);
        final View imageView = headerView.findViewById(R.id.image);
        final DataResolver dataResolver = new DataResolver(getContext());

        final String[] columns = source.columns;
        final String tableName = source.tableName;

        // Changes are suspended during the loop and resumed afterwards, so the header applies the
        // cell updates together.
        textView.setSuspendChanges(true);
        final int textCount = textView.getTextCount();
        for(int i = 0; i < textCount; i++) {
            if(i < columns.length) {
                final String column = columns[i];
                if(column != null) {
                    textView.setText(dataResolver.resolve(tableName, column), i);
                    textView.setCellEnabled(true, i);
                } else textView.setCellEnabled(false, i);
            } else textView.setCellEnabled(false, i);
        }
        textView.setSuspendChanges(false);

        // docFlag 1 shows the small image. docFlag 2 shows the large image only on screens at
        // least 960 dp wide, so an 800 dp screen hides both. Other values hide both.
        switch(source.docFlag) {
        case 1:
            imageView.setVisibility(View.VISIBLE);
            imageViewXL.setVisibility(View.GONE);
            break;
        case 2:
            imageView.setVisibility(View.GONE);
            final int xlWidthThreshold = 960;
            imageViewXL.setVisibility(getResources().getConfiguration().screenWidthDp >=
                xlWidthThreshold ? View.VISIBLE : View.GONE);
            break;
        default:
            imageView.setVisibility(View.GONE);
            imageViewXL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 comes from both recovery and realization. Other codes go to the
        // superclass, and non-OK results are ignored.
        if(requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, resultData);
        } else if(resultCode == Activity.RESULT_OK) {
            final DocumentType documentType = (DocumentType) resultData
                .getSerializableExtra("com.mayer.esale2.extra.DOCUMENT_TYPE");
            final long[] ids = resultData.getLongArrayExtra("com.mayer.esale2.extra.ROWID");
            final int count;
            // A missing id array counts as zero. The snackbar still reports zero stored documents,
            // and no follow-up runs.
            if(ids != null) {
                count = ids.length;
            } else count = 0;
            Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_documents_stored,
                count, count), Snackbar.LENGTH_SHORT).show();
            if(count > 0) {
                // A stored ZA document is sent straight to realization of its first id when the
                // profile's order realization setting is 2.
                if(documentType == DocumentType.ZA && settings.getOrderRealization() == 2) {
                    realizeDocument(ids[0]);
                }
                if(documentType.isPrintable()) {
                    // Printable types open the print dialog without alerts, so a missing printer
                    // or a limiting license stays silent here.
                    printDocuments(ids, false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        switch(requestCode) {
        case 1:
            // An empty result array is treated as a denial. A grant re-enters
            // showVoiceSearchDialog, which now passes the permission check.
            if(grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
                showVoiceSearchDialog();
            } else {
                // On denial, the snackbar offers an action that opens this app's system settings
                // page.
                final Snackbar snackbar = Snackbar.make(rootView, R.string.toast_no_permission,
                    0);
                snackbar.setAction(R.string.button_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent appSettings = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getContext().getPackageName(), null));
                        appSettings.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        // The settings screen is started only if an activity resolves the intent.
                        if(IntentFactory.canResolveIntent(getContext(), appSettings)) {
                            FilterableListFragment.this.startActivity(appSettings);
                        }
                    }
                });
                snackbar.show();
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startTransactionFromTemplate(long otherDocumentId,
        DocumentType realizationType, int priceNumber, boolean deleteOriginal) {
        final Intent intent = new Intent(getContext(), TransactionActivity.class);
        intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", realizationType)
            .putExtra("com.mayer.esale2.extra.TEMPLATE_ID", otherDocumentId)
            .putExtra("com.mayer.esale2.extra.TEMPLATE_PRICE_NUM", priceNumber)
            .putExtra("com.mayer.esale2.extra.TEMPLATE_REMOVE", deleteOriginal);
        // Request code 1 routes the outcome to onActivityResult, where the new documents can be
        // realized or printed.
        startActivityForResult(intent, 1);
    }

    protected void realizeDocument(long id) {
        // Long.MIN_VALUE is treated as no document and returns silently.
        if(id == Long.MIN_VALUE) {
            return;
        }

        // The checks run in order: the document must be ZA, creation must not be locked, and no
        // exchange may be due. Each failing check shows its own snackbar and stops.
        if(db.findDocumentType(id) != DocumentType.ZA) {
            Snackbar.make(rootView, R.string.toast_document_unsupported,
                0).show();
            return;
        } else if(isDocumentCreationLocked()) {
            return;
        } else if(isExchangeRequired()) {
            return;
        }

        final Bundle args = new Bundle(1);
        args.putLong("id", id);
        final RealizationDialog realizationDialog = new RealizationDialog();
        realizationDialog.setArguments(args);
        realizationDialog.show(getChildFragmentManager(), "dialog:realize");
    }

    protected void printDocuments(long[] ids, boolean displayAlerts) {
        if(ids == null || ids.length == 0) {
            return;
        }

        // Printing needs a main or a fiscal printer interface configured. Without either, a
        // snackbar appears only when displayAlerts is true.
        if(contentManager.isInterfaceSet(PrinterType.MAIN) ||
            contentManager.isInterfaceSet(PrinterType.FISCAL)) {
            final int currentLicense = LicenseManager.getInstance().
                getLicenseType();
            // License types 'B', 'L' and 'S' stop printing here, with a snackbar only when
            // displayAlerts is true.
            switch(currentLicense) {
            case 'B':
            case 'L':
            case 'S':
                if(displayAlerts) {
                    Snackbar.make(rootView, R.string.toast_license_limited,
                        0).show();
                }
                return;
            }

            final Bundle args = new Bundle(1);
            args.putLongArray("ids", ids);

            final PrintCopiesDialog copiesDialog = new PrintCopiesDialog();
            copiesDialog.setArguments(args);
            copiesDialog.show(getChildFragmentManager(), "dialog:printParams");
        } else if(displayAlerts) {
            Snackbar.make(rootView, R.string.toast_no_printer,
                0).show();
        }
    }

    private void sendToPrinter(long[] ids, PrinterType printerType, int numberOfCopies) {
        // A missing printer type or an empty id list does nothing.
        if(ids == null || ids.length == 0 || printerType == null) {
            return;
        }

        final ArrayList<Document2> documents = new ArrayList<>(ids.length);
        for(long id : ids) {
            final Document2 document = db.findDocument(id);
            // Documents that are not found or that the printer type does not support are skipped.
            // The rest get items for value types, cash entries for cash types, links for all, and
            // a recalculation.
            if(document != null && printerType.isPrintableSupported(document)) {
                if(document.type.isValueType()) {
                    db.loadItems(document);
                }
                if(document.type.isCashType()) {
                    db.loadCashEntries(document);
                }
                db.loadLinks(document);
                document.recalculate(settings);
                documents.add(document);
            }
        }

        // Any skipped document shows a partial-print snackbar. With three ids and one unsupported,
        // two are printed and the snackbar shows. If none remain, nothing is sent.
        if(documents.size() != ids.length) {
            Snackbar.make(rootView, R.string.toast_document_print_partial,
                0).show();
        }
        if(documents.isEmpty()) {
            return;
        }

        final android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        // The headless PrintFragment is added once and found again by tag on later prints. commit
        // schedules the add without running it at once.
        if(fragmentManager.findFragmentByTag("fragment:printing-service") == null) {
            final PrintFragment printingFragment = new PrintFragment();
            final android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(printingFragment, "fragment:printing-service");
            transaction.commit();
        }

        final Bundle params = new Bundle(5);
        params.putString("printer_type", String.valueOf(printerType));
        params.putInt("copies", numberOfCopies);

        switch(printerType) {
        case MAIN:
            // This local settings shadows the settings field for the rest of the MAIN case.
            final PrinterSettings settings = contentManager.getPrinterSettings();
            params.putString("printer_interface", String.valueOf(settings.connectionType));
            params.putString("printer_model", String.valueOf(settings.model));
            break;
        case FISCAL:
            final ConnectionSettings conSettings = contentManager.getFiscalSettings();
            params.putString("printer_interface", String.valueOf(conSettings.connectionType));
            params.putString("printer_protocol", String.valueOf(conSettings.printerModel));
            break;
        }

        for(Document2 document : documents) {
            // Each document gets a copy of the shared printer parameters plus its own type for the
            // analytics event.
            final Bundle eventParams = new Bundle(params);
            eventParams.putString("document_type", String.valueOf(document.type));
            Analytics.getInstance().logEvent("document_print", eventParams);
            // One service start is sent per document, carrying the printer type, the document id
            // as job title, the number of copies and the document itself.
            final Intent printIntent = new Intent("esale.intent.action.printer.PRINT", null,
                getContext(), PrintingService.class);
            printIntent.putExtra("esale.intent.extra.PRINTER_TYPE", printerType)
                .putExtra("esale.intent.extra.JOB_TITLE", document.id)
                .putExtra("esale.intent.extra.COPIES", numberOfCopies)
                .putExtra("esale.intent.extra.PRINTABLE", document);
            getContext().startService(printIntent);
        }
    }
}
