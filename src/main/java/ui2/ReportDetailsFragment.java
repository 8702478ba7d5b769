/*
 * Lists rows from the repozytorium table spec, loaded by a DocumentCursorLoader filtered with a
 * report, and lets the user print that report. onCreate takes the report from the esale:OBJECT
 * argument and sets up the database, settings and a cursor adapter; onCreateView wires the list
 * and starts loader 0, and onLoadFinished hands the cursor to the adapter and toggles the empty
 * and progress views. The print menu item opens a copies dialog only when a main printer interface
 * is configured; a positive answer logs an analytics event and starts PrintingService with the
 * report as the printable.
 */
package ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.LinearLayout;

import com.mayer.esale2.R;

import java.util.Date;

import app.adapter.CursorListAdapter;
import app.util.Analytics;
import app.util.DateFormats;
import content.DocumentCursorLoader;
import content.SettingsStore;
import data.AppDatabase;
import data.ReportRow;
import data.TableSpec;
import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;
import ui.dialog.DialogListener;
import ui.dialog.PrintCopiesDialog;
import widget.HeaderItemDecoration;

public final class ReportDetailsFragment extends BaseListFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, DialogListener
{
    private CursorListAdapter adapter;
    private AppDatabase database;
    private ReportRow report;
    private SettingsStore settings;
    private TableSpec repository;

    private void showPrintDialog()
    {
        // The same check drives the menu item's enabled state in onPrepareOptionsMenu; here it
        // also shows a snackbar instead of the dialog when no main printer is set.
        if (settings.isInterfaceSet(PrinterType.MAIN))
        {
            final PrintCopiesDialog printDialog = new PrintCopiesDialog();
            printDialog.show(getChildFragmentManager(), "dialog:printParams");
        }
        else
        {
            Snackbar.make(recyclerView, R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        final MenuItem printItem = menu.findItem(R.id.menu_item_print);
        // Greys out Print when no main printer interface is set; findItem relies on
        // reports_details_menu, inflated in onCreateOptionsMenu, containing menu_item_print.
        printItem.setEnabled(settings.isInterfaceSet(PrinterType.MAIN));
    }

    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        setHasOptionsMenu(true);

        database = AppDatabase.getInstance();
        database.openDefault(getContext());
        settings = new SettingsStore(getContext());
        repository = settings.forTable("repozytorium");
        // The adapter starts without a cursor and uses the column list of the repozytorium spec;
        // rows arrive later through swapCursor in onLoadFinished.
        adapter = new CursorListAdapter(null, repository.columns, 0);

        final Bundle args = getArguments();

        boolean hasReport = false;

        if (args != null)
        {
            hasReport = args.containsKey("esale:OBJECT");
        }

        if (hasReport)
        {
            report = args.getParcelable("esale:OBJECT");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = getContext();

        emptyView.setText(R.string.empty_documents);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_description_96dp, 0, 0);
        recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_report_item));
        recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, LinearLayout.VERTICAL));
        recyclerView.setAdapter(adapter);
        progressView.setVisibility(View.VISIBLE);

        // initLoader with id 0 reuses a loader that already exists under that id, so a recreated
        // view gets the last cursor again instead of a new query; the callbacks go to this
        // fragment.
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.reports_details_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        switch (id)
        {
            case R.id.menu_item_print:
                showPrintDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        DocumentCursorLoader loader = new DocumentCursorLoader(getContext());
        // Both the table spec and the report are set in onCreate, which runs before onCreateView
        // starts this loader; without the argument the filter is null.
        loader.setTable(repository);
        loader.setFilter(report);

        return loader;
    }

	@Override
    public void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor data)
    {
        if (emptyView != null)
        {
            // The empty view shows for a null cursor or one with no rows, so a count of 0 gives
            // VISIBLE and 3 gives INVISIBLE; the null checks cover the view fields not being set
            // when the callback arrives.
            emptyView.setVisibility(((data == null) || (data.getCount() <= 0)) ? View.VISIBLE : View.INVISIBLE);
        }

        adapter.swapCursor(data);

        if (progressView != null)
        {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

	@Override
    public void onLoaderReset(final android.support.v4.content.Loader<Cursor> loader)
    {
        // Dropping the cursor here stops the adapter from reading one the loader is about to
        // close.
        adapter.swapCursor(null);
    }

	@Override
    public void onItemClick2(final android.support.v4.app.DialogFragment adapter, final AdapterView<?> parent, final View view, final int position, final long id)
    {

    }

    @Override
    public void onDialogShown(final android.support.v4.app.DialogFragment dialog)
    {
        final String dialogTag = dialog.getTag();

        // The title, the callback and setCloseable(true) are set every time the dialog is shown, so button
        // clicks reach this fragment.
        switch (dialogTag)
        {
            case "dialog:printParams":
                PrintCopiesDialog printDialog = (PrintCopiesDialog) dialog;
                printDialog.setTitle(R.string.title_print);
                printDialog.setCloseable(true);
                printDialog.setCallback(this);
        }
    }

    @Override
    public void onButtonClick(final android.support.v4.app.DialogFragment dialog, final int which)
    {
        final String dialogTag = dialog.getTag();

        switch (dialogTag)
        {
            case "dialog:printParams":
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    // Both buttons dismiss the dialog; only the positive one reads the chosen
                    // printer and copy count and starts printing.
                    dialog.dismiss();
                    
                    PrintCopiesDialog printDialog = (PrintCopiesDialog) dialog;
                    PrinterType printer = printDialog.getSelectedPrinter();
                    int copies = printDialog.getCopies();

                    Bundle analyticsParams = new Bundle(2);
                    analyticsParams.putString("printer_type", String.valueOf(printer));
                    analyticsParams.putInt("copies", copies);

                    // The event carries the printer type as text and the copy count, and is logged
                    // before the print service is started.
                    Analytics.getInstance().logEvent("report_details_print", analyticsParams);

                    startPrintService(printer, copies);
                }
                else
                {
                    dialog.dismiss();
                }
        }
    }

    private void startPrintService(final PrinterType printer, final int copies)
    {
        final android.support.v4.app.FragmentManager manager = getChildFragmentManager();
        // The headless PrintFragment is looked up by its tag so repeated prints add it only once,
        // while the print intent below is sent every time.
        boolean serviceStarted = manager.findFragmentByTag("fragment:printing-service") != null;

        if (!serviceStarted)
        {
            PrintFragment fragment = new PrintFragment();
            android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(fragment, "fragment:printing-service");
            // commitAllowingStateLoss lets the add go through even after the fragment's state has
            // been saved, where commit would throw.
            transaction.commitAllowingStateLoss();
        }

        // The job title puts today's date, formatted as day/month/year, into the
        // reports_report_detailed string.
        final String title = getString(R.string.reports_report_detailed, new Object[] {DateFormats.formatDate(new Date(), "dd/MM/yyyy")});
        final Intent intent = new Intent("esale.intent.action.printer.PRINT", null, getContext(), PrintingService.class);
        // The report read in onCreate is sent as the printable together with the printer and copy
        // count; if no argument was given it travels as null.
        intent.putExtra("esale.intent.extra.JOB_TITLE", title).putExtra("esale.intent.extra.PRINTER_TYPE", printer).putExtra("esale.intent.extra.COPIES", copies).putExtra("esale.intent.extra.PRINTABLE", report);
        getContext().startService(intent);
    }

    @Override
    public boolean canHandleItem(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        return false;
    }

    // do nothing
    @Override
    public void onItemHandled(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder)
    {
        
    }
}
