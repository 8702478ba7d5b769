/*
 * Groups a document's items by tax-rate key and totals net, VAT and gross per rate. load sums one
 * price side per item, then derives the other two values for each rate.
 */
package data;

import app.util.MoneyMath;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public final class VatBreakdown extends HashMap<Double, VatBreakdown.VatAmounts> {

    public static final class VatAmounts implements Cloneable, Serializable {
        public BigDecimal net = BigDecimal.ZERO, vat = BigDecimal.ZERO, gross = BigDecimal.ZERO;
    }

    public void load(Document2 doc) {
        // Clearing first keeps repeated load calls from piling onto earlier totals.
        clear();
        ArrayList<DocumentItem> items = doc.getItems();
        if (items == null) return;
        for (DocumentItem i : items) {
            VatAmounts amounts = get(i.taxRate);
            if (amounts == null) {
                amounts = new VatAmounts();
                put(i.taxRate, amounts);
            }
            // Only one side is summed per item, depending on grossPricing. The second loop derives
            // the rest.
            if (doc.grossPricing)
                amounts.gross = amounts.gross.add(MoneyMath.scaledDifference(i.grossPrice, i.quantity, i.returns));
            else
                amounts.net = amounts.net.add(MoneyMath.scaledDifference(i.netPrice, i.quantity, i.returns));
        }
        // Example gross pricing, key 20, gross 120.00: net = 120.00 / 1.20 = 100.00, vat = 20.00.
        // Net pricing, key 7, net 100.00: vat = 7.00, gross = 107.00.
        for (double key : keySet()) {
            VatAmounts amounts = get(key);
            if (key > 0) {
                // movePointLeft(2) turns the percentage key into a fraction, e.g. 19.0 into 0.190.
                BigDecimal dec = BigDecimal.valueOf(key).movePointLeft(2);
                if (doc.grossPricing) {
                    // Net rounds HALF_UP to two decimals, and VAT takes the rounding remainder, so
                    // net plus vat always equals gross.
                    amounts.net = amounts.gross.divide(BigDecimal.ONE.add(dec), 2, RoundingMode.HALF_UP);
                    amounts.vat = amounts.gross.subtract(amounts.net);
                } else {
                    amounts.vat = amounts.net.multiply(dec).setScale(2, RoundingMode.HALF_UP);
                    amounts.gross = amounts.net.add(amounts.vat);
                }
            } else {
                // For a zero or negative key, vat stays zero and net equals gross.
                if (doc.grossPricing) amounts.net = amounts.gross;
                else amounts.gross = amounts.net;
            }
        }
    }

}
