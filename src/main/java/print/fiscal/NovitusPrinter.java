/*
 * Drives a Novitus fiscal printer by wrapping each command in a frame made of a start marker, the
 * encoded command text, the XOR checksum as text and an end marker, then polling the printer until
 * it answers. A sale runs as startJob, which reads the VAT table into status and stores the
 * document, then printItem or printRecord for each line, then closeReceipt or cancelJob, which
 * clear the job. Except for the two queries that read replies, each command ends in waitForReady.
 * Callers test different bits of the byte it returns, so a timeout, which yields 0, always counts
 * as failure.
 */
package print.fiscal;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;

import data.AppDatabase;
import data.Client;
import data.PhoneNumber;
import data.VatRates;
import data.Document2;
import data.DocumentType;
import data.DocumentItem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.Checksum;

import app.text.StringUtils;

import app.util.DateFormats;

import encoding.Charsets;

/**
 * Obsługa drukarek fiskalnych Novitus.
 */
final class NovitusPrinter extends BasePrinter {
    /**
     * Znaki sterujące ASCII.
     */
    private static final int ESC = 27;
    /**
     * DLE requests a status byte, ENQ is sent once that status shows ready and its one-byte reply
     * is what waitForReady returns, and CAN starts a cancel.
     */
    private static final int DLE = 16;
    private static final int ENQ = 5;
    private static final int CAN = 24;

    /**
     * Ramka startowa dla komend.
     */
    private static final byte[] startMarker;

    /**
     * Ramka końcowa dla komend.
     */
    private static final byte[] endMarker;

    /**
     * Suma kontrolna ramki.
     */
    private XorChecksum checksum;

    /**
     * Numer wiersza dokumentu.
     */
    private int sequence;

    static {
        // Every outgoing frame starts with ESC 'P' and ends with ESC '\\'; readResponse also stops
        // reading at that closing pair.
        startMarker = new byte[]{ESC, 'P'};
        endMarker = new byte[]{ESC, '\\'};
    }

    protected NovitusPrinter(Context context, ConnectionSettings settings) {
        super(context, settings);

        // One instance is shared by all commands; appendChecksum resets it before each frame, so
        // one frame's value never carries into the next.
        checksum = new XorChecksum();
    }

    protected VatRates readStatus() throws IOException {
        output.write(new byte[]{});
        output.flush();

        String response = readResponse();

        if (response == null) {
            return null;
        }

        // The VAT figures lie between the first and last '/', so a reply without two distinct
        // slashes yields null.
        int start = response.indexOf('/');
        int end = response.lastIndexOf('/');

        if (start == -1 || end == -1 || start == end) {
            return null;
        }

        response = response.substring(start + 1, end);

        String[] rates = response.split("", -1);

        // Only the first half of the fields, minus one pair, are rates; for example 14 fields give
        // 6 rates, and fewer than 4 fields give none and return null.
        int length = (rates.length - 2) / 2;

        if (length < 1) {
            return null;
        }

        double[] vat = new double[length];

        for (int i = 0; i < length; i++) {
            double value = Double.parseDouble(rates[i]);

            // Two reply values each become negative infinity and two others become -1; every other
            // value is kept as the numeric rate.
            if (value == 99.99 || value == 101.0) {
                value = Double.NEGATIVE_INFINITY;
            } else if (value == 98.99 || value == 100.0) {
                value = -1;
            }

            vat[i] = value;
        }

        // The result feeds status.indexOf in printItem, so item tax indexes follow the order of
        // the printer's reply.
        return new VatRates(vat);
    }

    private int queryStatus() throws IOException {
        output.write(DLE);
        output.flush();

        // Returns -1 when readByte times out after its wait without receiving a byte.
        return readByte();
    }

    private String readResponse() throws IOException {
        StringBuilder sb = new StringBuilder(300);

        Thread current = Thread.currentThread();

       int lastByte = -1;

        // Reads one byte at a time until a timeout or the ESC '\\' end marker, so a reply with no
        // end marker returns only after the read times out.
        while (true) {
            int value = readByte();

            if (value == -1) {
                break;
            }

            if (current.isInterrupted()) {
                InterruptedIOException ex = new InterruptedIOException();
                // The count includes the byte just read but not appended.
                ex.bytesTransferred = sb.length() + 1;
                throw ex;
            }

            sb.append((char)value);

            if (lastByte == ESC && value == '\\') {
                break;
            }

            lastByte = value;
        }

        String message = null;

        int start = sb.indexOf("");

        if (start != -1) {
            int end = sb.indexOf("", start);

            if (end != -1) {
                message = sb.substring(start, end + 1);
            }
        }

        // Null when the collected text lacks either marker, which readStatus and getDateTime both
        // treat as no answer.
        return message;
    }

