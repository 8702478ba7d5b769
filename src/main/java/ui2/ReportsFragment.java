/*
 * Shows a sales report (a Payment) for a chosen date range. The report is loaded by a ReportLoader
 * through the support LoaderManager, always under loader id 0. The options menu picks a preset
 * period (today, week, month, year) computed with Calendar, or a custom range entered through two
 * chained DateTimePickerDialogs, start then end. Each change rebuilds period, retitles the period
 * menu item and restarts the loader. Child dialogs are shown under a tag, configured in
 * onDialogShown and answered in onButtonClick, both dispatching on that tag. Reset and print each
 * go through a confirmation dialog, and tapping a row opens its details in place or in a host
 * activity.
 */
package ui2;

import activities.FragmentHostActivity;

import app.adapter.ReportAdapter;

import android.content.Context;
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
import android.widget.AdapterView;

import com.mayer.esale2.R;

import content.ProfileSettings;
import content.ReportLoader;
import content.SettingsStore;

import data.AppDatabase;
import data.DateRange;
import data.Payment;
import data.ReportRow;

import ui.dialog.DateTimePickerDialog;
import ui.dialog.DialogListener;
import ui.dialog.PrintCopiesDialog;
import ui.dialog.RandomNumberDialog;

import java.util.Calendar;
import java.util.Date;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;

import app.util.Analytics;
import app.util.DateFormats;
import app.util.FileLogger;

import widget.HeaderItemDecoration;

/**
 * Implements LoaderCallbacks so loaded reports arrive here, and DialogListener so every child
 * dialog reports back here, told apart by its tag.
 */
