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

/**
 * Accounts list for one client, widened to the payer's rows when the payer differs. The filter
 * panel is off, and the menu adds printing of the client's account list.
 */
public final class ClientAccountsFragment extends AccountsFragment
	{
	private String clientId;
	private String payerId;

	/**
	 * The checks run in order and each ends with a snackbar: main printer, then license type, then
	 * whether the client has any rows. Only after all pass does the copies dialog open, with the
	 * client's rowid under "id". onButtonClick reads that value back.
	 */
	private void showGroupFiltersDialog()
		{
		if(!contentManager.isInterfaceSet(PrinterType.MAIN))
			{
			Snackbar.a(rootView, R.string.toast_no_printer, Snackbar.LENGTH_LONG).f();
			return;
			}

		int licenseType = LicenseManager.getInstance().getLicenseType();
		if(licenseType == 'L' || licenseType == 'S')
			{
			Snackbar.a(rootView, R.string.toast_license_limited, Snackbar.LENGTH_LONG).f();
			return;
			}

		// This count covers clientId only, so a client with no rows of its own is refused even
		// when the payer has some.
		String sql = "SELECT count(*) FROM rozrachunki WHERE idklienta = ?";
		if(data.AppDatabase.getInstance().queryInt(sql, new Object[] { clientId}) <= 0)
			{
			Snackbar.a(rootView, R.string.toast_no_accounts, Snackbar.LENGTH_LONG).f();
			return;
			}

		sql = "SELECT rowid FROM klienci WHERE id = ?";
		long clientRowId = data.AppDatabase.getInstance().queryLong(sql, new Object[] { clientId});

		Bundle args = new Bundle(1);
		args.putLong("id", clientRowId);

		PrintCopiesDialog dialog = new PrintCopiesDialog();
		dialog.k(args);
		dialog.a(j(), "dialog:printParamsAccounts");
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
		item.setEnabled(contentManager.isInterfaceSet(PrinterType.MAIN));
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// These are read before super.onCreate, so clientId and payerId are already set while the
		// base onCreate runs.
		Bundle args = i();
		if(args != null)
			{
			clientId = args.getString("esale:CLIENT_ID");
			payerId = args.getString("esale:PAYER_ID");
			}

		super.onCreate(savedInstanceState);
		}

	@Override
	protected ArrayList<String> buildSelection(boolean applyConstraint)
		{
		ArrayList<String> result = super.buildSelection(applyConstraint);
		if(!applyConstraint)
			return result;

		// Without a client id no idklienta clause is added, and the list is not narrowed to any
		// client.
		if(clientId == null)
			return result;

		// For example, clientId "A" and payerId "B" give idklienta IN ('A', 'B'). sqlEscapeString
		// quotes both values.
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
	public void onDialogShown(android.support.v4.b.m_2 dialog)
		{
		switch(dialog.C())
			{
			// This tag must match the one passed when the copies dialog was shown.
			case "dialog:printParamsAccounts":
				{
				PrintCopiesDialog copiesDialog = (PrintCopiesDialog) dialog;
				copiesDialog.setTitle(R.string.title_print);
				copiesDialog.setCloseable(true);
				copiesDialog.setCallback(this);
				}
			break;
			default:
				super.onDialogShown(dialog);
			}
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.d0 view)
		{
		selectionHelper.a(view);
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
	public void onButtonClick(android.support.v4.b.m_2 dialog, int which)
		{
		switch(dialog.C())
			{
			case "dialog:printParamsAccounts":
				{
				// Any button other than positive ends here without printing.
				if(which != DialogInterface.BUTTON_POSITIVE)
					{
					dialog.j0();
					return;
					}

				Bundle args = dialog.i();

				long rowId = args.getLong("id");

				PrintCopiesDialog printDialog = (PrintCopiesDialog) dialog;
				int copies = printDialog.getCopies();

				dialog.j0();

				b.a.a.f.b_2 mode = selectionHelper.a();
				if(null != mode)
					mode.a();

				sendToPrinter(rowId, copies);
				}
			break;
			default:
				super.onButtonClick(dialog, which);
			}
		}

	/**
	 * PrintFragment is added under its tag only if it is not already there. Every call then logs
	 * the copy count and starts PrintingService with the main printer, the title, the copies and
	 * the client rowid.
	 */
	private void sendToPrinter(long rowId, int copies)
		{
		ParcelableLong printable = new ParcelableLong(rowId);

		android.support.v4.b.s fm = j();
		if(fm.a("fragment:printing-service") == null)
			{
			PrintFragment fragment = new PrintFragment();

			android.support.v4.b.y transaction = fm.a();
			transaction.a(fragment, "fragment:printing-service");
			transaction.c();
			}

		// analytics
		Bundle params = new Bundle(1);
		params.putInt("copies", copies);

		Analytics menu = Analytics.getInstance();
		menu.logEvent("client_accounts_print", params);

		Intent intent = new Intent("esale.intent.action.printer.PRINT", null, k(), PrintingService.class);
		intent.putExtra("esale.intent.extra.PRINTER_TYPE", PrinterType.MAIN)
		.putExtra("esale.intent.extra.JOB_TITLE", b(R.string.print_account_list_title))
		.putExtra("esale.intent.extra.COPIES", copies)
		.putExtra("esale.intent.extra.PRINTABLE", printable);

		k().startService(intent);
		}
	}