    private int waitForReady() throws IOException {
        int value;

        do {
            int ds = queryStatus();

            // A status timeout ends the wait with 0; every caller's bit test then fails.
            if (ds == -1) {
                return 0;
            }

            // Only when the low three bits equal 4 does the loop move on; for example 0x0C passes,
            // while 0x05 sleeps 300 ms and asks again.
            if ((ds & 0x07) != 0x04) {
                // A cancel interrupts the thread; a printer that stays not ready ends the wait then.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                SystemClock.sleep(300);
                continue;
            }

            output.write(ENQ);
            output.flush();

            // A timeout on the ENQ reply restarts the loop from the status query instead of
            // returning.
            value = readByte();

            if (value != -1) {
                return value;
            }
        } while (true);
    }

    @Override
    public boolean startJob(Document2 document, int rateCount) throws IOException {
        if (document == null) {
            throw new IllegalArgumentException("");
        }

        switch (document.type) {
            case FK:
            case PR:
            case PO:
            case WO: {
                // The VAT table is read before any document data is sent; status and currentJob
                // must be set here before printItem or printRecord can run.
                status = readStatus();

                if (status == null) {
                    return false;
                }

                currentJob = document;
                // Resets the line counter so the first printItem of this document sends 1.
                sequence = 0;

                byte[] data = null;
                AppDatabase db = AppDatabase.getInstance();
                Client client = document.clientId != null? db.findClientById(document.clientId): null;

                switch (document.type) {
                    case FK: {
                        // Only this document type requires a client; a missing one throws instead
                        // of returning false.
                        if (client == null) {
                            throw new IllegalStateException("");
                        }

                        // The rate count is reduced by 2 and clamped to 0..9, for example 5 gives
                        // 3, 1 gives 0, and 15 gives 9; text fields are cut to the lengths the
                        // frame allows.
                        data = formatCommand(
                                "",
                                1,
                                0,
                                0,
                                0,
                                Math.max(Math.min(rateCount - 2, 9), 0),
                                1,
                                sanitize(document.id, 15),
                                sanitize(client.name1, 40),
                                sanitize(client.address.formatLine(), 40),
                                sanitize(StringUtils.concat2(client.address.postalCode, " ", client.address.city), 40),
                                sanitize(PhoneNumber.normalize(client.phone), 13),
                                DateFormats.formatDate(document.dueDate(), ""),
                                currentJob.paymentType.getName(resources),
                                "",
                                "",
                                "" + currentJob.number);
                        break;
                    }

                    case PR:
                    case WO:
                    case PO:
                    case WPO:
                        data = formatCommand(
                                "",
                                0,
                                3,
                                sanitize(client != null? client.name1: null, 40),
                                sanitize(client != null? client.address.formatLine(): null, 40),
                                sanitize(client != null? StringUtils.concat2(client.address.postalCode, " ", client.address.city): null, 40)
                        );
                        break;

                    default:
                        return false;
                }

                output.write(startMarker);
                output.write(data);
                // The checksum covers only the command bytes, not the start or end marker.
                output.write(appendChecksum(data));
                output.write(endMarker);
                output.flush();

                int bs = waitForReady();

                // Success requires the low three bits of the reply to be exactly 6.
                if ((bs & 0x07) != 0x06) {
                    return false;
                }

                break;
            }

            default:
                throw new IllegalArgumentException(document.type + "");
        }

        return true;
    }

    @Override
    public boolean feedPaper() throws IOException {
        byte[] data = formatCommand(
                "",
                200,
                0
        );

        output.write(startMarker);
        output.write(data);
        output.write(appendChecksum(data));
        output.write(endMarker);
        output.flush();

        int bs = waitForReady();

        // Only bit 0x04 is checked here, unlike the stricter three-bit test used for document
        // lines.
        return (bs & 0x04) == 4;
    }

