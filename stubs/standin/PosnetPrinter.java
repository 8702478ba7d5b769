package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for a Posnet fiscal printer on TCP, as print.fiscal.FiscalPrinter talks to it. Each
 * request is a frame STX "command TAB params... #CRC" ETX (CRC-16, 4 hex digits); each gets one
 * reply frame STX "command TAB fields... #CRC" ETX without an error mark ('?'), so the driver
 * reads success. rtcget answers the date set with setDate (now by default, in the device time
 * zone), vatget seven VAT rates (100 = exempt, 101 = not taxable), sprn 0 and strns 1. The
 * received frames are kept with whether their CRC matched.
 */
public final class PosnetPrinter implements Runnable {

    private final ServerSocket server;
    private final List<String> frames = new ArrayList<>();
    private final List<Boolean> checksums = new ArrayList<>();
    private volatile Date date = new Date();

    public PosnetPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(this, "PosnetPrinter");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** Frame contents received so far (between STX and the CRC mark). */
    public synchronized List<String> getFrames() {
        return new ArrayList<>(frames);
    }

    /** True when every received frame carried a matching CRC. */
    public synchronized boolean checksumsMatch() {
        return !checksums.contains(Boolean.FALSE);
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                final InputStream in = socket.getInputStream();
                final OutputStream out = socket.getOutputStream();
                final ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int value;
                while ((value = in.read()) != -1) {
                    if (value == 0x02) {
                        frame.reset();
                    } else if (value == 0x03) {
                        final byte[] bytes = frame.toByteArray();
                        final String text = new String(bytes, StandardCharsets.ISO_8859_1);
                        final int mark = text.lastIndexOf('#');
                        final String body = mark >= 0 ? text.substring(0, mark) : text;
                        synchronized (this) {
                            frames.add(body);
                            checksums.add(mark >= 0 && text.substring(mark + 1).equals(crc(body.getBytes(StandardCharsets.ISO_8859_1))));
                        }
                        out.write(reply(body));
                        out.flush();
                    } else {
                        frame.write(value);
                    }
                }
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private byte[] reply(String request) {
        final String command = request.substring(0, Math.max(request.indexOf('\t'), 0));
        final StringBuilder body = new StringBuilder(command).append('\t');
        switch (command) {
            case "rtcget":
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd;HH:mm", Locale.US);
                body.append("da").append(format.format(date)).append('\t');
                break;
            case "vatget":
                for (String rate : new String[]{"23,00", "8,00", "5,00", "0,00", "100", "101", "101"}) {
                    body.append("va").append(rate).append('\t');
                }
                break;
            case "sprn":
                body.append("nb0\t");
                break;
            case "strns":
                body.append("st1\t");
                break;
        }
        final byte[] bytes = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(0x02);
        result.write(bytes, 0, bytes.length);
        final byte[] crc = ("#" + crc(bytes)).getBytes(StandardCharsets.ISO_8859_1);
        result.write(crc, 0, crc.length);
        result.write(0x03);
        return result.toByteArray();
    }

    /** CRC-16 (polynomial 0x1021, initial value 0) as four upper-case hex digits. */
    private static String crc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format(Locale.US, "%04X", crc & 0xFFFF);
    }
}
