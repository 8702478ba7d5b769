/*
 * Lists rows of the rozrachunki table through the filterable list base class, with four predefined
 * filters, and lets the user open details or start a settlement for one row. onCreate decides
 * which document types a settlement may produce. Tapping a row runs showSettleDialog, which passes
 * a chain of checks, picks KP or KW from the sign of dozaplaty and shows a confirmation dialog
 * tagged "dialog:transaction". onDialogShown configures that dialog. On a positive answer,
 * onButtonClick launches TransactionActivity with the type, client id and row id carried in the
 * dialog arguments.
 */
package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale2.R;

import data.DocumentType;
import data.FilterSpec;

import ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.LicenseManager;
import app.util.PromotionFactory;

public class AccountsFragment extends FilterableListFragment {
	/**
	 * Document types a settlement may produce. It is filled in onCreate and checked in
	 * showSettleDialog, where an empty list blocks every settlement.
	 */
	private ArrayList<DocumentType> allowedTypes;

	@Override
	protected FilterSpec[] getPredefinedFilters() {
		// Each spec filters a column of rozrachunki (dozaplaty or nowy) against the given string
		// value; the remaining numbers and the title resource are passed to FilterSpec unchanged.
		return new FilterSpec[] {
			new FilterSpec("rozrachunki", "dozaplaty", "0", 2, 1, R.string.filter_ROZRACHUNKI_1),
			new FilterSpec("rozrachunki", "dozaplaty", "0", 0, 1, R.string.filter_ROZRACHUNKI_2),
			new FilterSpec("rozrachunki", "nowy", "0", 0, 1, R.string.filter_ROZRACHUNKI_3),
			new FilterSpec("rozrachunki", "nowy", "1", 0, 1, R.string.filter_ROZRACHUNKI_4)
		};
	}

