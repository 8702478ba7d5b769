package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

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
import android.widget.AdapterView;

import app.adapter.StyledTextAdapter;
import app.util.FileLogger;
import app.util.LicenseManager;
import data.DocumentType;
import data.FilterSpec;
import android.support.v7.view.ActionMode;
import print.PrinterType;
import ui.dialog.ListDialog;
import ui.dialog.MessageDialog;
import widget.SwipeActions;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Document list screen. A left swipe, or the Remove action, opens a confirmation dialog before
 * anything is deleted. Dialogs are told apart by tag: "dialog:create", "dialog:edit" and
 * "dialog:remove".
 */
@SuppressWarnings("unchecked")
public final class DocumentsFragment3 extends FilterableListFragment implements SwipeActions.SelectionListener {

	/**
	 * Swipe handler
	 */
	private SwipeActions swipeActions;

	/**
	 * List of available document types
	 */
	private ArrayList<DocumentType> types;

	/**
	 * Types whose documents may be opened for editing or suspended. They come from settings in
	 * onCreate.
	 */
	private ArrayList<DocumentType> editableTypes;
	/**
	 * Types whose documents may be removed or suspended. Bit 1 of flagi overrides this list in
	 * removeDocuments.
	 */
	private ArrayList<DocumentType> removableTypes;
	/**
	 * Realize mode from settings. The value 0 hides the Realize action.
	 */
	private int mode;

	/**
	 * The guards run in this order and each one may stop the flow. A single available type skips
	 * the dialog. Any other count, including zero, shows the type list.
	 */
	private void showCreateDialog() {

		if (!isAdded()) return;

		// do not show more than one instance of the dialog
		if (getChildFragmentManager().findFragmentByTag("dialog:create") != null) { return; }

		if (showRecoveryDialog()) return;

		if (isDocumentCreationLocked()) return;

		if (isExchangeRequired()) return;

		// show the dialog only if there is more than one document type available
		if (types.size() == 1) {
			// add document using the first (and the only one from the list)
			// available document type
			addDocument(types.get(0));
		} else {
			// show document type selection dialog
			Bundle args = new Bundle(1);
			// The dialog takes the list through its arguments, and onDialogShown reads it back
			// under the same key to build the adapter.
			args.putSerializable("types", types);
			ListDialog d = new ListDialog();
			d.setArguments(args);
			d.show(getChildFragmentManager(), "dialog:create");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_documents);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(
				0, R.drawable.ic_description_96dp, 0, 0);

		// setup drag and swipe logic
		new ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView);

