/*
 * Shows the files in the app's database directory as companies and lets the user add, rename,
 * switch to and remove them. A loader fills the shared files list behind fileAdapter. Taps, long
 * presses, swipes, the contextual menu and the floating button open child dialogs tagged
 * "dialog:add", "dialog:edit", "dialog:remove" and "dialog:swap". onDialogShown configures each
 * dialog by its tag, and onButtonClick routes a positive answer to createDatabase, renameCompany,
 * removeCompanies or switchCompany. The shared AppDatabase is closed and reopened around any move
 * of the active file. Removal has two phases: files are parked in a hidden temp folder and are
 * deleted only when the undo snackbar is dismissed without its action.
 */
package ui2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.adapter.FileListAdapter;
import app.AppApplication;
import com.mayer.esale2.R;
import content.FileListLoader;
import content.ReminderScheduler;
import content.RemindersContract;
import content.SettingsStore;
import data.AppDatabase;
import ui.dialog.DialogListener;
import ui.dialog.InputDialog;
import ui.dialog.MessageDialog;
import app.files.ExtensionFilter;
import app.files.FileFilters;
import app.files.FileNames;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import app.selection.SelectionActionModeCallback;
import app.util.FileLogger;
import app.util.LicenseManager;
import widget.HeaderItemDecoration;
import widget.ItemClickDetector;
import widget.SwipeActions;

