package ui2;

import activities.DetailsActivity;
import activities.TaskCreatorActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import android.support.v7.view.ActionMode;
import content.ReminderScheduler;
import ui.dialog.MessageDialog;
import app.util.FileLogger;
import widget.SwipeActions;

/**
 * Task list over the "zadania" table. Tasks are added and edited through TaskCreatorActivity. They
 * are removed by swipe or from action mode, and only after the user confirms in the
 * "dialog:remove" dialog.
 */
public final class TaskListFragment extends FilterableListFragment implements SwipeActions.SelectionListener {

    /**
     * Request codes let onActivityResult tell add results from edit results. Any other code
     * goes to super.
     */
    private static final int REQ_ADD_TASK  = 101;
    private static final int REQ_EDIT_TASK = 102;

    // Transient state
    private boolean canAddTasks;
    private boolean canEditTasks;

    private SwipeActions swipeActions;

    @Override
    protected String getTableName() {
        return "zadania";
    }

    /**
     * Opens the task creator without FRAGMENT_ARGS, so the editor gets no task ID. The result
     * comes back as REQ_ADD_TASK.
     */
    private void openTaskCreator() {
        if (!isResumed()) return;

        // Show task creator
        final Intent intent = new Intent(getContext(), TaskCreatorActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", TaskEditorFragment.class.getName())
              .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:task-editor")
              .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_add_task);
        startActivityForResult(intent, REQ_ADD_TASK);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Customize empty message and icon
        emptyView.setText(R.string.empty_tasks);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.ic_clipboard_outline_check_96dp, 0, 0);

        // Install swipe-to-dismiss handler
        new android.support.v7.widget.helper.ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    protected boolean isFabEnabled() {
        return canAddTasks;
    }

    @Override
    public void onAddClicked() {
        // Add new task
        openTaskCreator();
    }

    @Override
    protected data.FilterSpec[] getPredefinedFilters() {
        return new data.FilterSpec[] {
            // New tasks only
            new data.FilterSpec("zadania", "nowe", "1",
                    0, 1, R.string.filter_ZADANIA_1)
        };
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Enable "Add" button only if tasks may be added
        menu.findItem(R.id.menu_item_add).setEnabled(canAddTasks);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tasks_menu, menu);
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Read task permissions
        canAddTasks = settings.isTaskCreation();
        // Any nonzero mode lets at least some tasks be edited. openTaskEditor checks each task
        // again.
        canEditTasks = (settings.getTaskEdit() != 0);

        // Initialize swipe-to-dismiss handler
        swipeActions = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
        // Slot 0 is the delete action, shown red with a delete icon.
        swipeActions.setBackgroundColor(0, R.color.google_red);
        swipeActions.setIcon(0, R.drawable.ic_delete);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_add:
                // Add new task
                openTaskCreator();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handle request code
        switch (requestCode) {
            case REQ_ADD_TASK:
                // Check result code
                switch (resultCode) {
                    // Other result codes, such as a cancel, show nothing.
                    case Activity.RESULT_OK:
                        // The task has been stored
                        Snackbar.make(rootView, R.string.toast_task_stored, Snackbar.LENGTH_LONG).show();
                }

                // Done
                break;

            case REQ_EDIT_TASK:
                // Check result code
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The task has been changed
                        Snackbar.make(rootView, R.string.toast_task_changed, Snackbar.LENGTH_LONG).show();
                }

                // Done
                break;

            default:
                // Call super
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openTaskDetails(final long taskId) {
        // Ensure that the item exists
        if (taskId == Long.MIN_VALUE) return;

        // Ensure that we can still communicate with the framework
        if (!isResumed()) return;

        // Pass only the item ID to the DetailsActivity
        final Bundle itemInfo = new Bundle(1);
        itemInfo.putLong("esale:ID", taskId);

        // Display details view
        final Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale2.extra.DETAILS", 1)
              .putExtra("com.mayer.esale2.extra.DATA", itemInfo);
        startActivity(intent);
    }

