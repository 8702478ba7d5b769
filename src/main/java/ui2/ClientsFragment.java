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
import android.support.v4.b.m_2;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import b.a.a.f.b_2;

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

public class ClientsFragment extends BaseListFragment implements SwipeActions.SelectionListener {

  private SwipeActions selection;

  private ArrayList<DocumentType> documentTypes;

  private boolean addEnabled;
  private boolean editEnabled;

  /**
   * Long.MIN_VALUE means no row. A null email gives the intent a null recipient array, and the
   * intent is started only if something resolves it.
   */
  private void sendEmail(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!P()) return;
    String email = db.queryString("SELECT email FROM klienci WHERE _id = " + id);
    Intent i = IntentFactory.createEmailIntent( email != null ? new String[] { email } : null, null, null, null, null);
    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    if (IntentFactory.canResolveIntent(k(),i))
      a(i);
  }

  private void showClientInfo(long id) {
    if (id == Long.MIN_VALUE) return;

    if (!P()) return;
    // A document-type list that is already open means a transaction is starting, so a second tap
    // does nothing.
    if (j().a("dialog:transaction") != null) return;

    if (showRecoveryDialog()) return;

    // Only clients with bit 1 set in rola can get a document; ?1 is bound once and used for both
    // the mask and the expected value.
    if (!db.queryBoolean("SELECT (rola & ?1) = ?1 FROM klienci WHERE rowid = ?2", 1, id)) {
      Snackbar.make(rootView,R.string.toast_client_role_recipient,Snackbar.LENGTH_LONG).f();
      return;
    }

    if (isDocumentCreationLocked()) return;
    if (isExchangeRequired()) return;

    // The list can be empty after the license filtering in c(), and then no document can be
    // started.
    if (documentTypes.isEmpty()) {
      Snackbar.make(rootView,R.string.toast_document_unsupported,Snackbar.LENGTH_LONG).f();
      return;
    }

    String extra = null;
    String dbExpr = settings.getClientInfoExpression();

    if (!TextUtils.isEmpty(dbExpr)) {
      try {
        // The client-info expression from settings is inserted as raw SQL. Locale.US keeps the
        // digits of the rowid ASCII whatever the device locale is.
        String query = String.format(Locale.US,"SELECT %s FROM klienci WHERE rowid = %d",dbExpr,id);
        extra = db.queryString(query);
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
    }

    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    // An empty or null result skips the info dialog. Otherwise the dialog carries the client id,
    // and any of its buttons opens the transaction.
    if (TextUtils.isEmpty(extra)) openTransaction(clientId);
    else {
      Bundle args = new Bundle(2);
      args.putString("clientId",clientId);
      args.putString("extraInfo",extra);
      MessageDialog dialog = new MessageDialog();
      dialog.k(args);
      dialog.a(j(),"dialog:info");
    }
  }

  /**
   * Checks run in this order: printer, license, then at least one rozrachunki row for the client's
   * id string. Each failure shows its own message.
   */
  private void printAccounts(long id) {
    if (!contentManager.isInterfaceSet(PrinterType.MAIN)) {
      Snackbar.make(rootView,R.string.toast_no_printer,Snackbar.LENGTH_LONG).f();
      return;
    }

    // 76 and 83 are the restricted license types
    int licenseType = LicenseManager.getInstance().getLicenseType();
    if (licenseType == 76 || licenseType == 83) {
      Snackbar.make(rootView,R.string.toast_license_limited,Snackbar.LENGTH_LONG).f();
      return;
    }

    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    if (db.queryInt("SELECT count(*) FROM rozrachunki WHERE idklienta = ?",new Object[]{clientId}) <= 0) {
      Snackbar.make(rootView,R.string.toast_no_accounts,Snackbar.LENGTH_LONG).f();
      return;
    }

    Bundle args = new Bundle(1);
    args.putLong("id",id);

    PrintCopiesDialog dialog = new PrintCopiesDialog();
    dialog.k(args);
    dialog.a(j(),"dialog:printParamsAccounts");
  }

  private void openDetails(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!P()) return;
    String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
    Bundle args = new Bundle(3);
    args.putLong("esale:ID",id);
    args.putString("esale:CLIENT_ID",clientId);
    args.putBoolean("esale:DISABLE_PICKER",true);
    Intent i = new Intent(k(),DetailsActivity.class);
    i.putExtra("com.mayer.esale2.extra.DETAILS",4);
    i.putExtra("com.mayer.esale2.extra.DATA",args);
    a(i);
  }

  /**
   * This opens the client editor with no FRAGMENT_ARGS, which means a new client. The result comes
   * back under request code 101.
   */
  private void showGroupFiltersDialog() {
    if (!P()) return;

    Intent i = new Intent(k(),ClientCreatorActivity.class);
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",ClientEditorFragment.class.getName());
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG","fragment:client-editor");
    i.putExtra("com.mayer.esale2.extra.TITLE",R.string.title_add_client);
    a(i,101);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater,container,savedInstanceState);

    emptyView.setText(R.string.empty_clients);
    emptyView.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_people_96dp,0,0);

    android.support.v7.widget.t1.a_2 itemHelper = new android.support.v7.widget.t1.a_2(selection);
    itemHelper.a(recyclerView);

    return view;
  }

  @Override
  public void b(Menu menu) {
    super.b(menu);
    menu.findItem(R.id.menu_item_add).setEnabled(addEnabled);
  }

  @Override
  public void c(Bundle savedInstanceState) {
    super.c(savedInstanceState);
    // The types kept follow the license: 76 keeps only ZA, 83 keeps the cash and ZA/WIZ types, and
    // any other license drops warehouse types. retainAll keeps the order from settings.
    documentTypes = settings.getDocumentTypes();
    addEnabled = settings.canAddClients();
    editEnabled = settings.getClientEditMode() != 0;

    selection = new SwipeActions(k(),this,12);
    selection.setBackgroundColors(R.color.google_green,R.color.google_yellow);
    selection.setIcons(R.drawable.ic_phone,R.drawable.ic_email);

    int licenseType = LicenseManager.getInstance().getLicenseType();

    // 76 and 83 are the restricted license types
    switch (licenseType) {
      case 76:
        documentTypes.retainAll(Collections.singletonList(DocumentType.ZA));
        break;

      case 83:
        documentTypes.retainAll(Arrays.asList(DocumentType.ZA,DocumentType.KP,DocumentType.KPS,DocumentType.KW,DocumentType.KWS,DocumentType.WIZ));
        break;

      default:
        for (Iterator<DocumentType> itr = documentTypes.iterator();itr.hasNext();) {
          DocumentType type = itr.next();
          if (type.isWarehouseType()) itr.remove();
        }
    }
  }

  @Override
  protected FilterSpec[] getPredefinedFilters() {
    // Each rola filter matches rows where that single bit is set, because the masked value equals
    // the bit.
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
    showGroupFiltersDialog();
  }

  @Override
  public boolean b(b_2 mode, Menu menu) {
    super.b(mode,menu);
    // Edit needs editEnabled and exactly one checked row. Print is shown for one row but enabled
    // only with a main printer. Remove needs addEnabled and at least one row.
    int num = adapter.getCheckedCount();
    menu.findItem(R.id.menu_item_edit).setVisible(editEnabled && num == 1);
    menu.findItem(R.id.menu_item_print).setEnabled(contentManager.isInterfaceSet(PrinterType.MAIN)).setVisible(num == 1);
    menu.findItem(R.id.menu_item_remove).setVisible(addEnabled && num > 0);
    menu.findItem(R.id.menu_item_details).setVisible(num == 1);
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 101 comes from adding a client and 102 from editClient. Results other than OK show nothing,
    // and all other codes, such as 1 from a transaction, go to super.
    switch (requestCode) {
      case 101:
        if (resultCode != Activity.RESULT_OK) return;
        Snackbar.make(rootView,R.string.toast_client_stored,Snackbar.LENGTH_LONG).f();
        break;

      case 102:
        if (resultCode != Activity.RESULT_OK) return;
        Snackbar.make(rootView,R.string.toast_client_changed,Snackbar.LENGTH_LONG).f();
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
  public boolean a(b_2 mode, Menu menu) {
    super.a(mode,menu);
    mode.d().inflate(R.menu.clients_context_menu,menu);
    // Swiping is disabled while the action mode is open and turned back on in a(b_2) when it ends.
    selection.setSwipeEnabled(false);
    return true;
  }

  @Override
  public void onItemHandled(RecyclerView view, RecyclerView.d0 holder) {
    // While a selection is active the click only toggles the row. Otherwise the row is checked and
    // its info flow starts.
    if (selectionHelper.handleClick(holder)) return;
    adapter.setCheckedId(holder.f());
    showClientInfo(holder.f());
  }

  @Override
  public boolean c(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_add:
        showGroupFiltersDialog();
        break;
      default:
        return super.c(item);
    }
    return true;
  }

  @Override
  public boolean a(b_2 mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_details:
        openDetails(adapter.getCheckedId());
        mode.a();
        break;
      case R.id.menu_item_print:
        printAccounts(adapter.getCheckedId());
        break;
      case R.id.menu_item_edit:
        editClient(adapter.getCheckedId());
        mode.a();
        break;
      case R.id.menu_item_remove:
        confirmRemoveClients(adapter.getCheckedIds());
        break;
      default:
        return super.a(mode,item);
    }
    return true;
  }

  private void removeClients(long... ids) {
    if (ids == null || ids.length == 0) return;
    int removed = 0;

    for (long id : ids) {
      // Only rows with nowy set that have no rows in dokumenty are removed. Any other id is
      // skipped without a message.
      if (!db.queryBoolean("SELECT nowy FROM klienci WHERE rowid = ?",id)) continue;
      String clientId = db.queryString("SELECT id FROM klienci WHERE rowid = ?",id);
      if (db.queryBoolean("SELECT count(*) > 0 FROM dokumenty WHERE idklienta = ?",clientId)) continue;
      // The name is read before removal so the log line can still include it.
      String name = db.queryString("SELECT nazwa1 FROM klienci WHERE rowid = ?",id);
      if (db.removeClient(id)) {
        FileLogger.log("Client removed; id = " + clientId + ", name = " + name);
        ++removed;
      }
    }

    // The change is reported for every requested id, skipped ones included. The Snackbar shows the
    // count even when it is 0.
    if (removed > 0) db.notifyChange("klienci",ids);
    Snackbar.make(rootView,x().getQuantityString(R.plurals.toast_clients_removed,removed,removed),Snackbar.LENGTH_SHORT).f();
  }

  private void editClient(long id) {
    // 0: no client may be edited, 2: every client may be edited, otherwise only new ones
    switch (settings.getClientEditMode()) {
      case 0:
        Snackbar.make(rootView,R.string.toast_client_uneditable,Snackbar.LENGTH_LONG).f();
        return;
      case 2:
        break;
      default:
        if (!db.queryBoolean("SELECT nowy FROM klienci WHERE _id = ?",id)) {
          Snackbar.make(rootView,R.string.toast_client_uneditable,Snackbar.LENGTH_LONG).f();
          return;
        }
    }

    Bundle args = new Bundle(1);
    args.putLong("esale:ID",id);

    Intent i = new Intent(k(),ClientCreatorActivity.class);
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_NAME",ClientEditorFragment.class.getName());
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_TAG","fragment:client-editor");
    i.putExtra("com.mayer.esale2.extra.FRAGMENT_ARGS",args);
    i.putExtra("com.mayer.esale2.extra.TITLE",R.string.title_edit_client);
    a(i,102);
  }

  @Override
  public void a(b_2 mode) {
    super.a(mode);
    selection.setSwipeEnabled(true);
  }

  /**
   * Dialogs are created with just a Bundle of arguments. Title, buttons, callback and adapter are
   * set here from those arguments each time a dialog is shown.
   */
  @Override
  public void onDialogShown(m_2 dialog) {
    switch (dialog.C()) {
      case "dialog:remove": {
        MessageDialog dlg = (MessageDialog)dialog;
        dlg.setTitle(R.string.title_question);
        dlg.setMessageRes(R.string.message_client_removal);
        dlg.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        dlg.setPositiveTextRes(R.string.button_yes);
        dlg.setNegativeTextRes(R.string.button_no);
        dlg.setCloseable(true);
        dlg.setListener((DialogListener)this);
        break;
      }

      case "dialog:transaction": {
        Bundle args = dialog.i();
        // The list is stored as a Serializable by openTransaction and read back here to build the
        // adapter.
        @SuppressWarnings("unchecked") ArrayList<DocumentType> types = (ArrayList<DocumentType>)args.getSerializable("types");

        StyledTextAdapter listAdapter = new StyledTextAdapter(R.layout.listitem_single,types,true);
        ListDialog listDlg = (ListDialog)dialog;
        listDlg.setTitle(R.string.title_select_doc_type);
        listDlg.setCloseable(true);
        listDlg.setListener((DialogListener)this);
        listDlg.setAdapter(listAdapter);
        break;
      }

      case "dialog:info": {
        Bundle args = dialog.i();
        String extra = args.getString("extraInfo");

        MessageDialog msgDlg = (MessageDialog)dialog;
        msgDlg.setTitle(R.string.title_info);
        msgDlg.setMessage(extra);
        msgDlg.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        msgDlg.setPositiveTextRes(R.string.button_ok);
        msgDlg.setListener((DialogListener)this);
        msgDlg.l(false);
        break;
      }

      case "dialog:printParamsAccounts": {
        PrintCopiesDialog dlg = (PrintCopiesDialog)dialog;
        dlg.setTitle(R.string.title_print);
        dlg.setCloseable(true);
        dlg.setCallback((DialogListener)this);
        break;
      }

      default:
        super.onDialogShown(dialog);
    }
  }

  private void openTransaction(String clientId) {
    // A single allowed type opens the transaction directly. Several types go through a list
    // dialog, which gets the list through its arguments.
    if (documentTypes.size() == 1) {
      DocumentType type = documentTypes.get(0);

      Intent i = new Intent(k(),TransactionActivity.class);
      i.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE",type);
      i.putExtra("com.mayer.esale2.extra.ENTITY_ID",clientId);
      a(i,1);
    }
    else {
      Bundle args = new Bundle(2);
      args.putString("clientId",clientId);
      args.putSerializable("types",documentTypes);

      ListDialog listDlg = new ListDialog();
      listDlg.k(args);
      listDlg.a(j(),"dialog:transaction");
    }
  }

  @Override
  public void onButtonClick(m_2 dialog, int which) {
    switch (dialog.C()) {
      case "dialog:remove": {
        // Any button other than positive leaves the clients in place. On confirmation the action
        // mode is closed before removal.
        if (which != DialogInterface.BUTTON_POSITIVE) {
          dialog.j0();
          break;
        }

        dialog.j0();
        b_2 mode = selectionHelper.getActionMode();
        if (mode != null)
          mode.a();

        Bundle args = dialog.i();
        removeClients(args.getLongArray("ids"));
        break;
      }

      case "dialog:info": {
        dialog.j0();
        Bundle args = dialog.i();
        openTransaction(args.getString("clientId"));
        break;
      }

      case "dialog:printParamsAccounts":
        if (which != DialogInterface.BUTTON_POSITIVE) {
          dialog.j0();
          break;
        }

        // "id" holds the klienci rowid stored by printAccounts. It is passed on to the printing
        // service, not the client id string.
        Bundle args = dialog.i();
        long clientId = args.getLong("id");
        int copies = ((PrintCopiesDialog)dialog).getCopies();
        dialog.j0();

        b_2 mode = selectionHelper.getActionMode();
        if (mode != null) mode.a();
        startAccountsPrint(clientId,copies);
        break;

      default:
        super.onButtonClick(dialog,which);
    }
  }

  @Override
  public void onItemClick2(m_2 dialog, AdapterView<?> adapterView, View view, int position, long id) {
    switch (dialog.C()) {
      case "dialog:transaction": {
        dialog.j0();

        // The chosen type comes from the list position. The extras and request code 1 match the
        // direct path in openTransaction.
        DocumentType type = (DocumentType)adapterView.getItemAtPosition(position);
        Bundle args = dialog.i();
        String clientId = args.getString("clientId");

        Intent i = new Intent(k(),TransactionActivity.class);
        i.putExtra("com.mayer.esale2.extra.DOCUMENT_TYPE",type);
        i.putExtra("com.mayer.esale2.extra.ENTITY_ID",clientId);
        a(i,1);
        break;
      }

      default:
        super.onItemClick2(dialog,adapterView,view,position,id);
    }
  }

  @Override
  public void onSwipe(RecyclerView.d0 holder, int direction) {
    adapter.a(holder.e());
    // Direction 4 sends an email, and every other swipe direction dials the client.
    if (direction == 4)
      sendEmail(holder.f());
    else
      callClient(holder.f());
  }

  @Override
  public boolean canHandleItem(RecyclerView view, RecyclerView.d0 holder) {
    // A long click starts selection only if selectionHelper accepts it.
    if (!selectionHelper.handleLongClick(holder)) return false;
    adapter.setCheckedId(holder.f());
    return true;
  }

  private void confirmRemoveClients(long... ids) {
    if (ids == null || ids.length == 0) return;

    Bundle args = new Bundle(1);
    args.putLongArray("ids",ids);

    MessageDialog dlg = new MessageDialog();
    dlg.k(args);
    dlg.a(j(),"dialog:remove");
  }

  /**
   * The intent is started only if an app can resolve it; otherwise the swipe does nothing visible.
   */
  private void callClient(long id) {
    if (id == Long.MIN_VALUE) return;
    if (!P()) return;
    String phone = db.queryString("SELECT telefon FROM klienci WHERE _id = " + id);
    Intent i = IntentFactory.createDialIntent(phone);
    i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    if (IntentFactory.canResolveIntent(k(),i))
      a(i);
  }

  private void startAccountsPrint(long id, int copies) {
    ParcelableLong printable = new ParcelableLong(id);

    android.support.v4.b.s fragmentManager = j();
    // A PrintFragment is added only when none exists under this tag, so repeated prints share one.
    if (fragmentManager.a("fragment:printing-service") == null) {
      PrintFragment printFragment = new PrintFragment();
      android.support.v4.b.y t = fragmentManager.a();
      t.a(printFragment,"fragment:printing-service");
      t.c();
    }

    Bundle params = new Bundle(1);
    params.putInt("copies",copies);
    Analytics.getInstance().logEvent("client_accounts_print",params);

    Intent i = new Intent("esale.intent.action.printer.PRINT",null,k(),PrintingService.class);
    i.putExtra("esale.intent.extra.PRINTER_TYPE",PrinterType.MAIN);
    i.putExtra("esale.intent.extra.JOB_TITLE",b(R.string.print_account_list_title));
    i.putExtra("esale.intent.extra.COPIES",copies);
    i.putExtra("esale.intent.extra.PRINTABLE",printable);
    k().startService(i);
  }
}
