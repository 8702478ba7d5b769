/*
 * Implements an FTP client over a text control connection. Commands go out as encoded lines ending
 * in CRLF, and numeric replies come back through readReply, which fills replyCode and replyText
 * and holds any extra text for the next reply. Each public operation clears errorCode and
 * exception, sends commands, and passes unexpected codes to mapReplyToError. Transfers and
 * listings follow a fixed order: set the transfer type, open a data connection, send the command,
 * accept the server's connection in active mode, move the data, close the data connection, then
 * read the final 226 reply. Callers must run connect and login before any file command, and may
 * finish with logout and then disconnect.
 */
package net.solsalio;

import android.text.TextUtils;

import app.text.StringUtils;
import app.util.ConversionUtils;
import app.util.DateFormats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** File Transfer Protocol (FTP) client. */
final class FtpClient extends ExchangeClient {
    /**
     * Charset for command text, reply text and listing bodies. setEncoding falls back to it when
     * passed null.
     */
    private final static String DEFAULT_ENCODING = "ISO-8859-1";

    /**
     * When non-empty, connect routes the control socket through a SOCKS proxy at this host, using
     * the same port number as the server.
     */
    private String proxyHost;
    /**
     * Control connection. disconnect clears it together with its two streams, so a null socket
     * always means no streams either.
     */
    private Socket controlSocket;
    private InputStream controlInput;
    private OutputStream controlOutput;
    /**
     * Data connection for one transfer. openDataConnection opens it in passive mode and
     * acceptDataConnection opens it in active mode. closeDataConnection closes it after each
     * transfer.
     */
    private Socket dataSocket;
    private InputStream dataInput;
    private OutputStream dataOutput;
    /**
     * Listening socket that exists only in active mode, between the PORT command and the server's
     * incoming connection.
     */
    private ServerSocket dataServer;
    private String encoding;
    /**
     * Three-digit code of the last reply read. It is 0 when the read failed or the text was too
     * short to hold a code.
     */
    private int replyCode;
    /**
     * Every line of the last reply, up to and including the newline of its final "code " line.
     */
    private StringBuilder replyText;
    /**
     * Text received past the end of one reply. The next readReply uses it first, and disconnect
     * clears it so that a new connection starts empty.
     */
    private final StringBuilder pendingReply = new StringBuilder();
    /**
     * Body of the last LIST or NLST, with one entry per line and each line ending in a newline.
     */
    private StringBuilder listBuffer;
    /**
     * Chunk buffer for reading the control connection. A read that fills all 4096 bytes makes
     * readReply read again at once.
     */
    private byte[] readBuffer;

    /**
     * Chooses between PASV, where the client connects to the server, and PORT, where the server
     * connects to a socket this client listens on.
     */
    private boolean passiveMode;

    public FtpClient(ServerSettings settings) {
        super(settings);
        this.passiveMode = settings.passive;
        this.encoding = DEFAULT_ENCODING;
        this.replyText = new StringBuilder(300);
        this.listBuffer = new StringBuilder(1024);
        this.readBuffer = new byte[4096];
    }

    /**
     * Sends "OPTS name" or "OPTS name value". For example, a name of UTF8 with value ON sends
     * "OPTS UTF8 ON". It returns true only on reply 200. Other codes are mapped to an error code,
     * and a send or read failure keeps the error that writeCommand set.
     */
    @Override
    public boolean sendOption(String name, Object value) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        boolean sendOK = (value == null) ?
                sendCommand("OPTS " + name) : sendCommand(String.format("OPTS %s %s", name, value));

