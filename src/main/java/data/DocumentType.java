package data;

import android.content.res.Resources;

import com.mayer.esale2.R;

import content.ProfileSettings;

import java.util.Locale;

/**
 * parse() resolves stored strings through valueOf, so renaming a constant changes which strings
 * resolve. The flag methods below switch without a default branch, so an unlisted or new constant
 * gets the value of the final return.
 */
public enum DocumentType {

    /**
     * Sales order type of document
     */
    ZA,

    /**
     * Sales invoice type of document
     */
    FK,

    /**
     * Receipt type of document
     */
    PR,

    /**
     * Delivery note type of document
     */
    DD,

    /**
     * Return note type of document
     */
    DZ,

    /**
     * Delivery wizard type of document
     */
    DDZ,

    /**
     * Packaging receipt type of document
     */
    PO,

    /**
     * Packaging delivery type of document
     */
    WO,

    /**
     * Packaging wizard type of document
     */
    WPO,

    /**
     * Inventory receipt type of document
     */
    MP,

    /**
     * Inventory transfer type of document
     */
    MW,

    /**
     * Stock requisition type of document
     */
    ZP,

    /**
     * Scrap report type of document
     */
    LI,

    /**
     * Physical inventory type of document
     */
    IN,

    /**
     * Freebie delivery note type of document
     */
    WG,

    /**
     * Cash receipt type of document
     */
    KP,

    /**
     * Cash receipt free form type of document
     */
    KPS,

    /**
     * Cash payment type of document
     */
    KW,

    /**
     * Cash payment free form type of document
     */
    KWS,

    /**
     * Visit type of document
     */
    WIZ;

