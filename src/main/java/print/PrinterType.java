package print;

import com.mayer.esale2.R;

import data.Payment;
import data.ReportRow;
import data.Document2;

/**
 * Enlists all printer types supported by the application.
 */
public enum PrinterType {
    /** Standard printer type. */
    MAIN,

    /** Type for fiscal printers. */
    FISCAL;

    /** Returns instance of one of the enumeration value that supports {@code object} as argument or null. */
    public static PrinterType forPrintable(Object object) {
        // values() order decides the result: MAIN is tried first, so a Payment, which both types
        // accept, always yields MAIN.
        for (PrinterType type : values())
            if (type.isPrintableSupported(object))
                return type;

        return null;
    }

    /** Returns resource ID of the human-readable name of the printer type represented by this instance. */
    public int getDescriptionRes() {
        switch (this) {
            case MAIN:
                return R.string.printer_type_basic;
            case FISCAL:
                return R.string.printer_type_fiscal;
        }

        // Reached only if a constant is added without a case above.
        throw new IllegalArgumentException("Unsupported type: " + this);
    }

    /** Returns true if object/printable given as argument can be handled by the printer type represented by this instance. */
    public boolean isPrintableSupported(Object object) {
        switch (this) {
            case MAIN:
                if (object instanceof Document2)
                    return ((Document2)object).type.isPrintable();
                if (object instanceof Payment)
                    return true;
                if (object instanceof ReportRow)
                    return true;
                // MAIN accepts null, so forPrintable(null) returns MAIN.
                if (object == null)
                    return true;
                break; //this printer type does not support any other printable types
            case FISCAL:
                if (object instanceof Document2) {
                    Document2 receipt = (Document2)object;
                    // A document must have a fiscal-printable type and must not have flag 2 set.
                    return receipt.type.isFiscalPrintable() && !receipt.isFlag2Set();
                }
                if (object instanceof Payment)
                    return true;
                break;
        }

        return false;
    }
}
