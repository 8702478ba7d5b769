/*
 * Picks a printer driver from the settings' model. It returns null when settings are missing, the
 * connection type is null or NONE, the model is null, or the model has no case here. The returned
 * printer is not connected yet.
 */
package print.fiscal;

import android.content.Context;

import connection.ConnectionType;

/**
 * Fabryka do tworzenia obiektów klas drukarek fiskalnych.
 */
public final class PrinterFactory {
    public static BasePrinter create(Context context, ConnectionSettings ps) {
        if (ps == null || ps.connectionType == null || ps.connectionType == ConnectionType.NONE) {
            return null;
        }

        if (ps.printerModel == null) {
            return null;
        }

        switch (ps.printerModel) {
            case NOVITUS:
                return new NovitusPrinter(context, ps);
            case POSNET:
                return new FiscalPrinter(context, ps);
        }

        return null;
    }
}
