/*
 * Runs a numeric input dialog with an edit field and increment and decrement buttons. The value
 * stays a double within [minValue, maxValue], kept either as a decimal or truncated to a whole
 * number. Setters store the configuration and, once the view exists, push it into the widgets;
 * onCreateView restores saved state and replays it through setMessage, setDecimal and setRange,
 * which all pass through setValue for clamping and formatting. Typing re-parses the text in
 * afterTextChanged, where unparsable text becomes NaN and disables OK. Holding a step button
 * repeats through main-looper Handler messages every 50 ms until release or a bound, and OK and
 * Cancel are reported only to the DialogListener.
 */
package ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mayer.esale2.R;
import content.SettingsStore;
import app.text.DecimalSeparatorTransformationMethod;
import app.util.ConversionUtils;
import app.util.NumberFormatter;

/**
 * One instance serves as every listener for its own widgets and as the Handler callback, so each
 * shared method picks its behaviour by view id or message code.
 */
public final class NumericDialogFragment extends BaseDialogFragment implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, View.OnKeyListener, TextView.OnEditorActionListener, TextWatcher, Handler.Callback {

	/**
	 * Bundle keys for the configuration and current value, written by onSaveInstanceState and read
	 * back in onCreateView.
	 */
	private static final String STATE_MESSAGE = "esale:message";
	private static final String STATE_MIN_VALUE = "esale:min";
	private static final String STATE_MAX_VALUE = "esale:max";
	private static final String STATE_VALUE = "esale:value";
	private static final String STATE_DELTA = "esale:delta";
	private static final String STATE_IS_DECIMAL = "esale:decimal";

	/**
	 * Auto-repeat message codes; each handled message steps once and re-posts itself while that
	 * step is still possible.
	 */
	private static final int MSG_INCREMENT = 0x01;
	private static final int MSG_DECREMENT = 0x02;

	private CharSequence message;
	private double minValue;
	private double maxValue;
	/**
	 * Current value; NaN while the field holds unparsable text, which both step directions treat
	 * as a starting point rather than a bound.
	 */
	private double value;
	/**
	 * Step size; setDelta applies no check, so a step past a bound is clamped by setValue.
	 */
	private double delta;
	/**
	 * When false, setValue truncates toward zero and the field shows an integer.
	 */
	private boolean decimal;

	private NumberFormatter formatter;
	private Handler handler;

	private TextView messageView;
	private EditText inputField;
	private Button okButton;
	private Button cancelButton;
	private ImageButton incrementButton;
	private ImageButton decrementButton;

	private DialogListener listener;

	public NumericDialogFragment() {
		super();
		return;
	}

