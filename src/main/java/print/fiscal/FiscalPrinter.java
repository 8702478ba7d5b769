package print.fiscal;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.text.StringUtils;
import app.util.ConversionUtils;
import app.util.DateFormats;

import data.AppDatabase;
import data.Client;
import data.Document2;
import data.DocumentItem;
import data.DocumentType;
import data.VatRates;

import encoding.Charsets;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Checksum;

final class FiscalPrinter extends BasePrinter {
    private Crc16 checksum;

    protected FiscalPrinter(Context context, ConnectionSettings settings) {
        super(context, settings);

        checksum = new Crc16();
    }

    private int readStatusCode(String command) throws IOException {
        String reply = readResponseLine(command);
        if (reply == null) return -1;

        // the status value sits between '?' and the next tab
        int valueIndex = reply.indexOf('?');
        if (valueIndex == -1) return 0;

        int separatorIndex = reply.indexOf('\t', valueIndex);
        if (separatorIndex == -1) return 0;

        return ConversionUtils.parseIntOrDefault(reply.substring(valueIndex + 1, separatorIndex), -1);
    }

    private int getSerialNumber() throws IOException {
        byte[] transmitBuffer = formatCommand("sprn\t");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        String reply = readResponseLine("sprn");
        if (reply == null) return -1;

        String[] parts = reply.split("\t", -1);
        return Integer.parseInt(parts[1].substring(2));
    }

    @Override
    public boolean startJob(Document2 document, int copies) throws IOException {
        if (document == null) throw new IllegalArgumentException("Document is null");

        switch (document.type) {
            case FK:
            case PR:
            case WO:
            case PO: {
                // read current vatRates
                if ((this.status = readVatRates()) == null) return false;

                currentJob = document;

                byte[] transmitBuffer;
                String command;

                switch (currentJob.type) {
                    case FK: {
                        Client client = AppDatabase.getInstance().findClientById(document.clientId);
                        ArrayList<String> lines = new ArrayList<String>();
                        lines.addAll(Arrays.asList(StringUtils.split(sanitize(StringUtils.concat2(client.name1, client.name2)), 40)));
                        lines.addAll(Arrays.asList(StringUtils.split(sanitize(StringUtils.concat2(client.address.city, " ", client.address.postalCode, " ", client.address.formatLine())), 40)));
                        String[] linesArray = new String[lines.size()];
                        lines.toArray(linesArray);

                        transmitBuffer = formatCommand("trfvinit\tnb%s\tni%s\tna%s\tpd%s\tpt%s\tsc%s\tss%s\tcc%d\tps%d\t",
                                sanitize(currentJob.id, 15),
                                sanitize(StringUtils.concat2("NIP: ", client.taxNumber), 20),
                                StringUtils.join(linesArray, "\n"),
                                DateFormats.formatDate(currentJob.dueDate(), "yyyy-MM-dd"),
                                currentJob.paymentType.getName(this.resources),
                                "", "",
                                Math.max(Math.min(copies - 1, 9), 0),
                                1);
                        command = "trfvinit";
                        break;
                    }
                    case PR:
                        transmitBuffer = formatCommand("trinit\tbm%d\t", 0);
                        command = "trinit";
                        break;
                    case WO:
                    case PO:
                    case WPO:
                        transmitBuffer = formatCommand("trpackinit\t");
                        command = "trpackinit";
                        break;
                    default:
                        return false;
                }

                output.write(0x02);
                output.write(transmitBuffer);
                output.write(computeChecksum(transmitBuffer));
                output.write(0x03);
                output.flush();

                boolean status = readStatusCode(command) == 0;
                if (status && this.currentJob.type == DocumentType.FK) {
                    String comment = sanitize(document.comment, 240);
                    if (!TextUtils.isEmpty(comment)) {
                        transmitBuffer = formatCommand("trfvcomment\tnc%s\t",
                                StringUtils.join(StringUtils.split(comment, 40), "\n"));

                        output.write(0x02);
                        output.write(transmitBuffer);
                        output.write(computeChecksum(transmitBuffer));
                        output.write(0x03);
                        output.flush();

                        status = readStatusCode("trfvcomment") == 0;
                    }
                }

                return status;
            }
            default:
                throw new IllegalArgumentException("Transaction not supported for document type: " + document.type);
        }
    }

    @Override
    public boolean cancelJob() throws IOException {
        byte[] transmitBuffer = formatCommand("trcancel\t");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        currentJob = null;
        return readStatusCode("trcancel") == 0;
    }

