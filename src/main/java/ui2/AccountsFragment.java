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

/**
 * Lists settlements. Tapping one offers to create a KP document for an amount due, or a KW
 * document for a negative amount, for that settlement's client.
 */
public class AccountsFragment extends FilterableListFragment {
	private ArrayList<DocumentType> allowedTypes;

	@Override
	protected FilterSpec[] getPredefinedFilters() {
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
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.a(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_accounts);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cash_multiple_96dp, 0, 0);

		return v;
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);

		// For these two license types, the promotion document types are used unchanged. Otherwise,
		// the settings list is narrowed to KP, KPS, KW and KWS.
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
	public boolean a(b.a.a.f.b_2 mode, Menu menu) {
		super.a(mode, menu);

		MenuInflater inflater = mode.d();
		inflater.inflate(R.menu.accounts_context_menu, menu);
		return true;
	}

	@Override
	public boolean b(b.a.a.f.b_2 mode, Menu menu) {
		super.b(mode, menu);

		int selected = adapter.getSelectedCount();
		// Details need exactly one selected row.
		menu.findItem(R.id.menu_item_details).setVisible(selected == 1);

		return true;
	}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.d0 holder) {
		if(selection.handleHolderLongClick(holder)) {
			// A long click also activates the row, so that the details action has a target.
			adapter.setActivatedId(holder.f());
			return true;
		} else
			return false;
	}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.d0 holder) {
		if(selection.handleHolderClick(holder))
			return;

		adapter.setActivatedId(holder.f());
		showSettleDialog(holder.f());
	}

	@Override
	public boolean a(b.a.a.f.b_2 mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_details: {
				openDetails(adapter.getActivatedId());
				break;
			}
			default:
				return super.a(mode, item);
		}

		// The selection menu is finished only after the details action; other items go to the
		// superclass.
		mode.a();
		return true;
	}

	private void openDetails(long acc_id) {
		// Long.MIN_VALUE means no row is activated, so the call is ignored.
		if(acc_id == Long.MIN_VALUE)
			return;

		Bundle args = new Bundle(1);
		args.putLong("esale:ID", acc_id);
		Intent details = new Intent(k(), DetailsActivity.class);
		details.putExtra("com.mayer.esale2.extra.DETAILS", 7)
				.putExtra("com.mayer.esale2.extra.DATA", args);
		a(details);
	}

	/**
	 * The checks run in order, and each one that fails stops the flow. A settlement still marked
	 * "nowy" cannot be settled. The sign of "dozaplaty" picks the document: 120.50 gives KP and
	 * -30 gives KW. A value of 0 means the settlement already exists.
	 */
	private void showSettleDialog(long acc_id) {
		if(acc_id == Long.MIN_VALUE)
			return;

		final String tag = "dialog:transaction";
		if (j().a(tag) != null)
			return;

		if (showRecoveryDialog())
			return;

		if (isDocumentCreationLocked())
			return;

		if (isExchangeRequired())
			return;

		if (allowedTypes.isEmpty()) {
			Snackbar.a(rootView, R.string.toast_document_unsupported,
					Snackbar.LENGTH_LONG).f();
			return;
		}

		if(db.queryBoolean(
				"SELECT nowy FROM rozrachunki WHERE rowid = ?",
				acc_id)) {
			Snackbar.a(rootView, R.string.toast_settlement_not_settable,
					Snackbar.LENGTH_LONG).f();
			return;
		}

		DocumentType type = null;
		double value = db.queryDouble(
				"SELECT dozaplaty FROM rozrachunki WHERE rowid = ?",
				acc_id
				);
		if(value > 0.0d)
			type = DocumentType.KP;
		else if(value < 0.0d)
			type = DocumentType.KW;


		if(type == null) {
			Snackbar.a(rootView, R.string.toast_settlement_exists,
					Snackbar.LENGTH_LONG).f();
			return;
		}

		if(!allowedTypes.contains(type)) {
			Snackbar.a(rootView, R.string.toast_document_unsupported,
					Snackbar.LENGTH_LONG).f();
			return;
		}

		String kid_id = db.queryString(
				"SELECT idklienta FROM rozrachunki WHERE rowid = ?",
				acc_id);

		// The type, client and account id are kept in the dialog arguments so that onButtonClick
		// can start the transaction from them.
		Bundle args = new Bundle(3);
		args.putSerializable("type", type);
		args.putString("clientId", kid_id);
		args.putLong("id", acc_id);
		MessageDialog d = new MessageDialog();
		d.k(args);
		d.a(j(), tag);
	}

	@Override
	public void onDialogShown(android.support.v4.b.m_2 dialog) {
		final String tag = dialog.C();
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
	public void onButtonClick(android.support.v4.b.m_2 dialog, int which) {
		final String tag = dialog.C();
		switch (tag) {
			case "dialog:transaction": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.j0();
					return;
				}

				dialog.j0();

				Bundle args = dialog.i();
				DocumentType type = (DocumentType) args.getSerializable("type");
				String kid_id = args.getString("clientId");
				long acc_id = args.getLong("id");

				Intent intent = new Intent(k(), TransactionActivity.class);
				intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type)
						.putExtra("com.mayer.esale2.extra.ENTITY_ID", kid_id)
						.putExtra("com.mayer.esale2.extra.ACCOUNT_ID", acc_id);
				// The transaction is started with request code 1.
				a(intent, 1);
				break;
			}
			default:
				super.onButtonClick(dialog, which);
		}
	}
}