	@Override
	protected String getTableName() {
		return "rozrachunki";
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// License type 76 or 66 takes its types from PromotionFactory as is. Any other license
		// starts from the profile's document types and keeps only KP, KPS, KW and KWS, so a
		// profile offering KP and an unrelated type ends with just KP.
		if(LicenseManager.getInstance().getLicenseType() == 76 ||
				LicenseManager.getInstance().getLicenseType() == 66)
			allowedTypes = PromotionFactory.getDocumentTypes();
		else {
			allowedTypes = settings.getDocumentTypes();
			allowedTypes.retainAll(Arrays.asList(
					DocumentType.KP, DocumentType.KPS,
					DocumentType.KW, DocumentType.KWS));
		}
	}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.accounts_context_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);

		int selected = adapter.getSelectedCount();
		// The details action works on a single row, so it is shown only when exactly one item is
		// selected and hidden with none or two or more.
		menu.findItem(R.id.menu_item_details).setVisible(selected == 1);

		return true;
	}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// A long click that the selection helper accepts also stores the row as the adapter's
		// selected id, which openDetails later reads through getSelectedId.
		if(selectionHelper.handleHolderLongClick(holder)) {
			adapter.setSelectedId(holder.getItemId());
			return true;
		} else
			return false;
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder holder) {
		// While the selection helper consumes the click, no dialog opens. Otherwise the row
		// becomes the selected id and the settlement flow starts.
		if(selectionHelper.handleHolderClick(holder))
			return;

		adapter.setSelectedId(holder.getItemId());
		showSettleDialog(holder.getItemId());
	}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_details: {
				// The action mode is finished after details are opened; other actions return the
				// base class result without finishing it here.
				openDetails(adapter.getSelectedId());
				break;
			}
			default:
				return super.onActionItemClicked(mode, item);
		}

		mode.finish();
		return true;
	}

	private void openDetails(long accountId) {
		// Long.MIN_VALUE is treated as no row, so nothing is opened.
		if(accountId == Long.MIN_VALUE)
			return;

		Bundle args = new Bundle(1);
		args.putLong("esale:ID", accountId);
		Intent details = new Intent(getContext(), DetailsActivity.class);
		// The details screen receives the row id in a nested Bundle under "esale:ID", plus the
		// constant 7 as the details extra.
		details.putExtra("com.mayer.esale2.extra.DETAILS", 7)
				.putExtra("com.mayer.esale2.extra.DATA", args);
		startActivity(details);
	}

	private void showSettleDialog(long accountId) {
		if(accountId == Long.MIN_VALUE)
			return;

		final String tag = "dialog:transaction";
		// An existing dialog under this tag means one is already showing, so a second tap does not
		// stack another.
		if (getChildFragmentManager().findFragmentByTag(tag) != null)
			return;

		// Each of these base class checks stops the flow when it returns true. They run in this
		// order, before any database query.
		if (showRecoveryDialog())
			return;

		if (isDocumentCreationLocked())
			return;

		if (isExchangeRequired())
			return;

		// With no allowed types nothing can be issued, so this is checked before the row is read.
		if (allowedTypes.isEmpty()) {
			Snackbar.make(rootView, R.string.toast_document_unsupported,
					Snackbar.LENGTH_LONG).show();
			return;
		}

		if(db.existsQuery(
				"SELECT nowy FROM rozrachunki WHERE rowid = ?",
				accountId)) {
			Snackbar.make(rootView, R.string.toast_settlement_not_settable,
					Snackbar.LENGTH_LONG).show();
			return;
		}

		// The sign of dozaplaty chooses the document: 12.50 gives KP, -3.00 gives KW, and exactly
		// 0.0 leaves type null, which is reported below as an existing settlement.
		DocumentType type = null;
		double value = db.queryDouble(
				"SELECT dozaplaty FROM rozrachunki WHERE rowid = ?",
				accountId
				);
		if(value > 0.0d)
			type = DocumentType.KP;
		else if(value < 0.0d)
			type = DocumentType.KW;


		if(type == null) {
			Snackbar.make(rootView, R.string.toast_settlement_exists,
					Snackbar.LENGTH_LONG).show();
			return;
		}

		// For example, a KW row is refused with the unsupported message when only KP and KPS are
		// allowed.
		if(!allowedTypes.contains(type)) {
			Snackbar.make(rootView, R.string.toast_document_unsupported,
					Snackbar.LENGTH_LONG).show();
			return;
		}

		String clientId = db.queryString(
				"SELECT idklienta FROM rozrachunki WHERE rowid = ?",
				accountId);

		// Type, client id and row id travel in the dialog's arguments so that onButtonClick can
		// read them back from the dialog itself.
		Bundle args = new Bundle(3);
		args.putSerializable("type", type);
		args.putString("clientId", clientId);
		args.putLong("id", accountId);
		MessageDialog d = new MessageDialog();
		d.setArguments(args);
		d.show(getChildFragmentManager(), tag);
	}

	@Override
	public void onDialogShown(android.support.v4.app.DialogFragment dialog) {
		// Title, buttons and listener are set here rather than in showSettleDialog. Other tags
		// fall through to the base class.
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:transaction": {
				MessageDialog d = (MessageDialog) dialog;
				d.setTitleRes(R.string.title_question);
				d.setMessageRes(R.string.message_account_settle);
				d.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
				d.setPositiveTextRes(R.string.button_yes);
				d.setNegativeTextRes(R.string.button_no);
				d.setCloseable(true);
				d.setListener(this);
				return;
			}
		}

		super.onDialogShown(dialog);
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int which) {
		final String tag = dialog.getTag();
		switch (tag) {
			case "dialog:transaction": {
				// Any answer other than positive only dismisses the dialog.
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					return;
				}

				dialog.dismiss();

				Bundle args = dialog.getArguments();
				DocumentType type = (DocumentType) args.getSerializable("type");
				String clientId = args.getString("clientId");
				long accountId = args.getLong("id");

				Intent intent = new Intent(getContext(), TransactionActivity.class);
				intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type)
						.putExtra("com.mayer.esale2.extra.ENTITY_ID", clientId)
						.putExtra("com.mayer.esale2.extra.ACCOUNT_ID", accountId);
				startActivityForResult(intent, 1);
				break;
			}
			default:
				super.onButtonClick(dialog, which);
		}
	}
}
