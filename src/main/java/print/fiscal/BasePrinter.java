package print.fiscal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;

import content.ProfileSettings;

import data.VatRates;
import data.Document2;
import data.DocumentItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.NumberFormatter;

import encoding.Charsets;

import bluetooth.BluetoothHelper;
import bluetooth.BluetoothSwitch;

/**
 * Klasa bazowa dla drukarek fiskalnych.
 */
public abstract class BasePrinter {
    /**
     * Informacje o konfiguracji stawek VAT drukarki.
     */
    protected VatRates status;

    /**
     * Parametry połączenia z drukarką.
     */
    protected ConnectionSettings settings;

    /**
     * Aktualna definicja bieżącego dokumentu.
     */
    protected Document2 currentJob;

    /**
     * Obiekt do odczytu zasobów.
     */
    protected Resources resources;

    /**
     * Formater do formatowania komend.
     */
    protected NumberFormatter formatter;

    /**
     * Nazwa ustawionego języka.
     */
    protected String language;

    /**
     * Executor do wykonywania zadań współbieżnie.
     */
    private ExecutorService executor;

    /**
     * Obiekt komunikacji Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Klasa pomocnicza do włączania Bluetooth.
     */
    private BluetoothSwitch bluetoothHelper;

    /**
     * Socket do komunikacji Bluetooth.
     */
    private BluetoothSocket bluetoothSocket;

    /**
     * Socket do komunikacji sieciowej.
     */
    private Socket networkSocket;

    protected InputStream input;
    protected OutputStream output;

    private Matcher cleaner;
    private CharsetEncoder encoder;

    protected BasePrinter(Context context, ConnectionSettings settings) {
        this.settings = settings;

        resources = context.getResources();
        formatter = new NumberFormatter();
        language = new ProfileSettings(context).getFiscalField();

        executor = Executors.newSingleThreadExecutor();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothHelper = new BluetoothSwitch(context, bluetoothAdapter);

        cleaner = Pattern.compile("").matcher("");

        String charsetName = settings.charsetName;

        if (charsetName == null) {
            charsetName = Charsets.DEFAULT.name();
        }

        encoder = Charsets.forName(charsetName).newEncoder();
        encoder.onMalformedInput(CodingErrorAction.IGNORE);
        encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
    }

    /**
     * Drukuje tekst w postaci wiersza.
     *
     * @param message Tekst wiersza.
     * @return <b>true</b> jeśli drukowanie przebiegło pomyślnie.
     */
    public boolean printLine(String message) throws IOException {
        return printText(message, 0);
    }

    /**
     * Rozpoczyna zadanie drukowania.
     *
     * @param document Model dokumentu do wydrukowania.
     * @param rateCount ilość stawek VAT na dokumencie.
     * @return <b>true</b> jeśli zadanie drukowania zostało uruchomione.
     * @throws java.io.IOException      jeśli nie ma połączenia.
     * @throws java.lang.RuntimeException w przypadku problemów programowych, np. brak argumentu.
     */
    public abstract boolean startJob(Document2 document, int rateCount) throws IOException;

    /**
     * Wysuwa taśmę.
     *
     * @return <b>true</b> jeśli polecenie zostało wykonane pomyślnie.
     * @throws java.io.IOException jeśli nie ma połączenia.
     */
    public abstract boolean feedPaper() throws IOException;

    public abstract boolean setLineSpacing(double spacing) throws IOException;

    /**
     * Drukuje stopkę.
     *
     * @return <b>true</b> jeśli zadanie drukowania zakończyło się pomyślnie.
     * @throws java.io.IOException jeśli nie ma połączenia.
     */
    public abstract boolean printFooter() throws IOException;

    /**
     * Drukuje wiersz tekstu.
     *
     * @param message Treść wiersza do wydrukowania.
     * @param style Styl czcionki.
     * @return <b>true</b> jeśli drukowanie przebiegło pomyślnie.
     */
    public abstract boolean printText(String message, int style) throws IOException;

    /**
     * Drukuje towar.
     *
     * @param record Dane towaru do wydrukowania.
     * @return <b>true</b> jeśli drukowanie zakończyło się sukcesem.
     */
    public abstract boolean printItem(DocumentItem record) throws IOException;

    /**
     * Drukuje wiersz dokumentu.
     *
     * @param record Wiersz dokumentu.
     * @return <b>true</b> jeśli drukowanie nastąpiło pomyślnie.
     */
    public abstract boolean printRecord(DocumentItem record) throws IOException;

    /**
     * Anuluje aktualne zadanie.
     *
     * @return <b>true</b> jeśli operacja zakończyła się pomyślnie.
     */
    public abstract boolean cancelJob() throws IOException;

    /**
     * Zamyka bieżący dokument.
     *
     * @return <b>true</b> jeśli zadanie drukowania zakończyło się pomyślnie.
     * @throws java.io.IOException jeśli nie ma połączenia.
     */
    public abstract boolean closeReceipt() throws IOException;

    /**
     * Drukuje raport za podany przedział czasu.
     *
     * @param from Data i czas początkowy.
     * @param to Data i czas końcowy.
     * @return <b>true</b> jeśli polecenie zostało wykonane pomyślnie.
     */
    public abstract boolean printDateRange(Date from, Date to) throws IOException;