    @Override
    public boolean setLineSpacing(double spacing) throws IOException {
        // The sign chooses the direction code and the magnitude is sent, so -1.5 sends 'd' with
        // 1.5, and 0 also takes 'd'.
        byte[] message = formatCommand("", (spacing > 0)? 'i': 'd', Math.abs(spacing));

        output.write(startMarker);
        output.write(message);
        output.write(appendChecksum(message));
        output.write(endMarker);
        output.flush();

        return (waitForReady() & 0x04) == 4;
    }

    @Override
    public boolean printFooter() throws IOException {
        byte[] data = formatCommand("", 200, 0, 0);

        output.write(startMarker);
        output.write(data);
        output.write(appendChecksum(data));
        output.write(endMarker);
        output.flush();

        int bs = waitForReady();

        return (bs & 0x04) == 4;
    }

    @Override
    public boolean printText(String line, int style) throws IOException {
        byte[] bytes;

        // Null or empty text sends a blank-line command; otherwise style bit 0x08 sets a flag and
        // the text is cut to 40 characters.
        if (line != null && line.length() > 0) {
            bytes = formatCommand("", 200, 1, (style & 0x08) == 0x08 ? 1 : 0, sanitize(line, 40));
        } else {
            bytes = formatCommand("", 200, 255, 0);
        }

        output.write(startMarker);
        output.write(bytes);
        output.write(appendChecksum(bytes));
        output.write(endMarker);
        output.flush();

        int br = waitForReady();

        return (br & 0x04) == 4;
    }

    @Override
    public boolean printItem(DocumentItem record) throws IOException {
        String displayName;

        // The language setting picks which item field is printed: the short name, the code or, by
        // default, the full name.
        if ("".equalsIgnoreCase(language)) {
            displayName = record.shortName;
        } else if ("".equalsIgnoreCase(language)) {
            displayName = record.code;
        } else {
            displayName = record.name;
        }

        byte[] data = formatCommand(
                "",
                ++sequence,
                1,
                sanitize(displayName, 40),
                record.quantity,
                sanitize(record.code, 6),
                status.indexOf(record.taxRate),
                record.price,
                record.grossValue,
                sanitize(record.note, 160));

        output.write(startMarker);
        output.write(data);
        output.write(appendChecksum(data));
        output.write(endMarker);
        output.flush();

        int br = waitForReady();

        return (br & 0x07) == 6;
    }

    @Override
    public boolean printRecord(DocumentItem record) throws IOException {
        byte[] data;

        // Reads currentJob.type, so this needs an active job from startJob.
        if (currentJob.type == DocumentType.WO) {
            data = formatCommand(
                    "",
                    record.price,
                    record.name,
                    record.quantity
            );
        } else {
            data = formatCommand(
                    "",
                    record.price,
                    record.name,
                    record.quantity
            );
        }

        output.write(startMarker);
        output.write(data);
        output.write(appendChecksum(data));
        output.write(endMarker);
        output.flush();

        int br = waitForReady();

        return (br & 0x07) == 6;
    }

    @Override
    public boolean cancelJob() throws IOException {
        // CAN is flushed separately before the second write, so the printer receives it first.
        output.write(CAN);
        output.flush();
        output.write(new byte[]{});
        output.flush();

        // The job is cleared before the reply, so it is dropped even if the printer does not
        // confirm the cancel.
        currentJob = null;

        int bs = waitForReady();

        // Requires bit 0x04 set and bit 0x02 clear, for example 0x0C gives true and 0x06 gives
        // false.
        return (bs & 0x06) == 4;
    }

    @Override
    public boolean closeReceipt() throws IOException {
        // Without an open job there is nothing to close, so no frame is sent.
        if (currentJob == null) {
            return false;
        }

        byte[] data;

        // Each document type places the gross total in a different payment slot; FK and PR also
        // send the cash amount.
        switch (currentJob.type) {
            case FK:
            case PR: {
                data = formatCommand(
                        "",
                        0,
                        "",
                        currentJob.cash,
                        currentJob.gross,
                        0d
                );
                break;
            }

            case WO:
                data = formatCommand(
                        "",
                        0,
                        1,
                        0,
                        0,
                        0,
                        0d,
                        currentJob.gross,
                        0d, 0d, 0d
                );
                break;

            case PO: {
                data = formatCommand(
                        "",
                        0,
                        0,
                        0,
                        0,
                        1,
                        0d, 0d, 0d, 0d,
                        currentJob.gross
                );
                break;
            }

            default:
                return false;
        }

        output.write(startMarker);
        output.write(data);
        output.write(appendChecksum(data));
        output.write(endMarker);
        output.flush();

        // The job and line counter are reset before the printer answers, so a failed close still
        // leaves the next startJob with a clean state.
        currentJob = null;
        sequence = 0;

        int br = waitForReady();

        return (br & 0x07) == 5;
    }