		return view;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);

		final int num = adapter.getSelectedCount();

		// "Remove" menu item should be available
		// when document is selected
		menu.findItem(R.id.menu_item_remove).setVisible(num > 0);

		// "Details" menu item should be available
		// when only one document is selected
		menu.findItem(R.id.menu_item_details).setVisible(num == 1);

		// "Print" menu item should be enabled
		// when main or fiscal printer is available
		menu.findItem(R.id.menu_item_print).setEnabled(contentManager.isInterfaceSet(PrinterType.MAIN)
				|| contentManager.isInterfaceSet(PrinterType.FISCAL))
				.setVisible(num > 0);

		// "Realize" menu item should be available
		// when one document is selected and realization mode is set,
		// enabled only for ZA documents
		if (num == 1 && this.mode != 0) {

			final long id = adapter.getSelectedId();
			boolean enabled = db.findDocumentType(id) == DocumentType.ZA;

			menu.findItem(R.id.menu_item_realize).setVisible(true).setEnabled(enabled);
		} else {
			menu.findItem(R.id.menu_item_realize).setVisible(false);
		}

		// "Suspend" menu item is available only when one document is selected
		if (num == 1) {
			final long id = adapter.getSelectedId();
			// Bit 8 of flagi marks a suspended document. setSuspended sets and clears the same
			// bit.
			final boolean suspended = db.existsQuery("SELECT flagi & ? FROM dokumenty WHERE rowid = ?",
					8,
					id);

			menu.findItem(R.id.menu_item_suspend).setVisible(true).setChecked(suspended);
		} else {
			menu.findItem(R.id.menu_item_suspend).setVisible(false);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// list of defined document types
		this.types = settings.getDocumentTypes();
		this.editableTypes = settings.getEditableTypes();
		this.removableTypes = settings.getRemovableTypes();
		this.mode = settings.getOrderRealization();

		// Only left swipes are handled. Index 0 sets the colour and icon for that single swipe
		// action.
		this.swipeActions = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
		swipeActions.setBackgroundColor(0, R.color.google_red);
		swipeActions.setIcon(0, R.drawable.ic_delete);

		// update list of document types
		// depending on user license
		switch (LicenseManager.getInstance().getLicenseType()) {
			// Some license codes cut the available types down. retainAll changes the settings list
			// in place and keeps its order. The list may end up empty.
			case 66:
			case 76:
				this.types.retainAll(Collections.singletonList(DocumentType.ZA));
				break;
			case 83:
				DocumentType[] array = new DocumentType[]{
						DocumentType.ZA, DocumentType.KP, DocumentType.KPS, DocumentType.KW, DocumentType.KWS, DocumentType.WIZ};

				this.types.retainAll(Arrays.asList(array));
				break;
		}
	}

	/* Data loader support */

	@Override
	protected FilterSpec[] getPredefinedFilters() {

		// The two filters differ only in the "odbrutta" value they match, "0" or "1".
		FilterSpec f1 = new FilterSpec("dokumenty", "odbrutta", "0", 0, 1, R.string.filter_DOKUMENTY_1);
		FilterSpec f2 = new FilterSpec("dokumenty", "odbrutta", "1", 0, 1, R.string.filter_DOKUMENTY_2);

		return new FilterSpec[]{f1, f2};
	}

	@Override
	protected boolean isFabEnabled() {
		return true;
	}

	@Override
	public void onAddClicked() {
		showCreateDialog();
	}

	/* Activity events */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.documents_menu, menu);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.documents_context_menu, menu);
		// Swiping is turned off while the action mode is active. onDestroyActionMode turns it back
		// on.
		swipeActions.setSwipeEnabled(false);
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_item_realize:
				realizeDocument(adapter.getSelectedId());
				return true;
			case R.id.menu_item_print:
				printDocuments(adapter.getSelectedIds(), true);
				return true;
			case R.id.menu_item_details:
				openDetails(adapter.getSelectedId());
				mode.finish();
				return true;
			case R.id.menu_item_remove:
				confirmRemoval(adapter.getSelectedIds());
				return true;
			case R.id.menu_item_suspend:
				setSuspended(adapter.getSelectedId(), !item.isChecked());
				mode.finish();
				return true;
			default:
				return super.onActionItemClicked(mode, item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_add:
				onAddClicked();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/* Context menu items */

	private void openDetails(long id) {
		// Long.MIN_VALUE is treated as "no single selected id".
		if (id == Long.MIN_VALUE) return;

		if (!isAdded()) return;

		Bundle details = new Bundle(1);
		details.putLong("esale:ID", id);
		details.putSerializable("esale:OBJECT", db.findDocumentType(id));

		Intent i = new Intent(getContext(), DetailsActivity.class);
		i.putExtra("com.mayer.esale2.extra.DETAILS", 2)
				.putExtra("com.mayer.esale2.extra.DATA", details);
		startActivity(i);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		swipeActions.setSwipeEnabled(true);
	}

	/* DialogListener support */

	@Override
	public void onDialogShown(DialogFragment dialog) {

		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:create":
				final ArrayList<DocumentType> types =
						(ArrayList<DocumentType>) dialog.getArguments().getSerializable("types");

				final StyledTextAdapter adapter = new StyledTextAdapter(R.layout.listitem_single, types, true);
				final ListDialog listDialog = (ListDialog) dialog;
				listDialog.setTitle(R.string.title_select_doc_type);
				listDialog.setCancelable(true);
				listDialog.setListener(this);
				listDialog.setAdapter(adapter);
				break;
			case "dialog:remove":
				final MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_document_removal);
				// The removal dialog defaults to No, while the edit dialog defaults to Yes.
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCancelable(true);
				messageDialog.setListener(this);
				break;
			case "dialog:edit":
				final MessageDialog messageDialog1 = (MessageDialog) dialog;
				messageDialog1.setTitle(R.string.title_question);
				messageDialog1.setMessageRes(R.string.message_document_edit);
				messageDialog1.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
				messageDialog1.setPositiveTextRes(R.string.button_yes);
				messageDialog1.setNegativeTextRes(R.string.button_no);
				messageDialog1.setCancelable(true);
				messageDialog1.setListener(this);
				break;
			default:
				super.onDialogShown(dialog);
				break;
		}
	}

	@Override
	public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder holder) {
		// The selection helper gets the click first. Only when it does not consume the click is
		// the document opened for editing.
		if (this.selectionHelper.handleHolderClick(holder)) {
			return;
		}

		// toggle the item and try to edit the document
		adapter.setSelectedId(holder.getItemId());
		editDocument(holder.getItemId());
	}

	private void editDocument(long id) {

		if (id == Long.MIN_VALUE) return;

		if (getChildFragmentManager().findFragmentByTag("dialog:edit") != null) return;

		// get document data
		final DocumentType type = db.findDocumentType(id);
		// Bit 1 of flagi blocks editing and is checked before bit 2, so a document with both bits
		// set shows the "uneditable" message.
		final int flags = db.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", id);

		// do not allow to edit IN documents,
		// documents not defined on the list of editable types
		// and documents with flag 1 set
		// do not allow to edit fiscalized documents

		if (type == DocumentType.IN
				|| !this.editableTypes.contains(type)
				|| (flags & 1) == 1) {

			Snackbar.make(rootView, R.string.toast_document_uneditable, Snackbar.LENGTH_LONG).show();

		} else if ((flags & 2) == 2) {
			Snackbar.make(rootView, R.string.toast_document_fiscalized, Snackbar.LENGTH_LONG).show();
		} else {

			// check if document is linked to any other document
			final boolean linked = this.db.existsQuery(
					"SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?",
					id);

			if (linked) {
				Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
			} else {

				Bundle args = new Bundle(1);
				args.putLong("id", id);
				MessageDialog f = new MessageDialog();
				f.setArguments(args);
				f.show(getChildFragmentManager(), "dialog:edit");
			}
		}
	}

	/**
	 * Removes each id that passes the rules and counts only the removals that succeed. Ids that
	 * fail are skipped silently. The Snackbar is shown even when nothing was removed.
	 */
	private void removeDocuments(long... id) {

		// sanity check
		if (id == null || id.length == 0) return;

		int removed = 0;
		for (long l : id) {
			final DocumentType type = db.findDocumentType(l);
			final int flags = db.queryInt("SELECT flagi FROM dokumenty WHERE rowid = ?", l);

			// documents with flag 1 set are always removed,
			// other documents only when they are not fiscalized, not linked,
			// not IN documents and defined on the list of removable types

			if ((flags & 1) != 0
					|| (flags & 2) != 2
					&& !this.db.existsQuery("SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?", l)
					&& type != DocumentType.IN
					&& this.removableTypes.contains(type)) {

				// get the ID value of the document
				final String key = this.db.queryString("SELECT id FROM dokumenty WHERE rowid = ?", l);

				if (db.deleteDocument(l, this.settings)) {
					FileLogger.log("Document removed; id = " + key + ", type = " + type + ", reason = USER_DECISION");
					removed++;
				}
			}
		}

		if (removed > 0) {
			// Called once per batch, and only when at least one document was removed.
			this.db.notifyTableChanged("dokumenty");
		}

		// show toast with number of documents being removed
		Snackbar.make(
				rootView,
				getResources().getQuantityString(R.plurals.toast_documents_removed, removed, removed),
				Snackbar.LENGTH_SHORT).show();
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int which) {

		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:edit":
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				} else {

					// launch TransactionActivity
					long id = dialog.getArguments().getLong("id");
					dialog.dismiss();

					Intent intent = new Intent(getContext(), TransactionActivity.class);
					intent.putExtra("com.mayer.esale2.extra.DOCUMENT_ID", id);
					// Request code 1 is shared with addDocument.
					this.startActivityForResult(intent, 1);
				}
				break;
			case "dialog:remove":
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
				} else {
					// close action mode and remove documents
					long[] ids = dialog.getArguments().getLongArray("ids");

					dialog.dismiss();

					ActionMode mode = selectionHelper.getActionMode();
					if (mode != null) mode.finish();
					removeDocuments(ids);
				}
				break;
			default:
				super.onButtonClick(dialog, which);
		}
	}

	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:create":
				// dismiss the dialog
				dialog.dismiss();

				// get document type from the adapter
				DocumentType type = (DocumentType) parent.getItemAtPosition(position);

				// add the document
				addDocument(type);
				break;
			default:
				super.onItemClick2(dialog, parent, view, position, id);
				break;
		}
	}

	@Override
	public void onSwipe(RecyclerView.ViewHolder holder, int dir) {
		// set the current item as being removed
		adapter.setRemovedPosition(holder.getAdapterPosition());
		confirmRemoval(holder.getItemId());
	}

	@Override
	public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		// While selection is active, a long press or click toggles the item instead of opening it.
		if (this.selectionHelper.handleHolderLongClick(holder)) {
			// toggle selection of the item
			this.adapter.setSelectedId(holder.getItemId());
			// The menu was prepared while the previous row was still marked; Realize and Suspend
			// read the marked row, so it is prepared again.
			this.selectionHelper.getActionMode().invalidate();
			return true;
		}

		return false;
	}

	private void addDocument(DocumentType type) {

		// An IN document can only be created when no document of any other type exists. Otherwise
		// the "unsent" message is shown.
		if (type == DocumentType.IN
				&& this.db.existsQuery("SELECT count(*) > 0 FROM dokumenty WHERE typ != ?", DocumentType.IN)) {

			Snackbar.make(rootView, R.string.toast_document_unsent, Snackbar.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(getContext(), TransactionActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type);
		this.startActivityForResult(intent, 1);
	}

	private void confirmRemoval(long... ids) {
		// show message dialog requesting to confirm
		// the documents removal operation
		if (ids == null || ids.length == 0) return;
		Bundle args = new Bundle(1);
		args.putLongArray("ids", ids);
		MessageDialog f = new MessageDialog();
		f.setArguments(args);
		f.show(getChildFragmentManager(), "dialog:remove");
	}

	private void setSuspended(long id, boolean suspended) {

		if (id == Long.MIN_VALUE) return;

		// check if document is linked to any other document
		// we do not allow to perform suspension of the linked document
		final boolean linked = this.db.existsQuery(
				"SELECT count(*) > 0 FROM dokumenty_powiazania WHERE uidpowiazania = ?",
				id);

		if (linked) {
			Snackbar.make(rootView, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
		} else {

			final DocumentType type = db.findDocumentType(id);
			boolean editable = this.editableTypes.contains(type);
			boolean removable = this.removableTypes.contains(type);

			// Suspension is allowed when the type is either editable or removable.
			if (editable || removable) {
				if (suspended) {
					// "?2" reuses the second parameter, so the single id argument also selects the
					// documents this one links to through uiddokumentu. All of them get bit 8.
					this.db.execute("UPDATE dokumenty SET flagi = flagi | ? " +
									"WHERE rowid = ? " +
									"OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)",
							8,
							id);

				} else {
					// "& ~8" clears only bit 8 and leaves the other flags untouched, both on this
					// row and on its linked rows.
					this.db.execute("UPDATE dokumenty SET flagi = flagi & ~? " +
									"WHERE rowid = ? " +
									"OR rowid IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?2)",
							8,
							id);
				}

				// reload the documents cursor
				reloadCursor();
			} else {
				Snackbar.make(rootView, R.string.toast_document_not_suspendable, Snackbar.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected String getTableName() {
		return "dokumenty";
	}
}