public final class CompanyListFragment extends BaseListFragment
        implements
        android.support.v7.view.ActionMode.Callback,
        android.support.v4.app.LoaderManager.LoaderCallbacks<File[]>,
        DialogListener,
        SwipeActions.SelectionListener,
        ItemClickDetector.ClickListener
{
    /**
     * Holds the file name of the active database. Removal and undo read it; rename and switch
     * write it.
     */
    private SettingsStore appPrefs;
    /**
     * Shared database singleton. Its getDatabaseName is compared with file names to find the
     * active company.
     */
    private AppDatabase companyManager;

    /**
     * The backing list that fileAdapter was built with; onLoadFinished replaces its contents in
     * place so the adapter keeps seeing the same object.
     */
    private ArrayList<File> files;

    /**
     * dataDir is where company files live, the parent of the platform's database path. tempDir is
     * a hidden child of it where removed files wait until the undo window closes.
     */
    private File dataDir, tempDir;
    private FileListAdapter fileAdapter;
    private SwipeActions swipeCallback;
    /**
     * Created in onActivityCreated because it needs recyclerView; it is null before that, which is
     * why the save and restore callbacks check it.
     */
    private SelectionActionModeCallback actionModeHelper;

    private void showAddDialog()
    {
        // The tag lookup stops a second add dialog from stacking when the button or menu item is
        // hit again while one is showing.
        if(getChildFragmentManager().findFragmentByTag("dialog:add") != null) return;

        // Limited licenses may not add companies
        if(LicenseManager.getInstance().getLicenseType() == 76) {
            Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Only the tag is set here; onDialogShown supplies title, hint, input rules and listener
        // when it sees "dialog:add".
        InputDialog dialog = new InputDialog();
        dialog.show(getChildFragmentManager(), "dialog:add");
    }

    private void showEditDialog(int position)
    {
        // Positions come from getAdapterPosition or the adapter's selection;
        // RecyclerView.NO_POSITION (-1) and other negatives are ignored.
        if(position < 0)
            return;

        final File file = fileAdapter.getItem(position);
        if(file == null) return;

        // The file travels in the arguments so onButtonClick can rename it when the user confirms.
        // The name pre-fills the input: a path ending in "shop.dat" gives "shop".
        Bundle arguments = new Bundle(2);
        arguments.putSerializable("file", file);
        arguments.putString("name", FileNames.getNameWithoutExtension(file.getPath()));

        InputDialog dialog = new InputDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:edit");
    }

    private void showRemoveDialog(int... positions)
    {
        // Positions, not files, are stored; removeCompanies resolves them against the adapter at
        // confirmation time, so they refer to the list as it is then.
        if(positions == null || positions.length == 0) return;

        Bundle arguments = new Bundle(1);
        arguments.putIntArray("positions", positions);

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    private void showSwapDialog(int position)
    {
        if(position < 0) return;

        if(getChildFragmentManager().findFragmentByTag("dialog:swap") != null) return;

        final File file = fileAdapter.getItem(position);
        if(file == null) return;

        // A tap on the company that is already open does nothing, because the tapped file name
        // equals the open database name.
        if(TextUtils.equals(file.getName(), companyManager.getDatabaseName()))
            return;

        Bundle arguments = new Bundle(1);
        arguments.putSerializable("file", file);

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:swap");
    }

    @Override
    protected boolean isFabEnabled()
    {
        // Turns the activity's floating button into the add-company action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        // Adapter, file list, swipe callback and loader are built here rather than in
        // onCreateView, so they survive view recreation; initLoader reconnects to an existing
        // loader with id 0 instead of starting a new one.
        super.onCreate(savedState);

        // Set has options menu
        setHasOptionsMenu(true);

        // Instantiate database
        companyManager = AppDatabase.getInstance();

        // Open database if necessary
        companyManager.openDefault(getContext());

        // Get global app settings
        appPrefs = new SettingsStore(getContext());

        // Get database directory
        File file = getContext().getDatabasePath("default.dat");
        // Derived from the path the platform gives for "default.dat", so new and renamed companies
        // land next to the default database.
        dataDir = file.getParentFile();

        // Because tempDir is inside dataDir, parking a file and restoring it are renames within
        // one directory tree.
        tempDir = new File(dataDir, ".temp");

        // Instantiate array of files
        files = new ArrayList<>(5);

        // Instantiate list adapter
        fileAdapter = new FileListAdapter(files);
        fileAdapter.setListener(this);

        // Instantiate swipe callback for left (4) and right (8) swipes
        swipeCallback = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        swipeCallback.setBackgroundColors(R.color.google_green, R.color.google_red);
        swipeCallback.setIcons(R.drawable.ic_edit, R.drawable.ic_delete);

        // Load files on separate thread
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);

        // Initialize selection mode helper
        actionModeHelper = new SelectionActionModeCallback(this, recyclerView);
        // Brings back a selection mode saved by onSaveInstanceState from a previous instance.
        actionModeHelper.restoreState(savedState);

        if(addButton != null) {
            addButton.setImageResource(R.drawable.ic_add);
            // The button stays hidden while a restored selection mode is active, matching what
            // onCreateActionMode does.
            if(actionModeHelper.getActionMode() == null) addButton.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(actionModeHelper != null)
            actionModeHelper.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedState)
    {
        super.onViewStateRestored(savedState);

        // The selected items are restored in the view-state step, separately from the action mode
        // restored in onActivityCreated.
        if(actionModeHelper != null)
            actionModeHelper.restoreSelection(savedState);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Hiding the fragment ends selection mode, so the contextual bar does not stay up over a
        // list that is no longer visible.
        if(hidden && actionModeHelper != null) {
            android.support.v7.view.ActionMode actionMode = actionModeHelper.getActionMode();
            if(actionMode != null) actionMode.finish();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(actionModeHelper != null) {
            android.support.v7.view.ActionMode actionMode = actionModeHelper.getActionMode();
            // The action mode survives view recreation such as rotation; it is finished only when
            // the fragment itself is being removed.
            if(actionMode != null && isRemoving())
                actionMode.finish();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            case R.id.fab: showAddDialog(); break;
            default: super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        // The base call must come first: it creates recyclerView, emptyView and progressView,
        // which are used below.
        final View view = super.onCreateView(inflater, container, savedState);

        final Context context = getContext();

        emptyView.setText(R.string.empty_companies);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_business_96dp, 0, 0);

        // Attach item touch helper to recycler view
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeCallback);
        // Swipes are reported through swipeCallback to onSwipe.
        touchHelper.attachToRecyclerView(recyclerView);

        // Attach item decoration & divider
        recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_file));
        recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));
        // Taps and long presses on rows go to canHandleItem, onItemHandled and onRepeatedClick.
        recyclerView.addOnItemTouchListener(new ItemClickDetector(context, this));

        // Attach adapter to recycler view
        recyclerView.setAdapter(fileAdapter);

        // The progress view stays visible until onLoadFinished hides it.
        progressView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.companies_menu, menu);
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.companies_context_menu, menu);

        if(addButton != null) addButton.hide();
        // Swipes are off during selection, so a swipe cannot edit or remove one row while others
        // are selected; onDestroyActionMode turns them back on.
        swipeCallback.setSwipeEnabled(false);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
    {
        // Edit needs exactly one selected file, while remove needs one or more: with three
        // selected, only remove is shown.
        int selection = fileAdapter.getSelectedCount();

        menu.findItem(R.id.menu_item_edit).setVisible(selection == 1);
        menu.findItem(R.id.menu_item_remove).setVisible(selection > 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
            case R.id.menu_item_add: showAddDialog(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
    {
        switch(item.getItemId()) {
            // The action mode ends right after the edit dialog opens, since the dialog carries its
            // own copy of the file in its arguments.
            case R.id.menu_item_edit: {
                int position = fileAdapter.getSelectedPosition();
                showEditDialog(position);
                mode.finish();
                return true;
            }
            // The action mode stays open while the confirmation is up; it is finished only on a
            // positive answer in onButtonClick, so cancelling keeps the selection.
            case R.id.menu_item_remove: {
                int[] positions = fileAdapter.getSelectedPositions();
                showRemoveDialog(positions);
                return true;
            }
            default: return false;
        }
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
    {
        if(addButton != null)
            addButton.show();

        swipeCallback.setSwipeEnabled(true);
    }

    @Override
    public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
    {
        // A long press starts or extends selection through the helper; the return value tells the
        // detector whether the press was consumed.
        return actionModeHelper.handleHolderLongClick(holder);
    }

    @Override
    public void onItemHandled(RecyclerView recyclerView, RecyclerView.ViewHolder holder)
    {
        // In selection mode a tap toggles the row; otherwise it offers to switch to the tapped
        // company.
        if (!actionModeHelper.handleHolderClick(holder))
            showSwapDialog(holder.getAdapterPosition());
    }

    @Override
    public boolean onRepeatedClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int clickCount)
    {
        return actionModeHelper.handleHolderClick(holder, clickCount);
    }

    @Override
    public void onSwipe(RecyclerView.ViewHolder holder, int swipeDir)
    {
        // Swipes report ItemTouchHelper.LEFT (4) or RIGHT (8), as registered in onCreate.
        int position = holder.getAdapterPosition();

        fileAdapter.toggleSelection(position);

        // Left swipe (4) removes, any other edits
        if(swipeDir == 4)
            showRemoveDialog(position);
        else showEditDialog(position);
    }

    @Override
    public android.support.v4.content.Loader<File[]> onCreateLoader(int id, Bundle args)
    {
        final FileListLoader loader = new FileListLoader(getContext());

        loader.setDirectory(dataDir);
        loader.setFileFilter(new ExtensionFilter("dat"));
        loader.setFileFilter(FileFilters.ANY);

        // Limits how often a new directory listing is delivered, to at most one every 100 ms.
        loader.setUpdateThrottle(100L);

        return loader;
    }

    @Override
    public void onItemClick2(android.support.v4.app.DialogFragment fragment, AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<File[]> loader, File[] files)
    {
        // Update view visibility
        if(emptyView != null) {
            // A null or empty result shows the empty-state text. INVISIBLE rather than GONE keeps
            // its layout space.
            emptyView.setVisibility((files == null || files.length <= 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // Update datasource
        this.files.clear();
        if(files != null) {
            Collections.addAll(this.files, files);
        }

        // Refresh list adapter
        fileAdapter.notifyDataSetChanged();

        // The view fields may be null when a result arrives after onDestroyView, hence the checks.
        if(progressView != null)
            progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<File[]> loader) {}

    @Override
    public void onDialogShown(android.support.v4.app.DialogFragment fragment)
    {
        // Each dialog is set up here by its tag, while the show methods only pass arguments, so
        // the texts and listener are attached whenever the dialog appears.
        switch(fragment.getTag()) {
            case "dialog:add": {
                final InputDialog dialog = (InputDialog) fragment;
                dialog.setTitleRes(R.string.title_enter_company);
                dialog.setHintRes(R.string.hint_enter_name);

                dialog.setInputType(EditorInfo.TYPE_CLASS_TEXT
                        | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                dialog.setCancelable(true);
                dialog.setListener(this);
                // An empty name is rejected by the dialog itself, so createDatabase never receives
                // one from here.
                dialog.setAllowEmpty(false);
                break;
            }
            case "dialog:edit": {
                final Bundle arguments = fragment.getArguments();
                final String name = arguments.getString("name");

                InputDialog dialog = (InputDialog) fragment;
                dialog.setTitleRes(R.string.title_enter_company);
                dialog.setHintRes(R.string.hint_enter_name);
                // The default company's name is not pre-filled; editing "default.dat" starts with
                // empty input.
                dialog.setText("default".equals(name) ? null : name);

                dialog.setInputType(EditorInfo.TYPE_CLASS_TEXT
                        | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                dialog.setCancelable(true);
                dialog.setListener(this);
                dialog.setAllowEmpty(false);
                break;
            }
            case "dialog:remove": {
                MessageDialog dialog = (MessageDialog) fragment;
                dialog.setTitleRes(R.string.title_question);
                dialog.setMessageRes(R.string.message_company_removal);

                // Removal preselects No, while switching below preselects Yes.
                dialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                dialog.setPositiveTextRes(R.string.button_yes);
                dialog.setNegativeTextRes(R.string.button_no);

                dialog.setCancelable(true);
                dialog.setListener(this);
                break;
            }
            case "dialog:swap": {
                MessageDialog dialog = (MessageDialog) fragment;
                dialog.setTitleRes(R.string.title_question);
                dialog.setMessageRes(R.string.message_company_switch);

                dialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
                dialog.setPositiveTextRes(R.string.button_yes);
                dialog.setNegativeTextRes(R.string.button_no);

                dialog.setCancelable(true);
                dialog.setListener(this);
                break;
            }
        }
    }

    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment fragment, int button)
    {
        switch(fragment.getTag()) {
            case "dialog:add": {
                // Any other button just closes the dialog. For add, edit and swap, a positive
                // answer closes it only when the operation succeeds, so after a failure snackbar
                // the user can retry.
                if(button != DialogInterface.BUTTON_POSITIVE) {
                    fragment.dismiss();
                    break;
                }

                final InputDialog dialog = (InputDialog) fragment;
                if(createDatabase(dialog.getText()))
                    dialog.dismiss();

                break;
            }
            case "dialog:edit" : {
                if(button != DialogInterface.BUTTON_POSITIVE) {
                    fragment.dismiss();
                    break;
                }

                InputDialog dialog = (InputDialog) fragment;
                File file = (File) dialog.getArguments().getSerializable("file");

                if(renameCompany(file, dialog.getText()))
                    dialog.dismiss();

                break;
            }
            case "dialog:remove": {
                if(button != DialogInterface.BUTTON_POSITIVE) {
                    fragment.dismiss();
                    break;
                }

                int[] positions = fragment.getArguments().getIntArray("positions");
                // The positions are read before dismissing. The action mode is then ended, and
                // removeCompanies looks items up by these positions in the adapter.
                fragment.dismiss();

                android.support.v7.view.ActionMode actionMode = actionModeHelper.getActionMode();
                if(actionMode != null) actionMode.finish();

                removeCompanies(positions);
                break;
            }
            case "dialog:swap": {
                if(button != DialogInterface.BUTTON_POSITIVE) {
                    fragment.dismiss();
                    break;
                }

                File file = (File) fragment.getArguments().getSerializable("file");
                if(switchCompany(file))
                    fragment.dismiss();

                break;
            }
        }
    }

    private boolean createDatabase(String name)
    {
        // The name is used as typed plus ".dat": "Shop" becomes "Shop.dat" in the databases
        // directory. An existing file is reported and keeps the dialog open.
        File file = getContext().getDatabasePath(name + ".dat");
        if(file.exists()) {
            Snackbar.make(rootView, R.string.toast_company_exists, Snackbar.LENGTH_LONG).show();
            return false;
        }

        try {
            // Creates only an empty file. If createNewFile returns false because the file appeared
            // in the meantime, the method returns false without a message.
            if(!file.createNewFile()) return false;
        } catch(IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
            return false;
        }

        Snackbar.make(rootView, R.string.toast_company_stored, Snackbar.LENGTH_SHORT).show();

        return true;
    }

    private boolean renameCompany(File file, String name)
    {
        String originalName = file.getName();
        String newName = name + ".dat";
        File destination = getContext().getDatabasePath(newName);

        if(destination.exists()) {
            Snackbar.make(rootView, R.string.toast_company_exists, Snackbar.LENGTH_LONG).show();
            return false;
        }

        // Check if we are going to rename active company
        boolean isActive = TextUtils.equals(originalName, companyManager.getDatabaseName());
        // The active database is closed so its file can be renamed. If the rename fails, it is
        // reopened from the old path.
        if(isActive) companyManager.close();

        if(!file.renameTo(destination)) {
            if(isActive) companyManager.openPath(file.getPath());
            return false;
        }

        FileLogger.log("Database renamed; from = " + originalName + ", to = " + newName);

        // Rename server preferences
        File dataDir = new File(getContext().getFilesDir().getParentFile(), "shared_prefs");
        // Companion files follow the database name. Renaming "Shop.dat" to "Store" turns
        // "server_Shop.xml" in shared_prefs into "server_Store.xml" and the "Shop" entry under
        // files/data into "Store"; failures of these renames are ignored.
        File serverPrefs = new File(dataDir, "server_" + FileNames.replaceExtension(originalName, ".xml"));
        if(serverPrefs.exists()) serverPrefs.renameTo(new File(dataDir, "server_" + name + ".xml"));

        // Rename company entry in app data folder
        File cacheDir = new File(getContext().getFilesDir(), "data");
        File dataFile = new File(cacheDir, FileNames.getNameWithoutExtension(originalName));
        if(dataFile.exists()) dataFile.renameTo(new File(cacheDir, name));

        // Reopen database and update preferences
        if(isActive) {
            if(!companyManager.openPath(destination.getPath()))
                FileLogger.log("Database reopen failed; name = " + newName);

            // The setting keeps the file name with its extension, for example "Store.dat".
            appPrefs.setDatabase(newName);
        }

        // Update database reference of existing reminders
        ContentValues values = new ContentValues(1);
        values.put("database", newName);

        ContentResolver resolver = getContext().getContentResolver();
        // Reminders refer to their company by file name, so every row whose database column holds
        // the old name is moved to the new one.
        resolver.update(RemindersContract.remindersUri,
                values,
                "database = ?",
                new String[] { originalName });

        Snackbar.make(rootView,
                R.string.toast_company_stored,
                Snackbar.LENGTH_SHORT).show();

        return true;
    }

    private boolean switchCompany(File file)
    {
        if(!companyManager.openPath(file.getPath())) {
            Snackbar.make(rootView, R.string.toast_company_switch_failed, Snackbar.LENGTH_LONG).show();
            return false;
        }

        // The setting is written only after openPath succeeds, so a failed switch leaves the
        // previous company recorded.
        appPrefs.setDatabase(file.getName());

        // Every row is rebound, since which company is active has changed.
        fileAdapter.notifyDataSetChanged();

        Snackbar.make(rootView, R.string.toast_company_switched, Snackbar.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Undo action: moves each parked file from tempDir back into dataDir under the same name,
     * closing and reopening the database around the active file. Nothing is restored when the
     * fragment is being removed.
     */
    protected void restoreFiles(ArrayList<File> files)
    {
        if(files == null || files.isEmpty()) return;
        if(isRemoving()) return;

        final String currentDbName = appPrefs.getDatabase();

        for(final File file : files) {
            final String name = file.getName();
            final File original = new File(dataDir, name);
            final boolean state = TextUtils.equals(name, currentDbName);

            if(state) companyManager.close();
            file.renameTo(original);
            if(state) companyManager.openPath(original.getPath());
        }
    }

    protected static void deleteDatabases(String currentName, ArrayList<File> files)
    {
        if(files == null || files.isEmpty()) return;

        // Uses the application context instead of getContext, so it also works from the snackbar
        // callback after the fragment has detached.
        Context context = AppApplication.getInstance();

        File appDir = context.getFilesDir();
        File prefsDir = new File(appDir.getParentFile(), "shared_prefs");
        File cacheDir = new File(appDir, "data");

        for(final File file : files) {
            final String name = file.getName();
            final boolean state = TextUtils.equals(name, currentName);

            // A file that fails to delete is skipped without a message and stays in tempDir.
            if(file.delete()) {
                // Delete all database dependent reminders
                ReminderScheduler.deleteReminders(context, name, null);

                // For the active company only the database file and its reminders go; its server
                // preferences and data entry are kept, which is why it is logged as a reset.
                if(!state) {
                    // Delete server preferences
                    File serverPrefs = new File(prefsDir, "server_" +
                            FileNames.replaceExtension(name, ".xml"));
                    if(serverPrefs.exists()) serverPrefs.delete();

                    // Delete company entry in app data folder
                    File dataFile = new File(cacheDir, FileNames.getNameWithoutExtension(name));
                    if(dataFile.exists()) dataFile.delete();

                    FileLogger.log("Database removed; name = " + name);
                } else {
                    FileLogger.log("Database reset; name = " + name);
                }
            }
        }
    }

    /**
     * Parks each selected entry that is an existing plain file with no unsettled documents in
     * tempDir. Files with unsettled documents stay in place and are not counted.
     */
    private void removeCompanies(int... positions)
    {
        if(positions == null || positions.length == 0)
            return;

        // Prepare temporary directory
        tempDir.mkdirs();

        final ArrayList<File> movedFiles = new ArrayList<>(positions.length);
        final String currentName = appPrefs.getDatabase();

        int numFiles = 0;

        for(int position : positions) {
            File file = fileAdapter.getItem(position);

            // Check if file is valid
            if(file == null || !file.exists() || file.isDirectory())
                continue;

            boolean isCurrent = TextUtils.equals(file.getName(), currentName);
            boolean used = false;

            // When no database is open, used stays false, so the file is removed without a check.
            if(companyManager.isOpen()) {
                // Check the currently opened database directly
                if(isCurrent) {
                    used = companyManager.hasUnsettledDocuments("main");
                // Otherwise attach the database to check it
                } else {
                    try {
                        // Other files are checked by attaching them under the alias "aux". A file
                        // without the "dokumenty" table, or one whose check throws, counts as
                        // unused. The finally block always detaches "aux", so the next file can
                        // reuse the alias.
                        if(companyManager.attach(file.getPath(), "aux")) {
                            if(companyManager.tableExists("aux", "dokumenty")) {
                                used = companyManager.hasUnsettledDocuments("aux");
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        FileLogger.logError(e);
                    } finally {
                        companyManager.detach("aux");
                    }
                }
            }

            if(!used) {
                // Close database connection before proceeding
                if(isCurrent) companyManager.close();
                File tempFile = new File(tempDir, file.getName());

                if(file.renameTo(tempFile)) {
                    movedFiles.add(tempFile);
                    numFiles++;
                }

                // Reopen database if previous one were closed
                if(isCurrent) companyManager.openPath(file.getPath());
            }
        }

        // Skip if number of moved files is zero
        if(numFiles <= 0) return;

        // numFiles both picks the plural form and fills in the count: 2 gives the plural text with
        // "2".
        Snackbar removeBar = Snackbar.make(rootView,
                getResources().getQuantityString(R.plurals.toast_companies_removed,
                        numFiles, numFiles), Snackbar.LENGTH_LONG);

        removeBar.setAction(R.string.button_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Undo moves the parked files back. The dismiss callback then sees
                // DISMISS_EVENT_ACTION and deletes nothing.
                restoreFiles(movedFiles);
            }
        });

        removeBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event)
            {
                // Any other dismissal, such as a timeout, a swipe away or being replaced, deletes
                // the parked files for good. currentName is captured at removal time.
                if(event != DISMISS_EVENT_ACTION)
                    deleteDatabases(currentName, movedFiles);
            }
        });

        removeBar.show();
    }
}
