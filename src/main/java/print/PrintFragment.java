/*
 * Drives the on-screen dialogs of a print job from state broadcasts sent by the printing service.
 * While the fragment is resumed, StateReceiver takes local ACTION_STATE_CHANGED intents and passes
 * their integer state and extras to handleState. handleState replaces currentDialog with a
 * progress, question or error dialog, or closes it. Button clicks come back through onButtonClick
 * and become app-scoped CANCEL or RESUME broadcasts, or a restart of the stored service intent.
 * The last state and the open dialog's tag survive recreation, and onResume replays the service's
 * last state if it changed while the fragment was paused.
 */
package print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale2.R;

import ui.dialog.DialogListener;
import ui.dialog.MessageDialog;
import ui.dialog.ProgressDialog;

/**
 * Both dialog callback interfaces are implemented here, so every dialog this fragment shows
 * reports its buttons and closing back to it, and each dialog is told apart by its tag.
 */
public final class PrintFragment extends Fragment implements DialogListener, DialogListener.CloseListener
{
	private static final String DIALOG_PRINT = "dialog:print";
	private static final String DIALOG_PRINT_BLOCKED = "dialog:printBlocked";
	private static final String DIALOG_PRINT_FAILED = "dialog:printFailed";

	private static final String SAVE_STATE = "esale:lastState";
	private static final String SAVE_DIALOG = "esale:fragment";

	private static final String ACTION_PRINTER_CANCEL = "esale.intent.action.printer.CANCEL";
	private static final String ACTION_PRINTER_RESUME = "esale.intent.action.printer.RESUME";
	private static final String ACTION_STATE_CHANGED = "esale.intent.action.printer.STATE_CHANGED";

	private static final String EXTRA_STATE = "esale.intent.extra.STATE";
	private static final String EXTRA_NEXT_COPY = "esale.intent.extra.NEXT_COPY";
	private static final String EXTRA_FINISHED = "esale.intent.extra.FINISHED";
	private static final String EXTRA_ERROR = "esale.intent.extra.ERROR";
	private static final String EXTRA_INTENT = "esale.intent.extra.INTENT";

	/**
	 * Last state number stored by handleState; it stays 0 until a state is handled, and onResume
	 * skips its catch-up step while it is 0.
	 */
	private int state;
	private StateReceiver stateReceiver;
	private PrintCallback callback;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The one dialog this fragment currently shows; every state that opens a dialog first
	 * dismisses the previous one.
	 */
	private DialogFragment currentDialog;


	/**
	 * Wysyła żądanie przerwania drukowania.
	 *
	 */
	private void sendCancelBroadcast()
	{
		// Setting the package limits delivery to this app's receivers; the request goes out as a
		// normal broadcast, not through the local manager that carries incoming states.
		Intent intent = new Intent(ACTION_PRINTER_CANCEL);
		intent.setPackage(getContext().getPackageName());
		getActivity().sendBroadcast(intent);
	}


	private void sendResumeBroadcast()
	{
		// Lets the service continue after a question dialog; it is sent the same
		// package-restricted way as cancel.
		Intent intent = new Intent(ACTION_PRINTER_RESUME);
		intent.setPackage(getContext().getPackageName());
		getActivity().sendBroadcast(intent);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		currentDialog = null;
		callback = null;
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// No states are handled while paused; onResume makes up for anything that was missed.
		broadcastManager.unregisterReceiver(stateReceiver);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Catch-up runs only once a state has been seen. It feeds the service's last state intent
		// through the receiver when that state differs, e.g. stored 3 but the job ended with 5
		// while paused.
		if(state > 0)
		{
			Intent intent = PrintingService.getLastStateIntent();

			if(intent != null && state != intent.getIntExtra(EXTRA_STATE, 0))
				stateReceiver.onReceive(getContext(), intent);
		}

		broadcastManager.registerReceiver(stateReceiver, stateReceiver.filter);
	}


