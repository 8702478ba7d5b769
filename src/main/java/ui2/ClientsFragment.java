/*
 * Shows the klienci table as a filterable list and turns each client row into actions. A tap
 * starts a sale document for the client, a swipe dials or emails, and an action mode over selected
 * rows offers details, edit, account printing and removal. onCreate reads settings and the license
 * type to fix the allowed document types and the add and edit rights, and those fields then drive
 * menu state and the document-type choice. Dialogs are created with a Bundle of arguments and a
 * tag, configured in onDialogShown and answered in onButtonClick or onItemClick2 by the same tag,
 * so each tag string must match across those places.
 */
package ui2;

import activities.ClientCreatorActivity;
import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.StyledTextAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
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

import data.DocumentType;
import data.FilterSpec;

import ui.dialog.DialogListener;
import ui.dialog.ListDialog;
import ui.dialog.MessageDialog;
import ui.dialog.PrintCopiesDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import print.PrintFragment;
import print.PrinterType;
import print.PrintingService;
import print.values.ParcelableLong;

import app.util.Analytics;
import app.util.FileLogger;
import app.util.LicenseManager;

import widget.SwipeActions;

public class ClientsFragment extends FilterableListFragment implements SwipeActions.SelectionListener {

  /**
   * Built in onCreate and handed to an ItemTouchHelper in onCreateView, so onCreate must run
   * first; swiping is switched off for as long as the action mode is open.
   */
  private SwipeActions swipeActions;

  /**
   * Document types a user may start for a client, already narrowed by license in onCreate; its
   * size decides between starting a transaction directly and asking with a list dialog.
   */
  private ArrayList<DocumentType> documentTypes;

  /**
   * Taken from settings.isClientCreation(); enables the add menu item and the floating button, and
   * shows the remove action.
   */
  private boolean addEnabled;
  /**
   * True when getClientEdit() is nonzero; it only shows or hides the edit action, while editClient
   * checks the setting value again itself.
   */
  private boolean editEnabled;

