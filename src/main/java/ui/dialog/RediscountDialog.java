/*
 * Asks for a rediscount amount and an action chosen from the rediscount_actions string array. The
 * amount field accepts at most two decimal places, shows the locale's decimal separator, and has
 * an upper bound of 99.99 enforced by a RangeTextWatcher. Pressing Enter or the keyboard's Done
 * action goes through the same path as the OK button. The caller sets the initial action and the
 * listener, then reads getAmount and getSelectedAction in the button callback.
 */
package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale2.R;

import app.adapter.FilterableArrayAdapter;
import app.selection.ViewUtils;
import app.text.DecimalDigitsFilter;
import app.text.DecimalSeparatorTransformationMethod;
import app.text.RangeTextWatcher;
import app.util.ConversionUtils;
import content.SettingsStore;

public final class RediscountDialog extends BaseDialogFragment
		implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

	private EditText amountField;
	private Spinner actionSpinner;
	private Button okButton;
	private Button cancelButton;

	private DialogListener listener;
	/**
	 * Holds the action position until the spinner exists, and is returned by getSelectedAction
	 * when there is no spinner.
	 */
	private int initialAction;

	@Override
	public void onDestroy() {

		super.onDestroy();

		listener = null;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		amountField.setOnEditorActionListener(null);
		amountField.setOnKeyListener(null);
		okButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);

		amountField = null;
		actionSpinner = null;
		okButton = null;
		cancelButton = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dialog = inflater.inflate(R.layout.dialog_rediscount, container, false);

		amountField = dialog.findViewById(R.id.txtInput);
		actionSpinner = dialog.findViewById(R.id.cmbAction);
		okButton = dialog.findViewById(R.id.button1);
		cancelButton = dialog.findViewById(R.id.button2);

		FilterableArrayAdapter<CharSequence> actionAdapter =
				FilterableArrayAdapter.createFromResource(getContext(), R.array.rediscount_actions, R.layout.spinner_item);
		actionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		actionSpinner.setAdapter(actionAdapter);

		ViewUtils.addInputFilter(amountField, DecimalDigitsFilter.TWO_PLACES);
		amountField.setTransformationMethod(new DecimalSeparatorTransformationMethod(new SettingsStore(getContext()).getLocale()));
		// The lower bound is negative infinity, so only the upper limit of 99.99 applies.
		amountField.addTextChangedListener(new RangeTextWatcher(Double.NEGATIVE_INFINITY, 99.99));
		amountField.setOnEditorActionListener(this);
		amountField.setOnKeyListener(this);

		// The initial action is applied only on fresh creation, so a restored spinner position is
		// kept.
		if (savedInstanceState == null) {
			setAction(initialAction);
		}

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return dialog;
	}

	/**
	 * The action is a position in the rediscount_actions array. It is stored and also applied
	 * immediately if the view already exists.
	 */
	public void setAction(int action) {

		initialAction = action;

		if (actionSpinner != null) {
			actionSpinner.setSelection(action);
		}
	}

	public int getSelectedAction() {

		return actionSpinner == null ? initialAction : actionSpinner.getSelectedItemPosition();
	}

	@Override
	public void onClick(View v) {

		// Without a listener, either button simply closes the dialog.
		if (listener == null) {
			dismiss();
			return;
		}

		switch (v.getId()) {
			case R.id.button1:
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			case R.id.button2:
				listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				// A null event means the keyboard action fired directly. Otherwise only the key
				// release counts, so one press triggers OK at most once. Done is consumed even
				// when OK is disabled.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					if (okButton.isEnabled()) {
						onClick(okButton);
					}
				}

				return true;

			default:
				return false;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Canceled key events are not handled and pass through.
		if (event.isCanceled()) {
			return false;
		}

		switch (v.getId()) {
			case R.id.txtInput:
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_NUMPAD_ENTER:
						// OK is triggered only on release, but both the press and the release of
						// Enter are consumed, so the field never receives the key itself.
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (okButton.isEnabled()) {
								onClick(okButton);
							}
						}

						return true;
				}
		}

		return false;
	}

	/**
	 * Returns 0 once the view has been destroyed.
	 */
	public double getAmount() {

		return amountField != null ? ConversionUtils.parseDoubleOrZero(amountField.getText()) : 0;
	}

	public void setListener(DialogListener listener) {

		this.listener = listener;
	}
}