    /**
     * Checks that the task may be edited first, then opens the editor with the task ID in
     * FRAGMENT_ARGS. The result comes back as REQ_EDIT_TASK.
     */
    private void openTaskEditor(final long taskId) {
        // Check edit mode
        final int mode = settings.getTaskEdit();

        // Check if the task is editable; mode 0 forbids editing, mode 2 allows
        // editing of each task, any other mode allows editing of new tasks only
        if (mode == 0 || (mode != 2 && !db.existsQuery("SELECT nowe FROM zadania WHERE _id = ?",
                new Object[] { taskId }))) {
            // Inform the user and return
            Snackbar.make(rootView, R.string.toast_task_uneditable, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Pass only the item ID to the TaskEditorFragment
        final Bundle taskEditorArgs = new Bundle(1);
        taskEditorArgs.putLong("esale:ID", taskId);

        // Show task creator
        final Intent intent = new Intent(getContext(), TaskCreatorActivity.class);
        intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", TaskEditorFragment.class.getName())
              .putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:task-editor")
              .putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS", taskEditorArgs)
              .putExtra("com.mayer.esale2.extra.TITLE", R.string.title_edit_task);
        startActivityForResult(intent, REQ_EDIT_TASK);
    }

    @Override
    public void onItemHandled(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Check whether the item should be toggled in selection mode
        if (selectionHelper.handleHolderClick(viewHolder)) return;

        // Store position so that we know what item triggered action
        adapter.setSelectedId(viewHolder.getItemId());

        // Open details view
        openTaskDetails(viewHolder.getItemId());
    }

    @Override
    public boolean canHandleItem(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Ensure we're selecting items
        if (!selectionHelper.handleHolderLongClick(viewHolder)) return false;

        // Store position so that we know what item triggered action
        adapter.setSelectedId(viewHolder.getItemId());

        // The item has been handled
        return true;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
        // Swiping is off for the whole action mode, so a single-row removal can't start while rows
        // are selected. onDestroyActionMode turns it back on.
        super.onCreateActionMode(actionMode, menu);
        actionMode.getMenuInflater().inflate(R.menu.tasks_context_menu, menu);

        // Disable swipe-to-dismiss action
        swipeActions.setSwipeEnabled(false);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
        super.onPrepareActionMode(actionMode, menu);
        final int selectionCount = adapter.getSelectedCount();

        // Set visibility of various items
        menu.findItem(R.id.menu_item_edit).setVisible(canEditTasks && selectionCount == 1);
        menu.findItem(R.id.menu_item_remove).setVisible(canAddTasks && selectionCount > 0);
        menu.findItem(R.id.menu_item_details).setVisible(selectionCount == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
        // Handle action
        switch (menuItem.getItemId()) {
            case R.id.menu_item_edit: {
                // Edit selected task in action mode
                openTaskEditor(adapter.getSelectedId());
                // Edit and details close the action mode right away.
                actionMode.finish();
                return true;
            }

            case R.id.menu_item_remove: {
                // Remove selected tasks
                confirmTaskRemoval(adapter.getSelectedIds());
                return true;
            }

            case R.id.menu_item_details: {
                // Show task details
                openTaskDetails(adapter.getSelectedId());
                actionMode.finish();
                return true;
            }
        }

        return super.onActionItemClicked(actionMode, menuItem);
    }

    @Override
    public void onDestroyActionMode(final ActionMode actionMode) {
        super.onDestroyActionMode(actionMode);

        // Re-enable swipe-to-dismiss action
        swipeActions.setSwipeEnabled(true);
    }

    @Override
    public void onSwipe(RecyclerView.ViewHolder viewHolder, int i) {
        // Handle swipe event
        adapter.setRemovedPosition(viewHolder.getAdapterPosition());
        final long[] ids = new long[] { viewHolder.getItemId() };
        confirmTaskRemoval(ids);
    }

    /**
     * The IDs travel in the dialog arguments under "ids" and are read back in onButtonClick. The
     * tag must match the one checked in onDialogShown and onButtonClick.
     */
    private void confirmTaskRemoval(final long... ids) {
        // Is anything to do?
        if (ids == null || ids.length == 0)
            return;

        // Create new bundle
        final Bundle arguments = new Bundle(1);
        arguments.putLongArray("ids", ids);

        // Create and show confirmation dialog
        final MessageDialog dialog = new MessageDialog();
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "dialog:remove");
    }

    /**
     * Deletes only tasks whose "nowe" flag is set and which have no "plan" rows with status other
     * than -1. Other tasks are skipped without a message. Example: with 3 IDs, where one task is
     * not new and one has a planned event, the snackbar reports 1.
     */
    private void removeTasks(final long... ids) {
        // Is anything to do?
        if (ids == null || ids.length == 0)
            return;

        // Number of removed tasks
        int numRemoved = 0;

        // Delete tasks which have no assigned scheduled events
        for (final long taskId : ids) {
            // Only new tasks can be removed
            final boolean completable = db.existsQuery("SELECT nowe FROM zadania WHERE rowid = ?",
                    new Object[] { taskId });
            if (!completable) continue;

            // Get task ID
            final String objectId = db.queryString("SELECT id FROM zadania WHERE rowid = ?", taskId);

            // Are there any scheduled events assigned to this task?
            final long eventCount = db.queryLong("SELECT count(*) FROM plan WHERE idzadania = ? AND status != ?", objectId, -1);
            if (eventCount > 0) {
                // Ignore this item
                continue;
            }

            // Get task name and delete the task
            final String objectName = db.queryString("SELECT nazwa FROM zadania WHERE rowid = ?", taskId);
            // Reminders are cancelled and the removal logged only when the delete succeeded.
            if (db.deleteTask(taskId)) {
                // Find the tasks reminders and cancel them
                ReminderScheduler.deleteReminders(getContext(), db.getDatabaseName(), objectId);

                // OK
                FileLogger.log("Task removed; id = " + objectId + ", name = " + objectName);
                ++numRemoved;
            }
        }

        // deleteTask removed each removable task above; the skipped ones stay
        if (numRemoved > 0) {
            // Trigger the task list observer
            db.notifyRowsChanged("zadania", ids);

            // Trigger contents observer
            db.notifyTableChanged("plan");
        }

        // Display a snackbar
        Snackbar.make(rootView, getResources().getQuantityString(
                R.plurals.toast_tasks_removed, numRemoved, numRemoved), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onDialogShown(final DialogFragment dialog) {
        // Handle dialog
        final String dialogTag = dialog.getTag();

        // The case constant must equal "dialog:remove".hashCode(). The equals check guards against
        // hash collisions: a mismatch has no break, so it falls through to default and reaches
        // super.
        switch (dialogTag.hashCode()) {
            case -1503107338:
                if (dialogTag.equals("dialog:remove")) {
                    // Set up item removal confirmation dialog
                    final MessageDialog msgdlg = (MessageDialog) dialog;
                    msgdlg.setTitleRes(R.string.title_question);
                    msgdlg.setMessageRes(R.string.message_task_removal);
                    // "No" is the default, so removal needs an explicit "yes".
                    msgdlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                    msgdlg.setPositiveTextRes(R.string.button_yes);
                    msgdlg.setNegativeTextRes(R.string.button_no);
                    msgdlg.setCloseable(true);
                    // Needed so that clicks reach onButtonClick.
                    msgdlg.setListener(this);
                    break;
                }

            default:
                // Not one of our dialogs
                super.onDialogShown(dialog);
                break;
        }
    }

    @Override
    public void onButtonClick(final DialogFragment dialog, final int button) {
        // Handle dialog
        final String dialogTag = dialog.getTag();

        switch (dialogTag.hashCode()) {
            case -1503107338:
                if (dialogTag.equals("dialog:remove")) {
                    // Handle button click
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Get identifiers from arguments
                            final long[] ids = dialog.getArguments().getLongArray("ids");

                            // Finalize dialog
                            dialog.dismiss();

                            // Finalize action
                            final ActionMode actionMode = selectionHelper.getActionMode();
                            // Removal from a swipe can only start outside action mode, because
                            // swiping is off during it. This null check covers that path.
                            if (actionMode != null) actionMode.finish();

                            // Remove tasks immediately
                            removeTasks(ids);
                            break;
                        }

                        // Any other button only closes the dialog. The selection and action mode
                        // stay as they were.
                        default:
                            // Finalize dialog
                            dialog.dismiss();
                            break;
                    }
                    break;
                }

            default:
                // Not one of our dialogs
                super.onButtonClick(dialog, button);
                break;
        }
    }
}
