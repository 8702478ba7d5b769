/*
 * Lists agenda entries from the plan table, narrowed to a chosen date period, and lets the user
 * carry them out, reset them or delete them. The period is kept twice: as a menu item id in
 * selectedPeriod and as a DateRange in period. applyPeriod or the two-step custom date picker sets
 * them, and getFilterList turns the range into SQL conditions before reloadCursor reruns the
 * query. A tap selects the row and opens a realize or edit dialog, whose positive button calls
 * realizeTask to start a document, the client creator, the camera, a contact app or the summary
 * dialog. Each dialog is found by its tag: onDialogShown configures it, and onButtonClick or
 * onItemClick2 acts on the answer.
 */
package ui2;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.StyledTextAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

import android.support.v7.view.ActionMode;

import com.mayer.esale2.R;

import content.IntentFactory;
import content.ReminderScheduler;

import data.DateRange;
import data.DocumentType;
import data.FilterSpec;
import data.Task;

import ui.dialog.DateTimePickerDialog;
import ui.dialog.ListDialog;
import ui.dialog.MessageDialog;
import ui.dialog.RealizeDialog;
import ui.dialog.SummaryDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import app.util.ConversionUtils;
import app.util.DateChangeReceiver;
import app.util.DateFormats;
import app.util.FileLogger;
import app.util.LicenseManager;

import widget.SwipeActions;

public final class AgendaFragment extends FilterableListFragment implements DateChangeReceiver.DateChangeListener2, SwipeActions.SelectionListener {
	
	/**
	 * Document types the user may start from an agenda entry. They come from settings and are
	 * narrowed by license type in onCreate; showTransactionDialog checks requests against this
	 * list.
	 */
	private ArrayList<DocumentType> documentTypes;
	
	/**
	 * Swipe handler for list rows, built in onCreate and attached in onCreateView. It is turned
	 * off while an action mode is open.
	 */
	private SwipeActions swipeActions;
	
	/**
	 * Menu item that shows the current period as text. It is set in onCreateOptionsMenu, and
	 * applyPeriod and the end-date dialog dereference it, so it must exist before they run.
	 */
	private MenuItem periodMenuItem;
	
	private DateChangeReceiver periodReceiver;
	
	/**
	 * Date range used to filter the list. It is never null after onCreate, and it equals
	 * DateRange.ALL_TIME when no period is applied.
	 */
	private DateRange period;
	
	/**
	 * Menu item id of the chosen period option. It is saved across recreation and marked checked
	 * when the menu is built.
	 */
	private int selectedPeriod;
	
	@Override
	protected String getTableName() {
		// Names the table that every query in this class reads and writes.
		return "plan";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View view = super.onCreateView(inflater, container, savedState);
		emptyView.setText(R.string.empty_agenda);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_calendar_clock_96dp, 0, 0);
		
		// swipeActions already exists here because onCreate runs before onCreateView.
		new ItemTouchHelper(swipeActions).attachToRecyclerView(recyclerView);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		// period and selectedPeriod are set before super.onCreate because getFilterList dereferences
		// period, so it must be non-null once any filter is built.
		if (savedState != null) {
			period = savedState.getParcelable("esale:period");
			selectedPeriod = savedState.getInt("esale:selectedPeriod", R.id.menu_item_period_today);
		} else {
			period = new DateRange();
			selectedPeriod = R.id.menu_item_period_today;
		}
		super.onCreate(savedState);
		
		// retainAll narrows this list in place. License types other than the two listed keep every
		// configured document type.
		documentTypes = settings.getDocumentTypes();
		// Limit the document types to those allowed by the license type
		switch (LicenseManager.getInstance().getLicenseType()) {
			case 76:
				documentTypes.retainAll(Collections.singletonList(DocumentType.ZA));
				break;
			case 83:
				documentTypes.retainAll(Arrays.asList(DocumentType.ZA, DocumentType.KP, DocumentType.KPS, DocumentType.KW, DocumentType.KWS, DocumentType.WIZ));
				break;
		}
		
