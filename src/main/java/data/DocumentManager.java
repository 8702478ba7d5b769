/*
 * Holds the one document being edited and the parties attached to it, and routes each change to
 * that document through methods that edit it, recalculate its totals and tell registered
 * SelectionListener observers what changed. A document enters through startDocument, loadDocument,
 * realizeDocument, recoverDocument or setDocument, and most of these then resolve owner, payer and
 * recipient through loadParties, which mutes notifications while it runs. Edits to items,
 * promotions, settlements, prices and header fields mostly follow one order: change the document,
 * call recalculate with the profile settings, then notify with an event code. Notifications run at
 * once on the main looper and are posted to it from other threads. The warehouseId field selects
 * which party's trade conditions, defaults and discounts apply: 1 the payer, 2 the recipient,
 * otherwise the owner. The document can be written to and read back from a JSON recovery file
 * named after the open database.
 */
package data;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mayer.esale2.R;
import content.ProfileSettings;
import content.SettingsStore;
import app.files.FileNames;
import app.util.FileLogger;
import app.util.MoneyMath;
import widget.Toaster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////////
/**
 * Document manager.
 */
public final class DocumentManager {

    /**
     * Profile settings read throughout for gross types, limits, reservations and discount
     * behaviour; they are also passed to every recalculate call.
     */
    private final ProfileSettings settings;
    /**
     * Supplies the database path at construction and stores the rediscount mode chosen in
     * changeQuantities.
     */
    private final SettingsStore numbering;
    private final Resources resources;
    private final Context context;
    private final AppDatabase database;
    /**
     * Fixed for the manager's lifetime and derived from the open database name, so recovery data
     * follows the database.
     */
    private final File recoveryFile;
    /**
     * Run on new, split, realized and retyped documents; updateDocument shows that it can change a
     * document's id and number.
     */
    private final DocumentCalculator pricer;
    /**
     * Bound to the main looper so notifyObservers can tell whether the caller is already on that
     * thread.
     */
    private final Handler handler;
    /**
     * Changed only under the manager's lock in addObserver and removeObserver.
     */
    private final ArrayList<SelectionListener> observers;
    /**
     * The document being edited; null until a start, load, realize, recover or set call, and most
     * public methods dereference it without checking.
     */
    private Document2 document;
    /**
     * Cleared only while loadParties runs so the party setters stay silent; notifyObservers
     * returns at once while it is false.
     */
    private boolean notificationsEnabled;
    /**
     * Payer; holds only a client that passed the payer flag check in setPayer, or null.
     */
    private Notification payerCounterparty;
    /**
     * Recipient; holds only a client that passed the recipient flag check in setBuyer, or null.
     */
    private Notification buyerCounterparty;
    /**
     * Document owner: a Client for ordinary types, a Contractor for warehouse types, or null.
     */
    private Notification currentCounterparty;
    /**
     * Discount sequence cached on first use by findBestPrice and never reloaded, so later changes
     * to the setting are not seen by this manager.
     */
    private ArrayList<DiscountType> priceTypes;

    /**
     * Provides access to document manager.
     */
    public interface DocumentManagerProvider {
        DocumentManager getDocumentManager();
    }

    /**
     * Runnable observer notification task.
     */
    private final static class NotifyTask implements Runnable {

        /**
         * Weak so a task waiting in the main queue does not keep the manager alive; if the manager
         * has been collected, run does nothing.
         */
        private WeakReference<DocumentManager> ownerRef;
        /**
         * Listener to skip, or null to reach every listener.
         */
        private SelectionListener observer;
        private int eventType;

        public NotifyTask(DocumentManager owner, SelectionListener observer, int eventType) {
            this.eventType = eventType;
            this.observer = observer;
            ownerRef = new WeakReference<DocumentManager>(owner);
        }

        @Override
        public void run() {
            // Re-enters notifyObservers on the main thread, where it takes the synchronous branch;
            // notificationsEnabled is checked again at that point, not when the task was posted.
            DocumentManager owner = ownerRef.get();
            if (owner != null) {
                owner.notifyObservers(observer, eventType);
            }
        }
    }

    /**
     * Constructor.
     */
    public DocumentManager(final Context context) {
        this.context = context;
        resources = context.getResources();
        settings = new ProfileSettings(context);
        numbering = new SettingsStore(context);
        handler = new Handler(Looper.getMainLooper());
        observers = new ArrayList<SelectionListener>(6);
        database = AppDatabase.getInstance();
        // The database to open comes from the numbering store, and it must be open before its name
        // is read for the recovery path below.
        database.openAt(context, numbering.getDatabase());
        // Placed under files/recovery and named after the database with a .bin extension, so a
        // manager opened on another database uses another file.
        recoveryFile = new File(context.getFilesDir(),
                "recovery/" + FileNames.replaceExtension(database.getDatabaseName(), ".bin"));
        pricer = new DocumentCalculator(database, settings, resources);
        // Notifications start enabled; only loadParties turns them off.
        notificationsEnabled = true;
    }