    /**
     * Zwraca bieżącą datę i czas ustawioną w drukarce.
     *
     * @return Data i czas ustawiony w drukarce lub <b>null</b> jeśli drukarka nie zwróciła odpowiedzi.
     * @throws java.io.IOException jeśli nie ma połączenia.
     */
    public abstract Date getDateTime() throws IOException;

    public abstract boolean isReady() throws IOException;

    /**
     * Ustanawia połączenie z drukarką.
     *
     * @return <b>true</b> jeśli połączenie ustanowiono pomyślnie.
     * @throws java.io.IOException Jeśli nie udało się połączyć z drukarką.
     * @throws java.lang.IllegalArgumentException jeśli parametry połączenia są niepoprawne.
     */
    public final boolean connect() throws IOException, InterruptedException {
        disconnect();

        if (settings.connectionType == null) {
            return false;
        }

        switch (settings.connectionType) {
            case NETWORK: {
                InetSocketAddress address = new InetSocketAddress(settings.host, settings.port);
                networkSocket = new Socket();
                networkSocket.setTcpNoDelay(true);
                networkSocket.connect(address, 60000);
                input = networkSocket.getInputStream();
                output = networkSocket.getOutputStream();
                return networkSocket.isConnected();
            }
            case BLUETOOTH: {
                if (!bluetoothHelper.setEnabled(true)) {
                    return false;
                }

                bluetoothAdapter.cancelDiscovery();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(settings.address);
                bluetoothSocket = BluetoothHelper.createSocket(device, settings.sppChannel,
                        settings.secure, BluetoothHelper.DEFAULT_UUID);
                bluetoothSocket.connect();
                input = bluetoothSocket.getInputStream();
                output = bluetoothSocket.getOutputStream();
                return true;
            }
        }

        return false;
    }

    /**
     * Zamyka połączenie z drukarką.
     */
    public final void disconnect() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                // ignore
            } finally {
                input = null;
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                // ignore
            } finally {
                output = null;
            }
        }

        if (networkSocket != null) {
            try {
                networkSocket.close();
            } catch (IOException ex) {
                // ignore
            } finally {
                networkSocket = null;
            }
        }

        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException ex) {
                // ignore
            } finally {
                bluetoothSocket = null;
            }
        }
    }

    /**
     * Sprawdza czy jest połączenie z drukarką.
     *
     * @return <b>true</b> jeśli jest połączenie, w przeciwnym razie <b>false</b>.
     */
    public final boolean isConnected() {
        return output != null && input != null;
    }

    /**
     * Odczytuje pojedynczy bajt z drukarki z wykorzystaniem wątku roboczego.
     *
     * @return Bajt wczytany z drukarki lub <b>-1</b> jeśli upłynął czas oczekiwania.
     *
     * @throws IOException jeśli nie ma połączenia lub odczyt się nie powiódł.
     */
    protected final int readByte() {
        try {
            if (!isConnected()) {
                throw new IOException("Not connected");
            }

            if (input.available() > 0) {
                return input.read();
            }

            Future<Integer> future = null;

            ReadTask task = new ReadTask(input);

            try {
                future = executor.submit(task);

                return future.get(30000, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
            } catch (InterruptedException e) {
                // Keeps the cancel for the caller, whose next wait or check then ends the job.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();

                if (cause instanceof IOException) {
                    throw (IOException)cause;
                }

                cause.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;
        } catch (IOException ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Formatuje podane argumenty i zwraca przetworzony rezultat.
     *
     * @param format  String formatujący (patrz String.format)
     * @param outer   Lista argumentów
     * @return Zformatowane argumenty zakodowane w stronie kodowej drukarki.
     */
    protected final byte[] formatCommand(String format, Object... outer) throws CharacterCodingException {
        String formatted = formatter.format(format, outer);

        // bufor może być większy niż zakodowana treść
        ByteBuffer buffer = encoder.encode(CharBuffer.wrap(formatted));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        return bytes;
    }

    protected final String sanitize(CharSequence text) {
        return sanitize(text, -1);
    }

    protected final String sanitize(CharSequence text, int maxLength) {
        if (text == null || maxLength == 0) {
            return "";
        }

        String result = cleaner.reset(text).replaceAll("");

        if (maxLength > -1 && result.length() > maxLength) {
            result = result.substring(0, maxLength);
        }

        return result;
    }

    /**
     * Rzuca wyjątek kontrolowany bez deklarowania go w sygnaturze metody.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Klasa pozwalająca na czytanie bajtów z wątku roboczego w sposób asynchroniczny.
     */
    private static final class ReadTask implements Callable<Integer> {
        private InputStream stream;
        private byte[] buffer;
        private int offset;
        private int length;
        private Thread owner;

        public ReadTask(InputStream stream) {
            if (stream == null) {
                throw new IllegalArgumentException("Input is null");
            }

            this.stream = stream;
            owner = Thread.currentThread();
        }

        @Override
        public Integer call() throws IOException {
            Thread current = Thread.currentThread();

            while (stream.available() == 0) {
                if (current.isInterrupted() || owner.isInterrupted()) {
                    throw new InterruptedIOException();
                }
            }

            return buffer != null? stream.read(buffer, offset, length): stream.read();
        }
    }
}
