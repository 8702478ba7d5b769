/*
 * Builds a FilterSpec from three inputs: a column chosen from the table's column list, a filter
 * kind chosen in a second spinner, and a typed expression. Picking a column looks up its database
 * type and switches between a text mode and a numeric mode. Each mode has its own kind adapter,
 * keyboard and decimal-separator display. onCreate() must run before setTable(), because it
 * creates the column list. onCreateView() then applies the table and either the saved mode or the
 * initial criteria. OK, Cancel, Enter and Done go to the DialogListener, which can read the result
 * with getCriteria().
 */
package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.adapter.ColumnSpinnerAdapter;
import app.adapter.FilterableArrayAdapter;
import app.selection.ViewUtils;
import app.text.DecimalSeparatorTransformationMethod;
import content.SettingsStore;
import data.AppDatabase;
import data.FilterSpec;
import data.TableSpec;
import java.util.ArrayList;
import java.util.Collections;

public final class FilterDialog extends BaseDialogFragment
		implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener {

	private EditText input;
	private String table;
	/**
	 * Key passed to AppDatabase.getColumnType() when a column's type is looked up.
	 */
	private String tableListKey;
	private Spinner columnSpinner;
	private Spinner typeSpinner;
	private Button okButton;
	private Button cancelButton;
	// Applied to the input for numeric columns.
	private DecimalSeparatorTransformationMethod transformation;
	private ArrayList<String> columns;
	private FilterSpec initialCriteria;
	private AppDatabase database;
	private FilterableArrayAdapter<CharSequence> typeAdapter;
	private FilterableArrayAdapter<CharSequence> logicAdapter;
	private DialogListener listener;
	/**
	 * 0 for text columns, 1 for every other column type, and -1 before any mode is applied. Copied
	 * into FilterSpec.mode by getCriteria().
	 */
	private int filterType;

	private void setFilterType(int type) {
		if(filterType == type) {
			return;
		}
		// -1, set in onCreate(), means no type applied yet. The first call keeps the input text. Later
		// type changes clear it, since text may not fit the numeric input.
		final boolean update = filterType > -1;
		final int inputType;
		final FilterableArrayAdapter<CharSequence> adapter;
		final TransformationMethod method;

		this.filterType = type;
		// Text mode offers the kinds from filter_types_text with a plain text keyboard. Numeric
		// mode offers those from filter_types_logic with a signed decimal keyboard and the
		// locale's separator transformation.
		switch(type) {
			case 0:
				adapter = typeAdapter;
				method = null;
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;
			case 1:
				adapter = logicAdapter;
				method = transformation;
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;
			default:
				throw new IllegalArgumentException("Type " + type + " not supported");
		}
		input.setTransformationMethod(method);
		input.setInputType(inputType);
		if(update) {
			input.setText(null);
		}
		typeSpinner.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		columnSpinner = null;
		typeSpinner = null;
		okButton = null;
		cancelButton = null;
		input = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_filter, container, false);
		input = (EditText) view.findViewById(R.id.txtInput);
		typeSpinner = (Spinner) view.findViewById(R.id.cmbFilterType);
		columnSpinner = (Spinner) view.findViewById(R.id.cmbFilterColumn);
		okButton = (Button) view.findViewById(R.id.button1);
		cancelButton = (Button) view.findViewById(R.id.button2);

		final ColumnSpinnerAdapter columnAdapter = new ColumnSpinnerAdapter(R.layout.spinner_item, table, columns);
		columnAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

		columnSpinner.setOnItemSelectedListener(this);
		columnSpinner.setAdapter(columnAdapter);

		typeAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.filter_types_text, R.layout.spinner_item);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		logicAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.filter_types_logic, R.layout.spinner_item);
		logicAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		// On restore the saved mode is reapplied. If it is still -1, setFilterType() returns at
		// once because filterType already equals -1. Otherwise the call is the first one, so it
		// doesn't clear the text.
		if(savedInstanceState != null) {
			String savedTable = savedInstanceState.getString("esale:table");
			final int savedFilterType = savedInstanceState.getInt("esale:filterType");
			setTable(savedTable);
			setFilterType(savedFilterType);
		}
		else {
			setTable(table);
			applyCriteria(initialCriteria);
		}

		input.setOnEditorActionListener(this);
		input.setOnKeyListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return view;
	}

	public void setTable(String table) {
		this.table = table;
		this.tableListKey = table + "_list";

		// The local array below shadows the field. If TableSpec.columnsFor() returns null, the
		// field list stays empty.
		columns.clear();
		final String[] columns = TableSpec.columnsFor(this.table);
		if(columns != null) {
			Collections.addAll(this.columns, columns);
		}
		// During onCreateView() getView() is still null, so the notification is skipped there.
		if(getView() != null) {
			((ColumnSpinnerAdapter)columnSpinner.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		database = AppDatabase.getInstance();
		database.openDefault(getContext());
		transformation = new DecimalSeparatorTransformationMethod(new SettingsStore(getContext()).getLocale());
		columns = new ArrayList<String>(30);
		filterType = -1;

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("esale:table", table);
		outState.putInt("esale:filterType", filterType);
	}

	public FilterSpec getCriteria() {
		final FilterSpec criteria;

		criteria = new FilterSpec();
		criteria.expression = ViewUtils.getTextOrNull(input);
		criteria.column = (String) columnSpinner.getSelectedItem();
		// This is a position in whichever kind adapter is current, so its meaning depends on mode.
		criteria.type = typeSpinner.getSelectedItemPosition();
		criteria.tableName = table;
		criteria.mode = filterType;

		return criteria;
	}

	@Override
	public void onClick(View v) {
		if(listener == null) {
			return;
		}

		switch(v.getId()) {
		case R.id.button1:
			listener.onButtonClick(FilterDialog.this, DialogInterface.BUTTON_POSITIVE);
			break;
		case R.id.button2:
			listener.onButtonClick(FilterDialog.this, DialogInterface.BUTTON_NEGATIVE);
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		// A null event comes from the soft keyboard's Done. A hardware key sends down and up, and
		// only the up triggers OK. Returning true consumes both, so one press gives one click.
		if(event == null || event.getAction() == KeyEvent.ACTION_UP) {
			if(okButton.isEnabled()) {
				onClick(okButton);
			}
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()) {
			case R.id.cmbFilterColumn:
				// Selections reported while the spinner still waits for layout are ignored. This
				// includes the one that follows setAdapter() or setSelection() in onCreateView(),
				// so the mode already applied isn't recomputed there.
				if(parent.isLayoutRequested()) {
					return;
				}
				int type = getColumnType(columns.get(position));
				setFilterType(type);
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Cancelled key events are passed on unhandled.
		if(event.isCanceled()) {
			return false;
		}
		switch(v.getId()) {
			case R.id.txtInput:
				switch(keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						// Enter is consumed on both down and up but clicks OK only on up. For
						// example, one press calls onClick() once.
						if(event.getAction() == KeyEvent.ACTION_UP && okButton.isEnabled()) {
							onClick(okButton);
						}
						return true;
				}
		}
		return false;
	}

	private int getColumnType(String column) {
		// The comparison ignores case, so "TEXT" also gives mode 0. A null or any other type gives
		// mode 1.
		String type = database.getColumnType(tableListKey, column);
		if("text".equalsIgnoreCase(type)) {
			return 0;
		}
		return 1;
	}

	private void applyCriteria(FilterSpec criteria) {
		if(criteria == null) {
			// Without criteria the first column is selected, so the column list must not be empty;
			// columns.get(0) throws on an empty list.
			setFilterType(getColumnType(columns.get(0)));
			columnSpinner.setSelection(0);
			typeSpinner.setSelection(0);
			input.setText(null);
		}
		else {
			// setFilterType() runs before the text is set, because a mode change clears the input.
			// If the column isn't in the list, the column and mode stay as they are, but the kind
			// position and text are still applied.
			int pos = columns.indexOf(criteria.column);
			if(pos > -1) {
				setFilterType(getColumnType(criteria.column));
				columnSpinner.setSelection(pos);
			}
			typeSpinner.setSelection(criteria.type);
			input.setText(criteria.expression);
			input.selectAll();
		}
	}

	public void setCriteria(FilterSpec initialCriteria) {
		// Kept for onCreateView() on first creation, and applied at once if the view already
		// exists.
		this.initialCriteria = initialCriteria;
		if(getView() != null) {
			applyCriteria(initialCriteria);
		}
	}

	/**
	 * Sets a listener for the cancelButton and okButton.
	 * @param listener The listener to set.
	 */
	public void setListener(DialogListener listener) {
		this.listener = listener;
	}
}