  /**
   * Looks up the client's email column by row id and starts an email intent with that single
   * recipient, or with none when the column is null; nothing starts when no app can resolve the
   * intent. Returns early for Long.MIN_VALUE or a detached fragment, because getContext() is
   * needed.
   */
  private void sendEmail(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!isAdded()) return;
    String email = db.queryString("SELECT email FROM klienci WHERE _id = " + id);
    Intent i = IntentFactory.createEmailIntent( email != null ? new String[] { email } : null, null, null, null, null);
    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    if (IntentFactory.canResolveIntent(getContext(),i))
      startActivity(i);
  }

  /**
   * Runs when a row is tapped; the guards run in order and any one stops the flow: a detached
   * fragment, an already open type-choice dialog (which keeps a second tap from stacking dialogs),
   * a pending recovery dialog, a client without role bit 1, locked document creation, a required
   * exchange, and an empty type list.
   */
  private void showClientInfo(long id) {
    if (id == Long.MIN_VALUE) return;

    if (!isAdded()) return;
    if (getChildFragmentManager().findFragmentByTag("dialog:transaction") != null) return;

    if (showRecoveryDialog()) return;

    // The selected value is (rola & 1) = 1, so a client with rola 5 passes and one with rola 6
    // gets the recipient message.
    if (!db.existsQuery("SELECT (rola & ?1) = ?1 FROM klienci WHERE rowid = ?2", 1, id)) {
      Snackbar.make(rootView,R.string.toast_client_role_recipient,Snackbar.LENGTH_LONG).show();
      return;
    }

    if (isDocumentCreationLocked()) return;
    if (isExchangeRequired()) return;

    // The list can be empty after the license filtering in onCreate, and then no document can be
    // started.
    if (documentTypes.isEmpty()) {
      Snackbar.make(rootView,R.string.toast_document_unsupported,Snackbar.LENGTH_LONG).show();
      return;
    }

    String extra = null;
    // Optional SQL expression from settings whose result is shown before the document starts; with
    // the expression nazwa1 and id 42 the query becomes SELECT nazwa1 FROM klienci WHERE rowid =
    // 42.
    String dbExpr = settings.getClientInfoExpression();

    if (!TextUtils.isEmpty(dbExpr)) {
      try {
        // Locale.US keeps the %d output as plain ASCII digits whatever the device locale is.
        String query = String.format(Locale.US,"SELECT %s FROM klienci WHERE rowid = %d",dbExpr,id);
        extra = db.queryString(query);
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }

    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    // With no extra text the document starts at once; otherwise the client id travels in the
    // dialog arguments and the dialog:info branch of onButtonClick calls openTransaction after OK.
    if (TextUtils.isEmpty(extra)) openTransaction(clientId);
    else {
      Bundle args = new Bundle(2);
      args.putString("clientId",clientId);
      args.putString("extraInfo",extra);
      MessageDialog dialog = new MessageDialog();
      dialog.setArguments(args);
      dialog.show(getChildFragmentManager(),"dialog:info");
    }
  }

  /**
   * Checks in order that a main printer interface is set, that the license is not restricted and
   * that the client has at least one rozrachunki row, then asks for the number of copies; printing
   * itself starts from onButtonClick through startAccountsPrint.
   */
  private void printAccounts(long id) {
    if (!contentManager.isInterfaceSet(PrinterType.MAIN)) {
      Snackbar.make(rootView,R.string.toast_no_printer,Snackbar.LENGTH_LONG).show();
      return;
    }

    // 76 and 83 are the restricted license types
    int licenseType = LicenseManager.getInstance().getLicenseType();
    if (licenseType == 76 || licenseType == 83) {
      Snackbar.make(rootView,R.string.toast_license_limited,Snackbar.LENGTH_LONG).show();
      return;
    }

    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    // rozrachunki links rows by the client's id column, not by the row id, so that id is looked up
    // first.
    if (db.queryInt("SELECT count(*) FROM rozrachunki WHERE idklienta = ?",new Object[]{clientId}) <= 0) {
      Snackbar.make(rootView,R.string.toast_no_accounts,Snackbar.LENGTH_LONG).show();
      return;
    }

    Bundle args = new Bundle(1);
    args.putLong("id",id);

    PrintCopiesDialog dialog = new PrintCopiesDialog();
    dialog.setArguments(args);
    dialog.show(getChildFragmentManager(),"dialog:printParamsAccounts");
  }

  /**
   * Opens DetailsActivity for one client, passing both the row id and the client id column in a
   * nested Bundle with the picker disabled; the DETAILS extra value 4 is read by DetailsActivity.
   */
  private void openDetails(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!isAdded()) return;
    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    Bundle args = new Bundle(3);
    args.putLong("esale:ID",id);
    args.putString("esale:CLIENT_ID",clientId);
    args.putBoolean("esale:DISABLE_PICKER",true);
    Intent i = new Intent(getContext(),DetailsActivity.class);
    i.putExtra("com.mayer.esale2.extra.DETAILS",4);
    i.putExtra("com.mayer.esale2.extra.DATA",args);
    startActivity(i);
  }

  /**
   * Starts ClientCreatorActivity hosting ClientEditorFragment with no fragment arguments, for a
   * new client; request code 101 is matched in onActivityResult to show the stored message.
   */
  private void openClientCreator() {
    if (!isAdded()) return;

    Intent i = new Intent(getContext(),ClientCreatorActivity.class);
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",ClientEditorFragment.class.getName());
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG","fragment:client-editor");
    i.putExtra("com.mayer.esale2.extra.TITLE",R.string.title_add_client);
    startActivityForResult(i,101);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater,container,savedInstanceState);

    emptyView.setText(R.string.empty_clients);
    emptyView.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_people_96dp,0,0);

    // Routes swipes on rows to swipeActions, which calls back onSwipe.
    android.support.v7.widget.helper.ItemTouchHelper itemHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeActions);
    itemHelper.attachToRecyclerView(recyclerView);

    return view;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.menu_item_add).setEnabled(addEnabled);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    documentTypes = settings.getDocumentTypes();
    addEnabled = settings.isClientCreation();
    editEnabled = settings.getClientEdit() != 0;

    // Both left and right swipes are enabled; onSwipe maps the direction to email or phone.
    swipeActions = new SwipeActions(getContext(),this,ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    swipeActions.setBackgroundColors(R.color.google_green,R.color.google_yellow);
    swipeActions.setIcons(R.drawable.ic_phone,R.drawable.ic_email);

    int licenseType = LicenseManager.getInstance().getLicenseType();

    // 76 and 83 are the restricted license types
    switch (licenseType) {
      case 76:
        documentTypes.retainAll(Collections.singletonList(DocumentType.ZA));
        break;

      case 83:
        // retainAll keeps the order of the settings list and drops every type not named here; if
        // none of these types are configured the list becomes empty, which showClientInfo reports.
        documentTypes.retainAll(Arrays.asList(DocumentType.ZA,DocumentType.KP,DocumentType.KPS,DocumentType.KW,DocumentType.KWS,DocumentType.WIZ));
        break;

      default:
        // Without a restricted license every configured type is kept except warehouse types.
        for (Iterator<DocumentType> itr = documentTypes.iterator();itr.hasNext();) {
          DocumentType type = itr.next();
          if (type.isWarehouseType()) itr.remove();
        }
    }
  }

  @Override
  protected FilterSpec[] getPredefinedFilters() {
    // Nine predefined filters on the klienci table; the last four each test one bit of rola (1, 2,
    // 4, 8) against that bit's own value.
    return new FilterSpec[] {
        new FilterSpec("klienci","dlug","0",2,1,R.string.filter_KLIENCI_1),
        new FilterSpec("klienci","dlug","0",4,1,R.string.filter_KLIENCI_2),
        new FilterSpec("klienci","limitdlugu","0",2,1,R.string.filter_KLIENCI_3),
        new FilterSpec("klienci","nowy","1",0,1,R.string.filter_KLIENCI_4),
        new FilterSpec("klienci","blokada","1",0,1,R.string.filter_KLIENCI_5),
        new FilterSpec("klienci","rola & 1","1",0,1,R.string.filter_KLIENCI_6),
        new FilterSpec("klienci","rola & 2","2",0,1,R.string.filter_KLIENCI_7),
        new FilterSpec("klienci","rola & 4","4",0,1,R.string.filter_KLIENCI_8),
        new FilterSpec("klienci","rola & 8","8",0,1,R.string.filter_KLIENCI_9)
    };
  }

  @Override
  protected String getTableName() {
    return "klienci";
  }

  @Override
  protected boolean isFabEnabled() {
    return addEnabled;
  }

  @Override
  public void onAddClicked() {
    openClientCreator();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    super.onPrepareActionMode(mode,menu);
    int num = adapter.getSelectedCount();
    menu.findItem(R.id.menu_item_edit).setVisible(editEnabled && num == 1);
    menu.findItem(R.id.menu_item_print).setEnabled(contentManager.isInterfaceSet(PrinterType.MAIN)).setVisible(num == 1);
    menu.findItem(R.id.menu_item_remove).setVisible(addEnabled && num > 0);
    menu.findItem(R.id.menu_item_details).setVisible(num == 1);
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 from document starts, and any other code, falls through to the superclass.
    switch (requestCode) {
      case 101:
        if (resultCode != Activity.RESULT_OK) return;
        Snackbar.make(rootView,R.string.toast_client_stored,Snackbar.LENGTH_LONG).show();
        break;

      case 102:
        if (resultCode != Activity.RESULT_OK) return;
        Snackbar.make(rootView,R.string.toast_client_changed,Snackbar.LENGTH_LONG).show();
        break;

      default:
        super.onActivityResult(requestCode,resultCode,data);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu,inflater);
    inflater.inflate(R.menu.clients_menu,menu);
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    super.onCreateActionMode(mode,menu);
    mode.getMenuInflater().inflate(R.menu.clients_context_menu,menu);
    // Swiping is disabled while the action mode is open and turned back on in onDestroyActionMode when it ends.
    swipeActions.setSwipeEnabled(false);
    return true;
  }

  @Override
  public void onItemHandled(RecyclerView view, RecyclerView.ViewHolder holder) {
    // When the selection helper consumes the tap, the row is neither marked as selected nor
    // opened.
    if (selectionHelper.handleHolderClick(holder)) return;
    adapter.setSelectedId(holder.getItemId());
    showClientInfo(holder.getItemId());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_add:
        openClientCreator();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_details:
        openDetails(adapter.getSelectedId());
        // Details and edit close the action mode right away, while print and remove leave it open
        // until their dialog is confirmed in onButtonClick.
        mode.finish();
        break;
      case R.id.menu_item_print:
        printAccounts(adapter.getSelectedId());
        break;
      case R.id.menu_item_edit:
        editClient(adapter.getSelectedId());
        mode.finish();
        break;
      case R.id.menu_item_remove:
        confirmRemoveClients(adapter.getSelectedIds());
        break;
      default:
        return super.onActionItemClicked(mode,item);
    }
    return true;
  }

  /**
   * Deletes only clients that pass the nowy check and have no rows in dokumenty, skipping the rest
   * without a message; the name is read before deletion so the log line can still include it. The
   * snackbar always reports the count, so three selected clients where one has documents report
   * two removed.
   */
  private void removeClients(long... ids) {
    if (ids == null || ids.length == 0) return;
    int removed = 0;

    for (long id : ids) {
      if (!db.existsQuery("SELECT nowy FROM klienci WHERE rowid = ?",id)) continue;
      String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
      if (db.existsQuery("SELECT count(*) > 0 FROM dokumenty WHERE idklienta = ?",clientId)) continue;
      String name = db.queryString("SELECT nazwa1 FROM klienci WHERE rowid = ?",id);
      if (db.deleteClient(id)) {
        FileLogger.log("Client removed; id = " + clientId + ", name = " + name);
        ++removed;
      }
    }

    // Listeners are notified only when something was removed, and then with every requested id,
    // skipped ones included.
    if (removed > 0) db.notifyRowsChanged("klienci",ids);
    Snackbar.make(rootView,getResources().getQuantityString(R.plurals.toast_clients_removed,removed,removed),Snackbar.LENGTH_SHORT).show();
  }

  /**
   * Passes the row id as fragment arguments so ClientEditorFragment edits an existing client,
   * unlike openClientCreator; request code 102 later shows the changed message.
   */
  private void editClient(long id) {
    // 0: no client may be edited, 2: every client may be edited, otherwise only new ones
    switch (settings.getClientEdit()) {
      case 0:
        Snackbar.make(rootView,R.string.toast_client_uneditable,Snackbar.LENGTH_LONG).show();
        return;
      case 2:
        break;
      default:
        if (!db.existsQuery("SELECT nowy FROM klienci WHERE _id = ?",id)) {
          Snackbar.make(rootView,R.string.toast_client_uneditable,Snackbar.LENGTH_LONG).show();
          return;
        }
    }

    Bundle args = new Bundle(1);
    args.putLong("esale:ID",id);

    Intent i = new Intent(getContext(),ClientCreatorActivity.class);
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",ClientEditorFragment.class.getName());
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG","fragment:client-editor");
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS",args);
    i.putExtra("com.mayer.esale2.extra.TITLE",R.string.title_edit_client);
    startActivityForResult(i,102);
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    super.onDestroyActionMode(mode);
    swipeActions.setSwipeEnabled(true);
  }

  @Override
  public void onDialogShown(DialogFragment dialog) {
    switch (dialog.getTag()) {
      case "dialog:remove": {
        MessageDialog dlg = (MessageDialog)dialog;
        dlg.setTitle(R.string.title_question);
        dlg.setMessageRes(R.string.message_client_removal);
        // No is the default button, so removal needs an explicit Yes.
        dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        dlg.setPositiveTextRes(R.string.button_yes);
        dlg.setNegativeTextRes(R.string.button_no);
        dlg.setCloseable(true);
        dlg.setListener(this);
        break;
      }

      case "dialog:transaction": {
        Bundle args = dialog.getArguments();
        // The type list comes from the arguments stored by openTransaction, not from the
        // documentTypes field.
        @SuppressWarnings("unchecked") ArrayList<DocumentType> types = (ArrayList<DocumentType>)args.getSerializable("types");

        StyledTextAdapter listAdapter = new StyledTextAdapter(R.layout.listitem_single,types,true);
        ListDialog listDlg = (ListDialog)dialog;
        listDlg.setTitle(R.string.title_select_doc_type);
        listDlg.setCloseable(true);
        listDlg.setListener(this);
        listDlg.setAdapter(listAdapter);
        break;
      }

      case "dialog:info": {
        Bundle args = dialog.getArguments();
        String extra = args.getString("extraInfo");

        MessageDialog msgDlg = (MessageDialog)dialog;
        msgDlg.setTitle(R.string.title_info);
        msgDlg.setMessage(extra);
        msgDlg.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        msgDlg.setPositiveTextRes(R.string.button_ok);
        msgDlg.setListener(this);
        // Not closeable, so the user has to press OK, which then goes on to the document.
        msgDlg.setCloseable(false);
        break;
      }

      case "dialog:printParamsAccounts": {
        PrintCopiesDialog dlg = (PrintCopiesDialog)dialog;
        dlg.setTitle(R.string.title_print);
        dlg.setCloseable(true);
        dlg.setCallback(this);
        break;
      }

      default:
        super.onDialogShown(dialog);
    }
  }

  /**
   * Skips the choice when exactly one type is allowed; otherwise stores the client id and the
   * types in the ListDialog arguments for onDialogShown and onItemClick2. The only caller path
   * passes through the empty-list check in showClientInfo.
   */
  private void openTransaction(String clientId) {
    if (documentTypes.size() == 1) {
      DocumentType type = documentTypes.get(0);

      Intent i = new Intent(getContext(),TransactionActivity.class);
      i.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE",type);
      i.putExtra("com.mayer.esale2.extra.ENTITY_ID",clientId);
      startActivityForResult(i,1);
    }
    else {
      Bundle args = new Bundle(2);
      args.putString("clientId",clientId);
      args.putSerializable("types",documentTypes);

      ListDialog listDlg = new ListDialog();
      listDlg.setArguments(args);
      listDlg.show(getChildFragmentManager(),"dialog:transaction");
    }
  }

  @Override
  public void onButtonClick(DialogFragment dialog, int which) {
    switch (dialog.getTag()) {
      case "dialog:remove": {
        if (which != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }

        // The action mode is finished before removing so the selection is cleared; the ids were
        // already captured in the dialog arguments by confirmRemoveClients.
        dialog.dismiss();
        ActionMode mode = selectionHelper.getActionMode();
        if (mode != null)
          mode.finish();

        Bundle args = dialog.getArguments();
        removeClients(args.getLongArray("ids"));
        break;
      }

      case "dialog:info": {
        dialog.dismiss();
        Bundle args = dialog.getArguments();
        openTransaction(args.getString("clientId"));
        break;
      }

      case "dialog:printParamsAccounts":
        if (which != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }

        // The row id and the copy count are read from the dialog before it is dismissed.
        Bundle args = dialog.getArguments();
        long clientId = args.getLong("id");
        int copies = ((PrintCopiesDialog)dialog).getCopies();
        dialog.dismiss();

        ActionMode mode = selectionHelper.getActionMode();
        if (mode != null) mode.finish();
        startAccountsPrint(clientId,copies);
        break;

      default:
        super.onButtonClick(dialog,which);
    }
  }

  @Override
  public void onItemClick2(DialogFragment dialog, AdapterView<?> adapterView, View view, int position, long id) {
    switch (dialog.getTag()) {
      case "dialog:transaction": {
        dialog.dismiss();

        // The picked item is the DocumentType itself, because the StyledTextAdapter was built from
        // the types list.
        DocumentType type = (DocumentType)adapterView.getItemAtPosition(position);
        Bundle args = dialog.getArguments();
        String clientId = args.getString("clientId");

        Intent i = new Intent(getContext(),TransactionActivity.class);
        i.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE",type);
        i.putExtra("com.mayer.esale2.extra.ENTITY_ID",clientId);
        startActivityForResult(i,1);
        break;
      }

      default:
        super.onItemClick2(dialog,adapterView,view,position,id);
    }
  }

  @Override
  public void onSwipe(RecyclerView.ViewHolder holder, int direction) {
    // Redraws the swiped row so it returns to its place, since a swipe only triggers an action and
    // never removes the row. Direction 4 is ItemTouchHelper.LEFT, which sends email; any other
    // direction dials.
    adapter.notifyItemChanged(holder.getAdapterPosition());
    if (direction == 4)
      sendEmail(holder.getItemId());
    else
      callClient(holder.getItemId());
  }

  @Override
  public boolean canHandleItem(RecyclerView view, RecyclerView.ViewHolder holder) {
    // A long press starts or extends selection through the helper; returning false when the helper
    // declines leaves the item unhandled.
    if (!selectionHelper.handleHolderLongClick(holder)) return false;
    adapter.setSelectedId(holder.getItemId());
    return true;
  }

  /**
   * Stores the ids in the dialog arguments so onButtonClick can remove them after Yes; null or
   * empty input opens no dialog.
   */
  private void confirmRemoveClients(long... ids) {
    if (ids == null || ids.length == 0) return;

    Bundle args = new Bundle(1);
    args.putLongArray("ids",ids);

    MessageDialog dlg = new MessageDialog();
    dlg.setArguments(args);
    dlg.show(getChildFragmentManager(),"dialog:remove");
  }

  /**
   * Same steps as sendEmail, but reads telefon and builds a dial intent.
   */
  private void callClient(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!isAdded()) return;
    String phone = db.queryString("SELECT telefon FROM klienci WHERE _id = " + id);
    Intent i = IntentFactory.createDialIntent(phone);
    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    if (IntentFactory.canResolveIntent(getContext(),i))
      startActivity(i);
  }

  /**
   * Makes sure one PrintFragment exists in the parent fragment manager under its tag, logs the
   * copy count, then asks PrintingService to print the client's accounts on the main printer, with
   * the row id wrapped in ParcelableLong as the printable.
   */
  private void startAccountsPrint(long id, int copies) {
    ParcelableLong printable = new ParcelableLong(id);

    android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
    if (fragmentManager.findFragmentByTag("fragment:printing-service") == null) {
      PrintFragment printFragment = new PrintFragment();
      android.support.v4.app.FragmentTransaction t = fragmentManager.beginTransaction();
      t.add(printFragment,"fragment:printing-service");
      t.commit();
    }

    Bundle params = new Bundle(1);
    params.putInt("copies",copies);
    Analytics.getInstance().logEvent("client_accounts_print",params);

    Intent i = new Intent("esale.intent.action.printer.PRINT",null,getContext(),PrintingService.class);
    i.putExtra("esale.intent.extra.PRINTER_TYPE",PrinterType.MAIN);
    i.putExtra("esale.intent.extra.JOB_TITLE",getString(R.string.print_account_list_title));
    i.putExtra("esale.intent.extra.COPIES",copies);
    i.putExtra("esale.intent.extra.PRINTABLE",printable);
    getContext().startService(i);
  }
}