	@Override
	public void onCreate(Bundle arguments) {
		// These defaults overwrite anything set earlier, so setRange, setValue and setDelta must
		// be called after onCreate; the main looper makes repeat steps touch the views on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper(), this);
		formatter = new NumberFormatter();
		minValue = Double.NEGATIVE_INFINITY;
		maxValue = Double.POSITIVE_INFINITY;
		value = 0d;
		delta = 1d;
		super.onCreate(arguments);
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler = null;
		listener = null;
		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence(STATE_MESSAGE, message);
		outState.putDouble(STATE_MIN_VALUE, minValue);
		outState.putDouble(STATE_MAX_VALUE, maxValue);
		outState.putDouble(STATE_VALUE, value);
		outState.putDouble(STATE_DELTA, delta);
		outState.putBoolean(STATE_IS_DECIMAL, decimal);
		return;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A running auto-repeat ends with the view.
		handler.removeCallbacksAndMessages(null);
		// Every listener is detached and every view field nulled, so after this point the setters
		// only store values because inputField is null.
		okButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		incrementButton.setOnTouchListener(null);
		incrementButton.setOnLongClickListener(null);
		incrementButton.setOnKeyListener(null);
		decrementButton.setOnTouchListener(null);
		decrementButton.setOnLongClickListener(null);
		decrementButton.setOnKeyListener(null);
		inputField.removeTextChangedListener(this);
		inputField.setOnEditorActionListener(null);
		inputField.setOnKeyListener(null);
		messageView = null;
		inputField = null;
		okButton = null;
		cancelButton = null;
		incrementButton = null;
		decrementButton = null;
		return;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		TextView messageView;
		EditText inputField;
		Button okButton;
		Button cancelButton;
		ImageButton incrementButton;
		ImageButton decrementButton;
		SettingsStore settings;
		view = inflater.inflate(R.layout.dialog_numeric, container, false);
		this.messageView = messageView = (TextView)view.findViewById(R.id.lblMessage);
		this.inputField = inputField = (EditText)view.findViewById(R.id.txtInput);
		this.okButton = okButton = (Button)view.findViewById(R.id.button1);
		this.cancelButton = cancelButton = (Button)view.findViewById(R.id.button2);
		this.incrementButton = incrementButton = (ImageButton)view.findViewById(R.id.bIncrement);
		this.decrementButton = decrementButton = (ImageButton)view.findViewById(R.id.bDecrement);
		// State is restored here rather than in onCreate, replacing whatever the setters stored
		// before recreation.
		if (savedInstanceState != null) {
			message = savedInstanceState.getCharSequence(STATE_MESSAGE);
			minValue = savedInstanceState.getDouble(STATE_MIN_VALUE);
			maxValue = savedInstanceState.getDouble(STATE_MAX_VALUE);
			value = savedInstanceState.getDouble(STATE_VALUE);
			delta = savedInstanceState.getDouble(STATE_DELTA);
			decimal = savedInstanceState.getBoolean(STATE_IS_DECIMAL);
		}
		// Replaying through the setters fills the widgets, adjusts the keyboard input type and
		// writes the formatted value. The listeners are attached only afterwards, so this setText
		// does not reach afterTextChanged, which is why the button states are computed explicitly
		// just below.
		setMessage(message);
		setDecimal(decimal);
		setRange(minValue, maxValue);
		okButton.setEnabled(!Double.isNaN(value) && value >= minValue && value <= maxValue);
		incrementButton.setEnabled(canIncrement());
		decrementButton.setEnabled(canDecrement());
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		incrementButton.setOnTouchListener(this);
		incrementButton.setOnLongClickListener(this);
		incrementButton.setOnKeyListener(this);
		decrementButton.setOnTouchListener(this);
		decrementButton.setOnLongClickListener(this);
		decrementButton.setOnKeyListener(this);
		inputField.addTextChangedListener(this);
		inputField.setOnEditorActionListener(this);
		inputField.setOnKeyListener(this);
		settings = new SettingsStore(getContext());
		// Only the displayed text is transformed for the settings locale; afterTextChanged still
		// parses the underlying text.
		inputField.setTransformationMethod(new DecimalSeparatorTransformationMethod(settings.getLocale()));
		if (savedInstanceState == null) {
			inputField.selectAll();
		}
		return view;
	}