	@Override
	public void onDialogShown(DialogFragment dialog)
	{
		Bundle args;

		// Texts, buttons and listeners are set here, keyed by the tag, rather than where
		// handleState creates the dialog.
		switch(dialog.getTag())
		{
			case DIALOG_PRINT:
				ProgressDialog progressDialog = (ProgressDialog)dialog;
				progressDialog.setTitle(R.string.title_print);
				// State 2 means the job is still waiting to start, so the queued text appears; any
				// other state shows the started text.
				progressDialog.setMessageRes(state == 2 ? R.string.message_print_queued : R.string.message_print_started);
				progressDialog.setButtonTextRes(R.string.button_cancel);
				progressDialog.setCallback(this);
				progressDialog.setCancelable(false);
			break;

			case DIALOG_PRINT_BLOCKED:
				args = dialog.getArguments();
				boolean isQuestion = args.getBoolean(EXTRA_NEXT_COPY);
				// A missing FINISHED flag reads as false. NEXT_COPY asks about another copy;
				// otherwise an unfinished job asks about the next document, and a finished one
				// gets a notice with only OK.
				boolean askResume = !args.getBoolean(EXTRA_FINISHED);

				MessageDialog messageDialog = ((MessageDialog)dialog);
				messageDialog.setTitle(R.string.title_print);
				messageDialog.setMessageRes((isQuestion ? R.string.message_print_next_copy : (askResume ? R.string.message_print_next_document : R.string.message_print_finished)));

				if(isQuestion || askResume)
				{
					messageDialog.setPositiveTextRes(R.string.button_yes);
					messageDialog.setNegativeTextRes(R.string.button_no);
				}
				else
					messageDialog.setPositiveTextRes(R.string.button_ok);

				messageDialog.setListener(this);
				messageDialog.setCancelable(false);
			break;

			case DIALOG_PRINT_FAILED:
				args = dialog.getArguments();
				// The error comes from the broadcast extras that handleState set as arguments; it
				// is null if that extra is missing.
				Exception error = (Exception)args.getSerializable(EXTRA_ERROR);

				MessageDialog messageDialog2 = ((MessageDialog)dialog);

				//noinspection ConstantConditions
				messageDialog2.setTitle(R.string.title_print_error);
				messageDialog2.setFormattedMessage(R.string.message_print_failed, error);
				messageDialog2.setPositiveTextRes(R.string.button_retry);
				messageDialog2.setNegativeTextRes(R.string.button_cancel);
				// Unlike the other dialogs, this one can be closed without a button, and that path
				// reaches onClose.
				messageDialog2.setCloseable(true);
				messageDialog2.setCloseListener(this);
				messageDialog2.setListener(this);
			break;
		}
	}