public final class ReportsFragment extends BaseListFragment
		implements android.support.v4.app.LoaderManager.LoaderCallbacks<Payment>, DialogListener
{
	/**
	 * These tags are also the switch keys in onDialogShown and onButtonClick, so they must stay
	 * distinct strings.
	 */
	private static final String DIALOG_TAG_START_DATE = "dialog:startDate";
	private static final String DIALOG_TAG_END_DATE = "dialog:endDate";
	private static final String DIALOG_TAG_RESET_REPORTS = "dialog:resetReports";
	private static final String DIALOG_TAG_PRINT_PARAMS = "dialog:printParams";
	/**
	 * Looked up before opening details so a second details fragment is never stacked on the first.
	 */
	private static final String FRAGMENT_TAG_REPORT_DETAILS = "fragment:report-details";

	/**
	 * Bundle key that carries the DateRange into onCreateLoader.
	 */
	private static final String ARG_PERIOD = "period";

	private static final String STATE_REPORT = "esale:report";
	private static final String STATE_PERIOD = "esale:period";
	private static final String STATE_SELECTED_PERIOD = "esale:selectedPeriod";

	/**
	 * Menu id of the checked period item, restored so onCreateOptionsMenu re-checks the same item
	 * after recreation.
	 */
	private int selectedPeriodId;
	/**
	 * Current range: shown as the period menu title and passed to each loader start.
	 */
	private DateRange period;

	/**
	 * Last loaded report; this is what startPrinting hands to the printing service.
	 */
	private Payment report;
	/**
	 * Set in onCreateOptionsMenu; selectPeriod and the end-date handler retitle it, so both expect
	 * the menu to exist already.
	 */
	private MenuItem periodMenuItem;
	private ReportAdapter reportAdapter;

	private AppDatabase database;
	private SettingsStore printerAvailability;
	private ProfileSettings printerInfo;

	private boolean twoPane;

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);

		// Two-pane mode is decided only by whether the activity layout has a secondary content
		// container.
		twoPane = getActivity().findViewById(R.id.content_secondary) != null;
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		// Restores the saved state, falling back to Today when no period id was stored.
		if(savedState != null)
		{
			report = savedState.getParcelable(STATE_REPORT);
			period = savedState.getParcelable(STATE_PERIOD);
			selectedPeriodId = savedState.getInt(STATE_SELECTED_PERIOD, R.id.menu_item_period_today);
		}
		else
		{
			// On a fresh start the no-argument DateRange is used and Today is marked checked,
			// matching the range the loader gets first.
			period = new DateRange();
			selectedPeriodId = R.id.menu_item_period_today;
		}

		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		printerInfo = new ProfileSettings(getContext());
		printerAvailability = new SettingsStore(getContext());

		super.onCreate(savedState);

		setHasOptionsMenu(true);

		// Starts with no report; onLoadFinished fills it. The listener routes row taps to
		// onItemHandled.
		reportAdapter = new ReportAdapter(null);
		reportAdapter.setListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable(STATE_REPORT, report);
		outState.putParcelable(STATE_PERIOD, period);
		outState.putInt(STATE_SELECTED_PERIOD, selectedPeriodId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		final Context context = getContext();

		emptyView.setText(R.string.empty_reports);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_chart_bar_96dp, 0, 0);

		recyclerView.addItemDecoration(new HeaderItemDecoration(context, R.layout.header_report));
		recyclerView.addItemDecoration(new android.support.v7.widget.DividerItemDecoration(context, android.support.v7.widget.DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(reportAdapter);

		// Progress stays visible until onLoadFinished hides it.
		progressView.setVisibility(View.VISIBLE);

		Bundle args = new Bundle(1);
		args.putParcelable(ARG_PERIOD, period);
		// initLoader reuses an existing loader with id 0 and ignores these args in that case, so a
		// recreated view keeps the running load.
		getLoaderManager().initLoader(0, args, this);

		return fragmentView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Printing is only possible when a main or fiscal printer interface is configured;
		// printReport repeats the same check.
		menu.findItem(R.id.menu_item_print).setEnabled(
				printerAvailability.isInterfaceSet(PrinterType.MAIN)
						|| printerAvailability.isInterfaceSet(PrinterType.FISCAL));
	}

	@Override
	public boolean canHandleItem(RecyclerView view, RecyclerView.ViewHolder holder)
	{
		return false;
	}

	@Override
	public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder holder)
	{
		// getAdapterPosition can be -1 for a row being removed; openReportDetails ignores negative
		// positions.
		int position = holder.getAdapterPosition();
		openReportDetails(position);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.reports_menu, menu);

		periodMenuItem = menu.findItem(R.id.menu_item_period_format);
		periodMenuItem.setTitle(period.toString());

		// selectedPeriodId must be an item of reports_menu, otherwise findItem returns null here.
		MenuItem menuItem = menu.findItem(selectedPeriodId);
		menuItem.setChecked(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;
		switch(item.getItemId())
		{
			// Custom always reopens the picker, even when already checked, so a new range can be
			// entered.
			case R.id.menu_item_period_custom:
				item.setChecked(true);
				selectPeriod(item.getItemId());
				break;

			case R.id.menu_item_period_today:
			case R.id.menu_item_period_week:
			case R.id.menu_item_period_month:
			case R.id.menu_item_period_year:
				// Presets only reload when switching to a different one; tapping the checked
				// preset does nothing.
				if(!item.isChecked())
				{
					item.setChecked(true);
					selectPeriod(item.getItemId());
				}
				break;

			case R.id.menu_item_reset:
				resetReports();
				break;

			case R.id.menu_item_print:
				printReport();
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}

		return consumed;
	}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void onDialogShown(android.support.v4.app.DialogFragment dialog)
	{
		// Title, dates and listener are applied here each time a dialog is shown, not when it is
		// created.
		switch(dialog.getTag())
		{
			case DIALOG_TAG_START_DATE:
			{
				Date currentDate = period.getStartDate();
				Bundle bundle = dialog.getArguments();
				// When coming back from a cancelled end picker, the start picker shows the start
				// chosen before; otherwise it shows the current period start.
				Date startDate = bundle != null
						&& bundle.containsKey("startDate") ? (Date) bundle.getSerializable("startDate") :
						currentDate;

				DateTimePickerDialog dialog2 = (DateTimePickerDialog) dialog;
				dialog2.setTitle(R.string.title_select_period_start);
				dialog2.setDate(startDate);
				dialog2.setCloseable(true);
				dialog2.setListener(this);
				break;
			}

			case DIALOG_TAG_END_DATE:
			{
				Date currentDate = period.getEndDate();
				Bundle bundle = dialog.getArguments();
				// The end picker cannot go before the chosen start and opens on the current period
				// end.
				Date startDate = bundle != null
						&& bundle.containsKey("startDate") ? (Date) bundle.getSerializable("startDate") :
						null;

				DateTimePickerDialog dialog2 = (DateTimePickerDialog) dialog;
				dialog2.setTitle(R.string.title_select_period_end);
				dialog2.setMinDate(startDate);
				dialog2.setDate(currentDate);
				dialog2.setCloseable(true);
				dialog2.setListener(this);
				break;
			}

			case DIALOG_TAG_RESET_REPORTS:
			{
				RandomNumberDialog dialog2 = (RandomNumberDialog) dialog;
				dialog2.setTitle(R.string.title_report_reset);
				dialog2.setMessageRes(R.string.message_reset_report);
				dialog2.setCloseable(true);
				dialog2.setCallback(this);
				break;
			}

			case DIALOG_TAG_PRINT_PARAMS:
			{
				PrintCopiesDialog dialog2 = (PrintCopiesDialog) dialog;
				dialog2.setTitle(R.string.title_print);
				// The choice of a second printer is offered only when fiscal control is enabled.
				dialog2.setSecondaryPrinter(printerInfo.isFiscalControl());
				dialog2.setCloseable(true);
				dialog2.setCallback(this);
				break;
			}
		}
	}

	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment dialog, int buttonId)
	{
		switch(dialog.getTag())
		{
			case DIALOG_TAG_START_DATE:
				if(buttonId == DialogInterface.BUTTON_POSITIVE)
				{
					// The chosen start travels to the new end-date dialog in its arguments.
					Date startDate = ((DateTimePickerDialog) dialog).getDate();
					dialog.dismiss();

					Bundle arguments = new Bundle(1);
					arguments.putSerializable("startDate", startDate);

					DateTimePickerDialog dialog2 = new DateTimePickerDialog();
					dialog2.setArguments(arguments);
					dialog2.show(getChildFragmentManager(), DIALOG_TAG_END_DATE);
				}
				else
				{
					dialog.dismiss();
				}
				break;

			case DIALOG_TAG_END_DATE:
				if(buttonId == DialogInterface.BUTTON_POSITIVE)
				{
					Date endDate = ((DateTimePickerDialog) dialog).getDate();
					Date startDate = (Date) dialog.getArguments().getSerializable("startDate");

					// Keeps start before end: picking start on the 10th and end on the 3rd yields
					// the range 3rd to 10th.
					if(endDate.before(startDate))
					{
						Date temp = endDate;
						endDate = startDate;
						startDate = temp;
					}

					dialog.dismiss();
					// selectedPeriodId already holds the custom id from selectPeriod, so only the
					// range, title and data change here.
					period = new DateRange(startDate, endDate);

					periodMenuItem.setTitle(period.toString());
					loadReport(period);
				}
				else
				{
					// Go back to picking the start date
					dialog.dismiss();

					// Reuses the end dialog's arguments, which hold startDate, so the start picker
					// reopens on the earlier choice.
					DateTimePickerDialog dialog2 = new DateTimePickerDialog();
					dialog2.setArguments(dialog.getArguments());
					dialog2.show(getChildFragmentManager(), DIALOG_TAG_START_DATE);
				}
				break;

			case DIALOG_TAG_RESET_REPORTS:
				if(buttonId == DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();

					// Deletes every row of the repozytorium table, then signals that the table
					// changed.
					database.execute("DELETE FROM repozytorium", new Object[0]);
					database.notifyTableChanged("repozytorium");

					FileLogger.log("Reports reset; reason = USER_DECISION");
					Analytics.getInstance().logEvent("report_reset", (Bundle) null);

					Snackbar.make(recyclerView,
							R.string.toast_reports_reset, Snackbar.LENGTH_SHORT).show();
				}
				else
				{
					dialog.dismiss();
				}
				break;

			case DIALOG_TAG_PRINT_PARAMS:
				if(buttonId == DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();

					PrintCopiesDialog dialog2 = (PrintCopiesDialog) dialog;
					PrinterType selectedPrinter = dialog2.getSelectedPrinter();
					int numberOfCopies = dialog2.getCopies();
					// String.valueOf turns a null printer type into the text "null" rather than
					// throwing.
					startPrinting(selectedPrinter, numberOfCopies);

					Bundle eventBundle = new Bundle(2);
					eventBundle.putString("printer_type",
							String.valueOf(selectedPrinter));
					eventBundle.putInt("copies", numberOfCopies);
					Analytics.getInstance().logEvent("report_print", eventBundle);
				}
				else
				{
					dialog.dismiss();
				}
				break;
		}
	}

	@Override
	public android.support.v4.content.Loader<Payment> onCreateLoader(int id, Bundle extras)
	{
		// Missing extras or a missing period fall back to the no-argument DateRange.
		DateRange period = extras != null
				? (DateRange) extras.getParcelable(ARG_PERIOD) : null;

		if(period == null)
		{
			period = new DateRange();
		}

		ReportLoader loader = new ReportLoader(getContext());
		loader.setRange(period);

		return loader;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Payment> loader, Payment data)
	{
		// The view may already be gone when a load finishes. Empty state shows for a null report
		// or one with zero rows.
		if(emptyView != null)
		{
			emptyView.setVisibility(data != null && data.getRows().size() > 0
					? View.INVISIBLE : View.VISIBLE);
		}

		// Kept so printing and saved state use the report currently on screen.
		report = data;
		reportAdapter.setReport(data);

		if(progressView != null)
		{
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Payment> loader)
	{
		// Drops the reference to the report the reset loader held.
		report = null;
	}

	private void selectPeriod(int periodTypeId)
	{
		// Stored even for the custom case so the checked item survives recreation.
		selectedPeriodId = periodTypeId;

		if(periodTypeId != R.id.menu_item_period_custom)
		{
			// Both calendars start at the current moment; Today leaves them equal.
			Calendar startDate = Calendar.getInstance();
			Calendar endDate = (Calendar) startDate.clone();

			switch(periodTypeId)
			{
				case R.id.menu_item_period_today:
					break;

				case R.id.menu_item_period_week:
					// Both dates move to the first day of the current week, then the end moves
					// forward by the week's maximum day number minus one. With a Monday start and
					// a maximum of 7, that gives Monday to Sunday.
					startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
					endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek());
					endDate.add(Calendar.DATE, endDate.getMaximum(Calendar.DAY_OF_WEEK) - 1);
					break;

				case R.id.menu_item_period_year:
					// Year sets months to the first and last month, then falls through so the days
					// also span the whole month, giving the first day of the first month to the
					// last day of the last month.
					startDate.set(Calendar.MONTH, startDate.getActualMinimum(Calendar.MONTH));
					endDate.set(Calendar.MONTH, endDate.getActualMaximum(Calendar.MONTH));
					// fall through: the year also spans whole months

				case R.id.menu_item_period_month:
					startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
					// The actual maximum follows the month, e.g. 29 for February in a leap year.
					endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
					break;

				default:
					throw new IllegalArgumentException("Unknown period type: " + periodTypeId);
			}

			period = new DateRange(startDate, endDate);
			periodMenuItem.setTitle(period.toString());

			Bundle eventBundle = new Bundle(1);
			// Integer division truncates the range length to whole days.
			eventBundle.putLong("duration", period.getDurationMillis() / 24 / 60 / 60 / 1000);
			Analytics.getInstance().logEvent("report_period", eventBundle);

			loadReport(period);
		}
		else
		{
			// Avoids stacking a second start picker if one is already showing.
			if(getChildFragmentManager().findFragmentByTag(DIALOG_TAG_START_DATE) == null)
			{
				DateTimePickerDialog dialog = new DateTimePickerDialog();
				dialog.show(getChildFragmentManager(), DIALOG_TAG_START_DATE);
			}
		}
	}

	private void printReport()
	{
		if(!printerAvailability.isInterfaceSet(PrinterType.MAIN)
				&& !printerAvailability.isInterfaceSet(PrinterType.FISCAL))
		{
			// Shown instead of the dialog when neither printer interface is configured.
			Snackbar.make(recyclerView,
					R.string.toast_no_printer, Snackbar.LENGTH_LONG).show();
		}
		else
		{
			PrintCopiesDialog dialog = new PrintCopiesDialog();
			dialog.show(getChildFragmentManager(), DIALOG_TAG_PRINT_PARAMS);
		}
	}

	private void resetReports()
	{
		// Reset happens only after the positive button in onButtonClick.
		RandomNumberDialog dialog = new RandomNumberDialog();
		dialog.show(getChildFragmentManager(), DIALOG_TAG_RESET_REPORTS);
	}

	private void startPrinting(PrinterType printerType, int copies)
	{
		android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
		// A PrintFragment with no UI is added once under a fixed tag. commitAllowingStateLoss
		// avoids an exception if state was already saved.
		if(fragmentManager.findFragmentByTag("fragment:printing-service") == null)
		{
			PrintFragment fragment = new PrintFragment();

			android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(fragment, "fragment:printing-service");
			transaction.commitAllowingStateLoss();
		}

		// The job title uses today's date in dd/MM/yyyy form, not the report period.
		String jobTitle = getString(R.string.reports_report,
				DateFormats.formatDate(new Date(), "dd/MM/yyyy"));

		Intent startServiceIntent = new Intent("esale.intent.action.printer.PRINT", null,
				getContext(), PrintingService.class);

		startServiceIntent.putExtra("esale.intent.extra.JOB_TITLE", jobTitle)
				.putExtra("esale.intent.extra.PRINTER_TYPE", printerType)
				.putExtra("esale.intent.extra.COPIES", copies)
				.putExtra("esale.intent.extra.PRINTABLE", report);

		getContext().startService(startServiceIntent);
	}

	private void openReportDetails(int position)
	{
		// Ignores -1, the position reported for a row no longer in the adapter.
		if(position < 0)
		{
			return;
		}

		// Skips taps that arrive while not resumed or while details are already open.
		if(!isResumed()
				|| (getFragmentManager().findFragmentByTag(FRAGMENT_TAG_REPORT_DETAILS)) != null)
		{
			return;
		}

		ReportRow reportHeader = reportAdapter.getItem(position);

		Bundle eventBundle = new Bundle(1);
		eventBundle.putInt("report_type",
				reportHeader != null ? reportHeader.type : -1);
		Analytics.getInstance().logEvent("report_details", eventBundle);

		Bundle arguments = new Bundle(1);
		arguments.putParcelable("esale:OBJECT", reportHeader);

		// In two-pane mode details replace this fragment in its own container, and Back restores
		// the list. Otherwise a host activity gets the fragment class, tag, title, arguments and
		// this activity's intent as its parent.
		if(twoPane)
		{
			android.support.v4.app.Fragment fragment = new ReportDetailsFragment();
			fragment.setArguments(arguments);

			android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setBreadCrumbTitle(R.string.title_details_report);
			transaction.replace(getId(),
					fragment, FRAGMENT_TAG_REPORT_DETAILS);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		else
		{
			Intent startActivityIntent = new Intent(getContext(),
					FragmentHostActivity.class)
					.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",
							ReportDetailsFragment.class.getName())
					.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG",
							FRAGMENT_TAG_REPORT_DETAILS)
					.putExtra("com.mayer.esale2.extra.TITLE",
							R.string.title_details_report)
					.putExtra("com.mayer.esale2.extra.PARENT_INTENT",
							getActivity().getIntent())
					.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS",
							arguments);
			startActivity(startActivityIntent);
		}
	}

	private void loadReport(DateRange period)
	{
		// restartLoader drops the current loader and starts again with the new period, unlike the
		// initLoader call in onCreateView.
		progressView.setVisibility(View.VISIBLE);

		Bundle arguments = new Bundle(1);
		arguments.putParcelable(ARG_PERIOD, period);

		getLoaderManager().restartLoader(0, arguments, this);
	}
}
