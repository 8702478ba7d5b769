/*
 * Shows the files of the app's private messages directory in a list, loaded through a loader whose
 * results refill the one list the adapter was built with. Tapping a row opens the file with a view
 * intent, while long presses and repeated clicks go to a selection helper that drives an action
 * mode for sharing or removing rows. Removal, from that mode or a left swipe, is confirmed in a
 * child dialog, then files are moved into a hidden temporary subdirectory with undo offered in a
 * snackbar; otherwise they are deleted when it closes. Swiping is off while the action mode is
 * active.
 */
package ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import adapter.MessagesAdapter;
import android.support.v7.view.ActionMode;
import com.mayer.esale2.R;
import content.FileListLoader;
import content.IntentFactory;
import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import app.files.FileFilters;
import app.files.FileUtils;
import app.selection.SelectionActionModeCallback;
import app.util.FileLogger;
import widget.HeaderItemDecoration;
import widget.ItemClickDetector;
import widget.SwipeActions;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Registers itself as callback for the action mode, the loader, dialogs, swipes and item clicks,
 * so all those events arrive at the methods below.
 */
public final class MessagesFragment extends BaseListFragment implements
	ActionMode.Callback,
	android.support.v4.app.LoaderManager.LoaderCallbacks<File[]>,
	DialogListener,
	SwipeActions.SelectionListener,
	ItemClickDetector.ClickListener
{
	private MessagesAdapter adapter;
	/**
	 * Same instance handed to the adapter in onCreate; onLoadFinished clears and refills it in
	 * place and never replaces it.
	 */
	private ArrayList<File> files;

	private SwipeActions swipeActions;
	/**
	 * Created only in onActivityCreated, so lifecycle methods that may run without it check for
	 * null first.
	 */
	private SelectionActionModeCallback actionModeHelper;

	private File messagesDir;
	/**
	 * Hidden subdirectory of messagesDir holding removed files until their snackbar closes;
	 * moveToTrash creates it on demand.
	 */
	private File tempDir;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (actionModeHelper != null) {
			ActionMode actionMode = actionModeHelper.getActionMode();
			// The action mode is closed only when the fragment is really being removed; on a plain
			// view teardown it survives through the state saved in onSaveInstanceState.
			if (actionMode != null && isRemoving()) {
				actionMode.finish();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionModeHelper = new SelectionActionModeCallback(this, recyclerView);
		// Restores action-mode state here; the selected rows themselves are restored later in
		// onViewStateRestored.
		actionModeHelper.restoreState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		files = new ArrayList<>(10);
		adapter = new MessagesAdapter(files);
		adapter.setListener(this);

		messagesDir = new File(getContext().getFilesDir(), "messages");
		tempDir = new File(messagesDir, ".temp");

		// Left swipe only; index 0 is the single swipe action, drawn with a red background and a
		// delete icon.
		swipeActions = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
		swipeActions.setBackgroundColor(0, R.color.google_red);
		swipeActions.setIcon(0, R.drawable.ic_delete);

		// Loader id 0, answered by onCreateLoader and onLoadFinished below.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (actionModeHelper != null) {
			actionModeHelper.saveState(outState);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (actionModeHelper != null) {
			actionModeHelper.restoreSelection(savedInstanceState);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden && actionModeHelper != null) {
			ActionMode actionMode = actionModeHelper.getActionMode();
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		Context context = getContext();

		emptyView.setText(R.string.empty_messages);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_email_96dp, 0, 0);

		// The touch helper feeds swipes through swipeActions, which reports them to onSwipe.
		new android.support.v7.widget.helper.ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView);
		recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_file));
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		recyclerView.addOnItemTouchListener(new ItemClickDetector(context, this));
		recyclerView.setAdapter(adapter);

		// The spinner stays visible until onLoadFinished hides it.
		progressView.setVisibility(View.VISIBLE);

		return rootView;
	}

	// Метод содержит логику, по которой нужно менять состав элементов Actions Menu.
	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		int count = adapter.getSelectedCount();
		menu.findItem(R.id.menu_item_share).setVisible(count > 0);
		menu.findItem(R.id.menu_item_remove).setVisible(count > 0);
		return true;
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// If the selection helper reports the click as handled, the file is not opened.
		if (actionModeHelper.handleHolderClick(holder))
			return;

		openFile(holder.getAdapterPosition());
	}

	private void openFile(int position) {
		// A negative position such as RecyclerView.NO_POSITION (-1) means the holder is no longer
		// bound to an item.
		if (position < 0)
			return;

		if (!isResumed())
			return;

		File file = adapter.getItem(position);
		if (file == null || !file.exists() || file.isDirectory())
			return;

		Intent intent = IntentFactory.createViewIntent(file, null);
		intent
			.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// A wildcard type gives no specific handler, so the intent is wrapped in a chooser and the
		// user picks the app.
		if ("*/*".equals(intent.getType())) {
			intent = Intent.createChooser(intent, null);
		}

		if (IntentFactory.canResolveIntent(getContext(), intent)) {
			startActivity(intent);
		} else {
			Snackbar.make(rootView, R.string.toast_file_unknown, Snackbar.LENGTH_LONG).show();
		}
	}

	private void shareFiles(int... positions) {
		if (positions != null && positions.length != 0) {
			if (!isResumed())
				return;

			ArrayList<Uri> uris = new ArrayList<>(positions.length);
			String type = null;
			for (int position : positions) {
				File file = adapter.getItem(position);
				if (file != null && file.exists() && !file.isDirectory()) {
					if (!"*/*".equals(type)) {
						String currentType = FileUtils.getMimeType(file);
						if (type != null) {
							if (!type.equals(currentType)) {
								String leadCurrent = currentType.substring(0, currentType.indexOf('/'));
								String leadType = type.substring(0, type.indexOf('/'));
								if (leadType.equals(leadCurrent)) {
									type = leadType + "/*";
								} else {
									type = "*/*";
								}
							}
						} else {
							type = currentType;
						}
					}

					// Each file is sent as a FileProvider content URI;
					// FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app read it.
					uris.add(FileProvider.getUriForFile(getContext(), "com.mayer.esale2.files", file));
				}
			}

			if (uris.isEmpty())
				return;

			Intent intent;
			// Several files need ACTION_SEND_MULTIPLE with a URI list; a single file uses
			// ACTION_SEND with one URI.
			if (uris.size() > 1) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}

			intent.setType(type)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			// Always shown through a chooser; if nothing can resolve it, nothing happens, unlike
			// openFile, which shows a snackbar.
			intent = Intent.createChooser(intent, null);
			if (IntentFactory.canResolveIntent(getContext(), intent)) {
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		actionMode.getMenuInflater().inflate(R.menu.messages_context_menu, menu);
		// Swiping stays off until onDestroyActionMode turns it back on.
		swipeActions.setSwipeEnabled(false);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_remove:
				// Removal leaves the action mode open until the dialog's positive button; share
				// finishes it right away.
				confirmRemoval(adapter.getSelectedPositions());
				return true;
			case R.id.menu_item_share:
				shareFiles(adapter.getSelectedPositions());
				actionMode.finish();
				return true;
		}

		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode) {
		swipeActions.setSwipeEnabled(true);
	}

	@Override
	public boolean onRepeatedClick(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int clickCount) {
		return actionModeHelper.handleHolderClick(holder, clickCount);
	}

	@Override
	public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		// Returns the helper's answer for a long press.
		return actionModeHelper.handleHolderLongClick(holder);
	}

	@Override
	public void onSwipe(RecyclerView.ViewHolder holder, int direction) {
		// Marks the swiped row in the adapter, then asks to confirm removal of just that one
		// position.
		adapter.setRemovedPosition(holder.getAdapterPosition());
		confirmRemoval(holder.getAdapterPosition());
	}

	// Обработчики событий от диалоговых окон
	@Override
	public void onDialogShown(DialogFragment dialog) {
		// Sets the texts, the No button as default and this fragment as listener when the dialog
		// reports being shown.
		switch (dialog.getTag()) {
			case "dialog:remove":
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitleRes(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_file_removal);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCancelable(true);
				messageDialog.setListener(this);
				break;
		}
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int button) {
		switch (dialog.getTag()) {
			case "dialog:remove":
				if (button == DialogInterface.BUTTON_POSITIVE) {
					// Positions travel in the dialog's arguments, which the framework keeps with
					// the dialog fragment across recreation.
					Bundle args = dialog.getArguments();
					int[] positions = args.getIntArray("positions");
					dialog.dismiss();

					// Selection ends before files are moved, whether removal came from the action
					// mode or a swipe.
					ActionMode actionMode = actionModeHelper.getActionMode();
					if (actionMode != null) {
						actionMode.finish();
					}

					moveToTrash(positions);
				} else {
					dialog.dismiss();
				}

				break;
		}
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
	}

	private void confirmRemoval(int... positions) {
		// An empty or null position list shows no dialog.
		if (positions == null || positions.length == 0)
			return;

		Bundle args = new Bundle(1);
		args.putIntArray("positions", positions);

		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(args);
		// The tag is the key matched by the switch cases in onDialogShown and onButtonClick.
		dialog.show(getChildFragmentManager(), "dialog:remove");
	}

	protected static void deleteFiles(ArrayList<File> files) {
		if (files == null)
			return;

		// Logs by file name only files whose delete succeeded; failed deletes are skipped
		// silently.
		for (File file : files) {
			String path = file.getName();
			if (file.delete()) {
				FileLogger.log("Message removed; name = " + path);
			}
		}
	}

	/**
	 * Moves each file back into messagesDir under its own name, ignoring rename failures, and does
	 * nothing once the fragment is being removed.
	 */
	protected void restoreFiles(ArrayList<File> files) {
		if (files == null || files.isEmpty())
			return;

		if (isRemoving())
			return;

		File newFile;
		for (File file : files) {
			newFile = new File(messagesDir, file.getName());
			//noinspection ResultOfMethodCallIgnored
			file.renameTo(newFile);
		}
	}

	private void moveToTrash(int... positions) {
		if (positions == null || positions.length == 0)
			return;

		// Создаем каталог для временного хранения удаленных файлов
		//noinspection ResultOfMethodCallIgnored
		tempDir.mkdirs();

		File file;
		File newFile;
		int count = 0;

		// Holds only files whose rename succeeded, so undo and final deletion act on exactly
		// those; null, missing or directory entries are skipped.
		final ArrayList<File> moved = new ArrayList<>(positions.length);
		for (int position : positions) {
			file = adapter.getItem(position);
			if (file == null || !file.exists() || file.isDirectory())
				continue;

			newFile = new File(tempDir, file.getName());
			if (file.renameTo(newFile)) {
				moved.add(newFile);
				count++;
			}
		}

		if (count > 0) {
			// count both chooses the plural form and fills in the number, e.g. three moved files
			// give the plural text with 3.
			String message = getResources().getQuantityString(R.plurals.toast_files_removed, count, count);
			Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
			// Undo renames the moved files back out of tempDir.
			snackbar.setAction(R.string.button_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restoreFiles(moved);
				}
			});

			snackbar.addCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					// Delete for good unless dismissed via the undo action
					if (event != 1) {
						deleteFiles(moved);
					}
				}
			});

			snackbar.show();
		}
	}

	@Override
	public Loader<File[]> onCreateLoader(int id, Bundle args) {
		FileListLoader loader = new FileListLoader(getContext());
		loader.setDirectory(messagesDir);
		loader.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isDirectory() && !file.isHidden();
			}
		});
		loader.setFileFilter(FileFilters.DEFAULT);
		// Sets a 100 ms throttle between reloads.
		loader.setUpdateThrottle(100L);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<File[]> loader, File[] data) {
		if (emptyView != null) {
			// INVISIBLE rather than GONE keeps the empty view's space in the layout.
			emptyView.setVisibility(data != null && data.length > 0 ? View.INVISIBLE : View.VISIBLE);
		}

		// Cleared even when data is null, so a null or empty result shows an empty list.
		files.clear();

		if (data != null) {
			Collections.addAll(files, data);
		}

		// Full refresh, since the list was rebuilt from scratch.
		adapter.notifyDataSetChanged();

		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<File[]> loader) {
	}
}
