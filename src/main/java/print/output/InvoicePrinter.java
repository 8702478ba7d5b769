/*
 * Lays out a sales, cash or warehouse document from the local database as plain text for a
 * character printer, with layouts for 40, 48, 50, 64 and 80 columns and a condensed 132-column
 * item table on 80-column printers. printContent hands each Document2 to printInvoice, which
 * writes the company header, title, parties, dates, item table, totals, VAT summary, amount in
 * words, linked documents, signatures and footer in a fixed order. The item table depends on
 * shared state: setupColumns fills mainColumns and secondaryColumns for the document's type and
 * the current width, printTableHeader may switch the width to 132, and printItems prints rows
 * against those columns before switching back to 80. All lookups go through the AppDatabase
 * instance opened in the constructor.
 */
package print.output;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.mayer.esale2.R;

import content.ProfileSettings;

import data.AppDatabase;
import data.Address2;
import data.Client;
import data.CompanyInfo;
import data.Contractor;
import data.DataResolver;
import data.DocumentEntry;
import data.DocumentItem;
import data.DocumentType;
import data.Document2;
import data.Merchandise;
import data.Notification;
import data.VatBreakdown;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.text.CurrencyWords;
import app.text.StringUtils;

import print.PrinterCommand;
import print.LineSpacing;
import print.Printable;

import app.util.DateFormats;
import app.util.LicenseManager;
import app.util.MoneyMath;
import app.util.NumberFormatter;

final class InvoicePrinter extends ReportPrinter
{
    /**
     * Shared database instance, opened on the default database in the constructor and used for
     * every lookup of merchandise, clients, warehouses, addresses, totals and configuration.
     */
    private AppDatabase db;
    /**
     * Profile settings: read once in the constructor for the flags below, then read again on each
     * print for the name modes and the client id field.
     */
    private ProfileSettings settings;
    /**
     * Formats numbers and builds the item lines, bracketed keys and header labels from format
     * strings.
     */
    private NumberFormatter formatter;
    /**
     * Copied from isRealDiscounts; when set, every discount cell shows item.getRealDiscount()
     * instead of item.discount.
     */
    private boolean useAltPrice;
    /**
     * Copied from isIntegerAmounts; when set, quantities in item rows and in the totalizer line
     * are printed with 0 decimals instead of 3.
     */
    private boolean compactIndex;
    /**
     * Name of an item or merchandise field whose value is printed in brackets beside each product
     * name, and whose resolved label is added to the name header. Null or empty turns this off,
     * because every use checks it with TextUtils.isEmpty.
     */
    private String searchKey;
    /**
     * True when the configured field name ended with '+'. Then the bracketed key goes before the
     * name ("[key] name"); otherwise it goes after it ("name [key]"). Headers and item lines
     * follow the same rule.
     */
    private boolean suffixMode;
    /**
     * Layout of the first or only row of each table line. setupColumns rebuilds it for every
     * printed document.
     */
    private Columns mainColumns;
    /**
     * Layout of the second row in layouts that split a line over two rows. Only the setupColumns
     * branches that use such a row assign it, and only the matching print paths read it.
     */
    private Columns secondaryColumns;

    /**
     * Reads every profile flag once, so settings changed after construction do not reach this
     * printer. A configured field name ending in '+' sets suffixMode and has the '+' stripped, so
     * a setting written as "code+" is looked up as the field "code".
     */
    InvoicePrinter(Context context) {
        super(context);
        this.db = AppDatabase.getInstance();
        // The database is opened here because quantityTotals, printParties and the item loops all
        // query it without opening it themselves.
        this.db.openDefault(context);
        this.settings = new ProfileSettings(context);
        this.formatter = new NumberFormatter();
        this.useAltPrice = this.settings.isRealDiscounts();
        this.compactIndex = this.settings.isIntegerAmounts();
        this.searchKey = this.settings.getMerchIdField();
        // A missing setting stays null. All later checks treat null and "" the same way, so either
        // one disables the bracketed key.
        if (this.searchKey != null) {
            this.suffixMode = this.searchKey.endsWith("+");
            this.searchKey = StringUtils.strip(this.searchKey, '+');
        }
    }

    /**
     * Sums over the document's rows in pozycje joined to towary. Index 0 is the total quantity,
     * index 1 the total of whole multiples of each row's divisor, and index 2 the total remainder.
     * The divisor is towary.opak when positive, 1/|opak| when negative and 1.0 when zero, so no
     * row divides by zero. Example: a row with ilosc 25 and opak 10 adds 25 to index 0, cast(2.5
     * as int) = 2 to index 1, and 25 % 10 = 5 to index 2.
     */
    private double[] quantityTotals(Document2 document) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("total(pozycje.ilosc), ");
        query.append("total(cast(pozycje.ilosc / (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END) as int)), ");
        query.append("total(pozycje.ilosc % (CASE WHEN towary.opak > 0.0 THEN towary.opak WHEN towary.opak < 0.0 THEN 1.0 / abs(towary.opak) ELSE 1.0 END)) ");
        query.append("FROM pozycje INNER JOIN towary ON pozycje.uidtowaru = towary._id ");
        // document.rowId is a long appended into the SQL text, so rawQuery gets an empty argument
        // array.
        query.append("WHERE pozycje.uiddokumentu = ");
        query.append(document.rowId);
        String sql = query.toString();
        Cursor cursor = null;

