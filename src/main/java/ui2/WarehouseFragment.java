/*
 * Lists warehouses from magazyny and, on a tap, starts a transaction document against the tapped
 * warehouse. onCreate finds the current warehouse's rowid and the document types allowed for the
 * license. openWarehouseDialog runs a chain of guards and then either opens TransactionActivity
 * directly for a single type or shows a ListDialog of types, whose choice comes back through
 * onItemClick2. The details action, shown only for a single selection, opens DetailsActivity
 * instead.
 */
package ui2;

import activities.DetailsActivity;
import activities.TransactionActivity;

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
import android.widget.AdapterView;

import com.mayer.esale2.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.adapter.StyledTextAdapter;
import app.util.LicenseManager;
import app.util.PromotionFactory;
import data.DocumentType;
import data.FilterSpec;
import ui.dialog.ListDialog;

public class WarehouseFragment extends FilterableListFragment
	{
	/**
	 * Types offered for new documents; filled in onCreate and passed to the type dialog through
	 * its arguments.
	 */
	protected ArrayList<DocumentType> documentTypes;
	/**
	 * Rowid of the warehouse named in konfig, or Long.MIN_VALUE when the join finds none; taps on
	 * this warehouse are refused.
	 */
	protected long currentWarehouseId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		emptyView.setText(R.string.empty_warehouses);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_storage_96dp, 0, 0);

		return rootView;
		}

	@Override
	public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
		super.onPrepareActionMode(mode, menu);

		int count = adapter.getSelectedCount();
		MenuItem item = menu.findItem(R.id.menu_item_details);
		item.setVisible(count == 1);

		return true;
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		String rowId = data.AppDatabase.getInstance().queryString("SELECT magazyny.rowid FROM magazyny INNER JOIN konfig ON magazyny.skrot = konfig.magid");
		currentWarehouseId = rowId != null?Long.parseLong(rowId):Long.MIN_VALUE;
		
		int licenseType = LicenseManager.getInstance().getLicenseType();
		// License type 'L' or 'S' takes its types from PromotionFactory unchanged; any other type
		// takes them from settings and filters them below.
		if(licenseType == 'L' || licenseType == 'S')
			{
			documentTypes = PromotionFactory.getDocumentTypes();
			}
		else
			{
			// keep warehouse document types only, without IN and LI
			documentTypes = settings.getDocumentTypes();
			documentTypes.remove(DocumentType.IN);
			documentTypes.remove(DocumentType.LI);

			for(Iterator<DocumentType> itr = documentTypes.iterator(); itr.hasNext();)
				{
				DocumentType type = itr.next();
				if(!type.isWarehouseType())
					itr.remove();
				}
			}
		}

	@Override
	protected FilterSpec[] getPredefinedFilters()
		{
		return new FilterSpec[] { new FilterSpec("magazyny", "blokada", "1", 0, 1, R.string.filter_MAGAZYNY_1)};
		}

	@Override
	public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
		super.onCreateActionMode(mode, menu);

		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.warehouses_context_menu, menu);

		return true;
		}

	@Override
	public void onItemHandled(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		// A tap the selection helper does not take marks the row as selected and goes to
		// openWarehouseDialog.
		if(selectionHelper.handleHolderClick(view))
			return;
		
		long rowId = view.getItemId();
		adapter.setSelectedId(rowId);

		openWarehouseDialog(rowId);		
		}

	@Override
	public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
		if(item.getItemId() != R.id.menu_item_details)
			return super.onActionItemClicked(mode, item);

		long rowId = adapter.getSelectedId();
		openDetails(rowId);
		mode.finish();

		return true;
		}

	private void openWarehouseDialog(long rowId)
		{
		if(rowId == Long.MIN_VALUE)
			return;
		
		if(!isAdded())
			return;
		
		android.support.v4.app.FragmentManager fm = getChildFragmentManager();		
		// An open type dialog blocks a second one, so quick repeated taps show it only once.
		if(fm.findFragmentByTag("dialog:transaction") != null)
			return;
		
		// Each guard stops on true, in this order: recovery dialog, creation lock, required
		// exchange, then no document types and the current warehouse, the last two with a
		// snackbar.
		if(showRecoveryDialog())
			return;
		else if(isDocumentCreationLocked())
			return;
		else if(isExchangeRequired())
			return;
		else if(documentTypes.isEmpty())
			{
			Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
			return;
			}
		else if(rowId == currentWarehouseId)
			{
			Snackbar.make(rootView, R.string.toast_warehouse_current, Snackbar.LENGTH_LONG).show();
			return;
			}

		String sql = "SELECT id FROM magazyny WHERE rowid = ?";
		// The dialog and the transaction take the warehouse's id column, not its rowid.
		String warehouseId = data.AppDatabase.getInstance().queryString(sql, rowId);

		// A single allowed type skips the dialog; with more, the types and the warehouse id travel
		// in the dialog arguments so onDialogShown and onItemClick2 can read them back.
		if(documentTypes.size() == 1)
			openTransaction(warehouseId, documentTypes.get(0));
		else
			{
			// show dialog to select document type			
			Bundle args = new Bundle(2);
			args.putString("warehouseId", warehouseId);
			args.putSerializable("types", documentTypes); // pass types

			ListDialog dialog = new ListDialog();
			dialog.setArguments(args);
			dialog.show(getChildFragmentManager(), "dialog:transaction");
			}
		}

	@SuppressWarnings("unchecked")
	@Override
	public void onDialogShown(android.support.v4.app.DialogFragment dialog)
		{
		switch(dialog.getTag())
			{
			case "dialog:transaction":
				{
				// pass document types to dialog adapter
				Bundle args = dialog.getArguments();
				// The adapter is built from the types stored in the arguments, and this fragment
				// is set as the listener so a pick reaches onItemClick2.
				ArrayList<DocumentType> types = (ArrayList<DocumentType>) args.getSerializable("types");

				StyledTextAdapter adapter = new StyledTextAdapter(R.layout.listitem_single, types, true);

				ListDialog listDialog = (ListDialog) dialog;
				listDialog.setTitle(R.string.title_select_doc_type);
				listDialog.setCloseable(true);
				listDialog.setListener(this);
				listDialog.setAdapter(adapter);
				}
			break;
			default:
				super.onDialogShown(dialog);
			}
		}

	private void openDetails(long rowId)
		{
		// Long.MIN_VALUE is taken as no row, and nothing starts unless the fragment is added;
		// details kind 5 is passed.
		if(rowId == Long.MIN_VALUE)
			return;
		
		if(!isAdded())
			return;
		
		Bundle bdl = new Bundle(1);
		bdl.putLong("esale:ID", rowId);

		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DETAILS", 5)
		.putExtra("com.mayer.esale2.extra.DATA", bdl);

		startActivity(intent);
		}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
		{
		switch(dialog.getTag())
			{
			case "dialog:transaction":
				{
				dialog.dismiss();
				// The chosen type is read from the dialog's adapter at the tapped position, and
				// the warehouse id from the arguments set in openWarehouseDialog.
				DocumentType type = (DocumentType) parent.getItemAtPosition(position);
				String warehouseId = dialog.getArguments().getString("warehouseId");

				openTransaction(warehouseId, type);
				}
			break;
			default:
				super.onItemClick2(dialog, parent, view, position, id);
			}
		}

	@Override
	public boolean canHandleItem(RecyclerView parent, RecyclerView.ViewHolder view)
		{
		// A long press is only handled when the selection helper accepts it, and the row is then
		// recorded for the details action.
		if(!selectionHelper.handleHolderLongClick(view))
			return false;
		
		long rowId = view.getItemId();
		adapter.setSelectedId(rowId);
		
		return true;
		}

	private void openTransaction(String warehouseId, DocumentType type)
		{
		Intent intent = new Intent(getContext(), TransactionActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", type)
		.putExtra("com.mayer.esale2.extra.ENTITY_ID", warehouseId);

		// The activity is started for a result with request code 1.
		startActivityForResult(intent, 1);
		}
	
	@Override
	protected String getTableName()
		{
		return "magazyny";
		}
	}