    /**
     * Parses document type based on its name.
     *
     * @param type     Document type name
     * @param fallback Fallback value
     * @return Resolved document type instance or {@code fallback} if document type doesn't exist
     */
    public static DocumentType parse(String type, DocumentType fallback) {
        // Null or empty input goes straight to fallback.
        if (type == null || type.length() == 0) return fallback;
        try {
            // Uppercasing with Locale.US keeps the result independent of the device locale. In a
            // Turkish locale "wiz" would otherwise become "WİZ" and fail to match.
            return DocumentType.valueOf(type.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // Unknown names return fallback instead of throwing. For example, parse("xx", ZA)
            // gives ZA, while parse("fk", ZA) gives FK.
            return fallback;
        }
    }

    /**
     * Maps each variant to the type it derives from: DDZ to DD, WPO to WO, KPS to KP and KWS to
     * KW. Every other type returns itself.
     */
    public DocumentType getBaseType() {
        switch (this) {
            case DDZ:
                return DD;
            case WPO:
                return WO;
            case KPS:
                return KP;
            case KWS:
                return KW;
        }
        return this;
    }

    /**
     * Every current constant has a case, so the default null applies only to constants added
     * without a string.
     */
    public String getName(Resources resources) {
        switch (this) {
            case ZA:
                return resources.getString(R.string.document_order);
            case FK:
                return resources.getString(R.string.document_invoice);
            case PR:
                return resources.getString(R.string.document_receipt);
            case DD:
                return resources.getString(R.string.document_delivery_note);
            case DZ:
                return resources.getString(R.string.document_return_note);
            case DDZ:
                return resources.getString(R.string.document_delivery_wizard);
            case WIZ:
                return resources.getString(R.string.document_visit);
            case KP:
                return resources.getString(R.string.document_cash_receipt);
            case KPS:
                return resources.getString(R.string.document_cash_receipt_free_form);
            case KW:
                return resources.getString(R.string.document_cash_payment);
            case KWS:
                return resources.getString(R.string.document_cash_payment_free_form);
            case MP:
                return resources.getString(R.string.document_inventory_receipt);
            case MW:
                return resources.getString(R.string.document_inventory_transfer);
            case ZP:
                return resources.getString(R.string.document_stock_requisition);
            case LI:
                return resources.getString(R.string.document_scrap_report);
            case IN:
                return resources.getString(R.string.document_physical_inventory);
            case PO:
                return resources.getString(R.string.document_package_receipt);
            case WO:
                return resources.getString(R.string.document_package_delivery);
            case WPO:
                return resources.getString(R.string.document_package_wizard);
            case WG:
                return resources.getString(R.string.document_freebie_delivery_note);
            default:
                return null;
        }
    }

    /**
     * Covers the same cases as getName. Unlisted constants return null.
     */
    public String getPrefix(Resources resources) {
        switch (this) {
            case ZA:
                return resources.getString(R.string.document_prefix_order);
            case FK:
                return resources.getString(R.string.document_prefix_invoice);
            case PR:
                return resources.getString(R.string.document_prefix_receipt);
            case DD:
                return resources.getString(R.string.document_prefix_delivery_note);
            case DZ:
                return resources.getString(R.string.document_prefix_return_note);
            case DDZ:
                return resources.getString(R.string.document_prefix_delivery_wizard);
            case WIZ:
                return resources.getString(R.string.document_prefix_visit);
            case KP:
                return resources.getString(R.string.document_prefix_cash_receipt);
            case KPS:
                return resources.getString(R.string.document_prefix_cash_receipt_free_form);
            case KW:
                return resources.getString(R.string.document_prefix_cash_payment);
            case KWS:
                return resources.getString(R.string.document_prefix_cash_payment_free_form);
            case MP:
                return resources.getString(R.string.document_prefix_inventory_receipt);
            case MW:
                return resources.getString(R.string.document_prefix_inventory_transfer);
            case ZP:
                return resources.getString(R.string.document_prefix_stock_requisition);
            case LI:
                return resources.getString(R.string.document_prefix_scrap_report);
            case IN:
                return resources.getString(R.string.document_prefix_physical_inventory);
            case PO:
                return resources.getString(R.string.document_prefix_package_receipt);
            case WO:
                return resources.getString(R.string.document_prefix_package_delivery);
            case WPO:
                return resources.getString(R.string.document_prefix_package_wizard);
            case WG:
                return resources.getString(R.string.document_prefix_freebie_delivery_note);
            default:
                return null;
        }
    }

    /**
     * Checks if given document type has buyer selection.
     *
     * @return {@code true} if given document type has buyers, otherwise {@code false}
     */
    public boolean hasBuyer() {
        // Covers the same types as hasPayer: ZA, FK, PR, DD, DZ, DDZ and the three deposit types.
        switch (this) {
            case DD:
            case DZ:
            case DDZ:
            case ZA:
            case FK:
            case PR:
                return true;
            case PO:
            case WO:
            case WPO:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has cash section.
     *
     * @return {@code true} if given document type has cash section, otherwise {@code false}
     */
    public boolean hasCash() {
        // Covers the same types as isFiscalPrintable: FK, PR, PO, WO and all four cash types. WPO
        // is not included, although it is a deposit type.
        switch (this) {
            case FK:
            case PR:
            case PO:
            case WO:
                return true;
            case KP:
            case KPS:
            case KW:
            case KWS:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has entity selection.
     *
     * @return {@code true} if given document type has entity selection, otherwise {@code false}
     */
    public boolean hasEntity() {
        // Only LI and IN lack an entity. Every other type, including any new constant, has one.
        switch (this) {
            case LI:
            case IN:
                return false;
        }
        return true;
    }

    /**
     * Checks if given document type has document history
     *
     * @return {@code true} if given document type has document history, otherwise {@code false}
     */
    public boolean hasHistory() {
        // Covers the selling types plus DZ.
        switch (this) {
            case ZA:
            case FK:
            case PR:
            case DD:
            case DZ:
            case DDZ:
                return true;

        }
        return false;
    }

    public boolean hasLimitedQuantities(ProfileSettings settings) {
        // The result is the inverse of the matching negative-amounts setting. ZA uses the order
        // setting and WO the deposit setting. Every unlisted type, including WPO and DDZ, uses the
        // general setting.
        switch (this) {
            case ZA:
                return !settings.isOrderNegativeAmounts();
            // ZP, DZ, WIZ, the cash types, MP, IN and PO are never limited, whatever the settings.
            case ZP:
            case DZ:
                return false;
            case WIZ:
            case KP:
            case KPS:
            case KW:
            case KWS:
            case MP:
                return false;
            case IN:
            case PO:
                return false;
            case WO:
                return !settings.isDepositNegativeAmounts();
        }
        return !settings.isNegativeAmounts();
    }

    /**
     * Checks if given document type has limits defined.
     *
     * @return {@code true} if given document type has limits defined, otherwise {@code false}
     */
    public boolean hasLimits() {
        // Includes the cash payment types KW and KWS but not the cash receipt types KP and KPS.
        switch (this) {
            case ZA:
            case DD:
            case DDZ:
            case FK:
            case PR:
            case KW:
            case KWS:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has linked documents
     *
     * @return {@code true} if given document type has linked documents, otherwise {@code false}
     */
    public boolean hasLinkedDocuments() {
        // Only FK has linked documents.
        switch (this) {
            case FK:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has payer selection.
     *
     * @return {@code true} if given document type has payers, otherwise {@code false}
     */
    public boolean hasPayer() {
        switch (this) {
            case DD:
            case DZ:
            case DDZ:
            case ZA:
            case FK:
            case PR:
                return true;
            case PO:
            case WO:
            case WPO:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has permanent calculation type
     *
     * @return {@code true} if given document type has permanent calculation type, otherwise {@code false}
     */
    public boolean hasPermanentCalculationType() {
        // Covers PR and the three deposit types.
        switch (this) {
            case PR:
                return true;
            case PO:
            case WO:
            case WPO:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type has to operate with repository.
     *
     * @return {@code true} if given document type has to operate with repository, otherwise {@code false}
     */
    public boolean hasRepository() {
        // Defaults to true. Only the listed types, including the virtual DDZ and WPO, skip the
        // repository.
        switch (this) {
            case DDZ:
            case WIZ:
            case WPO:
            case WG:
                return false;
            case ZP:
            case LI:
            case IN:
                return false;
        }
        return true;
    }

    /**
     * Checks if given document type follows strict features
     *
     * @return {@code true} if given document type follows strict features, otherwise {@code false}
     */
    public boolean hasStrictFeatures() {
        // Defaults to true. Only WIZ, the cash types, ZA and ZP are exempt.
        switch (this) {
            case WIZ:
            case KP:
            case KPS:
            case KW:
            case KWS:
                return false;
            case ZA:
            case ZP:
                return false;
        }
        return true;
    }

    /**
     * Checks if given document type has transaction.
     *
     * @return {@code true} if given document type is backed by transaction, otherwise {@code false}
     */
    public boolean hasTransactions() {
        // Only WIZ and the free-form cash types have no transaction. KP and KW do have one.
        switch (this) {
            case WIZ:
            case KPS:
            case KWS:
                return false;
        }
        return true;
    }

    /**
     * Covers KP, KW and their free-form variants. getBaseType maps the variants back to KP and KW.
     */
    public boolean isCashType() {
        switch (this) {
            case KP:
            case KPS:
            case KW:
            case KWS:
                return true;
        }
        return false;
    }

    public boolean isChangingQuantities(ProfileSettings settings) {
        // ZA follows the order-reservation setting and the deposit types follow the
        // deposit-reservation setting. Unlisted types follow the general amount-reservation
        // setting.
        switch (this) {
            case ZA:
                return settings.isOrderReservation();
            // ZP, WIZ and the cash types never change quantities.
            case ZP:
                return false;
            case WIZ:
            case KP:
            case KPS:
            case KW:
            case KWS:
                return false;
            // IN always changes quantities, whatever the settings.
            case IN:
                return true;
            case PO:
            case WO:
            case WPO:
                return settings.isDepositReservation();
        }
        return settings.isAmountReservation();
    }

    /**
     * Checks if given document type is deposit type.
     *
     * @return {@code true} if document type is deposit based, otherwise {@code false}
     */
    public boolean isDepositType() {
        // Covers PO, WO and WPO. Unlike WO, WPO gets the general setting in hasLimitedQuantities.
        switch (this) {
            case PO:
            case WO:
            case WPO:
                return true;
        }
        return false;
    }

    public boolean isFiscalPrintable() {
        switch (this) {
            case FK:
            case PR:
            case PO:
            case WO:
                return true;
            case KP:
            case KPS:
            case KW:
            case KWS:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type is of payable type.
     *
     * @return {@code true} if document type can attract payments, otherwise {@code false}
     */
    public boolean isPayableType() {
        switch (this) {
            case FK:
            case PR:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document of specified type can be printed.
     *
     * @return {@code true} if document of given type can be printed, otherwise {@code false}
     */
    public boolean isPrintable() {
        // Only WIZ cannot be printed.
        switch (this) {
            case WIZ:
                return false;
        }
        return true;
    }

    /**
     * Checks if given document type is based on absolute quantities.
     *
     * @return {@code true} if document type is quantity based, otherwise {@code false}
     */
    public boolean isQuantityBased() {
        // Covers the types of isWarehouseType plus WG.
        switch (this) {
            case WG:
                return true;
            case MW:
            case MP:
            case LI:
            case IN:
            case ZP:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type is selling transaction.
     *
     * @return true if document type is selling transaction
     */
    public boolean isSellingType()
    {
        // DZ is not a selling type, even though hasHistory, hasBuyer and hasPayer include it.
        switch (this)
        {
            case ZA:
            case FK:
            case PR:
            case DD:
            case DDZ:
                return true;
        }

        return false;
    }

    /**
     * Checks if given document type is type with value
     *
     * @return {@code true} if document type is value based, otherwise {@code false}
     */
    public boolean isValueType() {
        // Every type except WIZ and the cash types carries a value.
        switch (this) {
            case WIZ:
            case KP:
            case KPS:
            case KW:
            case KWS:
                return false;
        }
        return true;
    }

    /**
     * Checks if document type is virtual type.
     *
     * @return {@code true} if document type is virtual, otherwise {@code false}
     */
    public boolean isVirtual() {
        // Only DDZ and WPO are virtual. KPS and KWS also map to a different base type in
        // getBaseType, but they are not virtual.
        switch (this) {
            case DDZ:
            case WPO:
                return true;
        }
        return false;
    }

    /**
     * Checks if given document type is warehouse-specific.
     *
     * @return {@code true} if document type is warehouse-based, otherwise {@code false}
     */
    public boolean isWarehouseType() {
        switch (this) {
            case MP:
            case MW:
            case ZP:
            case LI:
            case IN:
                return true;
        }
        return false;
    }

    public String getName(Resources resources, boolean useFullName) {
        // With useFullName, the prefix and name are joined by " - ": prefix "X" and name "Y" give
        // "X - Y". Otherwise only the name is returned.
        return useFullName ? getPrefix(resources) + " - " + getName(resources) : getName(resources);
    }
}