		// Only left swipes are handled. Action slot 0 gets the red background and delete icon, and
		// a completed swipe reaches onSwipe.
		swipeActions = new SwipeActions(getContext(), this, ItemTouchHelper.LEFT);
		swipeActions.setBackgroundColor(0, R.color.google_red);
		swipeActions.setIcon(0, R.drawable.ic_delete);
		
		periodReceiver = new DateChangeReceiver(this);
		// Registered here and unregistered in onDestroy. Keep the pair symmetrical, since unregistering a
		// receiver that isn't registered throws IllegalArgumentException.
		getContext().registerReceiver(periodReceiver, periodReceiver.filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().unregisterReceiver(periodReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate, or the period falls back to today after
		// recreation.
		outState.putParcelable("esale:period", period);
		outState.putInt("esale:selectedPeriod", selectedPeriod);
	}
	
	@Override
	protected FilterSpec[] getPredefinedFilters() {
		return new FilterSpec[] {
			new FilterSpec("plan", "status", "1", 0, 1, R.string.filter_PLAN_1),
			new FilterSpec("plan", "status", "1", 1, 1, R.string.filter_PLAN_2)
		};
	}
	
	@Override
	protected ArrayList<String> getFilterList(boolean appendSortBy) {
		ArrayList<String> filterList = super.getFilterList(appendSortBy);
		if (!appendSortBy) {
			return filterList;
		}
		// The two clauses keep entries whose span overlaps the period. An entry is kept if it
		// starts no later than the end of the period's last day and ends no earlier than the start
		// of its first day. A NULL bound counts as open. For example, with a period covering days
		// D to D+6, an entry running from D-3 to D is kept, and one ending on D-1 is dropped. Only
		// the date part of each bound is used, so the time of day stored in the range does not
		// matter.
		if (!period.equals(DateRange.ALL_TIME)) {
			filterList.add("datarozpoczecia IS NULL OR datarozpoczecia <= '" + DateFormats.formatDate(period.getEndDate(), "yyyy-MM-dd") + " 23:59:59'");
			filterList.add("datazakonczenia IS NULL OR datazakonczenia >= '" + DateFormats.formatDate(period.getStartDate(), "yyyy-MM-dd") + " 00:00:00'");
		}
		return filterList;
	}
	
	@Override
	public void refresh() {
		// Recomputes only the period types that are relative to the current day, so they follow a
		// date change. The unspecified and custom choices fall through untouched, which keeps a
		// range the user picked by hand.
		switch (selectedPeriod) {
			case R.id.menu_item_period_today:
			case R.id.menu_item_period_tomorrow:
			case R.id.menu_item_period_week:
			case R.id.menu_item_period_month:
				applyPeriod(selectedPeriod);
				break;
			case R.id.menu_item_period_next_week:
				applyPeriod(selectedPeriod);
				break;
		}
	}
	
	/**
	 * Rows for which the status check against 2 reports true are skipped. Every other row is set
	 * to status -1, and datawykonania and uwagi are cleared. The log line queries the row after
	 * the update, which still works because the row is kept.
	 */
	private void reset(long... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		int count = 0;
		for (long id : ids) {
			if (db.existsQuery("SELECT status = ? FROM plan WHERE rowid = ?", 2, id)) {
				continue;
			}
			db.execute("UPDATE plan SET status = ?, datawykonania = NULL, uwagi = NULL WHERE rowid = ?", -1, id);
			FileLogger.log("Agenda reseted; taskId = " + db.queryString("SELECT idzadania FROM plan WHERE rowid = ?", id) + ", startDate = " + db.queryString("SELECT datarozpoczecia FROM plan WHERE rowid = ?", id) + ", endDate = " + db.queryString("SELECT datazakonczenia FROM plan WHERE rowid = ?", id));
			++count;
		}
		// notifyRowsChanged gets the full id array, including skipped ids. The snackbar is shown
		// even when count is 0, with the zero plural.
		if (count > 0) {
			db.notifyRowsChanged("plan", ids);
		}
		Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_agenda_reset, count, count), Snackbar.LENGTH_SHORT).show();
	}
	
	/**
	 * Deletes only rows whose status is -1. Any row for which the status != -1 check reports true
	 * is skipped.
	 */
	private void removeAgenda(long... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		Context context = getContext();
		String databaseName = db.getDatabaseName();
		int count = 0;
		for (long id : ids) {
			if (db.existsQuery("SELECT status != ? FROM plan WHERE rowid = ?", -1, id)) {
				continue;
			}
			// The three values are read before the delete so the log line can still report them
			// once the row is gone.
			String taskId = db.queryString("SELECT idzadania FROM plan WHERE rowid = ?", id);
			String startDate = db.queryString("SELECT datarozpoczecia FROM plan WHERE rowid = ?", id);
			String endDate = db.queryString("SELECT datazakonczenia FROM plan WHERE rowid = ?", id);
			// The reminder is cancelled and the row counted only when deletePlanEntry reports
			// success.
			if (db.deletePlanEntry(id)) {
				ReminderScheduler.deleteReminder(context, databaseName, id);
				FileLogger.log("Agenda removed; taskId = " + taskId + ", startDate = " + startDate + ", endDate = " + endDate);
				++count;
			}
		}
		if (count > 0) {
			db.notifyRowsChanged("plan", ids);
		}
		Snackbar.make(rootView, getResources().getQuantityString(R.plurals.toast_agenda_removed, count, count), Snackbar.LENGTH_SHORT).show();
	}
	
	private void openTransactionActivity(String clientId, DocumentType documentType) {
		Intent intent = new Intent(getContext(), TransactionActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE", documentType).putExtra("com.mayer.esale2.extra.ENTITY_ID", clientId);
		// Request code 1 comes back in onActivityResult, which marks the selected entry done when
		// the result is RESULT_OK.
		startActivityForResult(intent, 1);
	}
	
	private void openDetails(long id) {
		// Long.MIN_VALUE is rejected as an id, and so is any call while the fragment is not
		// resumed, which avoids starting an activity from a paused fragment.
		if (id == Long.MIN_VALUE) return;
		if (!isResumed()) return;
		
		Bundle data = new Bundle(1);
		data.putLong("esale:ID", id);
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale2.extra.DETAILS", 0).putExtra("com.mayer.esale2.extra.DATA", data);
		startActivity(intent);
	}
	
	private void showTransactionDialog(String clientId, DocumentType documentType) {
		// The tag lookup prevents stacking a second picker on repeated taps. The remaining checks
		// block starting a document while a recovery is pending, creation is locked or an exchange
		// is due.
		if (getChildFragmentManager().findFragmentByTag("dialog:transaction") != null) return;
		if (showRecoveryDialog()) return;
		if (isDocumentCreationLocked()) return;
		if (isExchangeRequired()) return;
		
		if (documentType != null && !documentTypes.contains(documentType)) {
			Snackbar.make(rootView, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
			return;
		}
		
		// An explicit type is already checked against documentTypes. Without one, a single allowed
		// type skips the picker, and the user's choice from the list arrives in onItemClick2.
		if (documentType != null || documentTypes.size() == 1) {
			// When documentType is null, the list has exactly one element here, so get(0) is that
			// single allowed type.
			documentType = (documentType != null) ? documentType : documentTypes.get(0);
			openTransactionActivity(clientId, documentType);
		} else {
			Bundle data = new Bundle(2);
			data.putString("clientId", clientId);
			// The type list goes into the dialog arguments so that onDialogShown can rebuild the
			// adapter from them, and onItemClick2 reads clientId back.
			data.putSerializable("types", documentTypes);
			ListDialog dialog = new ListDialog();
			dialog.setArguments(data);
			dialog.show(getChildFragmentManager(), "dialog:transaction");
		}
	}
	
	/**
	 * Picks a contact channel by taskType: 1 dials the client's telefon, 2 emails the client's
	 * email address, and 3 texts the telefon number. Each intent is started only if some app can
	 * resolve it, and when none can, nothing happens. Any other value, including 0 from an
	 * unparsable parametry, goes straight to the summary dialog for the selected row. Request code
	 * 102 brings the summary dialog up after the user returns.
	 */
	private void contactClient(String clientId, int taskType) {
		switch (taskType) {
			case 1: {
				Intent intent = IntentFactory.createDialIntent(db.queryString("SELECT telefon FROM klienci WHERE id = ?", clientId));
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				if (IntentFactory.canResolveIntent(getContext(), intent)) {
					startActivityForResult(intent, 102);
				}
				break;
			}
			case 2: {
				Intent intent = IntentFactory.createEmailIntent(new String[] { db.queryString("SELECT email FROM klienci WHERE id = ?", clientId) }, null, null, null, null);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				if (IntentFactory.canResolveIntent(getContext(), intent)) {
					startActivityForResult(intent, 102);
				}
				break;
			}
			case 3: {
				Intent intent = IntentFactory.createSmsIntent(new String[] { db.queryString("SELECT telefon FROM klienci WHERE id = ?", clientId) }, null, null, null);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				if (IntentFactory.canResolveIntent(getContext(), intent)) {
					startActivityForResult(intent, 102);
				}
				break;
			}
			default:
				showSummaryDialog(adapter.getSelectedId());
				break;
		}
	}
	
	private void openClientCreator() {
		Intent intent = new Intent(getContext(), ClientCreatorActivity.class);
		intent.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME", ClientEditorFragment.class.getName()).putExtra("com.mayer.esale2.extra.FRAGMENT_TAG", "fragment:client-editor").putExtra("com.mayer.esale2.extra.TITLE", R.string.title_add_client);
		// Request code 101 is handled in onActivityResult, where RESULT_OK marks the selected
		// entry done.
		startActivityForResult(intent, 101);
	}
	
	private void openCamera() {
		// Without the camera permission, the request goes out with request code 1, and
		// onRequestPermissionsResult calls this method again once it is granted.
		if (android.support.v4.content.PermissionChecker.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { android.Manifest.permission.CAMERA }, 1);
			return;
		}
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (IntentFactory.canResolveIntent(getContext(), intent)) {
			startActivityForResult(intent, 102);
		}
	}
	
	private void showRealizeDialog(long id) {
		if (id == Long.MIN_VALUE) return;
		if (!isResumed()) return;
		
		// Status 2 and a datazakonczenia already past local time both block realization, each with
		// a snackbar. Status -1 opens the realize dialog, and any other status asks for
		// confirmation through the edit dialog. A positive answer to either calls realizeTask with
		// the id stored in the arguments.
		int status = db.queryInt("SELECT status FROM plan WHERE rowid = ?", id);
		if (status == 2) {
			Snackbar.make(rootView, R.string.toast_agenda_finished, Snackbar.LENGTH_LONG).show();
			return;
		}
		if (db.existsQuery("SELECT datazakonczenia IS NOT NULL AND datazakonczenia < datetime('now', 'localtime') FROM plan WHERE rowid = ?", id)) {
			Snackbar.make(rootView, R.string.toast_agenda_expired, Snackbar.LENGTH_LONG).show();
			return;
		}
		Bundle data = new Bundle(1);
		data.putLong("id", id);
		if (status == -1) {
			RealizeDialog dialog = new RealizeDialog();
			dialog.setArguments(data);
			dialog.setEntryId(id);
			dialog.show(getChildFragmentManager(), "dialog:realize");
		} else {
			MessageDialog dialog = new MessageDialog();
			dialog.setArguments(data);
			dialog.show(getChildFragmentManager(), "dialog:edit");
		}
	}
	
	private void realizeTask(long id) {
		// An entry with status 1 goes straight to the summary. Otherwise, task.title is used as
		// the id in zadania, and czynnosc selects the action: 1 starts a document for idklienta, 2
		// opens the client creator, 3 opens the camera and 4 contacts the client. Any other code
		// shows the summary. For code 1, DocumentType.parse with a null default lets an unparsable
		// parametry fall back to the type picker in showTransactionDialog.
		Task task = db.findAgendaEntry(id);
		if (task.status != 1) {
			int taskType = db.queryInt("SELECT czynnosc FROM zadania WHERE id = ?", task.title);
			switch (taskType) {
				case 1:
					showTransactionDialog(db.queryString("SELECT idklienta FROM zadania WHERE id = ?", task.title), DocumentType.parse(db.queryString("SELECT parametry FROM zadania WHERE id = ?", task.title), null));
					break;
				case 2:
					openClientCreator();
					break;
				case 3:
					openCamera();
					break;
				case 4:
					contactClient(db.queryString("SELECT idklienta FROM zadania WHERE id = ?", task.title), ConversionUtils.parseIntOrDefault(db.queryString("SELECT parametry FROM zadania WHERE id = ?", task.title), 0));
					break;
				default:
					showSummaryDialog(id);
					break;
			}
		} else {
			showSummaryDialog(id);
		}
	}
	
	private void showSummaryDialog(long id) {
		SummaryDialog dialog = new SummaryDialog();
		dialog.setEntryId(id);
		dialog.show(getChildFragmentManager(), "dialog:summary");
	}
	
	private void confirmRemove(long... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		Bundle data = new Bundle(1);
		// The ids travel in the dialog arguments, so they survive recreation and do not depend on
		// the selection still being present when the user confirms.
		data.putLongArray("ids", ids);
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:remove");
	}
	
	private void confirmReset(long... ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		Bundle data = new Bundle(1);
		data.putLongArray("ids", ids);
		MessageDialog dialog = new MessageDialog();
		dialog.setArguments(data);
		dialog.show(getChildFragmentManager(), "dialog:reset");
	}
	
	/**
	 * selectedPeriod is stored before any branch runs. For the custom choice, though, period
	 * changes only after both the start and end pickers are confirmed in onButtonClick.
	 */
	private void applyPeriod(int periodType) {
		selectedPeriod = periodType;
		if (periodType == R.id.menu_item_period_unspecified) {
			period = DateRange.ALL_TIME;
			periodMenuItem.setTitle(null);
			reloadCursor(true);
			return;
		}
		if (periodType == R.id.menu_item_period_custom) {
			// Returning when a start picker is already showing stops a second picker from stacking
			// on top of it.
			if (getChildFragmentManager().findFragmentByTag("dialog:startDate") != null) return;
			new DateTimePickerDialog().show(getChildFragmentManager(), "dialog:startDate");
			return;
		}
		
		// Both calendars start at the current moment, so only their date parts differ.
		// getFilterList adds the start and end times of the day.
		Calendar startDate = Calendar.getInstance();
		Calendar endDate = (Calendar) startDate.clone();
		switch (periodType) {
			case R.id.menu_item_period_today:
				break;
			case R.id.menu_item_period_tomorrow:
				startDate.add(Calendar.DAY_OF_MONTH, 1);
				endDate.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case R.id.menu_item_period_week:
			case R.id.menu_item_period_next_week:
				// Moves both dates to the first day of the current week and pushes the end forward
				// by getMaximum(DAY_OF_WEEK) - 1. For a Gregorian calendar that is 7 - 1 = 6 days.
				// For example, on a Wednesday with Monday as the first day, the range becomes
				// Monday to Sunday. The next-week option shifts both ends 7 more days.
				startDate.set(Calendar.DAY_OF_WEEK, startDate.getFirstDayOfWeek());
				endDate.set(Calendar.DAY_OF_WEEK, endDate.getFirstDayOfWeek());
				endDate.add(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_WEEK) - 1);
				if (periodType == R.id.menu_item_period_next_week) {
					startDate.add(Calendar.DAY_OF_MONTH, startDate.getMaximum(Calendar.DAY_OF_WEEK));
					endDate.add(Calendar.DAY_OF_MONTH, endDate.getMaximum(Calendar.DAY_OF_WEEK));
				}
				break;
			case R.id.menu_item_period_month:
				// Covers the current month from its first day to its actual last day, so February
				// in a non-leap year ends on day 28.
				startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
				endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
			// Any id outside the handled menu items is rejected with an exception instead of
			// keeping a stale range.
			default:
				throw new IllegalArgumentException("Unknown period type: " + periodType);
		}
		period = new DateRange(startDate, endDate);
		periodMenuItem.setTitle(period.toString());
		reloadCursor(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.agenda_menu, menu);
		periodMenuItem = menu.findItem(R.id.menu_item_period_format);
		periodMenuItem.setTitle(period.toString());
		// selectedPeriod must be an item of agenda_menu, or findItem returns null here.
		menu.findItem(selectedPeriod).setChecked(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_period_unspecified:
			case R.id.menu_item_period_today:
			case R.id.menu_item_period_tomorrow:
			case R.id.menu_item_period_week:
			case R.id.menu_item_period_next_week:
			case R.id.menu_item_period_month:
				// Period items that are already checked stop here, so reselecting one does not
				// reload the list. Unchecked ones fall through into the custom case. The custom
				// item always reaches applyPeriod, so it reopens the picker even when checked.
				if (item.isChecked()) return true;
			case R.id.menu_item_period_custom:
				item.setChecked(true);
				applyPeriod(item.getItemId());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		super.onCreateActionMode(mode, menu);
		mode.getMenuInflater().inflate(R.menu.agenda_context_menu, menu);
		// Swiping is off during multi-selection and back on in onDestroyActionMode, so a swipe
		// cannot start a removal while a selection is being edited.
		swipeActions.setSwipeEnabled(false);
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
		swipeActions.setSwipeEnabled(true);
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		super.onPrepareActionMode(mode, menu);
		int selectedCount = adapter.getSelectedCount();
		// Reset and remove work on any non-empty selection, and details needs exactly one selected
		// row.
		menu.findItem(R.id.menu_item_realize_undo).setVisible(selectedCount > 0);
		menu.findItem(R.id.menu_item_remove).setVisible(selectedCount > 0);
		menu.findItem(R.id.menu_item_details).setVisible(selectedCount == 1);
		return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_realize_undo: {
				confirmReset(adapter.getSelectedIds());
				break;
			}
			case R.id.menu_item_remove: {
				confirmRemove(adapter.getSelectedIds());
				break;
			}
			case R.id.menu_item_details: {
				openDetails(adapter.getSelectedId());
				// The mode is finished after opening details. Reset and remove keep it open until
				// their confirmation is accepted.
				mode.finish();
				break;
			}
			default:
				return super.onActionItemClicked(mode, item);
		}
		return true;
	}
	
	@Override
	public void onItemHandled(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		// When the selection helper consumes the click, as it does while selecting, no dialog
		// opens. Otherwise, the row becomes the selected id, which onActivityResult and
		// contactClient later read.
		if (selectionHelper.handleHolderClick(holder)) return;
		adapter.setSelectedId(holder.getItemId());
		showRealizeDialog(holder.getItemId());
	}
	
	@Override
	public boolean canHandleItem(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		// A long press that starts or extends selection also makes that row the selected id.
		if (selectionHelper.handleHolderLongClick(holder)) {
			adapter.setSelectedId(holder.getItemId());
			return true;
		}
		return false;
	}
	
	@Override
	public void onSwipe(RecyclerView.ViewHolder holder, int swipeDirection) {
		// The swiped row is drawn again while removal is confirmed. Nothing is deleted until the
		// positive button is pressed.
		adapter.setRemovedPosition(holder.getAdapterPosition());
		confirmRemove(holder.getItemId());
	}
	
	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		switch (dialog.getTag()) {
			case "dialog:remove": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The ids are read from the dialog arguments before dismissing, and the action
					// mode is finished before the rows change.
					long[] ids = dialog.getArguments().getLongArray("ids");
					dialog.dismiss();
					ActionMode mode = selectionHelper.getActionMode();
					if (mode != null) mode.finish();
					removeAgenda(ids);
				} else {
					dialog.dismiss();
				}
				break;
			}
			case "dialog:reset": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					long[] ids = dialog.getArguments().getLongArray("ids");
					dialog.dismiss();
					ActionMode mode = selectionHelper.getActionMode();
					if (mode != null) mode.finish();
					reset(ids);
				} else {
					dialog.dismiss();
				}
				break;
			}
			case "dialog:realize":
			case "dialog:edit": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					long id = dialog.getArguments().getLong("id");
					dialog.dismiss();
					realizeTask(id);
				} else {
					dialog.dismiss();
				}
				break;
			}
			case "dialog:summary": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SummaryDialog summaryDialog = (SummaryDialog) dialog;
					String notes = summaryDialog.getNotes();
					long taskId = summaryDialog.getEntryId();
					dialog.dismiss();
					
					Task task = db.findAgendaEntry(taskId);
					// Sets status 1 and the notes, and fills completedDate with the current time
					// only if none is stored. This keeps an earlier completion time.
					task.status = 1;
					task.notes = notes;
					if (task.completedDate == null) {
						task.completedDate = new Date();
					}
					db.saveAgenda(task);
					db.notifyRowsChanged("plan", new long[] { task.id });
				} else {
					dialog.dismiss();
				}
				break;
			}
			case "dialog:startDate": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Date startDate = ((DateTimePickerDialog) dialog).getDate();
					dialog.dismiss();
					
					Bundle data = new Bundle(1);
					// The chosen start travels in the end picker's arguments, because the start
					// picker is dismissed before the end picker opens.
					data.putSerializable("startDate", startDate);
					DateTimePickerDialog picker = new DateTimePickerDialog();
					picker.setArguments(data);
					picker.show(getChildFragmentManager(), "dialog:endDate");
				} else {
					dialog.dismiss();
				}
				break;
			}
			case "dialog:endDate": {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Date startDate = (Date) dialog.getArguments().getSerializable("startDate");
					Date endDate = ((DateTimePickerDialog) dialog).getDate();
					// An end date before the start date is handled by swapping the two, so the
					// range is always ordered.
					if (endDate.before(startDate)) {
						Date tmp = startDate;
						startDate = endDate;
						endDate = tmp;
					}
					
					dialog.dismiss();
					
					period = new DateRange(startDate, endDate);
					periodMenuItem.setTitle(period.toString());
					reloadCursor(true);
				} else {
					dialog.dismiss();
					// Cancelling the end picker reopens the start picker with the same arguments,
					// so it shows the start date already chosen instead of the current one.
					DateTimePickerDialog picker = new DateTimePickerDialog();
					picker.setArguments(dialog.getArguments());
					picker.show(getChildFragmentManager(), "dialog:startDate");
				}
				break;
			}
			default:
				super.onButtonClick(dialog, which);
				break;
		}
	}
	
	@Override
	public void onDialogShown(DialogFragment dialog) {
		switch (dialog.getTag()) {
			case "dialog:reset": {
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_agenda_reset);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCloseable(true);
				messageDialog.setListener(this);
				break;
			}
			case "dialog:remove": {
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_agenda_removal);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCloseable(true);
				messageDialog.setListener(this);
				break;
			}
			case "dialog:startDate": {
				// The initial start is the period's start, or now when the period has an open
				// start at DateRange.MIN_DATE. A startDate argument, present when the user returns
				// from the end picker, takes precedence. Dates before now cannot be picked.
				Date startDate = period.getStartDate();
				if (DateRange.MIN_DATE.equals(startDate)) {
					startDate = new Date();
				}
				Bundle data = dialog.getArguments();
				Date initDate = (data != null && data.containsKey("startDate")) ? (Date) data.getSerializable("startDate") : startDate;
				DateTimePickerDialog picker = (DateTimePickerDialog) dialog;
				picker.setTitle(R.string.title_select_period_start);
				picker.setMinDate(new Date());
				picker.setDate(initDate);
				picker.setCloseable(true);
				picker.setListener(this);
				break;
			}
			case "dialog:endDate": {
				// The initial end is the period's end, or now when the end is open at
				// DateRange.MAX_DATE. The minimum date is the start chosen in the previous step.
				Date endDate = period.getEndDate();
				if (DateRange.MAX_DATE.equals(endDate)) {
					endDate = new Date();
				}
				Bundle data = dialog.getArguments();
				Date initDate = new Date();
				Date startDate = (data != null && data.containsKey("startDate")) ? (Date) data.getSerializable("startDate") : initDate;
				DateTimePickerDialog picker = (DateTimePickerDialog) dialog;
				picker.setTitle(R.string.title_select_period_end);
				picker.setMinDate(startDate);
				picker.setDate(endDate);
				picker.setCloseable(true);
				picker.setListener(this);
				break;
			}
			case "dialog:realize": {
				RealizeDialog realizeDialog = (RealizeDialog) dialog;
				realizeDialog.setTitle(R.string.title_agenda_realization);
				realizeDialog.setCloseable(true);
				realizeDialog.setListener(this);
				break;
			}
			case "dialog:edit": {
				MessageDialog messageDialog = (MessageDialog) dialog;
				messageDialog.setTitle(R.string.title_question);
				messageDialog.setMessageRes(R.string.message_agenda_edit);
				messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				messageDialog.setPositiveTextRes(R.string.button_yes);
				messageDialog.setNegativeTextRes(R.string.button_no);
				messageDialog.setCloseable(true);
				messageDialog.setListener(this);
				break;
			}
			case "dialog:transaction": {
				Bundle data = dialog.getArguments();
				ArrayList<DocumentType> types = (ArrayList<DocumentType>) data.getSerializable("types");
				StyledTextAdapter adapter = new StyledTextAdapter(R.layout.listitem_single, types, true);
				ListDialog listDialog = (ListDialog) dialog;
				listDialog.setTitle(R.string.title_select_doc_type);
				listDialog.setCloseable(true);
				listDialog.setListener(this);
				listDialog.setAdapter(adapter);
				break;
			}
			case "dialog:summary": {
				SummaryDialog summaryDialog = (SummaryDialog) dialog;
				summaryDialog.setTitle(R.string.title_agenda_summary);
				summaryDialog.setCloseable(true);
				summaryDialog.setListener(this);
				break;
			}
			default:
				super.onDialogShown(dialog);
				break;
		}
	}
	
	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
		switch (dialog.getTag()) {
			case "dialog:transaction": {
				Bundle data = dialog.getArguments();
				// The selected list item is itself the DocumentType, because the adapter was built
				// from the types list in onDialogShown.
				DocumentType documentType = (DocumentType) parent.getItemAtPosition(position);
				String clientId = data.getString("clientId");
				dialog.dismiss();
				openTransactionActivity(clientId, documentType);
				break;
			}
			default:
				super.onItemClick2(dialog, parent, view, position, id);
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 1 is the document activity and request 101 the client creator. On RESULT_OK,
			// each marks the selected row with status 1 and the current local time, then opens the
			// summary. Only request 1 also passes the result to the superclass.
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					long id = adapter.getSelectedId();
					db.execute("UPDATE plan SET status = ?, datawykonania = datetime('now', 'localtime') WHERE rowid = ?", 1, id);
					db.notifyRowsChanged("plan", new long[] { id });
					showSummaryDialog(id);
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					long id = adapter.getSelectedId();
					db.execute("UPDATE plan SET status = ?, datawykonania = datetime('now', 'localtime') WHERE rowid = ?", 1, id);
					db.notifyRowsChanged("plan", new long[] { id });
					showSummaryDialog(id);
				}
				break;
			// Request 102 covers the dial, email, SMS and camera intents. Their result code is
			// ignored, and the summary opens after the user returns.
			case 102:
				showSummaryDialog(adapter.getSelectedId());
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 here is the camera permission requested by openCamera, which is separate
		// from activity request code 1. A denial shows a snackbar whose action opens this app's
		// system settings page, if an app can handle that intent.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				Snackbar snackbar = Snackbar.make(rootView, R.string.toast_no_permission, Snackbar.LENGTH_LONG);
				snackbar.setAction(R.string.button_settings, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						if (IntentFactory.canResolveIntent(getContext(), intent)) {
							startActivity(intent);
						}
					}
				});
				snackbar.show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
