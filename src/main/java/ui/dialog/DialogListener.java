package ui.dialog;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;

/**
 * <p>
 * Callback interface for {@link BaseDialogFragment}.<br>
 * This interface allows to define callbacks to be invoked when an action occurred on the fragment.
 * </p>
 */
public interface DialogListener {

	/**
	 * An action has been done on one of the buttons in the dialog's button bar.
	 * @param dialog The dialog calling the callback.
	 * @param which Which button was clicked.
	 */
	void onButtonClick(DialogFragment dialog, int which);
	/**
	 * @param dialog The dialog calling the callback.
	 */
	void onDialogShown(DialogFragment dialog);
	/**
	 * An item has been selected.
	 * @param dialog The dialog calling the callback.
	 * @param parent The AdapterView where the click happened
	 * @param view The view within the AdapterView that was clicked
	 * @param position The position of the view in the adapter
	 * @param id The row id of the item that was clicked.
	 */
	void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id);

	/**
	 * Receives the dialog that closed. It is separate from DialogListener, so a caller can
	 * implement it alone.
	 */
	interface CloseListener {
		void onClose(DialogFragment dialog);
	}

	/**
	 * Receives the dialog that opened. It is also separate from DialogListener.
	 */
	interface OpenListener {
		void onOpen(DialogFragment dialog);
	}
}