	/**
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs for typing and also for each setText in setValue; text that fails to parse yields
		// NaN, leaving OK disabled but both step buttons enabled.
		value = ConversionUtils.parseDoubleOrDefault(s, Double.NaN);
		okButton.setEnabled(!Double.isNaN(value) && value >= minValue && value <= maxValue);
		incrementButton.setEnabled(canIncrement());
		decrementButton.setEnabled(canDecrement());
		// Once either direction is blocked, any pending auto-repeat is cancelled, whichever button
		// started it.
		if (!incrementButton.isEnabled() || !decrementButton.isEnabled()) {
			handler.removeCallbacksAndMessages(null);
		}
		return;
	}

	/**
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		return;
	}

	/**
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		return;
	}

	/**
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Example: value 8, delta 1, max 10 steps to 9 and re-posts, then to 10, where
		// canIncrement is false, so nothing is posted and the held button's pressed look is
		// cleared.
		switch (msg.what) {
			case MSG_DECREMENT:
				decrement();
				if (canDecrement()) {
					handler.sendEmptyMessageDelayed(MSG_DECREMENT, 0x32); // 50ms
				} else {
					decrementButton.setPressed(false);
				}
				return true;
			case MSG_INCREMENT:
				increment();
				if (canIncrement()) {
					handler.sendEmptyMessageDelayed(MSG_INCREMENT, 0x32); // 50ms
				} else {
					incrementButton.setPressed(false);
				}
				return true;
		}
		return false;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The Enter-key and IME paths also arrive here; without a listener OK and Cancel do
		// nothing.
		if (listener == null) return;
		switch (v.getId()) {
			case R.id.button1:
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			case R.id.button2:
				listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
		}
		return;
	}

	/**
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public boolean onLongClick(View v) {
		// A long press starts auto-repeat 50 ms later; earlier messages are removed first so only
		// one repeat chain runs. The press itself has already stepped once in onTouch.
		switch (v.getId()) {
			case R.id.bDecrement:
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessageDelayed(MSG_DECREMENT, 0x32); // 50ms
				return true;
			case R.id.bIncrement:
				handler.removeCallbacksAndMessages(null);
				handler.sendEmptyMessageDelayed(MSG_INCREMENT, 0x32); // 50ms
				return true;
		}
		return false;
	}

	/**
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action;
		v.performClick();
		// Returning false at the end leaves each event to the button itself, which keeps its
		// pressed state and long-press detection, and so onLongClick, working.
		switch (v.getId()) {
			case R.id.bDecrement:
				action = event.getActionMasked();
				switch (action) {
					// One immediate step per touch-down; repetition comes only from onLongClick.
					case MotionEvent.ACTION_DOWN:
						decrement();
						break;
					// Release or cancel stops any running repeat chain.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						handler.removeCallbacksAndMessages(null);
						break;
				}
				break;
			case R.id.bIncrement:
				action = event.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						increment();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						handler.removeCallbacksAndMessages(null);
						break;
				}
				break;
		}
		return false;
	}

	/**
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter in the field is consumed on both down and up so it never reaches the field's own
		// handling, and it confirms only on up when OK is enabled. The step buttons step on
		// key-down, and consuming the key keeps the button from also handling it as a click.
		if (event.isCanceled()) return false;
		switch (v.getId()) {
			case R.id.txtInput:
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP && okButton.isEnabled()) {
						onClick(okButton);
					}
					return true;
				}
				break;
			case R.id.bDecrement:
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && decrementButton.isEnabled()) {
						decrement();
					}
					return true;
				}
				break;
			case R.id.bIncrement:
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && incrementButton.isEnabled()) {
						increment();
					}
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
	 * int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				// A null event means the action came from the keyboard's action button rather than
				// a hardware key, so that case confirms directly.
				if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					if (okButton.isEnabled()) onClick(okButton);
				}
				return true;
		}
		return false;
	}

	public void setDecimal(boolean decimal) {
		this.decimal = decimal;
		if (inputField != null) {
			int inputType = inputField.getInputType();
			// Only the decimal flag bit changes, keeping the rest of the input type; setValue then
			// reformats, so switching to integer mode turns 2.7 into 2.
			inputType = decimal ? (inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL) : (inputType & ~InputType.TYPE_NUMBER_FLAG_DECIMAL);
			inputField.setInputType(inputType);
		}
		setValue(value);
		return;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
		if (messageView != null) {
			messageView.setText(message);
			// A null or empty message hides the label instead of leaving a blank row.
			messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		}
		return;
	}

	/**
	 * Clamps the value to the allowed range, truncating it unless decimals are allowed.
	 */
	public void setValue(double value) {
		// NaN fails both comparisons and passes through unchanged; in integer mode the cast turns
		// NaN into 0. Example with range 0..10 in integer mode: 12.5 clamps to 10, 3.9 truncates
		// to 3, and -0.5 clamps to 0.
		if (value < minValue) value = minValue;
		if (value > maxValue) value = maxValue;
		if (decimal) {
			this.value = value;
			if (inputField != null) inputField.setText(formatter.formatDouble(this.value, -1));
		} else {
			this.value = (int)value;
			if (inputField != null) inputField.setText(formatter.format("%d", new Object[]{(int)this.value}));
		}
		// Selecting everything lets the next keystroke replace the whole value.
		if (inputField != null) inputField.selectAll();
		return;
	}

	public double getValue() {
		return value;
	}

	public void setDelta(double delta) {
		this.delta = delta;
		return;
	}

	public void setRange(double minValue, double maxValue) {
		// Equal bounds are allowed and pin the value. The new bounds are stored before setValue,
		// so the current value is re-clamped to them.
		if (minValue > maxValue) {
			throw new IllegalArgumentException("Minimum value is greater then maximum value");
		}
		this.minValue = minValue;
		this.maxValue = maxValue;
		if (inputField != null) {
			int inputType = inputField.getInputType();
			// The signed flag, needed to type a minus sign, is set only when a bound is negative;
			// the default unbounded minimum counts as negative.
			inputType = (this.minValue < 0 || this.maxValue < 0) ? (inputType | InputType.TYPE_NUMBER_FLAG_SIGNED) : (inputType & ~InputType.TYPE_NUMBER_FLAG_SIGNED);
			inputField.setInputType(inputType);
		}
		setValue(value);
		return;
	}

	public boolean canIncrement() {
		// NaN counts as steppable. From NaN, increment starts at minValue and decrement at
		// maxValue, or at 0 where that bound is unlimited.
		return Double.isNaN(value) || value < maxValue;
	}

	public boolean canDecrement() {
		return Double.isNaN(value) || value > minValue;
	}

	public void decrement() {
		if (!canDecrement()) return;
		// Example: value 3, delta 1, min 0 gives 2, while value 0.5 gives -0.5, which setValue
		// clamps to 0.
		if (!Double.isNaN(value)) {
			value -= delta;
		} else {
			value = Double.isInfinite(maxValue) ? 0d : maxValue;
		}
		setValue(value);
		return;
	}

	public void increment() {
		if (!canIncrement()) return;
		if (!Double.isNaN(value)) {
			value += delta;
		} else {
			value = Double.isInfinite(minValue) ? 0d : minValue;
		}
		setValue(value);
		return;
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
		return;
	}

}