    @Override
    public Date getDateTime() throws IOException {
        output.write(new byte[] {});
        output.flush();

        String response = readResponse();

        if (response == null) {
            return null;
        }

        // Drops five leading characters and the last two of the framed reply, leaving only the
        // date fields to split.
        int start = 5;
        int end = response.length() - 2;

        response = response.substring(start, end);

        String[] tokens = response.split("", -1);

        if (tokens.length < 5) {
            return null;
        }

        // The printer sends a two-digit year and a 1-based month; Calendar needs a full year and a
        // 0-based month, so year n becomes 2000+n and month 1 becomes 0.
        int year = Integer.parseInt(tokens[0]) + 2000;
        int month = Integer.parseInt(tokens[1]) - 1;
        int day = Integer.parseInt(tokens[2]);
        int hour = Integer.parseInt(tokens[3]);
        int minute = Integer.parseInt(tokens[4]);

        Calendar calendar = Calendar.getInstance();
        // Seconds are fixed at 0, and milliseconds keep the current clock's value from
        // Calendar.getInstance.
        calendar.set(year, month, day,hour, minute, 0);

        return calendar.getTime();
    }

    @Override
    public boolean printDateRange(Date from, Date to) throws IOException {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(from);

        byte[] message;

        // A single-day report is chosen only when both bounds are the same instant and fall on
        // today; any other pair sends a range with both dates.
        if (from.equals(to) && DateUtils.isToday(from.getTime())) {
            // raport dobowy

            message = formatCommand(
                    "",
                    c1.get(Calendar.YEAR) - 2000,
                    c1.get(Calendar.MONTH) + 1,
                    c1.get(Calendar.DATE)
            );
        } else {
            Calendar c2 = Calendar.getInstance();
            c2.setTime(to);

            message = formatCommand(
                    "",
                    c1.get(Calendar.YEAR) - 2000,
                    c1.get(Calendar.MONTH) + 1,
                    c1.get(Calendar.DATE),
                    c2.get(Calendar.YEAR) - 2000,
                    c2.get(Calendar.MONTH) + 1,
                    c2.get(Calendar.DATE),
                    1
            );
        }

        output.write(startMarker);
        output.write(message);
        output.write(appendChecksum(message));
        output.write(endMarker);
        output.flush();

        int br = waitForReady();

        return (br & 0x04) == 0x04;
    }

    @Override
    public boolean isReady() throws IOException {
        // Short-circuits, so nothing is sent when disconnected; when connected it waits until the
        // printer reports ready or times out.
        return isConnected() && (waitForReady() & 0x02) == 0x02;
    }

    /**
     * Wylicza wartość sumy kontrolnej wiadomości i zwraca ją w postaci tekstowej.
     *
     * @param data Ramka komendy bez sumy kontrolnej.
     */
    private byte[] appendChecksum(byte[] data) {
        checksum.reset();
        checksum.update(data, 0, data.length);

        // The checksum is sent as formatted text in the printer charset, not as a raw byte.
        return formatter.format("", checksum.getValue()).getBytes(Charsets.PRINTER);
    }

    /**
     * Prosta implementacja sumy kontrolnej XOR. <br/>
     * Zwraca tylko ostatni bajt wyniku.
     */
    private static final class XorChecksum implements Checksum {
        private int value;

        public XorChecksum() {
            // Starting from 0xFF rather than 0 makes the result for bytes 0x31 and 0x32 equal to
            // 0xFF^0x31^0x32 = 0xFC.
            value = 0xFF;
        }

        @Override
        public long getValue() {
            return value & 0xFF;
        }

        @Override
        public void reset() {
            value = 0xFF;
        }

        @Override
        public void update(int b) {
            value = ((value ^ (b & 0xFF)) & 0xFF);
        }

        @Override
        public void update(byte[] buffer, int offset, int count) {
            int end = offset + count;

            for (int i = offset; i < end; i++) {
                // Sign extension of negative bytes is harmless because the mask keeps only the low
                // eight bits after each XOR.
                value = ((value ^ buffer[i]) & 0xFF);
            }
        }
    }
}