        if (sendOK) {
            if (replyCode == 200) {
                return true;
            }
            mapReplyToError();
        }
        return false;
    }

    @Override
    public boolean connect() {
        if (isConnected()) {
            return true;
        }

        // Error state and the cancelled flag are cleared while holding this object's monitor, so a
        // new connection does not start with a cancellation left over from an earlier transfer.
        synchronized (this) {
            this.errorCode = ErrorCode.NONE;
            this.exception = null;
            this.cancelled = false;
        }

        // Drops any stale data socket, leftover reply text and control socket before a new control
        // socket is built.
        disconnect();
        Proxy proxy = Proxy.NO_PROXY;

        if (!TextUtils.isEmpty(proxyHost)) {
            proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, port));
        }
        try {
            // Create control connection.
            controlSocket = new Socket(proxy);
            controlSocket.setTcpNoDelay(true);
            // Reads on the control connection block for at most 30 seconds, and the TCP connect
            // waits at most 60 seconds. A read timeout raises an IOException that readReply
            // reports as RESPONSE_FAILURE.
            controlSocket.setSoTimeout(30 * 1000);
            controlSocket.connect(new InetSocketAddress(host, port), 60 * 1000);
            controlOutput = controlSocket.getOutputStream();
            controlInput = controlSocket.getInputStream();
        } catch (IOException ex) {
            // A name that cannot be resolved is reported separately from every other connect
            // failure.
            if (ex instanceof UnknownHostException) {
                errorCode = ErrorCode.HOST_UNKNOWN;
            } else {
                errorCode = ErrorCode.HOST_UNREACHABLE;
            }
            ex.printStackTrace();
            disconnect();
            return false;
        }

        // The server speaks first. Any reply other than 220, such as 421, closes the socket and is
        // mapped to an error code, for example SERVICE_UNAVAILABLE.
        if (readReply()) {
            if (replyCode == 220) {
                return true;
            }
            disconnect();

            mapReplyToError();
        } else {
            disconnect(); // Failed to establish connection.
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (controlSocket != null && controlSocket.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean login() {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        // Without a configured user the anonymous name is sent. The same name is reused as the
        // account for ACCT.
        String username = (user != null) ? user : "anonymous";
        if (sendCommand("USER " + username)) {
            label:
            while (true) {
                switch (replyCode) {
                    case 230:
                    case 202:
                        return true; // User is logged in and no password is required.
                    case 331: {
                        // User name okay, need password.
                        String pass = (password != null) ? password : "anonymous@anonymous.net";
                        if (!sendCommand("PASS " + pass)) {
                            return false;
                        }
                        // Each command has already read its reply, so the loop continues with the
                        // new replyCode.
                        continue;
                    }
                    case 332: // User account needed to log in.
                        if (!sendCommand("ACCT " + username)) {
                            return false;
                        }
                        continue;
                    default:
                        break label; // Not logged in.
                }
            }
            mapReplyToError();
        }
        return false;
    }

    @Override
    public void disconnect() {
        closeDataConnection();
        pendingReply.setLength(0);
        if (controlSocket != null) {
            try {
                controlSocket.close();
            } catch (IOException ignored) {
            } finally {
                controlSocket = null;
                controlInput = null;
                controlOutput = null;
            }
        }
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding != null ? encoding : DEFAULT_ENCODING;
    }

    @Override
    public long getFileSize(String filePath) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(filePath)) {
            errorCode = ErrorCode.INVALID_PATH;
            return -1;
        }
        long size = -1;
        if (setTransferType('I') && sendCommand("SIZE " + filePath)) {
            if (replyCode == 213) {
                // The reply "213 1234\r\n" trims to "213 1234", and substring(4) gives "1234",
                // which parses to 1234. Text that does not parse gives -1.
                size = ConversionUtils.parseLongOrDefault(replyText.toString().trim().substring(4), -1);
            } else {
                mapReplyToError();
            }
        }
        return size;
    }

    @Override
    public boolean makeDirectory(String filePath) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(filePath)) {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1); // Remove trailing slash.
        }
        if (sendCommand("MKD " + filePath)) {
            if (replyCode == 257) {
                return true;
            }
            mapReplyToError();
        }
        return false;
    }

    @Override
    public ArrayList<RemoteFile> listFiles(String parentPath, String fileSpec) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(parentPath)) {
            this.errorCode = ErrorCode.INVALID_PATH;
            return null;
        }
        // Build file path for "LIST" command.
        String filePath = parentPath;
        if (fileSpec != null) {
            filePath += fileSpec;
        }
        ArrayList<RemoteFile> fileList = null;
        // Listings are text, so type A is set before the data connection opens.
        if (setTransferType('A') && openDataConnection()) {
            if (TextUtils.isEmpty(filePath) ? sendCommand("LIST") : sendCommand("LIST " + filePath)) {
                // Replies 125, 150 and 154 mean the listing is about to flow. Any other code means
                // no data will come, so the prepared data connection is released at once.
                switch (replyCode) {
                    case 125:
                    case 150:
                    case 154:
                        break;
                    default:
                        mapReplyToError();
                        closeDataConnection();
                        return null;
                }
                // In active mode the server connects only after it receives LIST, so the accept
                // has to come after the command.
                if (!passiveMode) {
                    if (!acceptDataConnection()) {
                        return null;
                    }
                }
                // The body is complete only when the server closes the data connection. The 226
                // that follows is read only after this side has closed its end.
                if (readDataBody()) {
                    closeDataConnection();
                    if (readReply()) {
                        if (replyCode == 226) {
                            fileList = new ArrayList<>(12);

                            // Parse response string.
                            Pattern regex = Pattern.compile(
                                    "([ld-])(.+)\\s+(\\d*)\\s+((?:\\w{3}[ ]{1,2}\\d{1,2}[ ]\\d{2}[:]\\d{2})|(?:\\w{3}[ ]{1,2}\\d{1,2}[ ]{1,2}\\d{4}))\\s+(.+)(?:\r\n|\n|\r)?");
                            // Groups: 1 entry type (l, d or -), 3 digit size, 4 date as "Mmm [d]d
                            // HH:mm" or "Mmm dd yyyy", 5 name. "-rw-r--r-- 1 u g 1234 Jan 05 12:30
                            // a.txt" gives size 1234 and name "a.txt". Lines that fail the pattern
                            // are skipped.
                            Matcher matcher = regex.matcher(listBuffer);
                            while (matcher.find()) {
                                // With the spec "*.*", directories and links are dropped and only
                                // entries of type "-" are kept.
                                if ("*.*".equals(fileSpec)) { // Return only normal files.
                                    if (!"-".equals(matcher.group(1))) {
                                        continue;
                                    }
                                }
                                // The pattern has five groups, so the last group is the name. Any
                                // path the server put before the name is stripped next.
                                String name = matcher.group(matcher.groupCount());
                                int slashIndex = name.lastIndexOf('/');
                                if (slashIndex != -1) {
                                    name = name.substring(slashIndex + 1); // Remove parent path.
                                }
                                if (".".equals(name) || "..".equals(name)) {
                                    continue;
                                }
                                // The entry reads its type, size and date from the same match.
                                fileList.add(new FtpFileEntry(matcher, parentPath, name));
                            }
                        } else {
                            mapReplyToError();
                        }
                    }
                } else {
                    closeDataConnection();
                }
            }
        }
        // Any step that set errorCode yields null, even if some entries were parsed.
        return errorCode != ErrorCode.NONE ? null : fileList;
    }

    @Override
    public boolean uploadFile(String localFile, String remoteFile, ProgressListener progressListener, boolean overwrite) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(localFile) || TextUtils.isEmpty(remoteFile)) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        File file = new File(localFile);
        if (!file.exists()) {
            errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        // fileExists runs only when overwrite is false. A true result stops the upload before any
        // data connection is opened.
        if (!overwrite) { // Check if the destination already exists.
            if (fileExists(remoteFile)) {
                errorCode = ErrorCode.FILE_OVERWRITE;
                return false;
            }
        }
        // Send "STOR" command.
        if (setTransferType('I') && openDataConnection() && sendCommand("STOR " + remoteFile)) {
            if (replyCode != 125 && replyCode != 150) {
                mapReplyToError();
            } else {
                if (!passiveMode) {
                    if (!acceptDataConnection()) {
                        return false;
                    }
                }
                FileInputStream input = null;
                try {
                    long totalWritten = 0;
                    input = new FileInputStream(file);
                    byte[] buffer = new byte[8 * 1024];
                    // Cancellation is checked before each chunk is written, so one chunk at most
                    // is sent after a cancel request.
                    for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                        if (isCancelled()) {
                            closeDataConnection();
                            // Closing the data connection ends the transfer on the server side,
                            // and its reply is read so it does not appear as the answer to the
                            // next command.
                            readReply(); // The final reply to the aborted transfer is consumed.
                            errorCode = ErrorCode.TRANSFER_ABORTED;
                            return false; // Transfer cancelled.
                        }
                        dataOutput.write(buffer, 0, count);
                        totalWritten += count;

                        if (progressListener != null) {
                            // The percent is bytes sent times 100 over the file length. For
                            // example, 4096 bytes of 10000 gives 409600 / 10000 = 40.
                            int percent = (int) (totalWritten * 100 / file.length());
                            progressListener.onProgress(percent);
                        }
                    }
                    dataOutput.flush();
                } catch (IOException ioex) {
                    this.errorCode = ErrorCode.DATA_UPLOAD;
                    ioex.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // Closed on every path, because in stream mode closing the connection is what marks the
        // end of the file, and the server sends its final reply only after that.
        closeDataConnection();
        // After a local failure the final reply is not read.
        if (errorCode != ErrorCode.NONE) {
            return false;
        }
        if (readReply()) {
            if (replyCode == 226) {
                long remoteSize = getFileSize(remoteFile); // Gets the size of remote file.
                if (errorCode != ErrorCode.NONE) {
                    return false;
                }
                if (file.length() == remoteSize) {
                    return true;
                }
                errorCode = ErrorCode.FILE_CORRUPTED; // Upload failed.
            } else {
                mapReplyToError();
            }
        }
        return false;
    }

    @Override
    public boolean downloadFile(String remoteFile, String localFile, ProgressListener progressListener, boolean overwrite) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(localFile) || TextUtils.isEmpty(remoteFile)) {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        // A failed SIZE leaves its mapped error, for example ACCESS_DENIED for 550.
        long fileSize = getFileSize(remoteFile);
        if (fileSize == -1) {
            return false;
        }
        File file = new File(localFile);
        File root = file.getParentFile();
        // Missing parent directories are created before the free space is checked. A remote size
        // larger than getUsableSpace stops the download before any transfer starts.
        if (root != null && !root.exists()) {
            root.mkdirs();
        }
        if (root != null) {
            if (fileSize > root.getUsableSpace()) {
                errorCode = ErrorCode.NOT_ENOUGH_SPACE;
                return false; // Not enough disk space available.
            }
        }
        if (!overwrite) {
            if (file.exists()) {
                errorCode = ErrorCode.FILE_OVERWRITE;
                return false; // A file with the same name exist, overwrite flag is not set.
            }
        }
        // An empty remote file is recreated locally without RETR or a data connection, and the
        // method returns true.
        if (fileSize == 0) { // Do not use control(data) connection.
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
                return true;
            } catch (IOException ioex) {
                errorCode = ErrorCode.DATA_DOWNLOAD;
                ioex.printStackTrace();
                return false;
            }
        }
        if (setTransferType('I') && openDataConnection() && sendCommand("RETR " + remoteFile)) {
            // As with STOR, 125 or 150 means the data is about to flow. Any other code is mapped
            // to an error and no data is read.
            if (replyCode == 125 || replyCode == 150) {
                // Okay so far, read the data.
                if (!passiveMode) {
                    if (!acceptDataConnection()) {
                        return false;
                    }
                }
                // The old file is deleted only here, after RETR was accepted. A rejected RETR
                // therefore leaves the existing file untouched.
                if (file.exists()) {
                    file.delete(); // Overwrite the file.
                }
                FileOutputStream fout = null;
                try {
                    file.createNewFile();
                    fout = new FileOutputStream(file);
                    long totalWritten = 0;
                    byte[] buffer = new byte[8 * 1024];
                    // The loop ends when read returns -1, which happens when the server closes the
                    // data connection at the end of the file.
                    for (int count = dataInput.read(buffer); count != -1; count = dataInput.read(buffer)) {
                        if (isCancelled()) {
                            closeDataConnection();
                            readReply(); // The final reply to the aborted transfer is consumed.
                            errorCode = ErrorCode.TRANSFER_ABORTED;
                            return false; // Transfer cancelled.
                        }
                        fout.write(buffer, 0, count);
                        totalWritten += count;

                        if (progressListener != null) {
                            // fileSize is above zero here because the zero case returned earlier.
                            // For example, 8192 of 16384 bytes gives 50.
                            int percentWritten = (int) (totalWritten * 100 / fileSize);
                            progressListener.onProgress(percentWritten);
                        }
                    }
                    fout.flush();
                } catch (IOException ioex) {
                    this.errorCode = ErrorCode.DATA_DOWNLOAD;
                    ioex.printStackTrace();
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                mapReplyToError();
            }
        }
        // Closed on every path, including after a failed read or an early accept failure, so no
        // data socket remains open into the next command.
        closeDataConnection();
        // A rejected RETR or a data connection that never opened has no final reply to wait for.
        if (errorCode != ErrorCode.NONE && errorCode != ErrorCode.DATA_DOWNLOAD) {
            return false;
        }
        // A 226 with a local length different from the SIZE result, for example 4096 written
        // against 5000 expected, is reported as FILE_CORRUPTED.
        if (readReply()) {
            if (replyCode != 226) {
                mapReplyToError();
            } else if (file.length() != fileSize) {
                errorCode = ErrorCode.FILE_CORRUPTED; // Download is corrupt.
                return false;
            }
        }
        return (errorCode == ErrorCode.NONE);
    }

    @Override
    public boolean deleteFile(String filePath) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(filePath)) {
            this.errorCode = ErrorCode.INVALID_PATH;
            return false;
        }
        if (sendCommand("DELE " + filePath)) {
            if (replyCode == 250) {
                return true;
            }
            mapReplyToError();
        }
        return false;
    }

    @Override
    public ArrayList<String> listNames(String parentPath) {
        this.errorCode = ErrorCode.NONE;
        this.exception = null;

        if (TextUtils.isEmpty(parentPath)) {
            this.errorCode = ErrorCode.INVALID_PATH;
            return null;
        }
        ArrayList<String> nameList = null;
        if (setTransferType('A') && openDataConnection()) {
            if (TextUtils.isEmpty(parentPath) ? sendCommand("NLST") : sendCommand("NLST " + parentPath)) {
                switch (replyCode) {
                    case 125:
                    case 150:
                    case 154:
                        break; // Okay so far, read the data.
                    default:
                        mapReplyToError();
                        closeDataConnection();
                        return null;
                }
                if (!passiveMode) {
                    if (!acceptDataConnection()) {
                        return null;
                    }
                }
                if (readDataBody()) {
                    closeDataConnection();
                    if (readReply()) {
                        if (replyCode == 226) {
                            nameList = new ArrayList<>(12);

                            // Because "." does not match line breaks, each match is one non-empty
                            // line. Empty lines produce no match, and the single group is the
                            // whole line.
                            Pattern regex = Pattern.compile("(.+)(?:\r\n|\n|\r)?");
                            Matcher matcher = regex.matcher(listBuffer);
                            while (matcher.find()) {
                                // Use last group, it can be subdirectory path/filename.ext.
                                String name = matcher.group(matcher.groupCount());
                                int slashIndex = name.lastIndexOf('/');
                                if (slashIndex != -1) {
                                    name = name.substring(slashIndex + 1); // Remove parent path.
                                }
                                if (".".equals(name) || "..".equals(name)) {
                                    continue;
                                }
                                nameList.add(name);
                            }
                        } else {
                            mapReplyToError();
                        }
                    }
                } else {
                    closeDataConnection();
                }
            }
        }
        return errorCode != ErrorCode.NONE ? null : nameList;
    }

    @Override
    public void logout() {
        if (controlOutput == null) {
            return;
        }
        try {
            String quit = "QUIT\r\n";
            controlOutput.write(toBytes(quit));
            controlOutput.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Sends "TYPE I" or "TYPE A", or adds a second parameter when an argument is given. Only reply
     * 200 counts as success.
     */
    private boolean setTransferTypeWith(char type, Object argument) {
        boolean sendOK = (argument == null) ?
                sendCommand("TYPE " + type) : sendCommand(String.format("TYPE %c %s", type, argument));

        if (sendOK) {
            if (replyCode == 200) {
                return true;
            }
            mapReplyToError();
        }
        return false;
    }

    private boolean setTransferType(char type) {
        return setTransferTypeWith(type, null);
    }

    /**
     * Prepares the data connection for the next transfer command. In passive mode it connects now
     * to the address from the 227 reply. In active mode it listens and tells the server where to
     * connect with PORT, and acceptDataConnection completes the connection later.
     */
    private boolean openDataConnection() {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (passiveMode) { // Requests server to listen on address.
            if (sendCommand("PASV")) {
                if (replyCode != 227) {
                    mapReplyToError();
                } else {
                    // The address sits between the first "(" and the last ")" of the reply text,
                    // as six comma-separated numbers: four for the host and two for the port.
                    int startPos = replyText.indexOf("(");
                    int endPos = replyText.lastIndexOf(")");
                    if (startPos == -1 || endPos == -1 || startPos >= endPos) {
                        errorCode = ErrorCode.INVALID_RESPONSE;
                        return false;
                    }
                    String addrPort = replyText.substring(startPos + 1, endPos);
                    String[] parts = addrPort.split(",");
                    if (parts.length != 6) {
                        errorCode = ErrorCode.INVALID_RESPONSE;
                        return false;
                    }
                    try {
                        String addr = StringUtils.join(parts, ".", 0, 4);
                        InetAddress inetAddr = InetAddress.getByName(addr);
                        // The port is the fifth number shifted left by 8, plus the sixth. The
                        // fields ",19,137" give 19 × 256 + 137 = 5001.
                        int port = (ConversionUtils.parseIntOrZero(parts[4]) << 8) + ConversionUtils.parseIntOrZero(parts[5]);
                        // A loopback address from the server is replaced with the address the
                        // control socket is connected to.
                        if (inetAddr.isLoopbackAddress()) { // If address is the loop back, use ctrl connection address.
                            inetAddr = controlSocket.getInetAddress(); // 127.0.0.1 or ::1 is not valid.
                        }
                        // Create data socket.
                        dataSocket = new Socket();
                        dataSocket.setSoTimeout(30 * 1000);
                        dataSocket.connect(new InetSocketAddress(inetAddr, port), 60 * 1000);
                        dataInput = dataSocket.getInputStream();
                        dataOutput = dataSocket.getOutputStream();
                        return true;
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        errorCode = ErrorCode.DATA_CONN_FAILURE;
                        exception = ioex;
                        closeDataConnection();
                    }
                }
            } else {
                closeDataConnection();
            }
        } else {
            try {
                // Create server socket with an available port.
                dataServer = new ServerSocket(0, 1);
                dataServer.setSoTimeout(30 * 1000); // Server is listening...
                // Ask peer to connect to server.
                InetAddress ipAddr = controlSocket.getLocalAddress();
                int localPort = dataServer.getLocalPort();
                String ipStr = ipAddr.getHostAddress().replace('.', ',');
                // A local port of 5001 is sent as "19,137", because 5001 >> 8 is 19 and 5001 &
                // 0xFF is 137. The dots of an IPv4 address become commas.
                String addrPort = String.format(Locale.US, "%s,%d,%d", ipStr, localPort >> 8, localPort & 0xFF);
                if (sendCommand("PORT " + addrPort)) {
                    if (replyCode == 200) {
                        return true;
                    }
                    mapReplyToError();
                    closeDataConnection();
                } else {
                    closeDataConnection();
                }
            } catch (IOException ioex) {
                ioex.printStackTrace();
                this.errorCode = ErrorCode.DATA_CONN_FAILURE;
                exception = ioex;
                closeDataConnection();
            }
        }
        return false;
    }

    private boolean acceptDataConnection() {
        // Used only in active mode, after the transfer command. It blocks until the server
        // connects or the 30 second timeout raises an exception, which is reported as
        // DATA_CONN_FAILURE.
        errorCode = ErrorCode.NONE;
        exception = null;

        // Accept an incoming connection.
        if (dataServer == null) {
            errorCode = ErrorCode.DATA_CONN_FAILURE;
            return false;
        }
        try {
            // Wait for a connection.
            dataSocket = dataServer.accept();
            if (dataSocket == null) {
                throw new IOException("Accept returned null");
            }
            dataInput = dataSocket.getInputStream();
            dataOutput = dataSocket.getOutputStream();
            return true; // Connected.
        } catch (IOException ioex) {
            ioex.printStackTrace();
            errorCode = ErrorCode.DATA_CONN_FAILURE;
            exception = ioex;
            closeDataConnection(); // Close data connection.
        }
        return false;
    }

    /**
     * Closes each part on its own and nulls it in finally, so one failing close does not keep the
     * others open and repeated calls do nothing.
     */
    private void closeDataConnection() {
        if (dataOutput != null) {
            try {
                dataOutput.close();
            } catch (IOException ignored) {
            } finally {
                dataOutput = null;
            }
        }
        if (dataInput != null) {
            try {
                dataInput.close();
            } catch (IOException ignored) {
            } finally {
                dataInput = null;
            }
        }
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (IOException ignored) {
            } finally {
                dataSocket = null;
            }
        }
        if (dataServer != null) { // Close server if in PORT mode.
            try {
                dataServer.close();
            } catch (IOException ignored) {
            } finally {
                dataServer = null;
            }
        }
    }

    /**
     * Encodes with the current encoding. An unknown charset throws UnsupportedEncodingException,
     * which writeCommand catches as an IOException and reports as COMMAND_FAILURE.
     */
    private byte[] toBytes(String str) throws UnsupportedEncodingException {
        if (str == null) {
            throw new IllegalArgumentException("Data is null");
        }
        return str.getBytes(encoding);
    }

    private String decodeBytes(byte[] data, int offset, int length)
            throws UnsupportedEncodingException {
        return new String(data, offset, length, encoding);
    }

    /**
     * Reads the whole data stream into listBuffer until the server closes it, rewriting CR, LF and
     * CRLF line ends as "\n". Closing the reader also closes dataInput. With no data stream it
     * returns false without setting an error.
     */
    private boolean readDataBody() {
        errorCode = ErrorCode.NONE;
        exception = null;

        listBuffer.setLength(0);
        InputStream inBuf = dataInput;
        if (inBuf == null) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inBuf, encoding));
            String line;
            while ((line = reader.readLine()) != null) {
                listBuffer.append(line).append('\n');
            }
            return true;
        } catch (UnsupportedEncodingException uee) { // Encoding not supported.
            uee.printStackTrace();
            errorCode = ErrorCode.UNKNOWN;
            exception = uee;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            errorCode = ErrorCode.RESPONSE_FAILURE;
            exception = ioex;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Gathers one complete reply. Example: one read returns "150 Opening\r\n226 Done\r\n". The
     * code is 150, "150 " is found at 0 and its line ends at index 11, so replyText becomes the
     * first line. "226 Done\r\n" is kept in pendingReply and becomes the next reply without
     * touching the socket. For "230-Hi\r\n230 OK\r\n" the search finds the second line.
     */
    private boolean readReply() {
        errorCode = ErrorCode.NONE;
        exception = null;

        replyCode = 0;
        replyText.setLength(0);
        if (controlInput == null) {
            return false;
        }
        // Text left over from the previous read starts this reply and is checked before reading.
        boolean carried = pendingReply.length() > 0;
        replyText.append(pendingReply);
        pendingReply.setLength(0);
        // Keep reading until the final reply line ("code ") has arrived.
        while (true) {
            int count;
            try {
                do {
                    // On the first pass with carried text, count is 0 and the socket is not read,
                    // so a reply already complete in pendingReply is returned without blocking.
                    count = carried ? 0 : controlInput.read(readBuffer);
                    if (count > 0) {
                        String reply = decodeBytes(readBuffer, 0, count);
                        replyText.append(reply);
                    }
                } while (count == readBuffer.length);
                carried = false;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                errorCode = ErrorCode.RESPONSE_FAILURE;
                exception = ioex;
                return false;
            }

            // At least four characters are needed before the three-digit code can be read. Until
            // the final line arrives, the outer loop keeps reading.
            if (replyText.length() > 3) {
                replyCode = ConversionUtils.parseIntOrDefault(replyText.substring(0, 3), 0);
                // The search covers the whole accumulated text, not just the last line, so "code "
                // anywhere in it ends the reply once its line is complete. Text after that line is
                // kept for the next reply.
                int codePos = replyText.indexOf(replyCode + " ");
                int lineEnd = (codePos > -1) ? replyText.indexOf("\n", codePos) : -1;
                if (lineEnd > -1) {
                    pendingReply.append(replyText, lineEnd + 1, replyText.length());
                    replyText.setLength(lineEnd + 1);
                    return true;
                }
            }
            if (count == -1) { // Connection closed before the reply was complete.
                errorCode = ErrorCode.RESPONSE_FAILURE;
                return false;
            }
        }
    }

    /**
     * Sends a command and waits for its reply, so replyCode always reflects this command when it
     * returns true.
     */
    private boolean sendCommand(String commandText) {
        return writeCommand(commandText, true);
    }

    /**
     * Returns false with errorCode still NONE when there is no usable control stream. Callers then
     * skip their reply checks.
     */
    private boolean writeCommand(String commandText, boolean readReply) {
        errorCode = ErrorCode.NONE;
        exception = null;

        if (TextUtils.isEmpty(commandText)) {
            errorCode = ErrorCode.INVALID_COMMAND;
            return false;
        }
        if (controlSocket == null || controlOutput == null || controlSocket.isOutputShutdown()) {
            return false;
        }
        try {
            controlOutput.write(toBytes(commandText + "\r\n"));
            controlOutput.flush();
        } catch (IOException ioex) {
            ioex.printStackTrace();
            errorCode = ErrorCode.COMMAND_FAILURE;
            exception = ioex;
        }
        if (errorCode != ErrorCode.NONE) {
            return false;
        }
        // When readReply is false, the result is true right after the write, without waiting for a
        // reply.
        return !readReply || readReply();
    }

    /**
     * Turns the last replyCode into an ErrorCode. Several codes share one value, for example 500,
     * 502 and 504 all give INVALID_COMMAND. Any code not listed, such as 535, gives UNKNOWN.
     */
    private void mapReplyToError() {
        switch (replyCode) {
            case 421: // Service not available, closing control connection.
                errorCode = ErrorCode.SERVICE_UNAVAILABLE;
                break;
            case 425:
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                break;
            case 450:
                errorCode = ErrorCode.ACCESS_DENIED;
                break;
            case 451:
                errorCode = ErrorCode.DATA_CONN_FAILURE;
                break;
            case 452:
                errorCode = ErrorCode.NOT_ENOUGH_SPACE;
                break;
            case 500:
                errorCode = ErrorCode.INVALID_COMMAND;
                break;
            case 501:
                errorCode = ErrorCode.INVALID_PARAMETER;
                break;
            case 502:
                errorCode = ErrorCode.INVALID_COMMAND;
                break;
            case 503:
                errorCode = ErrorCode.INVALID_COMMAND_SEQ;
                break;
            case 504:
                errorCode = ErrorCode.INVALID_COMMAND;
                break;
            case 530:
                errorCode = ErrorCode.NOT_LOGGED_IN;
                break;
            case 532:
                errorCode = ErrorCode.NEED_ACCOUNT;
                break;
            case 550: // Requested action not taken. File unavailable.
                errorCode = ErrorCode.ACCESS_DENIED;
                break;
            case 426:
                errorCode = ErrorCode.TRANSFER_ABORTED;
                break;
            case 552:
                errorCode = ErrorCode.NOT_ENOUGH_SPACE;
                break;
            case 553:
                errorCode = ErrorCode.INVALID_PARAMETER;
                break;
            default:
                errorCode = ErrorCode.UNKNOWN;
                break;
        }
    }

    /**
     * One entry parsed from a LIST line. The path is the parent joined with the name, and the size
     * is -1 when no size digits were matched.
     */
    private static final class FtpFileEntry implements RemoteFile {
        private File file;
        private long size = -1;
        private Date modified;

        public FtpFileEntry(Matcher matcher, String parentPath, String name) {
            if (matcher == null) {
                throw new IllegalArgumentException("Matcher is null");
            }
            if (parentPath == null) {
                throw new IllegalArgumentException("Parent is null");
            }
            if (name == null) {
                throw new IllegalArgumentException("Name is null");
            }
            int groupCount = matcher.groupCount();
            String type = matcher.group(1);
            // With the five-group listing pattern, the date is group 4 and the size is group 3.
            String dateStr = (groupCount > 2) ? matcher.group(groupCount - 1) : null;
            String szStr = (groupCount > 3) ? matcher.group(groupCount - 2) : null;
            file = new File(parentPath, name);
            boolean isDir = "d".equalsIgnoreCase(type);
            boolean isFile = "-".equals(type);
            size = ConversionUtils.parseLongOrDefault(szStr, -1);

            // Parse file date and time.
            final String[] formats = {
                    "MMM dd HH:mm",
                    "MMM dd  yyyy",
                    "MMM dd yyyy"
            };
            // Formats are tried in the order listed, covering a time without a year and a year
            // with one or two spaces before it. Text that no format matches leaves modified null.
            modified = DateFormats.parseDate(dateStr, formats);
            if (modified != null) { // No year. Assume current year.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                calendar.setTime(modified);
                // A parsed year of 1970 is replaced with the current year, which gives entries in
                // the time-only format a year.
                if (calendar.get(Calendar.YEAR) == 1970) {
                    calendar.set(Calendar.YEAR, year);
                    modified = calendar.getTime();
                }
            }
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public long getLastModified() {
            // Returns 0 when the date could not be parsed.
            return modified != null ? modified.getTime() : 0;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public long length() {
            // Returns -1 when the listing line had no size digits or they did not parse.
            return size;
        }
    }
}
