package ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.b.m_2;
import android.support.v4.content.FileProvider;
import android.support.v4.content.k_2;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.k0;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import adapter.MessagesAdapter;
import b.a.a.f.b_2;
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

public final class MessagesFragment extends BaseListFragment implements
	b_2.a_2,
	android.support.v4.b.c0.a_2<File[]>,
	DialogListener,
	SwipeActions.SelectionListener,
	ItemClickDetector.ClickListener
{
	private MessagesAdapter adapter;
	private ArrayList<File> files;

	private SwipeActions selectionHelper;
	private SelectionActionModeCallback actionModeHelper;

	private File messagesDir;
	private File tempDir;

	@Override
	public void T() {
		super.T();
		if (actionModeHelper != null) {
			b_2 actionMode = actionModeHelper.getActionMode();
			if (actionMode != null && O()) {
				actionMode.a();
			}
		}
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		actionModeHelper = new SelectionActionModeCallback(this, recyclerView);
		actionModeHelper.restoreState(savedInstanceState);
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);

		files = new ArrayList<>(10);
		adapter = new MessagesAdapter(files);
		adapter.setListener(this);

		messagesDir = new File(k().getFilesDir(), "messages");
		// The trash directory sits inside messagesDir, so moving a message there and back is a
		// rename on the same filesystem.
		tempDir = new File(messagesDir, ".temp");

		selectionHelper = new SwipeActions(k(), this, 4);
		selectionHelper.setBackgroundColor(0, R.color.google_red);
		selectionHelper.setIcon(0, R.drawable.ic_delete);

		r().a(0, null, this);
	}

	@Override
	public void d(Bundle outState) {
		super.d(outState);
		if (actionModeHelper != null) {
			actionModeHelper.saveState(outState);
		}
	}

	@Override
	public void e(Bundle savedInstanceState) {
		super.e(savedInstanceState);
		if (actionModeHelper != null) {
			actionModeHelper.restoreViewState(savedInstanceState);
		}
	}

	@Override
	public void j(boolean hidden) {
		super.j(hidden);
		if (!hidden && actionModeHelper != null) {
			b_2 actionMode = actionModeHelper.getActionMode();
			if (actionMode != null) {
				actionMode.a();
			}
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.a(inflater, container, savedInstanceState);
		Context context = k();

		emptyView.setText(R.string.empty_messages);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_email_96dp, 0, 0);

		new android.support.v7.widget.t1.a_2(selectionHelper).a(recyclerView);
		recyclerView.a(new HeaderItemDecoration(context, R.layout.header_file));
		recyclerView.a(new k0(context, 1));
		recyclerView.a(new ItemClickDetector(context, this));
		recyclerView.setAdapter(adapter);

		progressView.setVisibility(View.VISIBLE);

		return rootView;
	}

	// Метод содержит логику, по которой нужно менять состав элементов Actions Menu.
	@Override
	public boolean b(b_2 actionMode, Menu menu) {
		// Both actions are hidden while nothing is selected.
		int count = adapter.getSelectedCount();
		menu.findItem(R.id.menu_item_share).setVisible(count > 0);
		menu.findItem(R.id.menu_item_remove).setVisible(count > 0);
		return true;
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.d0 holder) {
		if (actionModeHelper.handleHolderClick(holder))
			return;

		openFile(holder.e());
	}

	private void openFile(int position) {
		// A negative position means the holder is not bound to an item and is ignored.
		if (position < 0)
			return;

		if (!P())
			return;

		File file = adapter.getItem(position);
		// The listed file may have vanished since the last load, so it is checked again before
		// opening.
		if (file == null || !file.exists() || file.isDirectory())
			return;

		Intent intent = IntentFactory.createViewIntent(file, null);
		intent
			.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if ("*/*".equals(intent.getType())) {
			intent = Intent.createChooser(intent, null);
		}

		if (IntentFactory.canResolveIntent(k(), intent)) {
			a(intent);
		} else {
			Snackbar.a(contentView, R.string.toast_file_unknown, Snackbar.LENGTH_LONG).f();
		}
	}

	private void shareFiles(int... positions) {
		if (positions != null && positions.length != 0) {
			if (!P())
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

					// Receivers get a content URI rather than a file path. The read grant flag
					// added below lets them open it.
					uris.add(FileProvider.a(k(), "com.mayer.esale2.files", file));
				}
			}

			// Missing files and directories are skipped, so nothing is sent if none of the
			// selected items could be shared.
			if (uris.isEmpty())
				return;

			Intent intent;
			// A single file goes out as ACTION_SEND with one stream; several go out as
			// ACTION_SEND_MULTIPLE with a list.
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

			intent = Intent.createChooser(intent, null);
			if (IntentFactory.canResolveIntent(k(), intent)) {
				a(intent);
			}
		}
	}

	@Override
	public boolean a(b_2 actionMode, Menu menu) {
		actionMode.d().inflate(R.menu.messages_context_menu, menu);
		// Swiping is turned off while the action menu is shown and turned back on when it closes.
		selectionHelper.setSwipeEnabled(false);
		return true;
	}

	@Override
	public boolean a(b_2 actionMode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_remove:
				confirmRemoval(adapter.getSelectedPositions());
				return true;
			// Share acts at once, while remove waits for the confirmation dialog.
			case R.id.menu_item_share:
				shareFiles(adapter.getSelectedPositions());
				actionMode.a();
				return true;
		}

		return false;
	}

	@Override
	public void a(b_2 actionMode) {
		selectionHelper.setSwipeEnabled(true);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.d0 holder, int to) {
		return actionModeHelper.handleHolderClick(holder, to);
	}

	@Override
	public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.d0 holder) {
		return actionModeHelper.handleHolderLongClick(holder);
	}

	/**
	 * A swipe also asks for confirmation, for that single item.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.d0 holder, int direction) {
		adapter.a(holder.e());
		confirmRemoval(holder.e());
	}

	// Обработчики событий от диалоговых окон
	@Override
	public void onDialogShown(m_2 dialog) {
		switch (dialog.C()) {
			case "dialog:remove":
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitleRes(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_file_removal);
				// "No" is the default, so removal needs an explicit "Yes".
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCancelable(true);
				messageDialog.setListener(this);
				break;
		}
	}

	@Override
	public void onButtonClick(m_2 dialog, int button) {
		switch (dialog.C()) {
			case "dialog:remove":
				if (button == DialogInterface.BUTTON_POSITIVE) {
					Bundle args = dialog.i();
					int[] positions = args.getIntArray("positions");
					dialog.j0();

					b_2 actionMode = actionModeHelper.getActionMode();
					if (actionMode != null) {
						actionMode.a();
					}

					// Files are moved only after the user confirms; any other button just closes
					// the dialog.
					moveToTrash(positions);
				} else {
					dialog.j0();
				}

				break;
		}
	}

	@Override
	public void onItemClick(m_2 dialog, AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * The positions travel in the dialog's arguments under "positions". They are looked up against
	 * the adapter only when the user confirms.
	 */
	private void confirmRemoval(int... positions) {
		if (positions == null || positions.length == 0)
			return;

		Bundle args = new Bundle(1);
		args.putIntArray("positions", positions);

		MessageDialog dialog = new MessageDialog();
		dialog.k(args);
		dialog.a(j(), "dialog:remove");
	}

	/**
	 * Only successful deletions are logged, by file name alone; failures pass silently.
	 */
	protected static void deleteFiles(ArrayList<File> files) {
		if (files == null)
			return;

		for (File file : files) {
			String path = file.getName();
			if (file.delete()) {
				FileLogger.log("Message removed; name = " + path);
			}
		}
	}

	/**
	 * Each file is moved back under its own name; the rename result is not checked.
	 */
	protected void restoreFiles(ArrayList<File> files) {
		if (files == null || files.isEmpty())
			return;

		if (O())
			return;

		File newFile;
		for (File file : files) {
			newFile = new File(messagesDir, file.getName());
			//noinspection ResultOfMethodCallIgnored
			file.renameTo(newFile);
		}
	}

	/**
	 * Removal is deferred. Files are renamed into tempDir so the snackbar's undo can move them
	 * back. They are deleted only when the snackbar goes away by any other means.
	 */
	private void moveToTrash(int... positions) {
		if (positions == null || positions.length == 0)
			return;

		// Создаем каталог для временного хранения удаленных файлов
		//noinspection ResultOfMethodCallIgnored
		tempDir.mkdirs();

		File file;
		File newFile;
		int count = 0;

		// Holds the paths inside tempDir, not the original ones. Both restoreFiles and deleteFiles
		// work on these.
		final ArrayList<File> moved = new ArrayList<>(positions.length);
		for (int position : positions) {
			file = adapter.getItem(position);
			if (file == null || !file.exists() || file.isDirectory())
				continue;

			newFile = new File(tempDir, file.getName());
			// A file whose rename fails stays in place and is not counted, so the snackbar reports
			// only what was actually moved.
			if (file.renameTo(newFile)) {
				moved.add(newFile);
				count++;
			}
		}

		if (count > 0) {
			String message = x().getQuantityString(R.plurals.toast_files_removed, count, count);
			Snackbar snackbar = Snackbar.a(contentView, message, Snackbar.LENGTH_LONG);
			snackbar.a(R.string.button_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					restoreFiles(moved);
				}
			});

			snackbar.a(new Snackbar.b_2() {
				@Override
				public void a(Snackbar snackbar, int event) {
					// Delete for good unless dismissed via the undo action
					if (event != 1) {
						deleteFiles(moved);
					}
				}
			});

			snackbar.f();
		}
	}

	@Override
	public k_2<File[]> a(int id, Bundle args) {
		FileListLoader loader = new FileListLoader(k());
		loader.setDirectory(messagesDir);
		loader.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isDirectory() && !file.isHidden();
			}
		});
		loader.setFileFilter(FileFilters.DEFAULT);
		loader.setUpdateInterval(100L);

		return loader;
	}

	@Override
	public void a(k_2<File[]> loader, File[] data) {
		if (emptyView != null) {
			// The empty view shows both for a null result and for an empty directory.
			emptyView.setVisibility(data != null && data.length > 0 ? View.INVISIBLE : View.VISIBLE);
		}

		// The adapter holds this same list instance, so it is refilled in place rather than
		// replaced.
		files.clear();

		if (data != null) {
			Collections.addAll(files, data);
		}

		adapter.c();

		if (progressView != null) {
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void a(k_2<File[]> loader) {
	}
}