    @Override
    public boolean printFooter() throws IOException {
        byte[] transmitBuffer = formatCommand("formend\tfn%d\t", 200);
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode("formend") == 0;
    }

    @Override
    public boolean closeReceipt() throws IOException {
        if (currentJob == null) return false;
        if (getSerialNumber() != 0) return false;

        byte[] transmitBuffer;
        switch (currentJob.type) {
            case FK:
            case PR:
                transmitBuffer = formatCommand("trend\tto%d\t", toCents(currentJob.gross));
                break;
            case WO:
                transmitBuffer = formatCommand("trend\top%d\t", toCents(currentJob.gross));
                break;
            case PO:
                transmitBuffer = formatCommand("trend\tom%d\t", toCents(currentJob.gross));
                break;
            default:
                return false;
        }

        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        this.currentJob = null;
        return readStatusCode("trend") == 0;
    }

    @Override
    public Date getDateTime() throws IOException {
        byte[] transmitBuffer = formatCommand("rtcget\t");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        String reply = readResponseLine("rtcget");
        if (reply == null) return null;

        String[] parts = reply.split("\t", -1);
        if (parts.length != 3) return null;
        String dateString = parts[1].substring(2);

        ParsePosition position = new ParsePosition(0);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US);
        dateTimeFormat.setLenient(false);
        Date result = dateTimeFormat.parse(dateString, position);
        return position.getIndex() <= 0 ? null : result;
    }

    @Override
    public boolean isReady() throws IOException {
        if (!isConnected()) return false;

        byte[] transmitBuffer = formatCommand("strns\t");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        String reply = readResponseLine("strns");
        if (reply == null) return false;

        String[] parts = reply.split("\t", -1);
        return Integer.parseInt(parts[1].substring(2)) == 1;
    }

    protected VatRates readVatRates() throws IOException {
        byte[] transmitBuffer = formatCommand("vatget\t");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        String reply = readResponseLine("vatget");
        if (reply == null) return null;
        String[] parts = reply.replace(',', '.').split("\t", -1);

        // parts[1] .. parts[7] hold the seven VAT rates
        double tmp;
        double[] vatRates = new double[7];
        for (int i = 1; i < 8; i++) {
            tmp = Double.parseDouble(parts[i].substring(2));
            if (tmp == 101d) {
                tmp = Double.NEGATIVE_INFINITY;
            } else if (tmp == 100d) {
                tmp = -1.0;
            }
            vatRates[i - 1] = tmp;
        }

        return new VatRates(vatRates);
    }

    @Override
    public boolean printItem(DocumentItem item) throws IOException {
        String name;
        if ("skrot".equalsIgnoreCase(language))
            name = item.shortName;
        else if ("nazwa".equalsIgnoreCase(language))
            name = item.name;
        else
            name = item.code;

        byte[] transmitBuffer = formatCommand("trline\tna%s\tvt%d\tpr%d\twa%d\til%.3f\top%s\t",
                sanitize(name, 40),
                status.indexOf(item.taxRate),
                toCents(item.grossPrice),
                toCents(item.grossValue),
                item.quantity,
                sanitize(item.note, 34));
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode("trline") == 0;
    }

    private int toCents(double value) {
        return scaleToInt(value, 2);
    }

    private String readResponseLine(String command) throws IOException {
        StringBuilder responseBuffer = new StringBuilder(120);
        int receivedByte;
        Thread currentThread = Thread.currentThread();

        while ((receivedByte = readByte()) != -1) {
            if (currentThread.isInterrupted()) {
                InterruptedIOException iioe = new InterruptedIOException();
                iioe.bytesTransferred = responseBuffer.length() + 1;
                throw iioe;
            }

            responseBuffer.append((char) receivedByte);
            if (receivedByte == 0x03) break;
        }

        String responseStr = responseBuffer.toString();
        int start = responseStr.indexOf("\u0002" + command + "\t", 0);
        int end = responseStr.indexOf("\u0003", start);
        if (start == -1 || end == -1) return null;

        // returns the frame from STX up to and including ETX
        return responseStr.substring(start, end + 1);
    }

    private String applyFlags(String text, int flags) {
        if (flags == 0) return text;

        StringBuilder requestBuilder = new StringBuilder(text.length() + 20);
        if ((flags & 2) == 2) requestBuilder.append("&i");
        if ((flags & 4) == 4) requestBuilder.append("&u");
        if ((flags & 8) == 8) requestBuilder.append("&w");
        if ((flags & 0x10) == 0x10) requestBuilder.append("&h");
        if ((flags & 0x20) == 0x20) requestBuilder.append("&c");
        return requestBuilder.append(text).toString();
    }

    @Override
    public boolean feedPaper() throws IOException {
        byte[] transmitBuffer = formatCommand("formstart\tfn%d\tfh%d\tal%s\t",
                200, 84, "");
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode("formstart") == 0;
    }

    @Override
    public boolean printText(String line, int flags) throws IOException {
        byte[] transmitBuffer;
        String commandName;

        if (line == null || line.length() <= 0) {
            transmitBuffer = formatCommand("formcmd\tfn%d\tcm%d\t",
                    200, 0);
            commandName = "formcmd";
        } else {
            transmitBuffer = formatCommand("formformattedline\ts1%s\tfn%d\t",
                    applyFlags(sanitize(line, 40).replace("&", "&&"), flags),
                    200);
            commandName = "formformattedline";
        }

        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode(commandName) == 0;
    }

    @Override
    public boolean printRecord(DocumentItem item) throws IOException {
        String name;
        if ("skrot".equalsIgnoreCase(language))
            name = item.shortName;
        else if ("nazwa".equalsIgnoreCase(language))
            name = item.name;
        else
            name = item.code;

        byte[] transmitBuffer = formatCommand("trpack\tna%s\tne%d\tpr%d\til%.3f\twa%d\tde%s\t",
                sanitize(item.code, 12),
                currentJob.type == DocumentType.WO ? 0 : 1,
                toCents(item.grossPrice),
                item.quantity,
                toCents(item.grossValue),
                sanitize(name, 34));
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode("trpack") == 0;
    }

    @Override
    public boolean setLineSpacing(double size) throws IOException {
        byte[] transmitBuffer = formatCommand("cash\tkw%d\twp%d\t", toCents(Math.abs(size)), size > 0 ? 1 : 0);
        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode("cash") == 0;
    }

    @Override
    public boolean printDateRange(Date from, Date to) throws IOException {
        byte[] transmitBuffer;
        String reply;

        if (from.equals(to) && DateUtils.isToday(from.getTime())) {
            reply = "dailyrep";
            transmitBuffer = formatCommand("dailyrep\tda%s\t",
                    DateFormats.formatDate(from, "yyyy-MM-dd"));
        } else {
            reply = "periodicrepbydates";
            transmitBuffer = formatCommand("periodicrepbydates\tfd%s\ttd%s\tsu%d\t",
                    DateFormats.formatDate(from, "yyyy-MM-dd"),
                    DateFormats.formatDate(to, "yyyy-MM-dd"),
                    0);
        }

        output.write(0x02);
        output.write(transmitBuffer);
        output.write(computeChecksum(transmitBuffer));
        output.write(0x03);
        output.flush();

        return readStatusCode(reply) == 0;
    }

    private int scaleToInt(double value, int requiredPrecision) {
        if (requiredPrecision < 0) {
            throw new IllegalArgumentException("RequiredPrecision should be greater then or equal to zero");
        }

        String fixedStringValue = new BigDecimal(Double.toString(value))
                .setScale(requiredPrecision, RoundingMode.HALF_UP).toPlainString();
        int fixedCommaIndex = fixedStringValue.indexOf('.');

        int currentPrecision = fixedCommaIndex != -1 ? fixedStringValue.length() - fixedCommaIndex - 1 : 0;
        if (currentPrecision > requiredPrecision) {
            fixedStringValue = fixedStringValue.substring(0, fixedCommaIndex + requiredPrecision + 1);
            currentPrecision = requiredPrecision;
        }

        // truncate comma
        if (fixedCommaIndex != -1)
            fixedStringValue = fixedStringValue.replace(".", "");

        // pad with zeroes
        while (currentPrecision < requiredPrecision) {
            fixedStringValue += "0";
            currentPrecision++;
        }

        return Integer.parseInt(fixedStringValue);
    }

    private byte[] computeChecksum(byte[] buffer) {
        checksum.reset();
        checksum.update(buffer, 0, buffer.length);

        return formatter.format("#%04X", checksum.getValue()).getBytes(Charsets.DEFAULT);
    }

    private static final class Crc16 implements Checksum {
        private int crcLow;
        private int crcHigh;
        private int tableIndex;

        private short[] highTable = {
                0x0000, 0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0060, 0x0070, 0x0081, 0x0091, 0x00A1, 0x00B1, 0x00C1, 0x00D1, 0x00E1, 0x00F1, 0x0012, 0x0002, 0x0032, 0x0022, 0x0052, 0x0042, 0x0072, 0x0062, 0x0093, 0x0083, 0x00B3, 0x00A3, 0x00D3, 0x00C3, 0x00F3, 0x00E3,
                0x0024, 0x0034, 0x0004, 0x0014, 0x0064, 0x0074, 0x0044, 0x0054, 0x00A5, 0x00B5, 0x0085, 0x0095, 0x00E5, 0x00F5, 0x00C5, 0x00D5, 0x0036, 0x0026, 0x0016, 0x0006, 0x0076, 0x0066, 0x0056, 0x0046, 0x00B7, 0x00A7, 0x0097, 0x0087, 0x00F7, 0x00E7, 0x00D7, 0x00C7,
                0x0048, 0x0058, 0x0068, 0x0078, 0x0008, 0x0018, 0x0028, 0x0038, 0x00C9, 0x00D9, 0x00E9, 0x00F9, 0x0089, 0x0099, 0x00A9, 0x00B9, 0x005A, 0x004A, 0x007A, 0x006A, 0x001A, 0x000A, 0x003A, 0x002A, 0x00DB, 0x00CB, 0x00FB, 0x00EB, 0x009B, 0x008B, 0x00BB, 0x00AB,
                0x006C, 0x007C, 0x004C, 0x005C, 0x002C, 0x003C, 0x000C, 0x001C, 0x00ED, 0x00FD, 0x00CD, 0x00DD, 0x00AD, 0x00BD, 0x008D, 0x009D, 0x007E, 0x006E, 0x005E, 0x004E, 0x003E, 0x002E, 0x001E, 0x000E, 0x00FF, 0x00EF, 0x00DF, 0x00CF, 0x00BF, 0x00AF, 0x009F, 0x008F,
                0x0091, 0x0081, 0x00B1, 0x00A1, 0x00D1, 0x00C1, 0x00F1, 0x00E1, 0x0010, 0x0000, 0x0030, 0x0020, 0x0050, 0x0040, 0x0070, 0x0060, 0x0083, 0x0093, 0x00A3, 0x00B3, 0x00C3, 0x00D3, 0x00E3, 0x00F3, 0x0002, 0x0012, 0x0022, 0x0032, 0x0042, 0x0052, 0x0062, 0x0072,
                0x00B5, 0x00A5, 0x0095, 0x0085, 0x00F5, 0x00E5, 0x00D5, 0x00C5, 0x0034, 0x0024, 0x0014, 0x0004, 0x0074, 0x0064, 0x0054, 0x0044, 0x00A7, 0x00B7, 0x0087, 0x0097, 0x00E7, 0x00F7, 0x00C7, 0x00D7, 0x0026, 0x0036, 0x0006, 0x0016, 0x0066, 0x0076, 0x0046, 0x0056,
                0x00D9, 0x00C9, 0x00F9, 0x00E9, 0x0099, 0x0089, 0x00B9, 0x00A9, 0x0058, 0x0048, 0x0078, 0x0068, 0x0018, 0x0008, 0x0038, 0x0028, 0x00CB, 0x00DB, 0x00EB, 0x00FB, 0x008B, 0x009B, 0x00AB, 0x00BB, 0x004A, 0x005A, 0x006A, 0x007A, 0x000A, 0x001A, 0x002A, 0x003A,
                0x00FD, 0x00ED, 0x00DD, 0x00CD, 0x00BD, 0x00AD, 0x009D, 0x008D, 0x007C, 0x006C, 0x005C, 0x004C, 0x003C, 0x002C, 0x001C, 0x000C, 0x00EF, 0x00FF, 0x00CF, 0x00DF, 0x00AF, 0x00BF, 0x008F, 0x009F, 0x006E, 0x007E, 0x004E, 0x005E, 0x002E, 0x003E, 0x000E, 0x001E};

        private short[] lowTable = {
                0x0000, 0x0021, 0x0042, 0x0063, 0x0084, 0x00A5, 0x00C6, 0x00E7, 0x0008, 0x0029, 0x004A, 0x006B, 0x008C, 0x00AD, 0x00CE, 0x00EF, 0x0031, 0x0010, 0x0073, 0x0052, 0x00B5, 0x0094, 0x00F7, 0x00D6, 0x0039, 0x0018, 0x007B, 0x005A, 0x00BD, 0x009C, 0x00FF, 0x00DE,
                0x0062, 0x0043, 0x0020, 0x0001, 0x00E6, 0x00C7, 0x00A4, 0x0085, 0x006A, 0x004B, 0x0028, 0x0009, 0x00EE, 0x00CF, 0x00AC, 0x008D, 0x0053, 0x0072, 0x0011, 0x0030, 0x00D7, 0x00F6, 0x0095, 0x00B4, 0x005B, 0x007A, 0x0019, 0x0038, 0x00DF, 0x00FE, 0x009D, 0x00BC,
                0x00C4, 0x00E5, 0x0086, 0x00A7, 0x0040, 0x0061, 0x0002, 0x0023, 0x00CC, 0x00ED, 0x008E, 0x00AF, 0x0048, 0x0069, 0x000A, 0x002B, 0x00F5, 0x00D4, 0x00B7, 0x0096, 0x0071, 0x0050, 0x0033, 0x0012, 0x00FD, 0x00DC, 0x00BF, 0x009E, 0x0079, 0x0058, 0x003B, 0x001A,
                0x00A6, 0x0087, 0x00E4, 0x00C5, 0x0022, 0x0003, 0x0060, 0x0041, 0x00AE, 0x008F, 0x00EC, 0x00CD, 0x002A, 0x000B, 0x0068, 0x0049, 0x0097, 0x00B6, 0x00D5, 0x00F4, 0x0013, 0x0032, 0x0051, 0x0070, 0x009F, 0x00BE, 0x00DD, 0x00FC, 0x001B, 0x003A, 0x0059, 0x0078,
                0x0088, 0x00A9, 0x00CA, 0x00EB, 0x000C, 0x002D, 0x004E, 0x006F, 0x0080, 0x00A1, 0x00C2, 0x00E3, 0x0004, 0x0025, 0x0046, 0x0067, 0x00B9, 0x0098, 0x00FB, 0x00DA, 0x003D, 0x001C, 0x007F, 0x005E, 0x00B1, 0x0090, 0x00F3, 0x00D2, 0x0035, 0x0014, 0x0077, 0x0056,
                0x00EA, 0x00CB, 0x00A8, 0x0089, 0x006E, 0x004F, 0x002C, 0x000D, 0x00E2, 0x00C3, 0x00A0, 0x0081, 0x0066, 0x0047, 0x0024, 0x0005, 0x00DB, 0x00FA, 0x0099, 0x00B8, 0x005F, 0x007E, 0x001D, 0x003C, 0x00D3, 0x00F2, 0x0091, 0x00B0, 0x0057, 0x0076, 0x0015, 0x0034,
                0x004C, 0x006D, 0x000E, 0x002F, 0x00C8, 0x00E9, 0x008A, 0x00AB, 0x0044, 0x0065, 0x0006, 0x0027, 0x00C0, 0x00E1, 0x0082, 0x00A3, 0x007D, 0x005C, 0x003F, 0x001E, 0x00F9, 0x00D8, 0x00BB, 0x009A, 0x0075, 0x0054, 0x0037, 0x0016, 0x00F1, 0x00D0, 0x00B3, 0x0092,
                0x002E, 0x000F, 0x006C, 0x004D, 0x00AA, 0x008B, 0x00E8, 0x00C9, 0x0026, 0x0007, 0x0064, 0x0045, 0x00A2, 0x0083, 0x00E0, 0x00C1, 0x001F, 0x003E, 0x005D, 0x007C, 0x009B, 0x00BA, 0x00D9, 0x00F8, 0x0017, 0x0036, 0x0055, 0x0074, 0x0093, 0x00B2, 0x00D1, 0x00F0};

        public Crc16() {
        }

        @Override
        public long getValue() {
            return (crcHigh << 8 | crcLow) & 0xFFFF;
        }

        @Override
        public void reset() {
            tableIndex = 0;
            crcLow = 0;
            crcHigh = 0;
        }

        @Override
        public void update(byte[] buffer, int offset, int length) {
            for (int i = offset, n = offset + length; i < n; i++) {
                tableIndex = (buffer[i] ^ crcHigh) & 0xFF;
                crcHigh = (crcLow ^ highTable[tableIndex]) & 255;
                crcLow = lowTable[tableIndex];
            }
        }

        @Override
        public void update(int value) {
            tableIndex = ((value & 0xFF) ^ crcHigh) & 0xFF;
            crcHigh = (crcLow ^ highTable[tableIndex]) & 0xFF;
            crcLow = lowTable[tableIndex];
        }
    }
}