    /**
     * Saves document to recovery file.
     */
    public void saveRecovery() {
        // With no document an existing recovery file is left as it was.
        if (document == null) {
            return; // nothing to do
        }
        // Creates the recovery folder on first save; the mkdirs result is ignored, so a failure
        // surfaces as an IOException when the writer opens.
        final File dir = recoveryFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        final com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        // serializeNulls writes null fields explicitly, and special floating point values must be
        // allowed because setField stores NaN coordinates when no location is known, which Gson
        // rejects by default.
        builder.serializeNulls();
        builder.serializeSpecialFloatingPointValues();
        final com.google.gson.Gson serializer = builder.create();
        Writer writer = null;
        try {
            // FileWriter replaces the previous contents from the start of the file.
            writer = new BufferedWriter(new FileWriter(recoveryFile));
            serializer.toJson(document, writer);
        } catch (final com.google.gson.JsonParseException | IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            // Closing flushes the buffered writer; a failure while closing is only printed.
            if (writer != null) try {
                writer.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes sure that current document is initialized.
     * @throws IllegalStateException if no document is set.
     */
    private void checkInitialized() {
        if (document == null) {
            throw new IllegalStateException("Transaction not initialized");
        }
    }

    /**
     * Changes current consignor of warehouse document.
     * @see #selectParties(long)
     */
    public void selectCounterparty(final long uid) {
        // Skips the lookup when uid matches the createdAt of the current owner. Unlike
        // selectParties it clears no items or settlements, and setWarehouse ignores the result
        // unless the document is a warehouse type.
        if (currentCounterparty != null && currentCounterparty.createdAt == uid) {
            return; // no change
        }
        setWarehouse(database.findWarehouse(uid));
    }

    /**
     * Returns <b>true</b> if recovery file exists.
     */
    public boolean hasRecoveryFile() {
        return recoveryFile.exists();
    }

    /**
     * Returns <b>null</b> if no counterparty is selected or it is not a client.
     */
    public Client getCustomer() {
        // A warehouse document's owner is a Contractor, so this yields null for it.
        if (currentCounterparty instanceof Client) {
            return (Client) currentCounterparty;
        } else {
            return null;
        }
    }

    /**
     * Restores document from recovery file.
     * @throws RuntimeException if recovery file does not exist.
     */
    public Document2 recoverDocument() {
        // Callers should check hasRecoveryFile first; otherwise this throws before the current
        // document is touched.
        if (!hasRecoveryFile()) {
            throw new RuntimeException("Recovery file not found");
        }
        final com.google.gson.Gson serializer = new com.google.gson.GsonBuilder().create();
        Reader reader = null;
        try {
            reader = new BufferedReader(new FileReader(recoveryFile));
            // The field is replaced only when parsing returns; on an exception the previous
            // document stays and is what gets returned. fromJson yields null for an empty file,
            // which leaves the manager with no document.
            document = serializer.fromJson(reader, Document2.class);
            if (document == null) {
                Log.e(FileLogger.TAG, "Document recovery failed");
            }
            // Parties are reloaded with forceAll, so the stored discount, price number and payment
            // values are kept; when isClientIdWrapped is true the party fields keep their previous
            // values.
            if (document != null && !document.isClientIdWrapped()) {
                loadParties(document.clientId, document.payerId, document.recipientId, true);
            }
        } catch (final com.google.gson.JsonParseException | IOException e) {
            e.printStackTrace();
            FileLogger.logError(e);
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }

        }
        return document;
    }

    /**
     * Creates new document for given document type.
     * @param targetId settlement identifier used to create payment or -1.
     */
    public Document2 startDocument(final DocumentType type, String clientId, final long targetId) {
        // Read once and reused below when ZA picks its gross mode.
        final ArrayList<DocumentType> grossTypes = settings.getGrossTypes();
        // Replaces any current document; the party fields are not reset until loadParties at the
        // end.
        document = new Document2();
        document.type = type;
        document.grossPricing = grossTypes.contains(type);
        // warehouseId starts from the profile's trade-conditions setting, which decides whose
        // defaults loadParties applies.
        document.warehouseId = settings.getTradeConditionsEntity();
        if (settings.getSuspendedTypes().contains(type)) {
            // Bit 8 of flags marks types listed as suspended in the profile; realizeDocument sets
            // it the same way.
            document.flags |= 8;
        }
        String payerId = null, recipientId = null;
        // Payer and recipient ids are derived from the client record only here; with a null
        // clientId all three parties end up null.
        if (clientId != null) {
            String value;
            // Payer falls back to the client itself when the query returns null.
            if (type.hasPayer()) {
                value = database.queryString("SELECT idplatnika FROM klienci WHERE id = ?", new Object[]{clientId});
                payerId = value != null ? value : clientId;
            }
            // Recipient tries the client's idnabywcy, then its idplatnika, then the client itself.
            // Example: client C with idnabywcy null and idplatnika P gets recipient P.
            if (type.hasBuyer()) {
                value = database.queryString("SELECT idnabywcy FROM klienci WHERE id = ?", new Object[]{clientId});
                if (value != null) {
                    recipientId = value;
                } else {
                    value = database.queryString("SELECT idplatnika FROM klienci WHERE id = ?", new Object[]{clientId});
                    recipientId = value != null ? value : clientId;
                }
            }
        }
        // Priced before the type switch, so the switch adjusts fields of an already calculated
        // document.
        pricer.calculate(document);
        // Types not listed keep the values set above and by the pricer.
        switch (type) {
            case WO:
            case WPO:
                document.priceNumber = -4;
                document.realizationDays = 60;
                break;
            case PO:
                document.priceNumber = -4;
                break;
            case ZA:
                // The first configured realization type becomes the default. Example: when ZA is
                // not a gross type but that first realization type is, the order starts in gross
                // pricing.
                final ArrayList<DocumentType> realTypes = settings.getRealizationTypes();
                if (!realTypes.isEmpty()) {
                    document.realizationType = realTypes.get(0);
                    if (!grossTypes.contains(DocumentType.ZA)) { // gross mode follows realization type
                        document.grossPricing = grossTypes.contains(document.realizationType);
                    }
                }
                break;
            case MP:
            case MW:
            case ZP:
            case WG:
            case IN:
            case LI:
                document.priceNumber = -1;
                break;
            case KPS:
            case KWS:
                // KPS and KWS start with one settlement that has no invoice; setSettlementAmount
                // and setField cases 16 and 17 edit it through index 0.
                final ArrayList<DocumentEntry> payments = document.getPayments();
                if (payments == null) {
                    break; // just in case
                }
                final DocumentEntry settlement = new DocumentEntry(document, null);
                settlement.number = 999999;
                payments.add(settlement);
                document.recalculate(settings);
                break;
            case KP:
            case KW:
                // For KP and KW a targetId other than -1 preloads that receivable as a settlement;
                // a receivable that is not found leaves the payment list empty.
                if (targetId == -1L) {
                    break; // nothing to do
                }
                final Invoice invoice = database.findReceivable(targetId);
                if (invoice == null) {
                    break; // just in case
                }
                final ArrayList<DocumentEntry> settlements = document.getPayments();
                if (settlements == null) {
                    break; // just in case
                }
                settlements.add(new DocumentEntry(document, invoice));
                document.recalculate(settings);
                break;
        }
        // Loaded last with forceAll false, so the active party's defaults set through setField can
        // overwrite the priceNumber chosen above; notifications stay muted meanwhile, so no events
        // are fired for these changes.
        loadParties(clientId, payerId, recipientId, false);
        return document;
    }

    /**
     * Splits document into documents that are stored separately.
     * @return <b>null</b> if document is <b>null</b> or nothing is left to store.
     */
    public Document2[] splitDocument(final Document2 source) {
        if (source == null) {
            return null;
        }
        final DocumentType type = source.type;
        if (type == null) {
            // A document without a type is stored as it is.
            return new Document2[]{source};
        }
        // Dispatch is by ordinal, so it depends on the declaration order of DocumentType; each
        // helper checks the document again and returns null when that check fails.
        switch (type.ordinal()) {
            case 8:
                return splitWpoDocument(source);
            case 1:
            case 2:
                return wrapPayable(source);
            case 5:
                return splitDdzDocument(source);
            default:
                return new Document2[]{source};
        }
    }

    /**
     * Returns document as single element array if its type is payable.
     */
    private Document2[] wrapPayable(final Document2 source) {
        // A null result tells the caller there is nothing to store.
        if (source != null) {
            final DocumentType type = source.type;
            if (type != null && type.isPayableType()) {
                return new Document2[]{source};
            }
        }
        return null;
    }

    /**
     * Splits WPO document into WO document with primary values and PO document
     * with secondary values.
     */
    private Document2[] splitWpoDocument(final Document2 source) {
        // Stays null when neither part keeps an item, which splitDocument passes on as nothing to
        // store.
        Document2[] documents = null;
        if (source != null && source.type == DocumentType.WPO) {
            final ArrayList<Document2> parts = new ArrayList<Document2>(2);
            // Both parts start as clones of the source; only the second is passed through the
            // pricer, after its type becomes PO.
            final Document2 first = (Document2) source.clone();
            first.type = DocumentType.WO;
            final Document2 second = (Document2) source.clone();
            second.type = DocumentType.PO;
            pricer.calculate(second);
            final ArrayList<DocumentItem> firstItems = first.getItems();
            if (firstItems != null) {
                final Iterator<DocumentItem> iterator = firstItems.iterator();
                while (iterator.hasNext()) {
                    final DocumentItem item = iterator.next();
                    // The first part keeps items with a positive quantity and drops their
                    // returns.
                    if (item.quantity <= 0.0) {
                        iterator.remove();
                        continue;
                    }
                    item.returns = 0.0;
                }
                // A part is recalculated and added only if it kept at least one item; WO, when
                // present, comes first in the result.
                if (!firstItems.isEmpty()) {
                    first.recalculate(settings);
                    parts.add(first);
                }
            }
            final ArrayList<DocumentItem> secondItems = second.getItems();
            if (secondItems != null) {
                final Iterator<DocumentItem> iterator = secondItems.iterator();
                while (iterator.hasNext()) {
                    final DocumentItem item = iterator.next();
                    // The second part keeps items with a positive returns and moves them
                    // into quantity. An item with quantity 5 and returns 2 gives 5 in
                    // WO and 2 in PO.
                    final double secondaryValue = item.returns;
                    if (secondaryValue <= 0.0) {
                        iterator.remove();
                        continue;
                    }
                    item.quantity = secondaryValue;
                    item.returns = 0.0;
                }
                if (!secondItems.isEmpty()) {
                    second.recalculate(settings);
                    parts.add(second);
                }
            }
            if (!parts.isEmpty()) {
                documents = parts.toArray(new Document2[parts.size()]);
            }
        }
        return documents;
    }

    /**
     * Splits DDZ document into DD document with primary values and DZ document
     * with secondary values.
     */
    private Document2[] splitDdzDocument(final Document2 source) {
        // Same procedure as splitWpoDocument with DD as the first part and DZ as the second.
        // Example: an item with quantity 0 and returns 4 appears only in DZ, with quantity 4.
        Document2[] documents = null;
        if (source != null && source.type == DocumentType.DDZ) {
            final ArrayList<Document2> parts = new ArrayList<Document2>(2);
            final Document2 first = (Document2) source.clone();
            first.type = DocumentType.DD;
            final Document2 second = (Document2) source.clone();
            second.type = DocumentType.DZ;
            pricer.calculate(second);
            final ArrayList<DocumentItem> firstItems = first.getItems();
            if (firstItems != null) {
                final Iterator<DocumentItem> iterator = firstItems.iterator();
                while (iterator.hasNext()) {
                    final DocumentItem item = iterator.next();
                    if (item.quantity <= 0.0) {
                        iterator.remove();
                        continue;
                    }
                    item.returns = 0.0;
                }
                if (!firstItems.isEmpty()) {
                    first.recalculate(settings);
                    parts.add(first);
                }
            }
            final ArrayList<DocumentItem> secondItems = second.getItems();
            if (secondItems != null) {
                final Iterator<DocumentItem> iterator = secondItems.iterator();
                while (iterator.hasNext()) {
                    final DocumentItem item = iterator.next();
                    final double secondaryValue = item.returns;
                    if (secondaryValue <= 0.0) {
                        iterator.remove();
                        continue;
                    }
                    item.quantity = secondaryValue;
                    item.returns = 0.0;
                }
                if (!secondItems.isEmpty()) {
                    second.recalculate(settings);
                    parts.add(second);
                }
            }
            if (!parts.isEmpty()) {
                documents = parts.toArray(new Document2[parts.size()]);
            }
        }
        return documents;
    }

    /**
     * Changes document owner. In cash documents settlements are cleared, in
     * selling documents items may be cleared.
     * @see #selectCounterparty(long)
     */
    public void selectParties(final long uid) {
        // Selecting the current owner again returns here, so neither clearing step below runs.
        if (currentCounterparty != null && currentCounterparty.createdAt == uid) {
            return; // no change
        }
        // Clearing happens only when an existing owner is replaced, so the first selection on a
        // new document keeps its items and settlements; both branches need a document.
        if (currentCounterparty != null) { // if other client has been selected
            // Cash documents other than KPS and KWS lose all their settlements; events are sent
            // only when there were some.
            if (document.type.isCashType() &&
                    document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
                final ArrayList<DocumentEntry> payments = document.getPayments();
                if (payments != null && !payments.isEmpty()) {
                    payments.clear();
                    document.recalculate(settings);
                    notifyObservers(null, 23);
                    notifyObservers(null, 22);
                }
            } else if (document.type.isSellingType() &&
                        (document.hasLinkedIds() ||
                            document.warehouseId == 0 &&
                                settings.getClientControl() == 2)) {
                // Selling documents lose their links and items when they hold linked ids, or when
                // the owner's conditions apply (warehouseId 0) under client control mode 2.
                if (document.linkedIds != null) {
                    document.linkedIds = null;
                }
                final ArrayList<DocumentItem> items = document.getItems();
                if (items != null && !items.isEmpty()) {
                    items.clear();
                    document.recalculate(settings);
                    notifyObservers(null, 23);
                    notifyObservers(null, 22);
                }
            }
        }
        // The owner is set with defaults, so its discount, price number and payment values apply
        // when warehouseId is 0; a uid with no client sets the owner to null.
        final Client debtor = database.findClient(uid);
        setCounterparty(debtor, false);
        // Only types with both a payer and a recipient get them filled from the client record;
        // other types keep their current payer and recipient.
        if (debtor != null && document.type.hasPayer() &&
                document.type.hasBuyer()) { // select payer and recipient assigned to the client
            Client payer = null, recipient = null;
            // A payer id equal to the client's own id is not looked up; a missing or unresolved
            // payer falls back to the client itself.
            if (debtor.payerId != null && !debtor.payerId.equals(debtor.id)) {
                payer = database.findClientById(debtor.payerId);
            }
            if (payer == null) {
                payer = debtor; // use as own payer
            }
            // The recipient id is compared with the payer id, not the client id; when they match
            // or the lookup fails, the resolved payer is reused. Example: client A with payer B
            // and recipient B gets B for both.
            if (debtor.buyerId != null && !debtor.buyerId.equals(debtor.payerId)) {
                recipient = database.findClientById(debtor.buyerId);
            }
            if (recipient == null) {
                recipient = payer; // use as own recipient
            }
            // Both are set with defaults, so for warehouseId 1 or 2 the matching party's values
            // are applied; setPayer and setBuyer still null a party whose flag bit is missing.
            setPayer(payer, false);
            setBuyer(recipient, false);
        }
    }

    /**
     * Returns payer, or the document owner if no payer client is selected.
     * Returns <b>null</b> if this document does not hold a payer.
     */
    public Client getPayerCustomer() {
        // Types without a payer give null even when an owner is set. Example: payer unset or not a
        // Client, owner a Client: the owner is returned.
        if (document != null && document.type.hasPayer() &&
                payerCounterparty instanceof Client) {
            return (Client) payerCounterparty;
        } else if (document != null && document.type.hasPayer() &&
                currentCounterparty instanceof Client) {
            return (Client) currentCounterparty;
        } else {
            return null;
        }
    }

    /**
     * Changes active payer and recipient in the document.
     * @see #selectParties(long)
     */
    public void selectPayer(final long uid) {
        // Items are cleared only when an existing payer is replaced while the payer's conditions
        // apply (warehouseId 1) under client control mode 2.
        if (payerCounterparty != null && payerCounterparty.createdAt == uid) {
            return; // no change
        }
        if (payerCounterparty != null && document.type.isSellingType() &&
                document.warehouseId == 1 &&
                settings.getClientControl() == 2) {
            final ArrayList<DocumentItem> items =
                    document.getItems();
            if (items != null && !items.isEmpty()) {
                items.clear();
                document.recalculate(settings);
                notifyObservers(null, 23);
                notifyObservers(null, 22);
            }
        }
        // The same client becomes payer and recipient; each setter filters it by its own flag bit,
        // so a client with only the payer bit ends with a null recipient.
        final Client payer = database.findClient(uid);
        setPayer(payer, false);
        setBuyer(payer, false); // payer same as recipient
    }

    /**
     * Returns counterparty whose trade conditions apply to the document.
     */
    public Notification getActiveCounterparty() {
        // Throws when no document is set, unlike the plain getters below; the result is null when
        // the selected party is unset.
        checkInitialized();
        switch (document.warehouseId) {
            case 1:
                return payerCounterparty;
            case 2:
                return buyerCounterparty;
        }
        return currentCounterparty;
    }

    /**
     * Changes active recipient in the document.
     * @see #selectParties(long)
     */
    public void selectBuyer(final long uid) {
        // Mirror of selectPayer for warehouseId 2; the payer is left unchanged.
        if (buyerCounterparty != null && buyerCounterparty.createdAt == uid) {
            return; // no change
        }
        if (buyerCounterparty != null && document.type.isSellingType() &&
                document.warehouseId == 2 &&
                settings.getClientControl() == 2) {
            final ArrayList<DocumentItem> items =
                    document.getItems();
            if (items != null && !items.isEmpty()) {
                items.clear();
                document.recalculate(settings);
                notifyObservers(null, 23);
                notifyObservers(null, 22);
            }
        }
        final Client buyer = database.findClient(uid);
        setBuyer(buyer, false);
    }

    /**
     * Returns database handle.
     */
    public AppDatabase getDatabase() {
        return database;
    }

    /**
     * Returns document being edited.
     */
    public Document2 getDocument() {
        return document;
    }

    /**
     * Returns maximum payment term allowed for the document.
     */
    public int getMaxPaymentDays() {
        // A negative setting means no limit and yields 999. Otherwise the larger of the setting
        // and the active client's paymentDays wins, capped at 999. Example: setting 30 and client
        // 45 give 45; setting 30 with no client gives 30; setting 1500 gives 999.
        int maxPaymentTerm = settings.getMaxPaymentTerm();
        if (maxPaymentTerm > -1) {
            // getActiveCounterparty throws without a document, so this method needs one whenever
            // the setting is not negative.
            final Client client = getActiveCounterparty() instanceof Client ? (Client) getActiveCounterparty() : null;
            if (client != null) { // limited by counterparty
                maxPaymentTerm = Math.max(client.paymentDays, maxPaymentTerm);
                maxPaymentTerm = Math.min(maxPaymentTerm, 999);
            } else { // limited by profile setting
                maxPaymentTerm = Math.min(maxPaymentTerm, 999);
            }
        }
        if (maxPaymentTerm < 0) {
            maxPaymentTerm = 999; // no limits
        }
        return maxPaymentTerm;
    }

    /**
     * Sets current consignor.
     */
    private void setWarehouse(final Contractor supplier) {
        // Non-warehouse types ignore the call, so selectCounterparty has no effect on them.
        if (document == null || !document.type.isWarehouseType()) {
            return; // nothing to do
        }
        // A warehouse owner replaces any payer and is stored by key with entityOid 2, while
        // setCounterparty stores a client by id with entityOid 1.
        currentCounterparty = supplier;
        payerCounterparty = null;
        document.clientId = supplier != null ? supplier.key : null;
        document.entityOid = 2L;
        document.payerId = null;
        // Event 4 is also sent by setCounterparty when the owner changes.
        notifyObservers(null, 4);
    }

    /**
     * Sets current payer. Clients without payer flag are not accepted.
     */
    private void setPayer(Client payer, final boolean defaults) {
        if (document == null || !document.type.hasPayer()) {
            return; // nothing to do
        }
        // Only clients with bit 4 in flags may pay; any other client clears the payer. Event 5 is
        // sent even when nothing changed, unless loadParties has muted notifications.
        payer = payer != null && (payer.flags & 4) != 0 ? payer : null;
        payerCounterparty = payer;
        document.payerId = payerCounterparty != null ? payerCounterparty.key : null;
        notifyObservers(null, 5);
        // With defaults false, the payer's values are applied only when its conditions are the
        // active ones (warehouseId 1); a null payer applies nothing.
        if (!defaults && document.warehouseId == 1) {
            applyCustomerDefaults(payer); // set up default values
        }
    }

    /**
     * Sets current recipient. Clients without recipient flag are not accepted.
     */
    private void setBuyer(Client buyer, final boolean defaults) {
        if (document == null || !document.type.hasBuyer()) {
            return; // nothing to do
        }
        // Only clients with bit 8 in flags can receive goods; others clear the recipient, and
        // event 6 follows every call.
        buyer = buyer != null && (buyer.flags & 8) != 0 ? buyer : null;
        buyerCounterparty = buyer;
        document.recipientId = buyerCounterparty != null ? buyerCounterparty.key : null;
        notifyObservers(null, 6);
        // Recipient values are applied only when its conditions are the active ones (warehouseId
        // 2).
        if (!defaults && document.warehouseId == 2) {
            applyCustomerDefaults(buyer); // set up default values
        }
    }

    /**
     * Returns numbering settings store.
     */
    public SettingsStore getNumbering() {
        return numbering;
    }

    /**
     * Returns document owner.
     */
    public Notification getPrimaryEntity() {
        return currentCounterparty;
    }

    /**
     * Returns profile settings instance.
     */
    public ProfileSettings getSettings() {
        return settings;
    }

    /**
     * Returns active payer.
     */
    public Notification getSecondaryEntity() {
        return payerCounterparty;
    }

    /**
     * Returns active recipient.
     */
    public Notification getTertiaryEntity() {
        return buyerCounterparty;
    }

    /**
     * Sets document being edited and loads its parties.
     */
    public void setDocument(final Document2 document) {
        // Parties are loaded with forceAll, so the document's stored discount, price and payment
        // values are not overwritten; a null document leaves the previous party fields as they
        // were.
        this.document = document;
        if (this.document != null) {
            loadParties(this.document.clientId, this.document.payerId,
                    this.document.recipientId, true);
        }
    }

    /**
     * Removes event listener.
     */
    public void removeObserver(final SelectionListener observer) {
        synchronized (this) {
            observers.remove(observer);
        }
    }

    /**
     * Registers new event listener.
     */
    public void addObserver(final SelectionListener observer) {
        // Null is rejected here, so notifyObservers never meets a null listener.
        if (observer == null) {
            throw new IllegalArgumentException("Observer is null");
        }
        // Duplicates are ignored, so a listener registered twice is still called once per event.
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Notifies all observers except given one about an event. Notification is
     * posted to the main thread when called from another thread.
     */
    public void notifyObservers(final SelectionListener observer,
                                final int eventType) {
        // Checked on the calling thread, so while loadParties runs, calls from any thread are
        // dropped rather than deferred.
        if (!notificationsEnabled) {
            return; // disabled
        }
        // On the main thread listeners run at once in registration order. Example: with listeners
        // A, B and C and observer B, only A and C get the event.
        if (handler.getLooper() == Looper.myLooper()) {
            for (final SelectionListener listener : observers) {
                if (observer != null && observer.equals(listener)) {
                    continue; // skip exclude
                }
                listener.onSelected(eventType);
            }
        } else {
            // From another thread the call is posted to the main looper, and listeners run later
            // in the order the tasks were posted.
            handler.post(new NotifyTask(this, observer, eventType));
        }
    }

    /**
     * Loads parties.
     * @param clientId document owner (customer or supplier).
     * @param payerId payer.
     * @param recipientId recipient of goods.
     * @param forceAll do not apply customer defaults.
     */
    private void loadParties(final String clientId, final String payerId, final String recipientId,
                             final boolean forceAll) {
        // Muting stops each setter from firing events 4, 5 and 6 while the parties are rebuilt; it
        // is turned back on at the end.
        notificationsEnabled = false;
        if (clientId != null) {
            // Warehouse types look the owner up among warehouses, other types among clients;
            // forceAll true skips customer defaults.
            if (document.type.isWarehouseType()) {
                setWarehouse(database.findWarehouseById(clientId));
            } else {
                setCounterparty(database.findClientById(clientId), forceAll);
            }
        } else {
            // A null id clears the owner directly, without going through a setter.
            currentCounterparty = null;
        }
        if (payerId != null) {
            Client payer = null;
            // When the payer id equals the client id no lookup is made and the owner, cast to
            // Client, acts as payer.
            if (!TextUtils.equals(clientId, payerId)) {
                payer = database.findClientById(payerId);
            }
            if (payer == null) {
                payer = (Client) currentCounterparty; // use as own payer
            }
            setPayer(payer, forceAll);
        } else {
            payerCounterparty = null;
        }
        if (recipientId != null) {
            Client recipient = null;
            // The recipient id is compared with the payer id, so a recipient equal to the payer
            // reuses the resolved payer. Example: ids C, P and P give owner C, payer P and
            // recipient P, or a null recipient as well if setPayer filtered P out.
            if (!TextUtils.equals(payerId, recipientId)) {
                recipient = database.findClientById(recipientId);
            }
            recipient = recipient != null ? recipient : (Client) payerCounterparty; // use as own recipient
            setBuyer(recipient, forceAll);
        } else {
            buyerCounterparty = null;
        }
        notificationsEnabled = true;
    }

    /**
     * Sets current customer.
     */
    private void setCounterparty(final Client party, final boolean defaults) {
        // Warehouse types ignore client owners; they get theirs from setWarehouse.
        if (document == null || document.type.isWarehouseType()) {
            return; // nothing to do
        }
        currentCounterparty = party;
        document.clientId = party != null ? party.id : null;
        document.entityOid = 1L;
        notifyObservers(null, 4);
        // Defaults apply only when the owner's conditions are active (warehouseId 0).
        if (!defaults && document.warehouseId == 0) {
            applyCustomerDefaults(party); // set up default values
        }
    }

    /**
     * Imports items from history entries and returns number of added items.
     */
    public int addItems(final ArrayList<HistoryEntry> entries) {
        // Returns the number of items added by this call; items already present are not removed
        // here.
        if (entries == null  || entries.size() == 0) {
            return 0;
        }
        // A document must be set; a type without items yields 0.
        final ArrayList<DocumentItem> items = document.getItems();
        if (items == null) {
            return 0;
        }
        // Decided once from the list before the import: if the document had items, entries whose
        // code is already present are skipped; if it was empty, entries are added without
        // comparing codes, even with each other.
        final boolean uniqueItems = !items.isEmpty();
        final boolean priceType = settings.isDiscountableHistory(); // price and discount import
        // The limit counts only items added in this call. Example: limit 3 and five new entries
        // add three, and the loop stops at the fourth.
        final int maxItemCount = settings.getMaxItems();
        int count = 0;
        for (final HistoryEntry entry : entries) {
            if (maxItemCount > 0 && count + 1 > maxItemCount) { // fixed number of items allowed
                break;
            }
            if (uniqueItems) {
                boolean duplicate = false;
                for (final DocumentItem item : items) {
                    if (item != null && item.code.equals(entry.code)) {
                        duplicate = true;
                        break;
                    }
                }
                if (duplicate) { // item present
                    continue;
                }
            }
            final Merchandise merchandise = database.findMerchandiseById(entry.code);
            final DocumentItem item = new DocumentItem(document, merchandise);
            // Quantity comes from the entry's totalValue.
            item.quantity = entry.totalValue;
            final double fixedPrice;
            // On PR documents a positive fixed price takes precedence over all other pricing and
            // is set as the value.
            if (document.type == DocumentType.PR && (fixedPrice = merchandise.fixedPrice) > 0.0) {
                item.setValue(fixedPrice);
                item.priceMode = 1;
            } else if (priceType) {
                // Discountable history prices the item afresh through getPrice; without it the
                // historical unit price is reused.
                final RouteItem route = getPrice(merchandise);
                if (route != null) {
                    // The list price is replaced only for price levels -5 to 9, rounded to cents;
                    // outside that range the item keeps the list price it already had.
                    if (route.priceLevel >= -5 && route.priceLevel <= 9) {
                        item.priceLevel = route.priceLevel; // actual price number
                        item.listPrice = MoneyMath.roundToCents(Double.valueOf(merchandise.priceAt(route.priceLevel))).doubleValue();
                    }
                    switch (route.subType) {
                        case U:
                            // Amount discounts never go below 0.01. Example: list 10.00 and amount
                            // 12.00 give a price of 0.01.
                            item.setPrice(Math.max(0.01, item.listPrice - route.amount));
                            item.priceMode = 2;
                            break;
                        case R:
                            item.setDiscount(route.percent);
                            item.priceMode = 3;
                            break;
                        case C:
                            item.setPrice(route.price);
                            item.priceMode = 1;
                            break;
                    }
                } else {
                    // Without a route the item sells at its list price, and priceMode below
                    // becomes 0.
                    item.setPrice(item.listPrice);
                }
            } else {
                item.setPrice(entry.unitPrice);
                item.priceMode = 1;
            }
            // Whichever branch set the price, an exact match with the list price ends in mode 0.
            if (item.price == item.listPrice) {
                item.priceMode = 0;
            }
            items.add(item);
            ++count;
        }
        // Event 23 is sent before recalculation and 22 after; nothing is sent when no item was
        // added.
        if (count > 0) { // something was imported
            notifyObservers(null, 23);
            document.recalculate(settings);
            notifyObservers(null, 22);
        }
        return count;
    }

    /**
     * Replaces document items with history records for given location.
     */
    public int reloadItems(final LocationRecord location) {
        if (location == null) {
            return 0; // nothing to do
        }
        final ArrayList<DocumentItem> items = document.getItems();
        if (items == null) {
            return 0; // nothing to do
        }
        // History is searched for inventory analysis only when the type both changes and limits
        // quantities.
        final boolean inventoryAnalysis = document.type.isChangingQuantities(settings) &&
                document.type.hasLimitedQuantities(settings);
        final int previousItemCount = items.size();
        // Clearing first makes addItems treat the list as empty, so it does not filter duplicate
        // codes.
        items.clear();
        final ArrayList<HistoryEntry> entries = database.findHistoryItems(location, inventoryAnalysis,
                !settings.isQuickSale());
        final int itemCount = addItems(entries);
        // addItems stays silent when it imports nothing, so the removal of the earlier items is
        // announced here.
        if (itemCount == 0 && previousItemCount > 0) {
            notifyObservers(null, 23);
            document.recalculate(settings);
            notifyObservers(null, 22);
        }
        return itemCount; // number of items imported
    }

    /**
     * Restores state of promotions from items marked in the document.
     */
    public void applyPromotions(final ArrayList<Document> promotions) {
        // Rebuilds promotion counters from the marks stored on items; no item is changed here.
        final ArrayList<DocumentItem> items = document.getItems();
        if (items == null) {
            return; // nothing to do
        }
        // Type 0 promotions read items with their id and no group, type 1 items with their id and
        // a group; any other type throws before any promotion is recalculated.
        for (final Document promotion : promotions) {
            switch (promotion.type) {
                case 0:
                    for (final DocumentItem item : items) {
                        if (!TextUtils.equals(item.promotionCode, promotion.id)) {
                            continue; // skip unmarked items
                        } else if (item.promotionGroup != null) {
                            continue; // threshold item
                        }
                        final Location2 promotionItem = promotion.findEntry(item.code, item.alternateCode,
                                item.promotional);
                        if (promotionItem == null) {
                            continue;
                        }
                        if (promotion.active) {
                            // Units are truncated. quantity 24, packageSize 6 and quantity 2
                            // give 2 when active and 12 when not.
                            promotion.itemCount = (int) (item.quantity /
                                    item.packageSize / promotionItem.quantity);
                        } else {
                            promotion.itemCount = (int) (item.quantity / promotionItem.quantity);
                        }
                        // Only the first matching item sets the count; later marked items of the
                        // same promotion are ignored.
                        break;
                    }
                    break;
                case 1:
                    search: for (final DocumentItem item : items) {
                        if (!TextUtils.equals(item.promotionCode, promotion.id)) {
                            continue; // skip unmarked items
                        } else if (item.promotionGroup == null) {
                            continue; // regular item
                        }
                        final Category category = promotion.findItem(item.promotionGroup);
                        // A group missing from the promotion ends the search for this promotion,
                        // while an item absent from the category lets the search go on.
                        if (category == null) {
                            break;
                        }
                        final Location2 promotionItem = category.findItem(item.code,
                                item.alternateCode, item.promotional);
                        if (promotionItem == null) {
                            continue; // item not in this category
                        }
                        // Marks the category as chosen, the same way applyPromotion marks a
                        // threshold after success; applyPromotion requires position at least 100
                        // before applying a type 1 threshold.
                        category.hidden = true;
                        category.position = 100;
                        if (promotion.active) {
                            promotion.itemCount = (int) (item.quantity /
                                    item.packageSize / promotionItem.quantity);
                        } else {
                            promotion.itemCount = (int) (item.quantity / promotionItem.quantity);
                        }
                        break search;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown promotion type:" + promotion.type);
            }
        }
        // Each promotion is recalculated against the document, including those with no marked
        // items.
        for (final Document promotion : promotions) {
            promotion.recalculate(document);
        }
    }

    /**
     * Returns <b>true</b> if any gift item of the promotion is already present in this document.
     */
    private boolean hasPromotionItem(final Document promotion, final Category threshold) {
        if (promotion == null) {
            throw new IllegalArgumentException("Document is null");
        }
        final ArrayList<DocumentItem> items = document.getItems();
        if (items == null) {
            return false;
        }
        // Only entries with a label, priority 1 and a positive quantity count as gift items, and
        // codes are compared ignoring case. Type 0 checks secondary then tertiary items, type 1
        // only the threshold's secondary items, and other types give false.
        boolean valid = false;
        switch (promotion.type) {
            case 0:
                search: for (final Location2 item : promotion.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        for (final DocumentItem documentItem : items) {
                            if (documentItem.code.equalsIgnoreCase(item.label)) {
                                valid = true;
                                break search;
                            }
                        }
                    }
                }
                search: for (final Location2 item : promotion.getTertiaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        for (final DocumentItem documentItem : items) {
                            if (documentItem.code.equalsIgnoreCase(item.label)) {
                                valid = true;
                                break search;
                            }
                        }
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                search: for (final Location2 item : threshold.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        for (final DocumentItem documentItem : items) {
                            if (documentItem.code.equalsIgnoreCase(item.label)) {
                                valid = true;
                                break search;
                            }
                        }
                    }
                }
                break;
        }
        return valid;
    }

    /**
     * Returns <b>true</b> if stock quantities allow adding gift items of the promotion.
     */
    private boolean canApplyPromotion(final Document promotion, final Category threshold,
                                      final int units) {
        if (promotion == null) {
            throw new IllegalArgumentException("Document is null");
        }
        // Orders (ZA) use the order reservation settings, other types the general ones; without
        // reservation, or with negative stock allowed, every promotion passes.
        if (document.type == DocumentType.ZA) {
            if (!settings.isOrderReservation() || settings.isOrderNegativeAmounts()) {
                return true; // check bypassed
            }
        } else {
            if (!settings.isAmountReservation() || settings.isNegativeAmounts()) {
                return true; // check bypassed
            }
        }
        // Example: a gift entry with quantity 2 applied for 3 units needs at least 6 available.
        // Other promotion types pass.
        boolean valid = true;
        switch (promotion.type) {
            case 0:
                search: for (final Location2 item : promotion.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        // Each gift needs a MoneyMath.availableQuantity of at least quantity times units.
                        // Threshold gifts below are compared with quantity alone, without units.
                        if (MoneyMath.availableQuantity(document, stockItem, settings,
                                0.0).doubleValue() < item.quantity * units) {
                            valid = false;
                            break search;
                        }
                    }
                }
                search: for (final Location2 item : promotion.getTertiaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        if (MoneyMath.availableQuantity(document, stockItem, settings,
                                0.0).doubleValue() < item.quantity * units) {
                            valid = false;
                            break search;
                        }
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                search: for (final Location2 item : threshold.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        if (MoneyMath.availableQuantity(document, stockItem, settings,
                                0.0).doubleValue() < item.quantity) {
                            valid = false;
                            break search;
                        }
                    }
                }
                break;
        }
        return valid;
    }

    /**
     * Applies promotion to the document.
     *
     * @param promotion promotion to apply.
     * @param threshold threshold promotion group.
     * @param units number of promotion units.
     * @return <b>true</b> if any item was changed or added.
     */
    public boolean applyPromotion(final Document promotion, final Category threshold,
                                  int units) {
        if (promotion == null) {
            throw new IllegalArgumentException("Document is null");
        }
        // Zero or negative units apply nothing.
        if (units < 1) {
            return false;
        }
        // Requires a fully priced promotion with no count yet, so an applied promotion must go
        // through removePromotion before it can be applied again.
        if (!promotion.isFullyPriced() || promotion.isItemCountPositive()) {
            return false; // existing marks must be removed first
        }
        // In quick sale mode a promotion whose gift is already on the document is refused.
        if (settings.isQuickSale() && hasPromotionItem(promotion, threshold)) {
            return false;
        }
        if (!canApplyPromotion(promotion, threshold, units)) {
            return false; // not enough quantity
        }
        final ArrayList<DocumentItem> items = document.getItems();
        if (items == null) {
            return false; // nothing to do
        }
        // Counts items marked or added; the promotion's count and the events below are updated
        // only when it is positive.
        int applyItemCount = 0;
        switch (promotion.type) {
            case 0:
                // Only entries with a label and priority 1 produce new items. A quantity of 0 or
                // less means that entry adds no item.
                for (final Location2 item : promotion.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        if (stockItem == null) {
                            removePromotion(promotion, threshold);
                            return false; // item not added, rollback changes
                        }
                        final DocumentItem promotionItem = new DocumentItem(document, stockItem);
                        if (promotion.active) {
                            // Quantity scales with units. With quantity 2, packageSize 6 and units
                            // 3, active gives quantity 36 and 6 packages; otherwise quantity 6
                            // and floor(6 / 6) = 1 package.
                            promotionItem.quantity = item.quantity * promotionItem.packageSize * units;
                            promotionItem.packageCount = (int) (item.quantity * units);
                        } else {
                            promotionItem.quantity = item.quantity * units;
                            promotionItem.packageCount = (int) Math.floor(promotionItem.quantity / promotionItem.packageSize);
                        }
                        // applyPromotionItem marks the item and changes its price; a negative
                        // resulting price refuses the whole promotion.
                        if (!applyPromotionItem(item, promotionItem)) {
                            removePromotion(promotion, threshold);
                            return false; // cannot apply promotion
                        }
                        // Secondary gifts are not flagged promotional, unlike the tertiary ones
                        // below, so realizeDocument keeps them on repricing while tertiary gifts
                        // are dropped there.
                        items.add(promotionItem);
                        ++applyItemCount;
                    }
                }
                for (final Location2 item : promotion.getTertiaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        if (stockItem == null) {
                            removePromotion(promotion, threshold);
                            return false; // item not added, rollback changes
                        }
                        final DocumentItem promotionItem = new DocumentItem(document, stockItem);
                        // With rank 1 and a positive priority, units are capped at priority. The
                        // variable itself is reduced, so later items and the stored count use the
                        // capped value, while secondary items above were sized with the requested
                        // units. Example: priority 2 and units 5 give 2.
                        if (promotion.rank == 1 &&
                                promotion.priority > 0) {
                            units = Math.min(promotion.priority, units);
                        }
                        if (promotion.active) {
                            promotionItem.quantity = item.quantity *
                                    promotionItem.packageSize * units;
                            promotionItem.packageCount = (int) (item.quantity * units);
                        } else {
                            promotionItem.quantity = item.quantity * units;
                            promotionItem.packageCount = (int) Math.floor(promotionItem.quantity /
                                    promotionItem.packageSize);
                        }
                        promotionItem.promotional = true;
                        if (!applyPromotionItem(item, promotionItem)) {
                            removePromotion(promotion, threshold);
                            return false; // cannot apply promotion to this item
                        }
                        items.add(promotionItem);
                        ++applyItemCount;
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                // A type 1 threshold is applied only when its position is at least 100, the value
                // applyPromotions and a successful apply store.
                if (threshold.position < 100) {
                    return false;
                }
                // Primary entries mark items already on the document instead of adding new ones.
                // Priority 1 matches the item's code, other priorities its alternate code, and an
                // entry without a label matches every unmarked item; marking makes later entries
                // skip the item.
                for (final Location2 item : threshold.getPrimaryItems()) {
                    for (final DocumentItem documentItem : items) {
                        if (documentItem.promotionCode != null) {
                            continue; // skip marked items
                        }
                        if (item.label != null && !TextUtils.equals(item.priority == 1 ?
                                documentItem.code : documentItem.alternateCode, item.label)) {
                            continue; // search for item that has specified identifier
                        }
                        if (!applyPromotionItem(item, documentItem)) {
                            removePromotion(promotion, threshold);
                            return false;
                        }
                        ++applyItemCount;
                    }
                }
                for (final Location2 item : threshold.getSecondaryItems()) {
                    if (item.label != null && item.priority == 1) {
                        if (item.quantity <= 0.0) {
                            continue; // no item
                        }
                        final Merchandise stockItem = database.findMerchandiseById(item.label);
                        if (stockItem == null) {
                            removePromotion(promotion, threshold);
                            return false; // item not added, rollback changes
                        }
                        final DocumentItem promotionItem = new DocumentItem(document, stockItem);
                        // Same cap as for type 0 tertiary items.
                        if (promotion.rank == 1 &&
                                promotion.priority > 0) {
                            units = Math.min(promotion.priority, units);
                        }
                        if (promotion.active) {
                            promotionItem.quantity = item.quantity *
                                    promotionItem.packageSize * units;
                            promotionItem.packageCount = (int) (item.quantity * units);
                        } else {
                            promotionItem.quantity = item.quantity * units;
                            promotionItem.packageCount = (int) Math.floor(promotionItem.quantity /
                                    promotionItem.packageSize);
                        }
                        promotionItem.promotional = true;
                        if (!applyPromotionItem(item, promotionItem)) {
                            removePromotion(promotion, threshold);
                            return false; // cannot apply promotion to this item
                        }
                        items.add(promotionItem);
                        ++applyItemCount;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promotion.type);
        }
        boolean changed = false;
        if (applyItemCount > 0) {
            switch (promotion.type) {
                case 0:
                    // The count is set to the units actually applied, after any cap.
                    promotion.itemCount = units;
                    break;
                case 1:
                    promotion.itemCount = units;
                    // The chosen threshold is hidden and given position 100; every other group of
                    // the promotion is shown again with position 0.
                    threshold.hidden = true;
                    threshold.position = 100;
                    final ArrayList<Category> categories
                            = promotion.getItems();
                    for (final Category category : categories) {
                        if (threshold.equals(category)) {
                            continue; // skip selected one
                        }
                        category.hidden = false;
                        category.position = 0; // reset flag
                    }
                    break;
            }
            notifyObservers(null, 23);
            document.recalculate(settings);
            notifyObservers(null, 22);
            changed = true;
        }
        return changed;
    }

    /**
     * Removes promotion from the document. Gift items are removed, other
     * marked items get their saved prices back.
     *
     * @param promotion promotion to remove.
     * @param threshold threshold promotion group.
     */
    public boolean removePromotion(final Document promotion, final Category threshold) {
        if (promotion == null) {
            throw new IllegalArgumentException("Document is null");
        }
        // A promotion with no count is treated as not applied, and nothing is touched.
        if (!promotion.isItemCountPositive()) {
            return false; // nothing to remove
        }
        final ArrayList<DocumentItem> items = document.getItems();
        int removeItemCount = 0;
        switch (promotion.type) {
            case 0:
                final Iterator<DocumentItem> itemIterator = items.iterator();
                while (itemIterator.hasNext()) {
                    final DocumentItem item = itemIterator.next();
                    // Type 0 removes every item carrying the promotion id without a group, gift or
                    // not.
                    if (TextUtils.equals(item.promotionCode, promotion.id) &&
                            item.promotionGroup == null) {
                        itemIterator.remove();
                        ++removeItemCount;
                    }
                }
                break;
            case 1:
                if (threshold == null) {
                    throw new IllegalArgumentException("Threshold is null");
                }
                final Iterator<DocumentItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    final DocumentItem item = iterator.next();
                    // Type 1 affects only items marked with this promotion and threshold code:
                    // gifts are removed, other items get their saved price back and are counted
                    // only if that price is not negative.
                    if (TextUtils.equals(item.promotionCode, promotion.id) &&
                            TextUtils.equals(item.promotionGroup, threshold.code)) {
                        if (item.promotional) {
                            iterator.remove(); // drop gift item
                        } else if (!applyPromotionItem(null, item)) {
                            continue;
                        }
                        ++removeItemCount;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type:" + promotion.type);
        }
        boolean changed = false;
        // This branch runs however many items were removed, so the count is reset and events are
        // sent even when no item matched.
        if (removeItemCount >= 0) {
            switch (promotion.type) {
                case 0:
                    promotion.itemCount = 0;
                    break;
                case 1:
                    promotion.itemCount = 0;
                    // Only the hidden flag is cleared; the threshold keeps its position.
                    threshold.hidden = false;
                    break;
            }
            notifyObservers(null, 23);
            document.recalculate(settings);
            notifyObservers(null, 22);
            changed = true;
        }
        return changed;
    }

    /**
     * Selects first matching price following the configured discount sequence.
     * @return <b>null</b> if no price found.
     */
    private RouteItem findBestPrice(final Merchandise merchandise) {
        // Prices come only for a Client whose conditions are active; any other or unset party
        // gives null.
        final Client client = getActiveCounterparty() instanceof Client ? (Client) getActiveCounterparty() : null;
        if (client == null) {
            return null;
        }
        if (priceTypes == null) {
            priceTypes = settings.getDiscountSequence();
        }
        if (priceTypes.isEmpty()) {
            return null; // no prices configured
        }
        // Discounts are loaded once per call, before the sequence is walked.
        final ArrayList<RouteItem> discounts = database.findDiscounts(client,
                merchandise, false);
        // The first entry in the sequence that yields a price wins. Example: sequence CT then RK
        // for merchandise without a fixed price gives an RK route carrying the document's discount
        // percent.
        for (final DiscountType defaultDiscount : priceTypes) {
            switch (defaultDiscount) {
                // RK always returns, so entries after it are never reached.
                case RK:
                    final RouteItem discount = new RouteItem(defaultDiscount);
                    discount.percent = document.discount;
                    return discount;
                case CT:
                    // Fixed prices below 0.01 count as absent.
                    if (merchandise.fixedPrice < 0.01) {
                        continue; // no such price
                    }
                    final RouteItem fixedPrice = new RouteItem(defaultDiscount);
                    fixedPrice.price = merchandise.fixedPrice;
                    return fixedPrice;
                default:
                    // Other types take the first loaded discount with the same base type whose
                    // value for the type's subtype is usable; NaN marks an unset value, and prices
                    // below 0.01 are skipped.
                    final DiscountType.BaseType baseType = defaultDiscount.getBaseType();
                    for (final RouteItem item : discounts) {
                        if (item.baseType != baseType) {
                            continue; // not this type
                        }
                        final DiscountType.SubType subType = defaultDiscount.getSubType();
                        if (subType == null) {
                            continue; // no subtype specified
                        }
                        switch (subType) {
                            case C:
                                if (Double.isNaN(item.price) || item.price < 0.01) {
                                    continue;
                                }
                                // The subtype is written onto the returned route so addItems knows
                                // whether to use price, percent or amount.
                                item.subType = DiscountType.SubType.C;
                                return item;
                            case R:
                                if (Double.isNaN(item.percent)) {
                                    continue;
                                }
                                item.subType = DiscountType.SubType.R;
                                return item;
                            case U:
                                if (Double.isNaN(item.amount)) {
                                    continue;
                                }
                                item.subType = DiscountType.SubType.U;
                                return item;
                        }
                    }
            }
        }
        return null; // price not found
    }

    /**
     * Returns price for merchandise using document price number.
     * @return <b>null</b> if no price found.
     */
    public RouteItem getPrice(final Merchandise merchandise) {
        // Uses the document's price number, so a document must be set.
        return getPrice(merchandise, document.priceNumber);
    }

    /**
     * Returns price for merchandise.
     * @return <b>null</b> if no price found.
     */
    public RouteItem getPrice(final Merchandise merchandise, final int priceNumber) {
        // The priceNumber argument matters only in prioritized mode; findBestPrice does not use
        // it.
        if (settings.isPrioritizedDiscounts()) {
            return findPriceForQuantity(merchandise, priceNumber);
        } else {
            return findBestPrice(merchandise);
        }
    }

    /**
     * Returns fixed price or combined discount from quantity discounts of the
     * active counterparty.
     * @return <b>null</b> if no discounts found.
     */
    private RouteItem findPriceForQuantity(final Merchandise merchandise,
                                           final int priceNumber) {
        final Client client = getActiveCounterparty() instanceof Client ? (Client) getActiveCounterparty() : null;
        if (client == null) {
            return null;
        }
        // Discounts are fetched in prioritized form and processed in the order returned.
        final ArrayList<RouteItem> discounts = database.findDiscounts(client,
                merchandise, true);
        if (discounts.isEmpty()) {
            return null; // no discount price
        }
        // Base price, rounded to cents, used to turn amounts and cost-based discounts into
        // percentages.
        final double basePrice = MoneyMath.roundToCents(Double.valueOf(merchandise.priceAt(priceNumber))).doubleValue();
        BigDecimal totalPercent = BigDecimal.ZERO;
        for (final RouteItem discount : discounts) {
            // The first discount with a fixed price is returned at once as a CT route, discarding
            // any percentage combined before it.
            if (!Double.isNaN(discount.price)) { // fixed price
                final RouteItem result = new RouteItem(DiscountType.CT);
                result.price = MoneyMath.roundToCents(Double.valueOf(discount.price)).doubleValue();
                return result;
            }
            final BigDecimal percent;
            if (!Double.isNaN(discount.percent)) { // discount percent
                // Price level -1 marks a discount based on cost: the percent is applied to cost
                // and the resulting price is turned into a percentage of the base price.
                if (discount.priceLevel != -1) {
                    percent = MoneyMath.roundToCents(Double.valueOf(discount.percent));
                } else { // discount applied to cost
                    percent = MoneyMath.discountPercentage(MoneyMath.applyDiscount(Double.valueOf(discount.percent),
                            Double.valueOf(merchandise.cost)), Double.valueOf(basePrice));
                }
            } else { // discount amount
                // Entries with neither percent nor amount are skipped without touching the total.
                if (Double.isNaN(discount.amount)) {
                    continue;
                }
                // Amounts become a percentage of the base price. Example: base 50.00 and amount
                // 5.00 give 45.00, which discountPercentage compares with 50.00.
                if (discount.priceLevel != -1) {
                    percent = MoneyMath.discountPercentage(Double.valueOf(basePrice - discount.amount),
                            Double.valueOf(basePrice));
                } else { // amount deducted from cost
                    percent = MoneyMath.discountPercentage(Double.valueOf(merchandise.cost - discount.amount),
                            Double.valueOf(basePrice));
                }
            }
            switch (discount.combineMode) {
                case 0: // add
                    totalPercent = totalPercent.add(percent);
                    break;
                case 1: // cascade
                    // Cascade applies the new percent to what remains. Example: total 10 and
                    // percent 20 give 100 - 90 * 80 / 100 = 28.
                    totalPercent = MoneyMath.HUNDRED.subtract(MoneyMath.HUNDRED.subtract(totalPercent)
                            .multiply(MoneyMath.HUNDRED.subtract(percent))
                            .divide(MoneyMath.HUNDRED, 2, RoundingMode.HALF_UP));
                    break;
                case 2: // replace
                    totalPercent = percent;
                    break;
            }
            // last marks the last discount to combine; later entries are ignored.
            if (discount.last) { // last discount to combine
                break;
            }
        }
        // Without a fixed price the combined percent is returned as an RK route, capped at 100; a
        // list with no usable entries gives 0 percent.
        final RouteItem result = new RouteItem(DiscountType.RK);
        result.percent = Math.min(totalPercent.doubleValue(), 100.0);
        return result;
    }

    /**
     * Loads document data for editing.
     */
    public Document2 loadDocument(final long uid) {
        // Replaces the current document and stamps it as modified now.
        document = database.findDocument(uid);
        document.modified = new Date();
        // Items and cash entries are loaded only for the types that hold them; links are loaded
        // for every type.
        if (document.type.isValueType()) {
            database.loadItems(document);
        }
        if (document.type.isCashType()) {
            database.loadCashEntries(document);
        }
        database.loadLinks(document);
        // The stored row is deleted once everything is loaded; when deleteDocument reports success
        // the change to dokumenty is announced.
        if (database.deleteDocument(document.rowId, settings)) {
            database.notifyRowsChanged("dokumenty", new long[]{document.rowId});
        }
        // Parties are loaded with forceAll, keeping the stored discount, price and payment values.
        if (!document.isClientIdWrapped()) {
            loadParties(document.clientId, document.payerId, document.recipientId, true);
        }
        return document;
    }

    /**
     * Sets amount of the single settlement in KPS and KWS documents.
     */
    public void setSettlementAmount(double amount) {
        // Other types ignore the call.
        if (document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
            return;
        }
        ArrayList<DocumentEntry> payments = document.getPayments();
        if (payments == null) {
            return; // just in case
        }
        // Only the first settlement, the one startDocument created, is changed; an amount exactly
        // equal to the current one is not re-applied.
        DocumentEntry entry = payments.get(0);
        if (entry.amount == amount) {
            return; // no change
        }
        entry.amount = amount;
        document.recalculate(settings);
        // Only event 22 is sent, since the list of entries itself did not change.
        notifyObservers(null, 22);
    }

    /**
     * Generates realization document for order. The origin order is left unmodified.
     *
     * @param uid               document unique identifier.
     * @param realType          realization document type.
     * @param realPriceLevel    new realization price level
     * @return The realization document.
     */
    public Document2 realizeDocument(final long uid, final DocumentType realType, final int realPriceLevel) {
        // The order is read from the database rather than taken from the current document, which
        // this call replaces.
        final Document2 order = database.findDocument(uid);
        if (order.type.isCashType()) {
            throw new UnsupportedOperationException("Cash based documents can not be realized");
        }
        // Header fields are copied from the order; realization type and days only when the target
        // is ZA, while gross pricing and the suspended flag come from the target type's settings.
        document = new Document2();
        document.type = realType;
        document.clientId = order.clientId;
        document.entityOid = order.entityOid;
        document.payerId = order.payerId;
        document.recipientId = order.recipientId;
        document.warehouseId = order.warehouseId;
        document.discount = order.discount;
        document.priceNumber = realPriceLevel;
        document.paymentType = order.paymentType;
        document.paymentDays = order.paymentDays;
        if (realType == DocumentType.ZA) {
            document.realizationType = order.realizationType;
            document.realizationDays = order.realizationDays;
        }
        document.addressId = order.addressId;
        document.grossPricing = settings.getGrossTypes().contains(realType);
        document.visitCode = order.visitCode;
        document.comment = order.comment;
        if (settings.getSuspendedTypes().contains(realType)) {
            document.flags |= 8;
        }
        final ArrayList<DocumentItem> items = document.getItems();
        if (items != null) { // copy items
            // Order items are loaded into the order object and moved into the new document with
            // documentUid reset to 0.
            database.loadItems(order);
            final ArrayList<DocumentItem> orderItems = order.getItems();
            if (orderItems != null) {
                for (final Iterator<DocumentItem> iterator = orderItems.iterator(); iterator.hasNext(); ) {
                    final DocumentItem orderItem = iterator.next();
                    orderItem.documentUid = 0L;
                    items.add(orderItem);
                }
            }
        }
        // Priced after the items are in place.
        pricer.calculate(document);
        // A different price level means each kept item is repriced from the new level and loses
        // its promotion marks. Example: an order at level 1 realized at level 2 takes priceAt(2)
        // as list and sale price, and gift items are dropped.
        final boolean sourcePriceLevel = order.priceNumber != realPriceLevel; // prices must be reset
        final boolean validateAllItems = realType.isChangingQuantities(settings) &&
                realType.hasLimitedQuantities(settings);
        boolean verified = false;
        final Iterator<DocumentItem> iterator = document.getItems().iterator();
        while (iterator.hasNext()) {
            final DocumentItem orderItem = iterator.next();
            final Merchandise merchandise = database.findMerchandiseById(orderItem.merchandiseId);
            // When the target type changes and limits quantities, items whose MoneyMath.availableQuantity
            // is negative are dropped.
            if (validateAllItems && MoneyMath.availableQuantity(document, merchandise,
                    settings, 0.0).signum() < 0) {
                verified = true;
                iterator.remove(); // drop item
                continue; // not added
            }
            if (sourcePriceLevel) {
                if (orderItem.promotionCode != null) { // promotional item found
                    if (orderItem.promotional) {
                        iterator.remove(); // do not copy gift items
                        verified = true;
                        continue;
                    }
                    orderItem.promotionCode = null;
                    orderItem.promotionGroup = null;
                    orderItem.savedPrice = 0.0;
                }
                orderItem.priceLevel = realPriceLevel;
                orderItem.listPrice = merchandise.priceAt(realPriceLevel);
                orderItem.setPrice(orderItem.listPrice);
            }
            // PR documents apply positive fixed prices last, over any repricing above.
            if (realType == DocumentType.PR) {
                final double fixedPrice = merchandise.fixedPrice;
                if (fixedPrice > 0.0) {
                    orderItem.setValue(fixedPrice); // fixed price
                }
            }
        }
        document.recalculate(settings); // some items being changed
        // Parties are loaded with forceAll false, so the active party's defaults can overwrite the
        // discount, price number and payment terms copied from the order after the items were
        // priced.
        loadParties(document.clientId, document.payerId, document.recipientId, false);
        // The toast is shown when any item was dropped.
        if (verified) {
            Toaster.makeText(context, R.string.toast_document_realization_partial, android.widget.Toast.LENGTH_LONG).show();
        }
        return document;
    }

    /**
     * Changes price of given items according to rediscount mode and returns the number
     * of modified items.
     */
    public int changeQuantities(final ArrayList<DocumentItem> assets, final double quantity,
                                final int rediscountMode) {
        // Rewrites prices of the given items and returns how many changed. In every mode items
        // with a promotion mark or a list price of 0 or less are skipped, as are PR items with a
        // positive fixed price.
        if (assets == null || assets.isEmpty()) {
            return 0; // nothing to modify
        }
        int modifiedItemCount = 0;
        // Mode 0 starts from the list price with the item's quantity plus the argument, mode 1
        // from the current price with the argument, mode 2 from the list price with the argument;
        // that value is what goes to applyDiscount and setDiscount.
        switch (rediscountMode) {
            case 0:
                if (quantity == 0.0) {
                    return 0; // nothing to do
                }
                for (final DocumentItem asset : assets) {
                    if (asset.promotionCode != null || asset.listPrice <= 0.0) {
                        continue;
                    }
                    final Merchandise merchandise = database.findMerchandiseById(asset.merchandiseId);
                    if (document.type == DocumentType.PR &&
                            merchandise.fixedPrice > 0.0) {
                        continue; // ignore this item
                    }
                    // Example: item quantity 5 and argument 3 give 8, passed to applyDiscount with
                    // the list price and stored as the discount when bestPrice agrees.
                    final double newQuantity = asset.quantity + quantity;
                    final double itemValue = MoneyMath.applyDiscount(newQuantity, asset.listPrice).doubleValue();
                    final double bestPrice = MoneyMath.bestPrice(Double.valueOf(itemValue),
                            Double.valueOf(asset.listPrice), merchandise, settings).doubleValue();
                    // When MoneyMath.bestPrice differs from itemValue the best price is stored;
                    // otherwise the discount is stored.
                    if (itemValue != bestPrice) {
                        asset.setPrice(bestPrice);
                        asset.priceMode = 1;
                    } else {
                        asset.setDiscount(newQuantity);
                        asset.priceMode = 3;
                    }
                    if (asset.price == asset.listPrice) {
                        asset.priceMode = 0;
                    }
                    ++modifiedItemCount;
                }
                break;
            case 1:
                if (quantity == 0.0) {
                    return 0; // nothing to do
                }
                for (final DocumentItem asset : assets) {
                    if (asset.promotionCode != null || asset.listPrice <= 0.0) {
                        continue;
                    }
                    final Merchandise merchandise = database.findMerchandiseById(asset.merchandiseId);
                    if (document.type == DocumentType.PR &&
                            merchandise.fixedPrice > 0.0) {
                        continue; // ignore this item
                    }
                    // Mode 1 builds on the current price, so a second call applies the argument
                    // again to the already changed price; the result is stored as a price.
                    final double itemValue = MoneyMath.applyDiscount(Double.valueOf(quantity),
                            Double.valueOf(asset.price)).doubleValue();
                    asset.setPrice(MoneyMath.bestPrice(Double.valueOf(itemValue),
                            Double.valueOf(asset.listPrice), merchandise, settings).doubleValue());
                    asset.priceMode = 1;
                    if (asset.price == asset.listPrice) {
                        asset.priceMode = 0;
                    }
                    ++modifiedItemCount;
                }
                break;
            case 2:
                for (final DocumentItem asset : assets) {
                    // Mode 2 also skips items whose quantity already equals the argument, and has
                    // no early return for 0.
                    if (asset.promotionCode != null || asset.listPrice <= 0.0 || asset.quantity == quantity) {
                        continue;
                    }
                    final Merchandise merchandise = database.findMerchandiseById(asset.merchandiseId);
                    if (document.type == DocumentType.PR &&
                            merchandise.fixedPrice > 0.0) {
                        continue; // ignore this item
                    }
                    final double itemValue = MoneyMath.applyDiscount(quantity, asset.listPrice).doubleValue();
                    final double bestPrice = MoneyMath.bestPrice(Double.valueOf(itemValue),
                            Double.valueOf(asset.listPrice), merchandise, settings).doubleValue();
                    if (itemValue != bestPrice) {
                        asset.setPrice(bestPrice);
                        asset.priceMode = 1;
                    } else {
                        asset.setDiscount(quantity);
                        asset.priceMode = 3;
                    }
                    if (asset.price == asset.listPrice) {
                        asset.priceMode = 0;
                    }
                    ++modifiedItemCount;
                }
                break;
        }
        // The mode is saved whenever the switch completes, even if nothing changed; the early
        // returns for 0 in modes 0 and 1 skip saving.
        numbering.setRediscountMode(rediscountMode); // save settings
        if (modifiedItemCount > 0) {
            document.recalculate(settings);
            // Here 22 is sent before 23, the reverse of the item-import paths.
            notifyObservers(null, 22);
            notifyObservers(null, 23);
            return modifiedItemCount;
        }
        return 0;
    }

    /**
     * Copies items from other documents.
     */
    public void setItemsByIds(final long[] linkedIds) {
        final ArrayList<DocumentItem> documentItems =
                document.getItems();
        if (documentItems == null) {
            return;
        }
        // Existing items are dropped first, so null ids leave the document with no items and no
        // links.
        documentItems.clear();
        if (linkedIds != null) {
            for (final long linkedId : linkedIds) {
                final ArrayList<DocumentItem> orderItems = database.findDocumentItems(linkedId);
                for (final DocumentItem orderItem : orderItems) {
                    // Copied items are detached from their source row, attached to this document's
                    // row id and stripped of promotion marks and saved prices.
                    orderItem.rowId = 0L;
                    orderItem.documentUid = document.rowId;
                    orderItem.promotionCode = null; // no marks
                    orderItem.promotionGroup = null;
                    orderItem.promotional = false;
                    orderItem.savedPrice = 0.0;
                    if (!document.containsItem(orderItem.merchandiseUid)) {
                        documentItems.add(orderItem);
                    }
                }
            }
        }
        // selectParties checks these links before clearing items for a new owner.
        document.linkedIds = linkedIds;
        document.recalculate(settings);
        notifyObservers(null, 23);
        notifyObservers(null, 22);
    }

    /**
     * Distributes amount over selected settlements.
     *
     * @param ids  array of settlement identifiers.
     * @param amount amount to distribute.
     * @return number of settlements added to the document.
     */
    public int settleCash(final long[] ids, final double amount) {
        // A zero amount or no ids settles nothing; a negative amount passes here, but the loop
        // stops at once and only a recalculation follows.
        if (amount == 0.0 || ids == null || ids.length == 0) { // nothing to settle
            return 0;
        }
        final ArrayList<DocumentEntry> payments = document.getPayments();
        // Cash documents are expected to have a settlement list; other documents fail here with an
        // AssertionError.
        if (payments == null) {
            throw new AssertionError("Settlements are null for cash document");
        }
        int itemCount = 0;
        // Balance left to distribute, rounded to cents; ids are served in the given order until it
        // is used up.
        BigDecimal balance = MoneyMath.roundToCents(Double.valueOf(amount));
        for (final long id : ids) {
            if (balance.signum() <= 0) {
                break; // amount used up
            }
            DocumentEntry entry = null;
            for (final DocumentEntry payment : payments) {
                if (payment.recordUid == id) {
                    entry = payment;
                    break;
                }
            }
            // Due amount of the settlement, as an absolute value, from rozrachunki.
            final String amountSql = "SELECT abs(dozaplaty) FROM rozrachunki " +
                    "WHERE rowid = " + id;
            BigDecimal paymentAmount = MoneyMath.roundToCents(Double.valueOf(
                    database.queryDouble(amountSql, new Object[0])));
            if (entry == null) {
                entry = new DocumentEntry(document, database.findReceivable(id));
                entry.amount = 0.0;
                payments.add(entry);
                ++itemCount;
            } else {
                // For a settlement already on the document only the part not yet covered is due.
                // Example: due 60 with 20 entered leaves 40.
                paymentAmount = paymentAmount.subtract(BigDecimal.valueOf(entry.amount));
            }
            // Each settlement gets the smaller of its due part and the balance, and the balance
            // drops by the whole due part. Example: 100 over dues of 60 and 70 gives 60 and 40,
            // the balance ends at -30 and later ids are skipped.
            entry.amount += Math.min(paymentAmount.doubleValue(),
                    balance.doubleValue());
            balance = balance.subtract(paymentAmount);
        }
        document.recalculate(settings);
        notifyObservers(null, 22);
        if (itemCount > 0) {
            notifyObservers(null, 23);
        }
        // Only newly added entries are counted, not topped-up ones.
        return itemCount;
    }

    /**
     * Deletes document recovery file.
     */
    public void deleteRecovery() {
        if (recoveryFile.exists()) {
            recoveryFile.delete();
        }
    }

    /**
     * Recalculates document identifier and number and notifies about changes.
     */
    public void updateDocument(final Document2 doc,
                               final boolean price) {
        // doc.id must be non-null before the call; events 1 and 3 are sent only when the pricer
        // changed the id or the number.
        final String oldId = doc.id;
        final int oldNumber = doc.number;
        pricer.calculate(doc, price);
        if (!oldId.equals(doc.id)) {
            notifyObservers(null, 1);
        }
        if (oldNumber != doc.number) {
            notifyObservers(null, 3);
        }
    }

    /**
     * Resets numbering of given document types and notifies about changes of
     * current document.
     */
    public void saveDocumentTypes(final Set<DocumentType> changedValues) {
        // The numbering reset and both admin rows are written in one transaction, marked
        // successful only after all three steps; endTransaction runs in finally, so the
        // transaction is closed even when a step throws.
        database.beginTransaction();
        try {
            database.resetNumbering(changedValues);
            database.execute("REPLACE INTO admin VALUES (?, NULL)", new Object[]{"last_document"});
            database.execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", Integer.valueOf(2));
            database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // A null set means every type changed; the current document is re-priced, but virtual
        // types send no events.
        if (document != null && (changedValues == null || changedValues.contains(document.type))) { // current document type changed
            pricer.calculate(document);
            if (!document.type.isVirtual()) {
                notifyObservers(null, 1);
                notifyObservers(null, 3);
            }
        }
    }

    /**
     * Applies default customer values to document.
     */
    private void applyCustomerDefaults(final Client party) {
        // Nothing is applied for types without a payer, even when the party is the owner.
        if (document == null || party == null || !document.type.hasPayer()) {
            return; // nothing to do
        }
        // Values go through setField so each sends its event when it changes. Payment type is set
        // after payment days because B and Z, and G with instant cash payment, reset the days to
        // 0. Example: a client with 14 days and type B ends with 0 days.
        setField(10, Double.valueOf(party.discount));
        setField(9, Integer.valueOf(party.priceNumber));
        setField(12, Integer.valueOf(party.paymentDays));
        setField(11, party.paymentType);
    }

    /**
     * Applies promotion entry to document item or restores its saved price when
     * entry is <b>null</b>.
     * @return <b>true</b> if resulting price is not negative.
     */
    private boolean applyPromotionItem(final Location2 promotionItem, final DocumentItem item) {
        if (item == null) {
            return false;
        }
        if (promotionItem != null) {
            // Marks the item with the entry's uid and name and saves its current price before
            // changing it, so a later restore returns to that price; applying twice overwrites the
            // saved price.
            item.promotionCode = promotionItem.uid;
            item.promotionGroup = promotionItem.name;
            item.savedPrice = item.price;
            // Rank 0 applies value as a discount, rank 1 subtracts it from the gross or net price,
            // rank 2 sets it as the gross value or net price, with enabled choosing gross; other
            // ranks only mark the item.
            switch (promotionItem.rank) {
                case 0:
                    item.setDiscount(promotionItem.value);
                    item.priceMode = 3;
                    break;
                case 1:
                    if (promotionItem.enabled) {
                        item.setValue(MoneyMath.subtractAmount(Double.valueOf(promotionItem.value),
                                Double.valueOf(item.grossPrice)).doubleValue());
                    } else {
                        item.setPrice(MoneyMath.subtractAmount(Double.valueOf(promotionItem.value),
                                Double.valueOf(item.price)).doubleValue());
                    }
                    item.priceMode = 2;
                    break;
                case 2:
                    if (promotionItem.enabled) {
                        item.setValue(promotionItem.value);
                    } else {
                        item.setPrice(promotionItem.value);
                    }
                    item.priceMode = 1;
                    break;
            }
        } else {
            // Restoring also clears the promotional flag and the saved price.
            item.promotionCode = null;
            item.promotionGroup = null;
            item.promotional = false;
            item.setPrice(item.savedPrice);
            item.priceMode = 1;
            item.savedPrice = 0.0;
        }
        if (item.price == item.listPrice) {
            item.priceMode = 0;
        }
        // A negative price stays on the item but is reported as failure.
        return item.price >= 0.0;
    }

    /**
     * Sets property in document.
     * @param property property identifier.
     * @param value new property value.
     */
    public void setField(int property, Object value) {
        // Cases ignore values equal to the current one, except 19 and 21, and most notify with
        // their own code as the event type. Each value must have the boxed type its case casts to;
        // unknown codes are ignored.
        switch (property) {
            case 2:
                final DocumentType documentType = (DocumentType) value;
                if (document.type == documentType) {
                    return; // no change
                }
                // Changing type re-runs the pricer, announced as event 1, then sets gross pricing
                // through case 8 from the new type's permanent calculation or gross setting.
                document.type = documentType;
                notifyObservers(null, property);
                pricer.calculate(document);
                notifyObservers(null, 1);
                final ArrayList<DocumentType> grossTypes = settings.getGrossTypes();
                setField(8, Boolean.valueOf(documentType.hasPermanentCalculationType()
                        || grossTypes.contains(documentType)));
                break;
            case 7:
                final int warehouseId = (Integer) value;
                if (document.warehouseId == warehouseId) {
                    return; // no change
                }
                // Switching whose conditions apply applies that party's defaults at once; an unset
                // or non-client party applies nothing.
                document.warehouseId = warehouseId;
                notifyObservers(null, property);
                applyCustomerDefaults(getActiveCounterparty() instanceof Client ? (Client) getActiveCounterparty() : null);
                break;
            case 8:
                final boolean grossPricing = (Boolean) value;
                if (document.grossPricing == grossPricing) {
                    return; // no change
                }
                document.grossPricing = grossPricing;
                notifyObservers(null, property);
                // The gross switch recalculates totals and sends 22 after its own event.
                document.recalculate(settings); // recalculate values
                notifyObservers(null, 22);
                break;
            case 9:
                final int priceLevel = (Integer) value;
                if (document.priceNumber == priceLevel) {
                    return; // no change
                }
                document.priceNumber = priceLevel;
                notifyObservers(null, property);
                break;
            case 10:
                final double discount = (Double) value;
                if (document.discount == discount) {
                    return; // no change
                }
                document.discount = discount;
                notifyObservers(null, property);
                break;
            case 11:
                final PaymentType paymentType = (PaymentType) value;
                if (document.paymentType == paymentType) {
                    return; // no change
                }
                document.paymentType = paymentType;
                notifyObservers(null, property);
                // After a change to B or Z, or to G when instant cash payment is on, payment days
                // are reset to 0 through case 12; other or null types keep them.
                if (paymentType == null) {
                    return;
                }
                switch (paymentType) {
                    case B:
                    case Z:
                        break;
                    case G:
                        if (!settings.isInstantCashPayment()) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                setField(12, Integer.valueOf(0)); // reset payment days
                break;
            case 12:
                final int paymentTerm = (Integer) value;
                if (document.paymentDays == paymentTerm) {
                    return; // no change
                }
                document.paymentDays = paymentTerm;
                notifyObservers(null, property);
                break;
            case 13:
                final DocumentType realType = (DocumentType) value;
                if (document.realizationType == realType) {
                    return; // no change
                }
                document.realizationType = realType;
                notifyObservers(null, property);
                final ArrayList<DocumentType> grossTypeList = settings.getGrossTypes();
                // An order whose own type is not gross follows its realization type's gross
                // setting, as startDocument does.
                if (document.type == DocumentType.ZA && !grossTypeList.contains(DocumentType.ZA)) {
                    setField(8, Boolean.valueOf(grossTypeList.contains(realType)));
                }
                break;
            case 14:
                final int realDays = (Integer) value;
                if (document.realizationDays == realDays) {
                    return; // no change
                }
                document.realizationDays = realDays;
                notifyObservers(null, property);
                break;
            case 15:
                final Address2 address =
                        (Address2) value;
                final String addressId = address != null ? address.key : null;
                if (TextUtils.equals(document.addressId, addressId)) {
                    return; // no change
                }
                document.addressId = addressId;
                notifyObservers(null, property);
                break;
            case 16:
                if (document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
                    return; // not applicable
                }
                final String parentId = document.clientId != null ?
                        document.clientId.replace("\u00ff", "") : null;
                final String parentName = (String) value;
                if (TextUtils.equals(parentId, parentName)) {
                    return; // no change
                }
                document.clientId = "\u00ff" + (parentName == null ? "" : parentName) + "\u00ff";
                document.entityOid = 0L;
                notifyObservers(null, property);
                break;
            case 17:
                if (document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
                    return; // not applicable
                }
                final ArrayList<DocumentEntry> settlements = document.getPayments();
                if (settlements == null) {
                    return; // just in case
                }
                // Edits the title of the single settlement created by startDocument.
                final DocumentEntry settlement = settlements.get(0);
                final String description = (String) value;
                if (TextUtils.equals(description, settlement.title)) {
                    return; // no change
                }
                settlement.title = description;
                notifyObservers(null, property);
                break;
            case 18:
                final double amount = (Double) value;
                if (document.counter == amount) {
                    return; // no change
                }
                document.counter = amount;
                notifyObservers(null, property);
                break;
            case 19:
                // The comment is replaced and announced even when unchanged.
                document.comment = (String) value;
                notifyObservers(null, property);
                break;
            case 20:
                if (document.type != DocumentType.WIZ) {
                    return; // not applicable
                }
                final String salesCode = (String) value;
                if (TextUtils.equals(document.visitCode, salesCode)) {
                    return; // no change
                }
                document.visitCode = salesCode;
                notifyObservers(null, property);
                break;
            case 21:
                final Location location = (Location) value;
                // A location fills coordinates and fix time; null resets them to NaN and no time.
                // Neither path sends an event.
                if (location != null) {
                    document.latitude = location.getLatitude();
                    document.longitude = location.getLongitude();
                    document.gpsTime = new Date(location.getTime());
                } else {
                    document.latitude = Double.NaN;
                    document.longitude = Double.NaN;
                    document.gpsTime = null;
                }
                break;
            default:
                break;
        }
    }
}// end of class DocumentManager
////////////////////////////////////////////////////////////////////////////////
