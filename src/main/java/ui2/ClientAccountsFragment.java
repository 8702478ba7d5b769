/*
 * Shows the account rows of one client, or of the client and its payer, and prints them on the
 * main printer. onCreate reads both ids from the arguments and getFilterList turns them into a
 * WHERE clause. The print menu item leads to showGroupFiltersDialog, which checks printer, license
 * and data before showing a copies dialog. onDialogShown wires that dialog back here, and
 * onButtonClick reads its row id and copy count and passes them to sendToPrinter, which starts
 * PrintingService.
 */
package ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mayer.esale2.R;

import java.util.ArrayList;

import app.util.Analytics;
import app.util.LicenseManager;
import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;
import print.values.ParcelableLong;
import ui.dialog.PrintCopiesDialog;

public final class ClientAccountsFragment extends AccountsFragment
	{
	private String clientId;
	private String payerId;

	/**
	 * Each check stops with a snackbar: no main printer, license type 'L' or 'S', or no rows in
	 * rozrachunki for clientId (payerId is not counted here). The dialog gets the client's rowid
	 * from klienci under "id", which onButtonClick reads back.
	 */
	private void showGroupFiltersDialog()
		{
		if(!contentManager.isInterfaceSet(PrinterType.MAIN))
			{
			Snackbar.make(rootView, R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
			return;
			}

		int licenseType = LicenseManager.getInstance().getLicenseType();
		if(licenseType == 'L' || licenseType == 'S')
			{
			Snackbar.make(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
			return;
			}

		String sql = "SELECT count(*) FROM rozrachunki WHERE idklienta = ?";
		if(data.AppDatabase.getInstance().queryInt(sql, new Object[] { clientId}) <= 0)
			{
			Snackbar.make(rootView, R.string.toast_no_accounts, Snackbar.LENGTH_LONG).show();
			return;
			}

		sql = "SELECT rowid FROM klienci WHERE id = ?";
		long clientRowId = data.AppDatabase.getInstance().queryLong(sql, new Object[] { clientId});

		Bundle args = new Bundle(1);
		args.putLong("id", clientRowId);

		PrintCopiesDialog dialog = new PrintCopiesDialog();
		dialog.setArguments(args);
		dialog.show(getChildFragmentManager(), "dialog:printParamsAccounts");
		}

	@Override
	protected boolean isFilterPanelEnabled()
		{
		return false;
		}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.client_accounts_menu, menu);
		}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
		{
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.menu_item_print);
		// The print item is enabled only when a main printer interface is set, the same condition
		// showGroupFiltersDialog checks first.
		item.setEnabled(contentManager.isInterfaceSet(PrinterType.MAIN));
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Arguments are read before super.onCreate, so clientId and payerId are already set for
		// any superclass work in that call.
		Bundle args = getArguments();
		if(args != null)
			{
			clientId = args.getString("esale:CLIENT_ID");
			payerId = args.getString("esale:PAYER_ID");
			}

		super.onCreate(savedInstanceState);
		}

	@Override
	protected ArrayList<String> getFilterList(boolean applyConstraint)
		{
		ArrayList<String> result = super.getFilterList(applyConstraint);
		// With applyConstraint false the superclass list is returned unchanged; with a null
		// clientId no client clause is added, so rows of all clients stay in.
		if(!applyConstraint)
			return result;

		if(clientId == null)
			return result;

		// A distinct payer widens the clause: clientId "K1" and payerId "P1" give idklienta IN
		// ('K1', 'P1'), while a null payer or one equal to "K1" gives idklienta = 'K1'.
		// sqlEscapeString adds the quotes and doubles any inner quotes.
		if(payerId != null && !payerId.equals(clientId))
			{
			String selection = String.format("idklienta IN (%s, %s)",
			DatabaseUtils.sqlEscapeString(clientId), DatabaseUtils.sqlEscapeString(payerId));
			result.add(selection);
			}
		else
			{
			String selection = "idklienta = " + DatabaseUtils.sqlEscapeString(clientId);
			result.add(selection);
			}

		return result;
		}

	@Override
	public void onDialogShown(android.support.v4.app.DialogFragment dialog)
		{
		switch(dialog.getTag())
			{
			case "dialog:printParamsAccounts":
				{
				PrintCopiesDialog copiesDialog = (PrintCopiesDialog) dialog;
				copiesDialog.setTitle(R.string.title_print);
				copiesDialog.setCloseable(true);
				// Setting this fragment as the callback is what routes the dialog's buttons to
				// onButtonClick.
				copiesDialog.setCallback(this);
				}
			break;
			default:
				super.onDialogShown(dialog);
			}
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		// A tap only goes to the selection helper; no details screen is opened from this list.
		selectionHelper.handleHolderClick(view);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		if(item.getItemId() != R.id.menu_item_print)
			return super.onOptionsItemSelected(item);

		showGroupFiltersDialog();

		return true;
		}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int which)
		{
		switch(dialog.getTag())
			{
			case "dialog:printParamsAccounts":
				{
				// Any button other than positive closes the dialog without printing.
				if(which != DialogInterface.BUTTON_POSITIVE)
					{
					dialog.dismiss();
					return;
					}

				Bundle args = dialog.getArguments();

				long rowId = args.getLong("id");

				PrintCopiesDialog printDialog = (PrintCopiesDialog) dialog;
				int copies = printDialog.getCopies();

				dialog.dismiss();

				// A running selection action mode is ended before printing starts.
				android.support.v7.view.ActionMode mode = selectionHelper.getActionMode();
				if(null != mode)
					mode.finish();

				sendToPrinter(rowId, copies);
				}
			break;
			default:
				super.onButtonClick(dialog, which);
			}
		}

	private void sendToPrinter(long rowId, int copies)
		{
		ParcelableLong printable = new ParcelableLong(rowId);

		android.support.v4.app.FragmentManager fm = getFragmentManager();
		// The headless PrintFragment is added only when none with this tag exists, so repeated
		// prints share one instance.
		if(fm.findFragmentByTag("fragment:printing-service") == null)
			{
			PrintFragment fragment = new PrintFragment();

			android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(fragment, "fragment:printing-service");
			transaction.commit();
			}

		// analytics
		Bundle params = new Bundle(1);
		params.putInt("copies", copies);

		Analytics analytics = Analytics.getInstance();
		analytics.logEvent("client_accounts_print", params);

		// The job goes to PrintingService with the main printer type, a title, the copy count and
		// the client's rowid wrapped as a ParcelableLong.
		Intent intent = new Intent("esale.intent.action.printer.PRINT", null, getContext(), PrintingService.class);
		intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN)
		.putExtra("esale.intent.extra.JOB_TITLE", getString(R.string.print_account_list_title))
		.putExtra("esale.intent.extra.COPIES", copies)
		.putExtra("esale.intent.extra.PRINTABLE", printable);

		getContext().startService(intent);
		}
	}