        double[] totals;
        try {
            // SQLite's total() returns 0.0 rather than NULL when no row matches, so a document
            // without rows still yields three zeros.
            cursor = this.db.rawQuery(sql, new String[0]);
            // The array is created zero-filled, so the result is {0, 0, 0} if the cursor returns
            // no row at all.
            totals = new double[3];
            if (cursor.moveToNext()) {
                totals[0] = cursor.getDouble(0);
                totals[1] = cursor.getDouble(1);
                totals[2] = cursor.getDouble(2);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return totals;
    }

    /**
     * Builds the table layouts for the document's type and preferences.width. Every layout's
     * widths plus one character between neighbouring columns add up exactly to the line width. The
     * type tests run in the same order as in printItems and printTableHeader (cash, quantity
     * based, deposit, the rest), and each branch's cell count must equal the arrays those methods
     * pass to printRow. For condensed non-cash printing the 80 branch already holds the 132-column
     * layout, because this runs before printTableHeader switches the width.
     */
    private void setupColumns(Document2 document) {
        // Cash layouts hold one payment entry per row: index, type, number, date and amount. At 64
        // and 80 the record id is added as the second cell. Example at 48: 6+6+10+11+11 = 44, plus
        // 4 gaps = 48.
        if (document.type.isCashType()) {
            switch (this.preferences.width) {
                case 48:
                    this.mainColumns = new Columns(5);
                    this.mainColumns.addColumn(6, Alignment.LEFT);
                    this.mainColumns.addColumn(6, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(11, Alignment.RIGHT);
                    this.mainColumns.addColumn(11, Alignment.RIGHT);
                    break;
                // At 50 the two extra characters go to the date and amount cells: 6+6+10+12+12 =
                // 46, plus 4 gaps = 50.
                case 50:
                    this.mainColumns = new Columns(5);
                    this.mainColumns.addColumn(6, Alignment.LEFT);
                    this.mainColumns.addColumn(6, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    break;
                // At 64 the record id gets its own 22-character cell, which narrower layouts print
                // on a separate line instead: 4+22+4+7+12+10 = 59, plus 5 gaps = 64.
                case 64:
                    this.mainColumns = new Columns(6);
                    this.mainColumns.addColumn(4, Alignment.LEFT);
                    this.mainColumns.addColumn(22, Alignment.LEFT);
                    this.mainColumns.addColumn(4, Alignment.RIGHT);
                    this.mainColumns.addColumn(7, Alignment.RIGHT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    break;
                // From 64 to 80 only the record-id cell grows, to 38: 4+38+4+7+12+10 = 75, plus 5
                // gaps = 80.
                case 80:
                    this.mainColumns = new Columns(6);
                    this.mainColumns.addColumn(4, Alignment.LEFT);
                    this.mainColumns.addColumn(38, Alignment.LEFT);
                    this.mainColumns.addColumn(4, Alignment.RIGHT);
                    this.mainColumns.addColumn(7, Alignment.RIGHT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    break;
                // The default covers 40 and any unlisted width with five narrower cells:
                // 4+4+8+10+10 = 36, plus 4 gaps = 40.
                default:
                    this.mainColumns = new Columns(5);
                    this.mainColumns.addColumn(4, Alignment.LEFT);
                    this.mainColumns.addColumn(4, Alignment.RIGHT);
                    this.mainColumns.addColumn(8, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
            }
        } else if (document.type.isQuantityBased()) {
            // Quantity-based layouts hold index, name, quantity and unit. At 64: 5+39+12+5 = 61,
            // plus 3 gaps = 64.
            switch (this.preferences.width) {
                case 64:
                    this.mainColumns = new Columns(4);
                    this.mainColumns.addColumn(5, Alignment.LEFT);
                    this.mainColumns.addColumn(39, Alignment.LEFT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(5, Alignment.RIGHT);
                    break;
                case 80:
                    // In condensed mode this row is printed at 132 columns, so the name cell gets
                    // 107 instead of 55: 5+107+12+5 = 129, plus 3 gaps = 132. Otherwise 5+55+12+5
                    // = 77, plus 3 gaps = 80.
                    int nameWidth = this.condensed ? 107 : 55;
                    this.mainColumns = new Columns(4);
                    this.mainColumns.addColumn(5, Alignment.LEFT);
                    this.mainColumns.addColumn(nameWidth, Alignment.LEFT);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(5, Alignment.RIGHT);
                    break;
                // Narrow widths split each item over two rows. Index and name take 5 and width-6
                // with one gap; quantity and unit sit right-aligned below in width-6 and 5.
                // Example at 40: 5+34+1 = 40 on both rows.
                default:
                    this.mainColumns = new Columns(2);
                    this.secondaryColumns = new Columns(2);
                    this.mainColumns.addColumn(5, Alignment.LEFT);
                    this.mainColumns.addColumn(this.preferences.width - 6, Alignment.LEFT);
                    this.secondaryColumns.addColumn(this.preferences.width - 6, Alignment.RIGHT);
                    this.secondaryColumns.addColumn(5, Alignment.RIGHT);
            }
        } else if (document.type.isDepositType()) {
            // Apart from condensed 80, deposit rows carry no index or name cells;
            // printPackageItems writes those on a separate line above each row.
            switch (this.preferences.width) {
                case 48:
                    // The count given to Columns is at least the number of columns added; the
                    // non-discounts branch reserves 6 and adds 4.
                    this.mainColumns = new Columns(6);
                    // The discounts setting adds list price and discount columns. printPackageItems and
                    // printTableHeader pick the same cell count from the same flag, so these
                    // branches must match them.
                    if (this.preferences.discounts) {
                        // With discounts at 48: 9+4+7+7+8+8 = 43, plus 5 gaps = 48. Without them:
                        // 10+5+15+15 = 45, plus 3 gaps = 48.
                        this.mainColumns.addColumn(9, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(7, Alignment.RIGHT);
                        this.mainColumns.addColumn(7, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(15, Alignment.RIGHT);
                        this.mainColumns.addColumn(15, Alignment.RIGHT);
                    }
                    break;
                case 50:
                    // At 50 the extra width goes to the price and value cells: 9+4+8+8+8+8 = 45,
                    // plus 5 gaps = 50 with discounts; 10+5+16+16 = 47, plus 3 gaps = 50 without.
                    this.mainColumns = new Columns(6);
                    if (this.preferences.discounts) {
                        this.mainColumns.addColumn(9, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(16, Alignment.RIGHT);
                        this.mainColumns.addColumn(16, Alignment.RIGHT);
                    }
                    break;
                case 64:
                    // At 64 the Columns count equals the cells actually added: 10+4+11+11+11+12 =
                    // 59 plus 5 gaps, or 10+5+23+23 = 61 plus 3 gaps, both 64.
                    if (this.preferences.discounts) {
                        this.mainColumns = new Columns(6);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                        this.mainColumns.addColumn(12, Alignment.RIGHT);
                    } else {
                        this.mainColumns = new Columns(4);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(23, Alignment.RIGHT);
                        this.mainColumns.addColumn(23, Alignment.RIGHT);
                    }
                    break;
                case 80:
                    // Condensed rows are printed at 132 columns and begin with index and name.
                    // With discounts: 3+71+9+4+10+8+10+10 = 125, plus 7 gaps = 132. Without them
                    // the name widens to 91: 127, plus 5 gaps = 132.
                    if (this.condensed) {
                        if (this.preferences.discounts) {
                            this.mainColumns = new Columns(8);
                            this.mainColumns.addColumn(3, Alignment.LEFT);
                            this.mainColumns.addColumn(71, Alignment.LEFT);
                            this.mainColumns.addColumn(9, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(10, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(10, Alignment.RIGHT);
                            this.mainColumns.addColumn(10, Alignment.RIGHT);
                        } else {
                            this.mainColumns = new Columns(6);
                            this.mainColumns.addColumn(3, Alignment.LEFT);
                            this.mainColumns.addColumn(91, Alignment.LEFT);
                            this.mainColumns.addColumn(9, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(10, Alignment.RIGHT);
                            this.mainColumns.addColumn(10, Alignment.RIGHT);
                        }
                    } else if (this.preferences.discounts) {
                        this.mainColumns = new Columns(6);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(15, Alignment.RIGHT);
                        this.mainColumns.addColumn(15, Alignment.RIGHT);
                        this.mainColumns.addColumn(15, Alignment.RIGHT);
                        this.mainColumns.addColumn(16, Alignment.RIGHT);
                    } else {
                        this.mainColumns = new Columns(4);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(30, Alignment.RIGHT);
                        this.mainColumns.addColumn(32, Alignment.RIGHT);
                    }
                    break;
                // Default (40): four columns, 9+5+10+13 plus 3 gaps = 40. With discounts, price and
                // value move to a second row of 15+24 plus 1 gap = 40.
                default:
                    this.mainColumns = new Columns(4);
                    this.mainColumns.addColumn(9, Alignment.RIGHT);
                    this.mainColumns.addColumn(5, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(13, Alignment.RIGHT);
                    if (this.preferences.discounts) {
                        this.secondaryColumns = new Columns(2);
                        this.secondaryColumns.addColumn(15, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(24, Alignment.RIGHT);
                    }
            }
        } else {
            // The remaining types also print, for each item, its tax class (merchandise.swwpkwiu),
            // tax rate and the unit price on the other pricing basis. At 48, 50, 64 and the
            // default width an item spans two rows; at 80 it spans one row, and in condensed mode
            // one 132-column row.
            switch (this.preferences.width) {
                case 48:
                    // The first row at 48 holds quantity, unit and either price and value, or list
                    // price and discount when discounts is set: 10+7+14+14 = 45, plus 3 gaps = 48.
                    this.mainColumns = new Columns(4);
                    this.secondaryColumns = new Columns(5);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(7, Alignment.RIGHT);
                    this.mainColumns.addColumn(14, Alignment.RIGHT);
                    this.mainColumns.addColumn(14, Alignment.RIGHT);
                    // With discounts, list price and discount join the first row's cells, so the price
                    // and value cells move down into the second row next to the tax columns:
                    // 8+9+14+5+8 plus 4 gaps = 48.
                    if (this.preferences.discounts) {
                        this.secondaryColumns.addColumn(8, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(9, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(14, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(5, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(8, Alignment.RIGHT);
                    } else {
                        // Without discounts the second row holds tax class, tax rate and the
                        // other-basis price: 26+6+14 = 46, plus 2 gaps = 48.
                        this.secondaryColumns.addColumn(26, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(6, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                case 50:
                    // At 50 the first row is 11+7+15+14 = 47 plus 3 gaps. The second row is
                    // 8+10+15+5+8 = 46 plus 4 gaps with discounts, or 28+6+14 = 48 plus 2 gaps
                    // without. Every row totals 50.
                    this.mainColumns = new Columns(4);
                    this.secondaryColumns = new Columns(5);
                    this.mainColumns.addColumn(11, Alignment.RIGHT);
                    this.mainColumns.addColumn(7, Alignment.RIGHT);
                    this.mainColumns.addColumn(15, Alignment.RIGHT);
                    this.mainColumns.addColumn(14, Alignment.RIGHT);
                    if (this.preferences.discounts) {
                        this.secondaryColumns.addColumn(8, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(10, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(15, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(5, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.secondaryColumns.addColumn(28, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(6, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                case 64:
                    // At 64 the first row is 12+8+20+21 = 61 plus 3 gaps. The second row is
                    // 10+10+20+8+12 = 60 plus 4 gaps, or 42+6+14 = 62 plus 2 gaps. Every row
                    // totals 64.
                    this.mainColumns = new Columns(4);
                    this.secondaryColumns = new Columns(5);
                    this.mainColumns.addColumn(12, Alignment.RIGHT);
                    this.mainColumns.addColumn(8, Alignment.RIGHT);
                    this.mainColumns.addColumn(20, Alignment.RIGHT);
                    this.mainColumns.addColumn(21, Alignment.RIGHT);
                    if (this.preferences.discounts) {
                        this.secondaryColumns.addColumn(10, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(10, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(20, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(8, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(12, Alignment.RIGHT);
                    } else {
                        this.secondaryColumns.addColumn(42, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(6, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(14, Alignment.RIGHT);
                    }
                    break;
                case 80:
                    // Condensed 132-column rows hold index, name and every value cell. With
                    // discounts: 3+49+8+4+8+8+8+8+14+4+8 = 122, plus 10 gaps = 132. Without them
                    // the name takes 67: 124, plus 8 gaps = 132.
                    if (this.condensed) {
                        if (this.preferences.discounts) {
                            this.mainColumns = new Columns(11);
                            this.mainColumns.addColumn(3, Alignment.LEFT);
                            this.mainColumns.addColumn(49, Alignment.LEFT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(14, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                        } else {
                            this.mainColumns = new Columns(9);
                            this.mainColumns.addColumn(3, Alignment.LEFT);
                            this.mainColumns.addColumn(67, Alignment.LEFT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                            this.mainColumns.addColumn(14, Alignment.RIGHT);
                            this.mainColumns.addColumn(4, Alignment.RIGHT);
                            this.mainColumns.addColumn(8, Alignment.RIGHT);
                        }
                    } else if (this.preferences.discounts) {
                        this.mainColumns = new Columns(9);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                        this.mainColumns.addColumn(14, Alignment.RIGHT);
                        this.mainColumns.addColumn(4, Alignment.RIGHT);
                        this.mainColumns.addColumn(8, Alignment.RIGHT);
                    } else {
                        this.mainColumns = new Columns(7);
                        this.mainColumns.addColumn(10, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                        this.mainColumns.addColumn(21, Alignment.RIGHT);
                        this.mainColumns.addColumn(5, Alignment.RIGHT);
                        this.mainColumns.addColumn(11, Alignment.RIGHT);
                    }
                    break;
                // The default covers 40 and unlisted widths. The first row is 9+5+10+13 = 37 plus
                // 3 gaps. The second row is 7+7+10+5+7 = 36 plus 4 gaps, or 19+6+13 = 38 plus 2
                // gaps. Every row totals 40.
                default:
                    this.mainColumns = new Columns(4);
                    this.secondaryColumns = new Columns(5);
                    this.mainColumns.addColumn(9, Alignment.RIGHT);
                    this.mainColumns.addColumn(5, Alignment.RIGHT);
                    this.mainColumns.addColumn(10, Alignment.RIGHT);
                    this.mainColumns.addColumn(13, Alignment.RIGHT);
                    if (this.preferences.discounts) {
                        this.secondaryColumns.addColumn(7, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(7, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(10, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(5, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(7, Alignment.RIGHT);
                    } else {
                        this.secondaryColumns.addColumn(19, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(6, Alignment.RIGHT);
                        this.secondaryColumns.addColumn(13, Alignment.RIGHT);
                    }
            }
        }

    }

    /**
     * Turns the configured key field into a header label. A label that DataResolver returns for
     * pozycje wins, then one for towary; if neither resolves, the raw field name is printed. This
     * is the same order the item loops use to read the key: the item first, then its merchandise.
     */
    private String resolveName(String field) {
        DataResolver resolver = new DataResolver(this.getResources2(), "com.mayer.esale2");
        String label = resolver.resolve("pozycje", field);
        if (label == null) {
            label = resolver.resolve("towary", field);
        }

        return label != null ? label : field;
    }

    /**
     * Selling types and WO print the issue date, payment type and due date, plus the delivery or
     * return date, the realization fields and the delivery address where they apply. Labels are
     * right-padded to the longest label in use plus one, so every value starts in the same column.
     * All other types print one line with the bold issue label and the date.
     */
    private void printDates(Document2 document) throws IOException {
        String issueLabel = this.getString(R.string.print_issue_date);
        if (!document.type.isSellingType() && document.type != DocumentType.WO) {
            this.printStyledText(issueLabel, null, PrinterCommand.STYLE_BOLD);
            this.printText(" " + DateFormats.formatDate(document.created, "dd.MM.yyyy"));
        } else {
            String paymentTypeLabel = this.getString(R.string.print_payment_type);
            String paymentDateLabel = this.getString(R.string.print_payment_date);
            int labelWidth = issueLabel.length();
            String realizationTypeLabel;
            String deliveryLabel;
            String realizationDateLabel;
            // Each case fetches and measures only the labels it will print, so the value column
            // widens only for them. Unused labels stay null; later code reads them only for the
            // same types that set them.
            switch (document.type) {
                case ZA:
                    realizationTypeLabel = this.getString(R.string.print_realization_type);
                    realizationDateLabel = this.getString(R.string.print_realization_date);
                    labelWidth = Math.max(Math.max(labelWidth, realizationTypeLabel.length()), realizationDateLabel.length());
                    deliveryLabel = null;
                    break;
                case FK:
                case PR:
                    deliveryLabel = this.getString(R.string.print_delivery_date);
                    labelWidth = Math.max(labelWidth, deliveryLabel.length());
                    realizationDateLabel = null;
                    realizationTypeLabel = null;
                    break;
                case WO:
                    deliveryLabel = this.getString(R.string.print_return_date);
                    labelWidth = Math.max(labelWidth, deliveryLabel.length());
                    realizationDateLabel = null;
                    realizationTypeLabel = null;
                    break;
                default:
                    realizationTypeLabel = null;
                    deliveryLabel = null;
                    realizationDateLabel = null;
                    break;
            }

            // maxLength also covers the two payment labels, which every branch here prints.
            // Example: labels of 14, 15 and 16 characters give maxLength 16 and padWidth 17.
            int maxLength = Math.max(Math.max(labelWidth, paymentTypeLabel.length()), paymentDateLabel.length());
            int padWidth = maxLength + 1;
            this.printStyledText(StringUtils.rightPad(issueLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
            // The issue date is written without ending the line, so the 80-column layout can place
            // a second label and date beside it.
            this.writeWrapped(DateFormats.formatDate(document.created, "dd.MM.yyyy"));
            int width = this.preferences.width;
            String realizationPrefix;
            // Up to 64 columns, each label and value gets its own line. At 80, two pairs share a
            // line. Any other width ends the issue line and prints nothing more before the
            // address.
            switch (width) {
                case 40:
                case 48:
                case 50:
                case 64:
                    this.newLine();
                    // deliveryLabel is non-null exactly for FK, PR and WO, the only types this
                    // branch prints it for. Their date comes from document.realDate().
                    if (document.type == DocumentType.FK || document.type == DocumentType.PR || document.type == DocumentType.WO) {
                        this.printStyledText(StringUtils.rightPad(deliveryLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        this.printText(DateFormats.formatDate(document.realDate(), "dd.MM.yyyy"));
                    }

                    this.printStyledText(StringUtils.rightPad(paymentTypeLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                    this.printText(document.paymentType.getName(this.getResources2()));
                    this.printStyledText(StringUtils.rightPad(paymentDateLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                    this.printText(DateFormats.formatDate(document.dueDate(), "dd.MM.yyyy"));
                    // For ZA a missing realizationType prints an empty prefix after its label, so
                    // the realization date still follows.
                    if (document.type == DocumentType.ZA) {
                        this.printStyledText(StringUtils.rightPad(realizationTypeLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        if (document.realizationType != null) {
                            realizationPrefix = document.realizationType.getPrefix(this.getResources2());
                        } else {
                            realizationPrefix = "";
                        }

                        this.printText(realizationPrefix);
                        this.printStyledText(StringUtils.rightPad(realizationDateLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        this.printText(DateFormats.formatDate(document.realDate(), "dd.MM.yyyy"));
                    }
                    break;
                case 80:
                    // Each half of a line is a padWidth label plus a 10-character value. Dates use
                    // "dd.MM.yyyy", and the payment name and realization prefix are padded to 10.
                    // So gap = width - 2*(maxLength+1+10). Example: maxLength 16 gives 80 - (32 +
                    // 22) = 26, and 27 + 26 + 27 = 80.
                    int gap = width - (maxLength * 2 + 22);
                    // Types other than FK, PR and WO have no second date, so the issue line ends
                    // here. FK, PR and WO put their delivery or return date on the right half.
                    if (document.type != DocumentType.FK && document.type != DocumentType.PR && document.type != DocumentType.WO) {
                        this.newLine();
                    } else {
                        this.writeRepeated(' ', gap);
                        this.printStyledText(StringUtils.rightPad(deliveryLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        this.printText(DateFormats.formatDate(document.realDate(), "dd.MM.yyyy"));
                    }

                    this.printStyledText(StringUtils.rightPad(paymentTypeLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                    // The payment name is padded to 10 characters so the due-date label starts
                    // exactly gap spaces later.
                    this.writeWrapped(StringUtils.rightPad(document.paymentType.getName(this.getResources2()), 10));
                    this.writeRepeated(' ', gap);
                    this.printStyledText(StringUtils.rightPad(paymentDateLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                    this.printText(DateFormats.formatDate(document.dueDate(), "dd.MM.yyyy"));
                    // ZA gets one more paired line: realization type on the left and realization
                    // date on the right, placed the same way as the payment line.
                    if (document.type == DocumentType.ZA) {
                        this.printStyledText(StringUtils.rightPad(realizationTypeLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        if (document.realizationType != null) {
                            realizationPrefix = document.realizationType.getPrefix(this.getResources2());
                        } else {
                            realizationPrefix = "";
                        }

                        this.writeWrapped(StringUtils.rightPad(realizationPrefix, 10));
                        this.writeRepeated(' ', gap);
                        this.printStyledText(StringUtils.rightPad(realizationDateLabel, padWidth), null, PrinterCommand.STYLE_BOLD);
                        this.printText(DateFormats.formatDate(document.realDate(), "dd.MM.yyyy"));
                    }
                    break;
                default:
                    this.newLine();
            }

            // A delivery address is printed only for selling types whose addressId finds an
            // address that reports isComplete(). At most its first two lines are printed.
            if (document.type.isSellingType() && document.addressId != null) {
                Address2 address = this.db.findAddressById(document.addressId);
                if (address != null && address.isComplete()) {
                    this.newLine();
                    this.printText(this.getString(R.string.print_delivery_address), null, PrinterCommand.STYLE_BOLD);
                    ArrayList<String> lines = address.getLines();
                    if (lines.size() > 0) {
                        this.printText(lines.get(0));
                    }

                    if (lines.size() > 1) {
                        this.printText(lines.get(1));
                    }
                }
            }
        }

        // Every type ends this section with a blank line.
        this.newLine();
    }

    /**
     * Prints the party blocks for the document type. ZA, FK, PR and DD resolve up to three
     * parties; DZ and PO print one party under the returner heading; cash types print a payer or
     * recipient, which may be inline text; MP, MW, ZP, LI and IN print a warehouse. Warehouse
     * blocks pass null as the id field, and types not listed print only the closing blank line.
     */
    private void printParties(Document2 document) throws IOException {
        String clientField = this.settings.getClientIdField();
        switch (document.type) {
            // A recipient that differs from the client becomes the buyer. A payer is added only if
            // it differs from the recipient and, when there is no separate buyer, also from the
            // client. Without a recipient, a payer that differs from the client becomes the buyer
            // and no separate payer is printed. Example: client A, recipient B, payer C prints B
            // as buyer, A as recipient and C as payer; client A, recipient A, payer A prints A
            // once.
            case ZA:
            case FK:
            case PR:
            case DD:
                Client client = this.db.findClientById(document.clientId);
                Client buyer;
                Client payer;
                if (document.recipientId != null) {
                    if (!document.recipientId.equals(document.clientId)) {
                        buyer = this.db.findClientById(document.recipientId);
                    } else {
                        buyer = null;
                    }

                    if (document.payerId != null && !document.payerId.equals(document.recipientId) && (buyer != null || !document.payerId.equals(document.clientId))) {
                        payer = this.db.findClientById(document.payerId);
                    } else {
                        payer = null;
                    }
                } else if (document.payerId != null && !document.payerId.equals(document.clientId)) {
                    buyer = this.db.findClientById(document.payerId);
                    payer = null;
                } else {
                    payer = null;
                    buyer = null;
                }

                // The buyer heading is always printed. With no separate buyer, the client's block
                // sits under it; otherwise the buyer's block does, and the client moves under the
                // recipient heading.
                this.printStyledText(this.getString(R.string.entity_buyer), null, PrinterCommand.STYLE_WIDE);
                if (buyer != null) {
                    this.printPartyBlock(buyer, clientField);
                    this.newLine();
                    this.printStyledText(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                }

                this.printPartyBlock(client, clientField);
                if (payer != null) {
                    this.newLine();
                    this.printStyledText(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                    this.printPartyBlock(payer, clientField);
                }
                break;
            case DZ:
            case PO:
                this.printStyledText(this.getString(R.string.entity_returner), null, PrinterCommand.STYLE_WIDE);
                this.printPartyBlock(this.db.findClientById(document.clientId), clientField);
                break;
            case KP:
            case KPS:
                this.printStyledText(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                // When isClientIdWrapped() is true, clientId is printed as text with its first and
                // last character removed, with no database lookup. Example: a 12-character id
                // prints its middle 10 characters.
                if (document.isClientIdWrapped()) {
                    this.newLine();
                    this.printText(document.clientId.substring(1, document.clientId.length() - 1));
                } else {
                    this.printPartyBlock(this.db.findClientById(document.clientId), clientField);
                }
                break;
            case KW:
            case KWS:
            case WO:
            case WG:
                this.printStyledText(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                if (document.isClientIdWrapped()) {
                    this.newLine();
                    this.printText(document.clientId.substring(1, document.clientId.length() - 1));
                } else {
                    this.printPartyBlock(this.db.findClientById(document.clientId), clientField);
                }
                break;
            case MP:
            case MW:
            case ZP:
                this.printStyledText(this.getString(R.string.entity_warehouse), null, PrinterCommand.STYLE_WIDE);
                this.printPartyBlock(this.db.findWarehouseById(document.clientId), null);
                break;
            case LI:
            case IN:
                // LI and IN print the warehouse whose skrot equals konfig.magid. If the query or
                // the lookup finds nothing, the whole block, heading included, is left out.
                String warehouseId = this.db.queryString("SELECT magazyny.id FROM magazyny INNER JOIN konfig ON magazyny.skrot = konfig.magid");
                Contractor warehouse;
                if (warehouseId != null) {
                    warehouse = this.db.findWarehouseById(warehouseId);
                } else {
                    warehouse = null;
                }

                if (warehouse != null) {
                    this.printStyledText(this.getString(R.string.entity_warehouse), null, PrinterCommand.STYLE_WIDE);
                    this.printPartyBlock(warehouse, null);
                }
                break;
            default:
                break;
        }

        // The blank line follows every type, including those that printed no party.
        this.newLine();
    }

    /**
     * Item table for types that are not cash, quantity based or deposit. Each item first gets a
     * name line "index|name", with the key in brackets when searchKey is set. Its values then span
     * mainColumns and secondaryColumns at 40 to 64 and one row at 80. At 132 the index and name
     * move into the row itself. Other widths print no items.
     */
    private void printItemsSection(Document2 document) throws IOException {
        ArrayList<DocumentItem> items = document.getItems();
        if (items != null && !items.isEmpty()) {
            int count = items.size();
            int quantityDigits;
            // The same 0 or 3 decimals rule as the totalizer line in printInvoice.
            if (this.compactIndex) {
                quantityDigits = 0;
            } else {
                quantityDigits = 3;
            }

            int nameMode = this.settings.getMerchandisePrintedNames();
            // grossPricing picks which price and value of each pair are shown as the main ones.
            // The last cell always shows the unit price on the other basis, so both net and gross
            // unit prices appear.
            boolean gross = document.grossPricing;
            int index = 1;
            switch (this.preferences.width) {
                case 40:
                case 48:
                case 50:
                case 64:
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        // "%-4d|" left-aligns the index in four characters and adds a bar. This
                        // lines up with the "no" label centered in 4 and the "|" that
                        // printTableHeader writes. Example: item 7 prints "7   |" followed by the
                        // name.
                        if (TextUtils.isEmpty(this.searchKey)) {
                            this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                        } else {
                            // The key is read from the item first, and from its merchandise only
                            // when the item yields null. If both are null, the plain name line is
                            // printed.
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    this.writeWrapped(this.formatter.format("%-4d|[%s] %s\r\n", Integer.valueOf(index), key, name));
                                } else {
                                    this.writeWrapped(this.formatter.format("%-4d|%s [%s]\r\n", Integer.valueOf(index), name, key));
                                }
                            } else {
                                this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                            }
                        }

                        // With discounts, the first row shows quantity, unit, list price and
                        // discount, and the price and value move to the front of the second row,
                        // before the tax cells.
                        if (this.preferences.discounts) {
                            // Under gross pricing the list price goes through
                            // MoneyMath.addPercentage with the item's tax rate, so it is on the
                            // same gross basis as the other prices.
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount)});
                            // The flag passed to printRow is true for every item except the last;
                            // the first row of an item passes none.
                            this.printRow(this.secondaryColumns, index != count, new String[]{
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue),
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        } else {
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                            // A tax rate of 0 or more prints as a number. Exactly -1.0 prints the
                            // short exempted text, and any other negative rate prints the short
                            // not-taxable text. printVatSummary uses the same rule for its rate
                            // keys.
                            this.printRow(this.secondaryColumns, index != count, new String[]{
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        }

                        index++;
                    }
                    break;
                case 80:
                    // At 80 the name line stays, and all value cells follow on one row: the
                    // first-row cells first, then the second-row cells in the same order.
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        if (TextUtils.isEmpty(this.searchKey)) {
                            this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                        } else {
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    this.writeWrapped(this.formatter.format("%-4d|[%s] %s\r\n", Integer.valueOf(index), key, name));
                                } else {
                                    this.writeWrapped(this.formatter.format("%-4d|%s [%s]\r\n", Integer.valueOf(index), name, key));
                                }
                            } else {
                                this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                            }
                        }

                        if (this.preferences.discounts) {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount),
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue),
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        } else {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue),
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        }

                        index++;
                    }
                    break;
                case 132:
                    // At 132 (condensed) the key is merged into the name string, which becomes the
                    // second cell after the index, so no separate name line is written.
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        if (!TextUtils.isEmpty(this.searchKey)) {
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    name = this.formatter.format("[%s] %s", key, name);
                                } else {
                                    name = this.formatter.format("%s [%s]", name, key);
                                }
                            }
                        }

                        if (this.preferences.discounts) {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    Integer.toString(index),
                                    name,
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount),
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue),
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        } else {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    Integer.toString(index),
                                    name,
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue),
                                    merchandise.swwpkwiu,
                                    item.taxRate >= 0.0 ? this.formatter.formatDouble(item.taxRate, -1)
                                            : this.getString(item.taxRate == -1.0 ? R.string.tax_rate_exempted_short
                                            : R.string.tax_rate_not_taxable_short),
                                    this.formatter.formatDouble(gross ? item.netPrice : item.grossPrice)});
                        }

                        index++;
                    }
                    break;
                // Widths outside these cases print no item rows. The header and closing dash lines
                // are still printed around the empty table.
                default:
                    break;
            }
        }

    }

    /**
     * Printed only when preferences.linkedDocuments is set. Each linked rowid is looked up with its own
     * query and printed one per line.
     */
    private void printLinkedDocs(Document2 document) throws IOException {
        // Nothing is printed, not even the heading, unless the setting is on and the document has
        // linked ids.
        if (this.preferences.linkedDocuments && document.hasLinkedIds()) {
            this.newLine();
            this.printText(this.getString(R.string.print_linked_documents), null, PrinterCommand.STYLE_BOLD);
            this.newLine();
            for (long rowId : document.linkedIds) {
                // The rowid is bound as a query argument, and the id found is printed on its own
                // line.
                String documentId = this.db.queryString("SELECT id FROM dokumenty WHERE rowid = ?", Long.valueOf(rowId));
                this.printText(documentId);
            }
        }

    }

    /**
     * The amount is printed wide, then spelled out by CurrencyWords in the currency of the
     * printer's locale. FK, PR, DD and WO print document.gross unchanged. DZ and PO print its
     * absolute value, and cash types print the absolute value of document.cash. Any other type
     * prints nothing here.
     */
    private void printAmountWords(Document2 document) throws IOException {
        // Currency.getInstance throws IllegalArgumentException for a locale whose country is not a
        // supported ISO country, so the locale must name one.
        Currency currency = Currency.getInstance(this.getLocale());
        CurrencyWords words = new CurrencyWords(this.getResources2(), currency);
        switch (document.type) {
            case FK:
            case PR:
            case DD:
            case WO:
                this.printStyledText(this.getString(R.string.print_payment) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(this.formatter.formatDouble(document.gross), null, PrinterCommand.STYLE_WIDE);
                this.printStyledText(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(words.format(document.gross));
                // For cash payments the same gross amount is repeated on a separate cash-payment
                // line.
                if (document.isCashPayment()) {
                    this.printStyledText(this.getString(R.string.print_cash_payment) + " ", null, PrinterCommand.STYLE_BOLD);
                    this.printText(this.formatter.formatDouble(document.gross));
                }
                break;
            case DZ:
            case PO:
                this.printStyledText(this.getString(R.string.print_return) + " ", null, PrinterCommand.STYLE_BOLD);
                // Math.abs prints the return amount and its words without a minus sign, whatever
                // sign document.gross carries.
                this.printText(this.formatter.formatDouble(Math.abs(document.gross)), null, PrinterCommand.STYLE_WIDE);
                this.printStyledText(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(words.format(Math.abs(document.gross)));
                break;
            case KP:
            case KPS:
            case KW:
            case KWS:
                this.printStyledText(this.getString(R.string.print_in_cash) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(this.formatter.formatDouble(Math.abs(document.cash)), null, PrinterCommand.STYLE_WIDE);
                this.printStyledText(this.getString(R.string.print_in_words) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(words.format(Math.abs(document.cash)));
                break;
            default:
                break;
        }

    }

    /**
     * Items of quantity-based types show only index, name, quantity and unit. At 64, 80 and 132 an
     * item fits one mainColumns row. At other widths, index and name take one row and quantity and
     * unit a second row in secondaryColumns. The key, if any, is merged into the name, as in the
     * 132-column tables.
     */
    private void printQuantityItems(Document2 document) throws IOException {
        ArrayList<DocumentItem> items = document.getItems();
        if (items != null && !items.isEmpty()) {
            int count = items.size();
            int quantityDigits;
            if (this.compactIndex) {
                quantityDigits = 0;
            } else {
                quantityDigits = 3;
            }

            int nameMode = this.settings.getMerchandisePrintedNames();
            int index = 1;
            // The same width test as in printTableHeader. setupColumns builds the two-row layout
            // only for widths other than 64 and 80, and 132 occurs only after the condensed switch
            // from 80.
            if (this.preferences.width != 64 && this.preferences.width != 80 && this.preferences.width != 132) {
                for (DocumentItem item : items) {
                    Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                    String name = this.formatProductName(merchandise, nameMode);
                    if (!TextUtils.isEmpty(this.searchKey)) {
                        Object key = item.getField(this.searchKey);
                        if (key == null) {
                            key = merchandise.getField(this.searchKey);
                        }

                        if (key != null) {
                            if (this.suffixMode) {
                                name = this.formatter.format("[%s] %s", key, name);
                            } else {
                                name = this.formatter.format("%s [%s]", name, key);
                            }
                        }
                    }

                    // The name row passes no last-row flag; only the quantity row gets it.
                    this.printRow(this.mainColumns, new String[]{Integer.toString(index), name});
                    this.printRow(this.secondaryColumns, index != count,
                            new String[]{this.formatter.formatDouble(item.quantity, quantityDigits), merchandise.unit});
                    ++index;
                }
            } else {
                for (DocumentItem item : items) {
                    Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                    String name = this.formatProductName(merchandise, nameMode);
                    if (!TextUtils.isEmpty(this.searchKey)) {
                        Object key = item.getField(this.searchKey);
                        if (key == null) {
                            key = merchandise.getField(this.searchKey);
                        }

                        if (key != null) {
                            if (this.suffixMode) {
                                name = this.formatter.format("[%s] %s", key, name);
                            } else {
                                name = this.formatter.format("%s [%s]", name, key);
                            }
                        }
                    }

                    this.printRow(this.mainColumns, index != count, new String[]{Integer.toString(index), name,
                            this.formatter.formatDouble(item.quantity, quantityDigits), merchandise.unit});
                    ++index;
                }
            }
        }

    }

    /**
     * Cash types list the payment entries from document.getPayments() instead of items, numbered
     * from 1. At 40 to 50 the record id gets its own line, and the row holds index, type, number,
     * date and amount. At 64 and 80 the record id is the row's second cell. Other widths print no
     * entries.
     */
    private void printDepositItems(Document2 document) throws IOException {
        ArrayList<DocumentEntry> entries = document.getPayments();
        if (entries != null && !entries.isEmpty()) {
            int count = entries.size();
            int index = 1;
            switch (this.preferences.width) {
                case 40:
                case 48:
                case 50:
                    for (DocumentEntry entry : entries) {
                        this.printText(entry.recordId);
                        // The row's last-row flag is true for every entry except the last.
                        this.printRow(this.mainColumns, index != count,
                                new String[]{Integer.toString(index), entry.recordType, Integer.toString(entry.number),
                                DateFormats.formatDate(entry.date, "dd.MM.yyyy"), this.formatter.formatDouble(entry.amount)});
                        ++index;
                    }
                    break;
                case 64:
                case 80:
                    for (DocumentEntry entry : entries) {
                        this.printRow(this.mainColumns, index != count,
                                new String[]{Integer.toString(index), entry.recordId, entry.recordType,
                                Integer.toString(entry.number), DateFormats.formatDate(entry.date, "dd.MM.yyyy"),
                                this.formatter.formatDouble(entry.amount)});
                        ++index;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Chooses the row printer with the same type tests, in the same order, as setupColumns and
     * printTableHeader, so rows use the layout built for this document. The closing dash line
     * spans preferences.width, which is still 132 in condensed mode. Afterwards condensed mode
     * ends and the width returns to 80, undoing printTableHeader. This must happen before anything
     * else is printed, or later sections would assume 132 columns.
     */
    private void printItems(Document2 document) throws IOException {
        if (document.type.isCashType()) {
            this.printDepositItems(document);
        } else if (document.type.isQuantityBased()) {
            this.printQuantityItems(document);
        } else if (document.type.isDepositType()) {
            this.printPackageItems(document);
        } else {
            this.printItemsSection(document);
        }

        this.applyStyle(PrinterCommand.STYLE_BOLD);
        this.printDashLine(this.preferences.width);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
        // Same condition as the switch in printTableHeader, so the width is restored only when it
        // was changed.
        if (!document.type.isCashType() && this.condensed) {
            this.applyStyle(PrinterCommand.STYLE_CONDENSED_END);
            this.preferences.width = 80;
        }

        this.newLine();
    }

    /**
     * Prints the bold header block between two dash lines. For non-cash documents in condensed
     * mode it first switches to condensed style and sets preferences.width to 132; printItems
     * switches back, so the two must always be called as a pair. Header labels follow the cell
     * order of the matching item printer.
     */
    private void printTableHeader(Document2 document) throws IOException {
        if (!document.type.isCashType() && this.condensed) {
            this.preferences.width = 132;
            this.applyStyle(PrinterCommand.STYLE_CONDENSED);
            // charScale is reset to 1.0 for the condensed table.
            this.charScale = 1.0;
        }

        this.applyStyle(PrinterCommand.STYLE_BOLD);
        this.printDashLine(this.preferences.width);
        if (document.type.isCashType()) {
            switch (this.preferences.width) {
                case 40:
                case 48:
                case 50:
                    // The narrow cash header has no record-id label, since the record id prints on
                    // its own line above each row.
                    this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no),
                            this.getString(R.string.print_column_type), this.getString(R.string.print_column_number),
                            this.getString(R.string.print_column_from_day), this.getString(R.string.print_column_sum)});
                    break;
                case 64:
                case 80:
                    this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no),
                            this.getString(R.string.print_column_doc_id), this.getString(R.string.print_column_type),
                            this.getString(R.string.print_column_number), this.getString(R.string.print_column_from_day),
                            this.getString(R.string.print_column_sum)});
                    break;
                default:
                    break;
            }
        } else if (document.type.isQuantityBased()) {
            String nameHeader;
            // The name header puts the resolved key label before or after the name label according
            // to suffixMode, as the item lines do with the key value. Example: a key label "Code"
            // with suffixMode set gives "[Code] " followed by the name label.
            if (!TextUtils.isEmpty(this.searchKey)) {
                String keyLabel = this.resolveName(this.searchKey);
                if (this.suffixMode) {
                    nameHeader = this.formatter.format("[%s] %s", keyLabel, this.getString(R.string.print_column_name));
                } else {
                    nameHeader = this.formatter.format("%s [%s]", this.getString(R.string.print_column_name), keyLabel);
                }
            } else {
                nameHeader = this.getString(R.string.print_column_name);
            }

            int width = this.preferences.width;
            // Narrow quantity headers take two rows, matching the two-row items and the
            // secondaryColumns layout.
            if (width != 64 && width != 80 && width != 132) {
                this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader});
                this.printRow(this.secondaryColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                        this.getString(R.string.print_column_unit), null});
            } else {
                this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader,
                        this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit)});
            }
        } else if (document.type.isDepositType()) {
            String nameHeader;
            if (!TextUtils.isEmpty(this.searchKey)) {
                String keyLabel = this.resolveName(this.searchKey);
                if (this.suffixMode) {
                    nameHeader = this.formatter.format("[%s] %s", keyLabel, this.getString(R.string.print_column_name));
                } else {
                    nameHeader = this.formatter.format("%s [%s]", this.getString(R.string.print_column_name), keyLabel);
                }
            } else {
                nameHeader = this.getString(R.string.print_column_name);
            }

            // Outside condensed mode the item rows have no index or name cells, so the header puts
            // them on their own line. "no" is centered in 4, then a bar, then the name is centered
            // in the rest of the line, preferences.width minus usedWidth. Example at 48: after 4 +
            // 1 characters, 43 remain for the name.
            if (!this.condensed) {
                this.writeWrapped(this.alignText(this.getString(R.string.print_column_no), Alignment.CENTER, 4));
                this.writeWrapped("|");
                this.printText(this.alignText(nameHeader, Alignment.CENTER, (int) (this.preferences.width - this.usedWidth)));
            }

            // Cell counts here must match the deposit layouts and printPackageItems for the same
            // width and discounts flag.
            switch (this.preferences.width) {
                case 48:
                case 50:
                case 64:
                case 80:
                    // Six labels with discounts and four without, matching the deposit layouts at
                    // these widths.
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price),
                                this.getString(R.string.print_column_discount),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    }
                    break;
                // At 132 the header row starts with "no" and the name, like the condensed item
                // rows.
                case 132:
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader,
                                this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit),
                                this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader,
                                this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    }
                    break;
                // At the default width with discounts, the header splits over two rows like the
                // items: list price and discount on the first row, price and value on the second.
                default:
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price),
                                this.getString(R.string.print_column_discount)});
                        this.printRow(this.secondaryColumns.header(), new String[]{
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                    }
            }
        } else {
            String nameHeader;
            if (!TextUtils.isEmpty(this.searchKey)) {
                String keyLabel = this.resolveName(this.searchKey);
                if (this.suffixMode) {
                    nameHeader = this.formatter.format("[%s] %s", keyLabel, this.getString(R.string.print_column_name));
                } else {
                    nameHeader = this.formatter.format("%s [%s]", this.getString(R.string.print_column_name), keyLabel);
                }
            } else {
                nameHeader = this.getString(R.string.print_column_name);
            }

            if (!this.condensed) {
                this.writeWrapped(this.alignText(this.getString(R.string.print_column_no), Alignment.CENTER, 4));
                this.writeWrapped("|");
                this.printText(this.alignText(nameHeader, Alignment.CENTER, (int) (this.preferences.width - this.usedWidth)));
            }

            // For the remaining types, tax class, tax rate and the other-basis price label are
            // added. At 40 to 64 they go on the second header row, after price and value when
            // discounts is set.
            switch (this.preferences.width) {
                case 40:
                case 48:
                case 50:
                case 64:
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price),
                                this.getString(R.string.print_column_discount)});
                        this.printRow(this.secondaryColumns.header(), new String[]{
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net)});
                        this.printRow(this.secondaryColumns.header(), new String[]{
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    }
                    break;
                case 80:
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit), this.getString(R.string.print_column_price),
                                this.getString(R.string.print_column_discount),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_amount),
                                this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    }
                    break;
                case 132:
                    if (this.preferences.discounts) {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader,
                                this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit),
                                this.getString(R.string.print_column_price), this.getString(R.string.print_column_discount),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    } else {
                        this.printRow(this.mainColumns.header(), new String[]{this.getString(R.string.print_column_no), nameHeader,
                                this.getString(R.string.print_column_amount), this.getString(R.string.print_column_unit),
                                this.getString(document.grossPricing ? R.string.print_column_price_gross : R.string.print_column_price_net),
                                this.getString(document.grossPricing ? R.string.print_column_value_gross : R.string.print_column_value_net),
                                this.getString(R.string.print_column_tax_class), this.getString(R.string.print_column_tax_rate),
                                this.getString(document.grossPricing ? R.string.print_column_price_net : R.string.print_column_price_gross)});
                    }
                    break;
                default:
                    break;
            }
        }

        // The closing dash line also spans the possibly switched width, and then bold ends.
        this.printDashLine(this.preferences.width);
        this.applyStyle(PrinterCommand.STYLE_BOLD_END);
    }

    /**
     * Prints the wide, centered title for the type, then the document number and two blank lines.
     * At 80 the title and number share one line; at other widths they take two. Types without a
     * title case return at once, with no title and no blank lines.
     */
    private void printTitle(Document2 document) throws IOException {
        String title;
        switch (document.type) {
            case ZA:
                title = this.getString(R.string.print_title_order);
                break;
            case FK:
                title = this.getString(R.string.print_title_invoice);
                break;
            case PR:
                // When isFlag2Set() is true, a PR document gets an extra wide title line above,
                // and the normal receipt title is replaced by the "more" variant.
                if (document.isFlag2Set()) {
                    this.printText(this.getString(R.string.print_title_receipt_fiscal), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
                    title = this.getString(R.string.print_title_receipt_fiscal_more);
                    break;
                }
                title = this.getString(R.string.print_title_receipt);
                break;
            case DD:
                title = this.getString(R.string.print_title_delivery_note);
                break;
            case DZ:
                title = this.getString(R.string.print_title_return_note);
                break;
            case KP:
            case KPS:
                title = this.getString(R.string.print_title_cash_receipt);
                break;
            case KW:
            case KWS:
                title = this.getString(R.string.print_title_cash_payment);
                break;
            case PO:
                title = this.getString(R.string.print_title_package_receipt);
                break;
            case WO:
                title = this.getString(R.string.print_title_package_delivery);
                break;
            case MP:
                title = this.getString(R.string.print_title_inventory_receipt);
                break;
            case MW:
                title = this.getString(R.string.print_title_inventory_transfer);
                break;
            case ZP:
                title = this.getString(R.string.print_title_stock_requisition);
                break;
            case LI:
                title = this.getString(R.string.print_title_scrap_report);
                break;
            case IN:
                title = this.getString(R.string.print_title_physical_inventory);
                break;
            case WG:
                title = this.getString(R.string.print_title_freebie_delivery_note);
                break;
            default:
                return;
        }

        if (this.preferences.width != 80) {
            this.printText(title, Alignment.CENTER, PrinterCommand.STYLE_WIDE);
            this.printText(String.valueOf(document.number), Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        } else {
            this.printText(title + " " + document.number, Alignment.CENTER, PrinterCommand.STYLE_WIDE);
        }

        this.newLine();
        this.newLine();
    }

    /**
     * Runs only for types that are not cash, quantity based or deposit. The table is always 40
     * columns wide (10+9+9+9 plus 3 gaps), whatever the printer width. Rows come from
     * getVatBreakdown, one per rate key in the map's iteration order, with dash lines between
     * them. The total row uses the absolute document net, VAT and gross.
     */
    private void printVatSummary(Document2 document) throws IOException {
        if (!document.type.isCashType() && !document.type.isQuantityBased() && !document.type.isDepositType()) {
            this.applyStyle(PrinterCommand.STYLE_BOLD);
            this.printDashLine(40);
            Columns columns = new Columns(4);
            columns.addColumn(10, Alignment.LEFT);
            columns.addColumn(9, Alignment.RIGHT);
            columns.addColumn(9, Alignment.RIGHT);
            columns.addColumn(9, Alignment.RIGHT);
            // A null breakdown leaves the rate header empty and prints only the total row.
            HashMap summary = document.getVatBreakdown(this.settings);
            this.printRow(columns.header(),
                    new String[]{summary != null ? this.getString(R.string.print_column_rate) : "",
                    this.getString(R.string.print_column_net), this.getString(R.string.print_column_tax),
                    this.getString(R.string.print_column_gross)});
            this.printDashLine(40);
            this.applyStyle(PrinterCommand.STYLE_BOLD_END);
            if (summary != null) {
                Iterator iterator = summary.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Double rate = (Double) entry.getKey();
                    VatBreakdown.VatAmounts totals = (VatBreakdown.VatAmounts) entry.getValue();
                    String[] cells = new String[4];
                    String rateText;
                    // Rate keys are formatted as in the item rows: numeric when 0 or more, short
                    // exempted text for -1.0, short not-taxable text for other negatives.
                    if (rate >= 0.0) {
                        rateText = this.formatter.formatDouble(rate.doubleValue(), -1);
                    } else {
                        rateText = this.getString(rate.doubleValue() == -1.0 ? R.string.tax_rate_exempted_short
                                : R.string.tax_rate_not_taxable_short);
                    }
                    cells[0] = rateText;
                    cells[1] = this.formatter.formatDecimal(totals.net);
                    cells[2] = this.formatter.formatDecimal(totals.vat);
                    cells[3] = this.formatter.formatDecimal(totals.gross);
                    this.printRow(columns, cells);
                    // Dash lines go only between rates; the bold dash line before the total is
                    // added after the loop.
                    if (iterator.hasNext()) {
                        this.printDashLine(40);
                    }
                }
            }

            // With a breakdown, bold is turned on before the separator above the total, so the
            // total row is bold too. Without one, bold starts only after the total row, for the
            // final dash line.
            if (summary != null) {
                this.applyStyle(PrinterCommand.STYLE_BOLD);
                this.printDashLine(40);
            }

            this.printRow(columns, new String[]{this.getString(R.string.print_column_total),
                    this.formatter.formatDouble(Math.abs(document.net)),
                    this.formatter.formatDouble(Math.abs(document.vat)),
                    this.formatter.formatDouble(Math.abs(document.gross))});
            if (summary == null) {
                this.applyStyle(PrinterCommand.STYLE_BOLD);
            }

            this.printDashLine(40);
            this.applyStyle(PrinterCommand.STYLE_BOLD_END);
            this.newLine();
        }

    }

    /**
     * Overrides the ReportPrinter hook. A printable that is not a Document2 produces no output.
     */
    @Override
    protected void printContent(Printable printable) throws IOException {
        if (printable instanceof Document2) {
            this.printInvoice((Document2) printable);
        }

    }

    // Mode 0: name and description, mode 2: description only, otherwise name only
    private String formatProductName(Merchandise merchandise, int mode) {
        // A null merchandise yields an empty name, whatever the mode.
        if (merchandise == null) {
            return "";
        }
        if (mode != 0) {
            if (mode != 2) {
                String name = merchandise.name;
                return name == null ? "" : name;
            }
        } else {
            // In mode 0 the name and description are joined with one space when both exist; if
            // only one exists, that one is returned. Example: name null and description "X" give
            // "X".
            if (merchandise.name != null && merchandise.description != null) {
                return merchandise.name + " " + merchandise.description;
            }
            String name = merchandise.name;
            if (name != null) {
                return name;
            }
        }
        // Reached for mode 2 and for mode 0 without a name. A null description yields "".
        String description = merchandise.description;
        return description == null ? "" : description;
    }

    /**
     * Item table for deposit types. It uses the same name line and row scheme as printItemsSection
     * but has no tax columns. At widths other than 48 to 132, the discounts setting moves price and
     * value to the second row, which setupColumns builds only when discounts is set.
     */
    private void printPackageItems(Document2 document) throws IOException {
        ArrayList<DocumentItem> items = document.getItems();
        if (items != null && !items.isEmpty()) {
            int count = items.size();
            int quantityDigits;
            if (this.compactIndex) {
                quantityDigits = 0;
            } else {
                quantityDigits = 3;
            }

            int nameMode = this.settings.getMerchandisePrintedNames();
            boolean gross = document.grossPricing;
            int index = 1;
            switch (this.preferences.width) {
                // At 48 to 80 each item gets a name line, then one row of six cells with discounts
                // or four without, matching setupColumns at those widths.
                case 48:
                case 50:
                case 64:
                case 80:
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        if (TextUtils.isEmpty(this.searchKey)) {
                            this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                        } else {
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    this.writeWrapped(this.formatter.format("%-4d|[%s] %s\r\n", Integer.valueOf(index), key, name));
                                } else {
                                    this.writeWrapped(this.formatter.format("%-4d|%s [%s]\r\n", Integer.valueOf(index), name, key));
                                }
                            } else {
                                this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                            }
                        }

                        if (this.preferences.discounts) {
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount),
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        } else {
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        }

                        index++;
                    }
                    break;
                // At 132 the key is merged into the name cell, which follows the index in the row,
                // so no separate name line is written.
                case 132:
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        if (!TextUtils.isEmpty(this.searchKey)) {
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    name = this.formatter.format("[%s] %s", key, name);
                                } else {
                                    name = this.formatter.format("%s [%s]", name, key);
                                }
                            }
                        }

                        if (this.preferences.discounts) {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    Integer.toString(index),
                                    name,
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount),
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        } else {
                            this.printRow(this.mainColumns, index != count, new String[]{
                                    Integer.toString(index),
                                    name,
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        }

                        index++;
                    }
                    break;
                // The default width prints a name line, then the first row; with discounts a
                // second row of price and value follows in secondaryColumns.
                default:
                    for (DocumentItem item : items) {
                        Merchandise merchandise = this.db.findMerchandiseById(item.merchandiseId);
                        String name = this.formatProductName(merchandise, nameMode);
                        if (TextUtils.isEmpty(this.searchKey)) {
                            this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                        } else {
                            Object key = item.getField(this.searchKey);
                            if (key == null) {
                                key = merchandise.getField(this.searchKey);
                            }

                            if (key != null) {
                                if (this.suffixMode) {
                                    this.writeWrapped(this.formatter.format("%-4d|[%s] %s\r\n", Integer.valueOf(index), key, name));
                                } else {
                                    this.writeWrapped(this.formatter.format("%-4d|%s [%s]\r\n", Integer.valueOf(index), name, key));
                                }
                            } else {
                                this.writeWrapped(this.formatter.format("%-4d|%s\r\n", Integer.valueOf(index), name));
                            }
                        }

                        if (this.preferences.discounts) {
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? MoneyMath.addPercentage(item.listPrice, item.taxRate).doubleValue() : item.listPrice),
                                    this.formatter.formatDouble(this.useAltPrice ? item.getRealDiscount() : item.discount)});
                            this.printRow(this.secondaryColumns, new String[]{
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        } else {
                            this.printRow(this.mainColumns, new String[]{
                                    this.formatter.formatDouble(item.quantity, quantityDigits),
                                    merchandise.unit,
                                    this.formatter.formatDouble(gross ? item.grossPrice : item.netPrice),
                                    this.formatter.formatDouble(gross ? item.grossValue : item.netValue)});
                        }

                        index++;
                    }
            }
        }

    }

    /**
     * Prints the issuing company from the configuration record under a heading chosen by type, and
     * nothing at all when company is null. A null document gets the generic company heading and
     * skips the bank, registry and tax lines. The representative block is added for a null
     * document or a warehouse type.
     */
    private void printCompanyHeader(Document2 document, CompanyInfo company) throws IOException {
        if (company == null) {
            return;
        }
        if (document != null) {
            switch (document.type) {
                case ZA:
                case FK:
                case PR:
                case DD:
                case DZ:
                    this.printStyledText(this.getString(R.string.entity_seller), null, PrinterCommand.STYLE_WIDE);
                    break;
                case KP:
                case KPS:
                    this.printStyledText(this.getString(R.string.entity_recipient), null, PrinterCommand.STYLE_WIDE);
                    break;
                case KW:
                case KWS:
                    this.printStyledText(this.getString(R.string.entity_payer), null, PrinterCommand.STYLE_WIDE);
                    break;
                default:
                    this.printStyledText(this.getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
                    break;
            }
        } else {
            this.printStyledText(this.getString(R.string.entity_company), null, PrinterCommand.STYLE_WIDE);
        }

        this.newLine();
        // Each of the four address lines is printed only when non-empty, so a missing line leaves
        // no blank row.
        if (!TextUtils.isEmpty(company.line1)) {
            this.printText(company.line1);
        }
        if (!TextUtils.isEmpty(company.line2)) {
            this.printText(company.line2);
        }
        if (!TextUtils.isEmpty(company.line3)) {
            this.printText(company.line3);
        }
        if (!TextUtils.isEmpty(company.line4)) {
            this.printText(company.line4);
        }
        if (document != null) {
            if (!TextUtils.isEmpty(company.bankAccount)) {
                this.printText(this.getFormattedString(R.string.print_bank, new Object[]{company.bankAccount}));
            }
            if (!TextUtils.isEmpty(company.registryNumber)) {
                this.printText(this.getFormattedString(R.string.print_cro, new Object[]{company.registryNumber}));
            }
            // The tax number label is written without ending the line, so the number follows it in
            // wide style.
            if (!TextUtils.isEmpty(company.taxNumber)) {
                this.writeWrapped(this.getString(R.string.print_tax_number) + " ");
                this.printText(company.taxNumber, null, PrinterCommand.STYLE_WIDE);
            }
        }
        if (document == null || document.type.isWarehouseType()) {
            this.newLine();
            this.printStyledText(this.getString(R.string.entity_representative), null, PrinterCommand.STYLE_WIDE);
            // The representative id follows the heading after two spaces on the same line. Without
            // an id, newLine ends the heading line.
            if (!TextUtils.isEmpty(company.representativeId)) {
                this.printText("  " + company.representativeId);
            } else {
                this.newLine();
            }
            if (!TextUtils.isEmpty(company.representativeName)) {
                this.printText(company.representativeName);
            }
            if (!TextUtils.isEmpty(company.representativeSurname)) {
                this.printText(company.representativeSurname);
            }
        }
        this.newLine();
        this.newLine();
    }

    /**
     * Six blank lines leave room for signing. Then come a dotted line and a caption for the issuer
     * on the left and the receiver on the right, each caption centered in unit*4, where unit =
     * width/8 (integer division). Example at 40: unit 5, so the dot line is 5 spaces, 10 dots, 10
     * spaces and 10 dots. The issuer caption is centered in characters 0 to 20 and the receiver
     * caption in 20 to 40, so each sits under its dots. KW and KWS leave the issuer slot blank;
     * KP, KPS and warehouse types omit the receiver slot.
     */
    private void printSignatures(Document2 document, CompanyInfo company) throws IOException {
        for (int i = 0; i < 6; i++) {
            this.newLine();
        }
        // Integer division can leave a margin unused. Example: width 50 gives unit 6, and 8 * 6 =
        // 48 columns are laid out.
        int unit = this.preferences.width / 8;
        this.writeRepeated(' ', unit);
        DocumentType type = document.type;
        if (type != DocumentType.KW && type != DocumentType.KWS) {
            int dots = unit * 2;
            this.writeRepeated('.', dots);
            this.writeRepeated(' ', dots);
        } else {
            this.writeRepeated(' ', unit * 4);
        }
        if (type != DocumentType.KP && type != DocumentType.KPS && !type.isWarehouseType()) {
            this.writeRepeated('.', unit * 2);
        }
        this.newLine();
        if (type != DocumentType.KW && type != DocumentType.KWS) {
            this.writeWrapped(this.alignText(this.getString(R.string.print_issuer_signature), Alignment.CENTER, unit * 4));
        } else {
            this.writeRepeated(' ', unit * 4);
        }
        if (type != DocumentType.KP && type != DocumentType.KPS && !type.isWarehouseType()) {
            this.writeWrapped(this.alignText(this.getString(R.string.print_receiver_signature), Alignment.CENTER, unit * 4));
        }
        // Under the issuer slot, the representative's name and surname are printed in upper case
        // with the default locale, centered in unit*4. At 80 they share one line; elsewhere they
        // take two. A null company or a null part prints as empty text.
        if (type != DocumentType.KW && type != DocumentType.KWS) {
            this.newLine();
            String representativeName = company != null ? company.representativeName : null;
            String surname = "";
            String name;
            if (representativeName != null) {
                name = representativeName.toUpperCase(Locale.getDefault());
            } else {
                name = "";
            }
            String representativeSurname = company != null ? company.representativeSurname : null;
            if (representativeSurname != null) {
                surname = representativeSurname.toUpperCase(Locale.getDefault());
            }
            if (this.preferences.width != 80) {
                this.printText(this.alignText(name, Alignment.CENTER, unit * 4));
                this.printText(this.alignText(surname, Alignment.CENTER, unit * 4));
            } else {
                this.printText(this.alignText(name + " " + surname, Alignment.CENTER, unit * 4));
            }
        }
    }

    /**
     * Prints a party's identifier, name lines, address line and tax number; a null party prints
     * nothing. A Client shows the value of idField in brackets. Any other party shows its key
     * after two spaces.
     */
    private void printPartyBlock(Notification party, String idField) throws IOException {
        if (party == null) {
            return;
        }
        boolean isClient = party instanceof Client;
        if (isClient) {
            if (!TextUtils.isEmpty(idField)) {
                // The bracketed id continues the open heading line, and its "\r\n" ends it. With
                // no idField, newLine ends the heading line alone.
                this.writeWrapped(this.formatter.format("  [%s]\r\n", new Object[]{((Client) party).getField(idField)}));
            } else {
                this.newLine();
            }
        } else {
            this.printText("  " + party.key);
        }
        // 1: first name line only, 2: second name line only, otherwise both
        int nameFormat = this.settings.getClientPrintedNames();
        if (nameFormat != 1) {
            if (nameFormat != 2) {
                this.printText(party.text);
                if (!TextUtils.isEmpty(party.detail)) {
                    this.printText(party.detail);
                }
            } else {
                this.printText(party.detail);
            }
        } else {
            this.printText(party.text);
        }
        if (isClient) {
            Client client = (Client) party;
            Address2 address = client.address;
            if (address != null) {
                // The address line is "postalCode city", followed by a space and
                // address.formatLine() when streetName is set. With only a street the line starts
                // with a space; with neither, nothing is printed.
                String line = "";
                if (!TextUtils.isEmpty(address.city)) {
                    line += this.formatter.format("%s %s", address.postalCode, address.city);
                }
                if (!TextUtils.isEmpty(address.streetName)) {
                    line = line + " " + address.formatLine();
                }
                if (!TextUtils.isEmpty(line)) {
                    this.printText(line);
                }
            }
            // The client's tax number follows its label in wide style; it is omitted when empty.
            if (!TextUtils.isEmpty(client.taxNumber)) {
                this.writeWrapped(this.getString(R.string.print_tax_number) + " ");
                this.printText(client.taxNumber, null, PrinterCommand.STYLE_WIDE);
            }
        }
    }

    /**
     * Writes the whole document between CTRL_INIT and CTRL_DEINIT in a fixed order. KPS and KWS
     * skip the column setup, table header and items, and instead print the title of their first
     * payment entry. Every non-cash type gets the optional totalizer line and, unless quantity
     * based, the net or gross calculation note. fillToPageEnd runs just before deinit.
     */
    private void printInvoice(Document2 document) throws IOException {
        this.writeControlCode(PrinterCommand.CTRL_INIT);
        // Double spacing is used only when it is both configured and supported by the printer.
        // Otherwise single spacing is set explicitly.
        if (this.preferences.lineSpacing == LineSpacing.DOUBLE && this.preferences.supportsCommand(PrinterCommand.INTERLINE_DOUBLE)) {
            this.applyStyle(PrinterCommand.INTERLINE_DOUBLE);
        } else {
            this.applyStyle(PrinterCommand.INTERLINE_SINGLE);
        }
        // When LicenseManager reports no valid stored license, a centered demo banner precedes the
        // header.
        if (!LicenseManager.getInstance().isStoredValid()) {
            this.printText("***** DEMO *****", Alignment.CENTER);
            this.newLine();
        }
        // The configuration record is read once and passed to both printCompanyHeader and
        // printSignatures; each handles a null record.
        CompanyInfo company = this.db.findConfig();
        this.printCompanyHeader(document, company);
        this.printTitle(document);
        this.printParties(document);
        this.printDates(document);
        if (document.type == DocumentType.KPS || document.type == DocumentType.KWS) {
            ArrayList<DocumentEntry> entries = document.getPayments();
            if (entries != null && !entries.isEmpty()) {
                this.printStyledText(this.getString(R.string.print_payment_title) + " ", null, PrinterCommand.STYLE_BOLD);
                this.printText(entries.get(0).title);
                this.newLine();
            }
        }
        if (this.preferences.comments && !TextUtils.isEmpty(document.comment)) {
            this.printStyledText(this.getString(R.string.print_comments) + " ", null, PrinterCommand.STYLE_BOLD);
            this.printText(document.comment);
            this.newLine();
        }
        // setupColumns must run before printTableHeader. The header may switch the width to 132,
        // and setupColumns builds the 132-column layout while the width is still 80.
        if (document.type != DocumentType.KPS && document.type != DocumentType.KWS) {
            this.setupColumns(document);
            this.printTableHeader(document);
            this.printItems(document);
        }
        if (!document.type.isCashType()) {
            this.applyStyle(PrinterCommand.STYLE_BOLD);
            if (this.preferences.totalizers) {
                // The totalizer line shows the total quantity, the whole multiples (always 0
                // decimals) and the remainder; quantity and remainder decimals follow
                // compactIndex. Example: rows of 25 and 7 with opak 10 give 32, 2 and 12.
                double[] totals = this.quantityTotals(document);
                this.writeWrapped(this.getFormattedString(R.string.print_total_amount,
                        new Object[]{this.formatter.formatDouble(totals[0], this.compactIndex ? 0 : 3),
                        this.formatter.formatDouble(totals[1], 0),
                        this.formatter.formatDouble(totals[2], this.compactIndex ? 0 : 3)}));
                this.newLine();
            }
            // Quantity-based types have no prices, so they skip the gross or net calculation note.
            if (!document.type.isQuantityBased()) {
                if (document.grossPricing) {
                    this.printText(this.getString(R.string.print_gross_calculation));
                } else {
                    this.printText(this.getString(R.string.print_net_calculation));
                }
            }
            this.applyStyle(PrinterCommand.STYLE_BOLD_END);
            this.newLine();
        }
        // The following sections each check the document type themselves, so they are called for
        // every document.
        this.printVatSummary(document);
        this.printAmountWords(document);
        this.printLinkedDocs(document);
        this.printSignatures(document, company);
        this.newLine();
        // A timestamp of the print moment in the "#yyMMddHHmmss#" pattern is centered under the
        // signatures.
        this.printText(DateFormats.formatDate(new Date(), "#yyMMddHHmmss#"), Alignment.CENTER);
        // Selling types with a footer get a 5-character dash line, then each "\n"-separated footer
        // line, with newLine written only between lines.
        if (document.type.isSellingType() && !TextUtils.isEmpty(this.preferences.footer)) {
            this.newLine();
            this.printDashLine(5);
            String[] lines = this.preferences.footer.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (i != 0) {
                    this.newLine();
                }
                this.writeWrapped(lines[i]);
            }
        }
        this.fillToPageEnd();
        this.writeControlCode(PrinterCommand.CTRL_DEINIT);
    }
}
