package net.solsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.b.m_2;
import android.support.v4.b.n_2;
import android.support.v4.b.s0;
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
public final class ExchangeFragment extends n_2 implements DialogListener, DialogListener.CloseListener
{
	/**
	 * This receives state broadcasts from the local broadcast manager. It is registered in W() and
	 * unregistered in V().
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
			// The filter check also covers intents handed in directly by W() rather than delivered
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
	private m_2 dialog;
	private LocalBroadcastManager broadcastManager;
	private boolean exchangeStarted;
	
	/**
	 * The cancel request goes out as a broadcast limited to this package, not through the local
	 * manager used for state updates.
	 */
	private void sendCancelBroadcast(){
		Intent i = new Intent( "esale.intent.action.exchange.CANCEL" );
		i.setPackage( k().getPackageName() );
		k().sendBroadcast( i );
	}
	
	@Override
	public void R() {
		
		super.R();
		this.dialog = null;
	}

	@Override
	public void V() {
		super.V();
		broadcastManager.unregisterReceiver( stateReceiver );
	}

	@Override
	public void W() {
		super.W();
		// The receiver is unregistered while stopped, so state changes may have been missed. The
		// last state intent is replayed before re-registering so the dialog matches the current
		// state.
		if ( exchangeStarted ){
			Intent intent = ExchangeService.getLastStateIntent();
			if ( intent != null )
				stateReceiver.onReceive(k(), intent);
		}
		broadcastManager.registerReceiver( stateReceiver, stateReceiver.filter );
	}

	@Override
	public void onDialogShown(m_2 dialog) {
		// These tags must match the ones passed when the dialogs are shown in showState.
		switch ( dialog.C() ){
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
	public void onItemClick2(m_2 fragment, AdapterView<?> parent, View view, int pos, long id) {}
	
	@Override
	public void onClose(m_2 dialog){
		switch ( dialog.C() ){
		// Closing the failure dialog also clears the exchange error notification.
		case "dialog:exchange-failed":
			//hide exchange error notification
			s0.a(k()).a(R.id.notify_exchange_error);
			break;
		}
	}

	@Override
	public void onButtonClick(m_2 dialog, int button){
		switch(dialog.C()){
		case "dialog:exchange":
			//cancel exchange
			sendCancelBroadcast();
			break;
		case "dialog:exchange-success":
			dialog.j0();
			break;
		case "dialog:exchange-failed":
			dialog.j0();
			break;
		}
	}
	
	@Override
	public void c(Bundle savedInstanceState) {
			
		if ( savedInstanceState != null )
			this.exchangeStarted = savedInstanceState.getBoolean("esale:exchangeStarted");
		
		super.c(savedInstanceState);

		stateReceiver = new StateReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(k());
		
		if ( savedInstanceState != null ){
			// This reattaches to the dialog by the tag saved in d(). The tag is null if no dialog
			// was shown.
			dialog = (m_2)j().a( savedInstanceState.getString("esale:fragment") );
		}		
	}
	
	@Override
	public void d(Bundle outState) {
		super.d(outState);
		// Only the tag is saved, and the dialog is looked up by it on restore.
		outState.putString("esale:fragment", dialog != null ? dialog.C() : null );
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
		// When P() is false the state is dropped, not queued.
		if ( !P() ) return;		
		switch (state){
		// Started, failed and finished states call j0() on any current dialog and then show a new
		// one. Pending only updates the message of an existing progress dialog, and leaves
		// exchangeStarted unchanged.
		case 0: // started
			if ( dialog != null)							
				dialog.j0();
			ProgressDialog pdialog = new ProgressDialog();
			pdialog.setMessage(descriptor);
			pdialog.a( j(), "dialog:exchange" );
			dialog = pdialog;
			exchangeStarted = true;
			break;
		case 1: // pending
			if ( dialog instanceof ProgressDialog ){
				((ProgressDialog)dialog).setMessage(descriptor);
			}
			else{
				if ( dialog != null )							
					dialog.j0();
				pdialog = new ProgressDialog();
				pdialog.setMessage(descriptor);	
				pdialog.a( j(), "dialog:exchange" );
				dialog = pdialog;
			}				
			break;
		// States 3 and 4 both show the failure dialog. Only state 4 enables sound.
		case 3:
		case 4: // finished with a failure
			if ( dialog != null)							
				dialog.j0();
			MessageDialog mDialog = new MessageDialog();
			mDialog.setMessage( descriptor );
			mDialog.setSoundEnabled( state == 4 ? true : false );
			mDialog.a( j() , "dialog:exchange-failed");
			dialog = mDialog;
			exchangeStarted = false;
			break;
		// The descriptor is ignored here, because the success message is set from a resource in
		// onDialogShown.
		case 2: // finished successfully
			if ( dialog != null)							
				dialog.j0();
			mDialog = new MessageDialog();	
			mDialog.setSoundEnabled(true);
			mDialog.a( j() , "dialog:exchange-success");
			dialog = mDialog;
			exchangeStarted = false;
			break;
		}
	}
}