	/**
	 * Usunięcie powiadomienia.
	 */
	@Override
	public void onClose(DialogFragment dialog)
	{
		switch(dialog.getTag())
		{
			case DIALOG_PRINT_FAILED:
				// Closing the error dialog also removes the printing error notification and
				// forgets the dialog.
				NotificationManagerCompat.from(getContext()).cancel(R.id.notify_printing_error);

				currentDialog = null;
			break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the last handled state, so onResume can compare it with the service's latest
		// one.
		if(savedInstanceState != null)
			state = savedInstanceState.getInt(SAVE_STATE);

		super.onCreate(savedInstanceState);

		stateReceiver = new StateReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(getContext());

		// Reattaches the dialog that was open before recreation by looking up its saved tag in the
		// child fragment manager.
		if(savedInstanceState != null)
			currentDialog = (DialogFragment)getChildFragmentManager().findFragmentByTag(savedInstanceState.getString(SAVE_DIALOG));
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt(SAVE_STATE, state);
		outState.putString(SAVE_DIALOG, currentDialog != null ? currentDialog.getTag() : null);
	}


	/**
	 * Obsługa stanu serwisu drukarki.
	 *
	 * @param state Stan usługi drukarki.
	 */
	protected void handleState(int state, Bundle extras)
	{
		// Returns early unless the fragment is resumed, so no dialog transaction runs while it is
		// paused; the state is then not stored either.
		if(!isResumed())
			return;

		// The state is stored before the switch, so an unknown number, such as the 0 default of a
		// broadcast without EXTRA_STATE, is remembered but changes no dialog.
		this.state = state;

		switch(state)
		{
			case 2:
				// Zaczekanie na uruchomienie wydruku.
				if(currentDialog != null)
					currentDialog.dismiss();

				currentDialog = new ProgressDialog();
				currentDialog.show(getChildFragmentManager(), DIALOG_PRINT);
			break;

			case 3:
				// Oczekiwanie na zakończenie wydruku.
				if(currentDialog != null)
				{
					// An open progress dialog is kept and only its message changes. This break
					// leaves the whole switch, so no second dialog is created.
					if(currentDialog instanceof ProgressDialog)
					{
						((ProgressDialog)currentDialog).setMessage(getString(R.string.message_print_started));
						break;
					}

					currentDialog.dismiss();
				}

				currentDialog = new ProgressDialog();
				currentDialog.show(getChildFragmentManager(), DIALOG_PRINT);
			break;

			case 4:
				// Zapytanie się użytkownika o zdrukowanie kolejnej strony.
				if(currentDialog != null)
					currentDialog.dismiss();

				currentDialog = new MessageDialog();
				// The broadcast extras become the dialog arguments and carry NEXT_COPY and
				// FINISHED to onDialogShown.
				currentDialog.setArguments(extras);
				currentDialog.show(getChildFragmentManager(), DIALOG_PRINT_BLOCKED);
			break;

			case 5:
				// Zamknięcie dialogu.
				if(currentDialog != null)
				{
					currentDialog.dismiss();
					currentDialog = null;
				}

				// The host learns of a finished job only through this call, and only while a
				// callback is set and the fragment is resumed.
				if(callback != null)
					callback.onFinished();
			break;

			case 6:
				// Wystąpił błąd drukowania.
				if(currentDialog != null)
					currentDialog.dismiss();

				currentDialog = new MessageDialog();
				// These extras supply ERROR for the message and INTENT for a retry.
				currentDialog.setArguments(extras);
				currentDialog.show(getChildFragmentManager(), DIALOG_PRINT_FAILED);
			break;

			case 7:
				// Zamknięcie dialogu.
				if(currentDialog != null)
				{
					currentDialog.dismiss();
					currentDialog = null;
				}
			break;
		}
	}


	@Override
	public void onButtonClick(DialogFragment dialog, int which)
	{
		switch(dialog.getTag())
		{
			case DIALOG_PRINT:
				sendCancelBroadcast();
			break;

			case DIALOG_PRINT_BLOCKED:
				// Any button other than the positive one closes the question and cancels the job.
				// The positive button sends RESUME and leaves the dialog open for the next state
				// to replace.
				if(which != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					sendCancelBroadcast();
				}
				else
					sendResumeBroadcast();
			break;

			case DIALOG_PRINT_FAILED:
				if(which != DialogInterface.BUTTON_POSITIVE)
					dialog.dismiss();
				else
				{
					// Wysłanie żądania powtórzenia drukowania.
					dialog.dismiss();
					// A retry restarts the service with the intent carried by the error broadcast;
					// if there is no such intent, nothing restarts.
					Intent intent = dialog.getArguments().getParcelable(EXTRA_INTENT);

					//noinspection ConstantConditions
					if(intent != null)
						getActivity().startService(intent);
				}
			break;
		}
	}


	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parentView, View view, int position, long id)
	{
		// Nie używane.
	}


	public void setCallback(PrintCallback callback)
	{
		this.callback = callback;
	}

	private final class StateReceiver extends BroadcastReceiver
	{
		public final IntentFilter filter;


		//region Constructor

		public StateReceiver()
		{
			filter = new IntentFilter();
			filter.addAction(ACTION_STATE_CHANGED);
		}

		//endregion


		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
				return;

			String action = intent.getAction();

			// This check also covers direct calls, because onResume invokes onReceive itself with
			// the service's stored intent.
			if(!filter.hasAction(action))
				return;

			switch(action)
			{
				case ACTION_STATE_CHANGED:
					final int state = intent.getIntExtra(EXTRA_STATE, 0);
					final Bundle extras = intent.getExtras();

					handleState(state, extras);
				break;
			}
		}
	}


	/**
	 * The host implements this to react when the job reaches state 5.
	 */
	public interface PrintCallback
	{
		void onFinished();
	}

}
