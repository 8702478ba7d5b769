package net.solsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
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
 * Fragment which handles exchanger state notifications.
 */
public final class ExchangeFragment extends Fragment implements DialogListener, DialogListener.CloseListener
{
	/**
	 * This receives state broadcasts from the local broadcast manager. It is registered in onResume() and
	 * unregistered in onPause().
	 */
	private final class StateReceiver extends BroadcastReceiver
	{
		public final IntentFilter filter = new IntentFilter( "esale.intent.action.exchange.STATE_CHANGED" );
		
		public StateReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent == null) return;				
			String action = intent.getAction();
			// The filter check also covers intents handed in directly by onResume() rather than delivered
			// by the broadcast manager.
			if (!filter.hasAction(action)) return;
			switch (action){
			case "esale.intent.action.exchange.STATE_CHANGED":
				// A missing state extra gives -1, which matches no case in showState, so the
				// dialog is left unchanged.
				int state = intent.getIntExtra( "esale.intent.extra.STATE", -1);
				String descriptor = intent.getStringExtra( "esale.intent.extra.STATE_DESCRIPTOR" );
				showState( state, descriptor);				
				break;
			}			
		}
	}	
		
	private StateReceiver stateReceiver;
	private DialogFragment dialog;
	private LocalBroadcastManager broadcastManager;
	private boolean exchangeStarted;
	
	/**
	 * The cancel request goes out as a broadcast limited to this package, not through the local
	 * manager used for state updates.
	 */
	private void sendCancelBroadcast(){
		Intent i = new Intent( "esale.intent.action.exchange.CANCEL" );
		i.setPackage( getContext().getPackageName() );
		getContext().sendBroadcast( i );
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		this.dialog = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		broadcastManager.unregisterReceiver( stateReceiver );
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is unregistered while stopped, so state changes may have been missed. The
		// last state intent is replayed before re-registering so the dialog matches the current
		// state.
		if ( exchangeStarted ){
			Intent intent = ExchangeService.getLastStateIntent();
			if ( intent != null )
				stateReceiver.onReceive(getContext(), intent);
		}
		broadcastManager.registerReceiver( stateReceiver, stateReceiver.filter );
	}

	@Override
	public void onDialogShown(DialogFragment dialog) {
		// These tags must match the ones passed when the dialogs are shown in showState.
		switch ( dialog.getTag() ){
		case "dialog:exchange":
			ProgressDialog d = (ProgressDialog)dialog;
			d.setTitle(R.string.title_exchange);
			d.setButtonTextRes(R.string.button_cancel);
			d.setCancelable(false);
			d.setCallback(this);
			break;
		case "dialog:exchange-success":
			MessageDialog m = (MessageDialog)dialog;
			m.setTitle(R.string.title_exchange);
			m.setMessageRes(R.string.exchange_event_finish);
			m.setPositiveTextRes(R.string.button_ok);
			m.setCancelable(true);		
			m.setListener( this );
			break;
		case "dialog:exchange-failed":
			m = (MessageDialog)dialog;
			m.setTitle(R.string.title_error);
			m.setPositiveTextRes(R.string.button_ok);
			m.setCancelable(true);
			m.setCloseListener(this);
			m.setListener(this);
			break;
		}
	}
	
	
	@Override
	public void onItemClick2(DialogFragment fragment, AdapterView<?> parent, View view, int pos, long id) {}
	
	@Override
	public void onClose(DialogFragment dialog){
		switch ( dialog.getTag() ){
		// Closing the failure dialog also clears the exchange error notification.
		case "dialog:exchange-failed":
			//hide exchange error notification
			NotificationManagerCompat.from(getContext()).cancel(R.id.notify_exchange_error);
			break;
		}
	}

	@Override
	public void onButtonClick(DialogFragment dialog, int button){
		switch(dialog.getTag()){
		case "dialog:exchange":
			//cancel exchange
			sendCancelBroadcast();
			break;
		case "dialog:exchange-success":
			dialog.dismiss();
			break;
		case "dialog:exchange-failed":
			dialog.dismiss();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		if ( savedInstanceState != null )
			this.exchangeStarted = savedInstanceState.getBoolean("esale:exchangeStarted");
		
		super.onCreate(savedInstanceState);

		stateReceiver = new StateReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(getContext());
		
		if ( savedInstanceState != null ){
			// This reattaches to the dialog by the tag saved in onSaveInstanceState(). The tag is null if no dialog
			// was shown.
			dialog = (DialogFragment)getChildFragmentManager().findFragmentByTag( savedInstanceState.getString("esale:fragment") );
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tag is saved, and the dialog is looked up by it on restore.
		outState.putString("esale:fragment", dialog != null ? dialog.getTag() : null );
		outState.putBoolean("esale:exchangeStarted", exchangeStarted);
	}
	
	/**
	 * Determines whether exchanger is started.
	 * @return True if exchange is started or false otherwise.
	 */
	
	public boolean isExchangeStarted() { return exchangeStarted; }
	
	/**
	 * Shows state received from exchange. 
	 * This should be called only from the state receiver.
	 * @param state Exchange state.
	 * @param descriptor State descriptor.
	 */
	
	protected void showState(int state, String descriptor) {
		// When isAdded() is false the state is dropped, not queued.
		if ( !isAdded() ) return;		
		switch (state){
		// Started, failed and finished states call dismiss() on any current dialog and then show a new
		// one. Pending only updates the message of an existing progress dialog, and leaves
		// exchangeStarted unchanged.
		case 0: // started
			if ( dialog != null)							
				dialog.dismiss();
			ProgressDialog pdialog = new ProgressDialog();
			pdialog.setMessage(descriptor);
			pdialog.show( getChildFragmentManager(), "dialog:exchange" );
			dialog = pdialog;
			exchangeStarted = true;
			break;
		case 1: // pending
			if ( dialog instanceof ProgressDialog ){
				((ProgressDialog)dialog).setMessage(descriptor);
			}
			else{
				if ( dialog != null )							
					dialog.dismiss();
				pdialog = new ProgressDialog();
				pdialog.setMessage(descriptor);	
				pdialog.show( getChildFragmentManager(), "dialog:exchange" );
				dialog = pdialog;
			}				
			break;
		// States 3 and 4 both show the failure dialog. Only state 4 enables sound.
		case 3:
		case 4: // finished with a failure
			if ( dialog != null)							
				dialog.dismiss();
			MessageDialog mDialog = new MessageDialog();
			mDialog.setMessage( descriptor );
			mDialog.setSoundEnabled( state == 4 ? true : false );
			mDialog.show( getChildFragmentManager() , "dialog:exchange-failed");
			dialog = mDialog;
			exchangeStarted = false;
			break;
		// The descriptor is ignored here, because the success message is set from a resource in
		// onDialogShown.
		case 2: // finished successfully
			if ( dialog != null)							
				dialog.dismiss();
			mDialog = new MessageDialog();	
			mDialog.setSoundEnabled(true);
			mDialog.show( getChildFragmentManager() , "dialog:exchange-success");
			dialog = mDialog;
			exchangeStarted = false;
			break;
		}
	}
}
