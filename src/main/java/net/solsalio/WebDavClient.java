/*
 * Talks to a file server over plain HTTP, where every request is a POST whose "Action" header
 * names the operation (HEAD, PUT, DELETE or GET) and whose URL carries the remote path and
 * optional query parameters. Each public operation resets errorCode and exception, builds a
 * request with openConnection, and treats only status 200 as success, leaving other statuses to
 * handleResponseCode. Each then releases the shared connection field through closeConnection in a
 * finally block, so requests on one instance run one at a time. connect must run first: it sets
 * the Basic authorization sent by later requests and sets the logged-in flag behind isConnected.
 * Directory listings arrive as tab-separated text lines that are turned into names or RemoteEntry
 * objects.
 */
package net.solsalio;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.ConversionUtils;
import app.util.DateFormats;
import net.HostChecks;
import net.NetworkUtils;
import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

final class WebDavClient extends ExchangeClient {

  /**
   * Built from one listing line whose fields are path, type flag, size and modification time in
   * that order; the line must have at least four fields or reading them throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final class RemoteEntry implements RemoteFile {

    private File file;
    private long size = -1;
    private Date modified;

    public RemoteEntry(String[] tokens, String parentPath, String name) {
      if (tokens == null)
        throw new IllegalArgumentException("Tokens is null");
      if (parentPath == null)
        throw new IllegalArgumentException("Parent is null");
      if (name == null)
        throw new IllegalArgumentException("Name is null");

      // Joins parent path and name, so parent "docs" and name "a.txt" give a getPath of
      // "docs/a.txt".
      file = new File(parentPath, name);

      boolean directory = "D".equalsIgnoreCase(tokens[1]);
      boolean regular = "F".equalsIgnoreCase(tokens[1]);

      // A size field that does not parse as a number leaves the length at -1.
      size = ConversionUtils.parseLongOrDefault(tokens[2], -1);
      // The time must match "yyyy-MM-dd HH:mm:ss"; the returned value is stored as is and may be
      // null.
      modified = DateFormats.parseDate(tokens[3], new String[] { "yyyy-MM-dd HH:mm:ss" });
    }

    @Override
    public String getPath() {
      return file.getPath();
    }

    @Override
    public long getLastModified() {
      // A missing or unparsable modification time is reported as 0.
      return modified != null ? modified.getTime() : 0;
    }

    @Override
    public String getName() {
      return file.getName();
    }

    @Override
    public long length() {
      return size;
    }
  }

  /**
   * Basic authorization header value; set by connect, cleared after a failed connection test or on
   * disconnect, and added to a request only while non-null.
   */
  private String authorization;
  /**
   * "host:port" computed once in the constructor, so later changes to host or port are not picked
   * up.
   */
  private String authority;
  private OkHttpClient client;
  /**
   * The one connection in use; each operation assigns it and closeConnection clears it when the
   * operation ends.
   */
  private OkHttpURLConnection connection;
  private boolean loggedIn;

  /**
   * Constructs a client for the specified settings.
   *
   * @param settings
   *          the connection settings
   */
  public WebDavClient(ServerSettings settings) {
    super(settings);

    // Connect timeout 60 s and read timeout 30 s; an expired timeout surfaces as
    // SocketTimeoutException, which the operations map to RESPONSE_FAILURE. The response cache is
    // disabled.
    client = new OkHttpClient.Builder().connectTimeout(60000, TimeUnit.MILLISECONDS).readTimeout(30000, TimeUnit.MILLISECONDS)
        .cache(null).build();
    authority = buildAuthority();
  }

  @Override
  public boolean sendOption(String name, Object value) {
    // No options are supported, so every name and value is refused.
    return false;
  }

  /**
   * For host "fe80::1" and port 8080 this gives "[fe80::1]:8080"; other hosts are percent-encoded
   * with Uri.encode, giving for example "example.org:80". A null host yields null.
   */
  private String buildAuthority() {
    if (host == null)
      return null;
    // The extra 16 characters leave room for brackets, the colon and the port digits.
    int sz = host.length() + 16;
    StringBuilder sb = new StringBuilder(sz);
    if (HostChecks.isIpv6Literal(host)) {
      sb.append('[');
      sb.append(host);
      sb.append(']');
    } else {
      sb.append(Uri.encode(host));
    }
    return sb.append(':').append(port).toString();
  }

  /**
   * Sends the HEAD action with no path and accepts 200 or 420. Other statuses go through
   * handleResponseCode, so a 401 leaves NOT_LOGGED_IN for connect to inspect. A code of -1 means
   * the reply was not valid HTTP.
   */
  private boolean testConnection() {
    errorCode = ErrorCode.NONE;

    try {
      int resCode;

      connection = openConnection("HEAD", null, null);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK && resCode != 420) {
          handleResponseCode(resCode);
          return false;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return false;
      }
    } catch (UnknownHostException uhe) {
      uhe.printStackTrace();
      errorCode = ErrorCode.HOST_UNKNOWN;
      exception = uhe;
      return false;
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.HOST_UNREACHABLE;
      exception = ioe;
      return false;
    } finally {
      closeConnection();
    }

    return true;
  }

  /**
   * Can be called repeatedly; clearing the field lets the next operation open a fresh connection.
   */
  private void closeConnection() {
    if (connection == null)
      return;
    connection.disconnect();
    connection = null;
  }

  @Override
  public boolean connect() {
    // Only the reset of the cancel flag is done under the lock.
    synchronized (this) {
      cancelled = false;
    }
    loggedIn = false;
    // Computed before the test so the HEAD request already carries the credentials.
    authorization = NetworkUtils.basicAuth(user, password);
    if (!testConnection()) {
      authorization = null;

      // On a 401 the credentials are dropped but the client still counts as logged in and returns
      // true, so later requests go out without an Authorization header; any other failure returns
      // false.
      if (errorCode == ErrorCode.NOT_LOGGED_IN) {
        loggedIn = true;
      } else {
        return false;
      }
    } else {
      loggedIn = true;
    }
    return true;
  }

  @Override
  public boolean makeDirectory(String fileName) {
    errorCode = ErrorCode.NONE;
    exception = null;

    if (TextUtils.isEmpty(fileName)) {
      errorCode = ErrorCode.INVALID_PATH;
      return false;
    }

    // A trailing slash marks the name as a directory, so "photos" is sent as "photos/" with the
    // PUT action.
    if (!fileName.endsWith("/"))
      fileName += "/";

    try {
      int resCode;

      connection = openConnection("PUT", fileName, null);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK) {
          handleResponseCode(resCode);
          return false;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return false;
      }
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.COMMAND_FAILURE;
      exception = ioe;
      return false;
    } finally {
      closeConnection();
    }

    return true;
  }

  @Override
  public void logout() {
  }

  @Override
  public void disconnect() {
    // Only a logged-in client clears its connection reference, credentials and login flag.
    if (!isConnected())
      return;

    connection = null;
    authorization = null;
    loggedIn = false;
  }

  @Override
  public boolean deleteFile(String fileName) {
    errorCode = ErrorCode.NONE;
    exception = null;

    if (TextUtils.isEmpty(fileName)) {
      errorCode = ErrorCode.INVALID_PATH;
      return false;
    }

    try {
      int resCode;

      // The DELETE action succeeds only on status 200.
      connection = openConnection("DELETE", fileName, null);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK) {
          handleResponseCode(resCode);
          return false;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return false;
      }
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.COMMAND_FAILURE;
      exception = ioe;
      return false;
    } finally {
      closeConnection();
    }

    return true;
  }

  @Override
  public void setEncoding(String dir) {
  }

  @Override
  public boolean isConnected() {
    return loggedIn;
  }

  @Override
  public boolean login() {
    // Makes no request; true while connect left credentials in place, false after the 401 fallback
    // or after disconnect.
    return authorization != null;
  }

  @Override
  public long getFileSize(String remoteFile) {
    errorCode = ErrorCode.NONE;
    exception = null;

    if (TextUtils.isEmpty(remoteFile)) {
      errorCode = ErrorCode.INVALID_PATH;
      return -1;
    }

    int size = -1;

    try {
      int resCode;

      // A HEAD request with the path; the size is read from Content-Length afterwards.
      connection = openConnection("HEAD", remoteFile, null);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK) {
          handleResponseCode(resCode);
          return -1;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return -1;
      }

      // getContentLength returns -1 when the header is absent or its value does not fit in an int,
      // so -1 is also returned here.
      size = connection.getContentLength();

    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return -1;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.COMMAND_FAILURE;
      exception = ioe;
      return -1;
    } finally {
      closeConnection();
    }

    return size;
  }

  @Override
  public ArrayList<String> listNames(String remotePath) {
    errorCode = ErrorCode.NONE;
    BufferedReader reader = null;
    ArrayList<String> dirs = null;
    exception = null;

    if (TextUtils.isEmpty(remotePath)) {
      errorCode = ErrorCode.INVALID_PATH;
      return null;
    } else if (!remotePath.endsWith("/")) {
      final int idx = remotePath.lastIndexOf('/');
      remotePath = idx != -1 ? remotePath.substring(0, idx) : "";
    }

    try {
      int resCode;

      // Lists with filter "*.*"; directory lines are also skipped below.
      HashMap<String, String> params = new HashMap<String, String>(1);
      params.put("filter", "*.*");
      connection = openConnection("GET", remotePath, params);
      connection.setDoInput(true);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode == HttpURLConnection.HTTP_OK) {
          dirs = new ArrayList<String>(12);
        } else {
          handleResponseCode(resCode);
          return null;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return null;
      }

      // The Content-Encoding header value is used as the charset name; a name Java does not
      // support throws an IOException and the empty list is returned.
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), connection.getContentEncoding() != null ? connection.getContentEncoding() : "UTF-8"));
      for (String line; (line = reader.readLine()) != null;) {
        if (line.length() == 0)
          continue;
        // Limit -1 keeps trailing empty fields so field positions stay fixed; each non-empty line
        // needs at least a second field for the type flag.
        final String[] tokens = line.split("\t", -1);

        // Skip directories
        final boolean dir = "D".equalsIgnoreCase(tokens[1]);
        if (dir)
          continue;

        // We care only about the file name
        String file = tokens[0];
        // Keeps only the last path segment, so "docs/a.txt" gives "a.txt".
        final int idx = file.lastIndexOf('/');
        if (idx != -1)
          file = file.substring(idx + 1);

        if (".".equals(file) || "..".equals(file))
          continue;

        dirs.add(file);
      }
    } catch (SocketTimeoutException ste) {
      // A failure while reading keeps the names read so far
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.COMMAND_FAILURE;
      exception = ioe;
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException ioe) {}
      closeConnection();
    }

    // Null after any failure before status 200; otherwise the list, which may be partial after a
    // read error.
    return dirs;
  }

  /**
   * Same request and parsing as listNames, but the caller's filter is sent as given (none when
   * null) and each line becomes a RemoteEntry.
   */
  @Override
  public ArrayList<RemoteFile> listFiles(String remotePath, String filter) {
    errorCode = ErrorCode.NONE;
    BufferedReader reader = null;
    ArrayList<RemoteFile> dirs = null;
    exception = null;

    if (TextUtils.isEmpty(remotePath)) {
      errorCode = ErrorCode.INVALID_PATH;
      return null;
    } else if (!remotePath.endsWith("/")) {
      final int idx = remotePath.lastIndexOf('/');
      remotePath = idx != -1 ? remotePath.substring(0, idx) : "";
    }

    try {
      int resCode;

      HashMap<String, String> params = null;
      if (filter != null) {
        params = new HashMap<String, String>(1);
        params.put("filter", filter);
      }
      connection = openConnection("GET", remotePath, params);
      connection.setDoInput(true);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode == HttpURLConnection.HTTP_OK) {
          dirs = new ArrayList<RemoteFile>(12);
        } else {
          handleResponseCode(resCode);
          return null;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return null;
      }

      reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), connection.getContentEncoding() != null ? connection.getContentEncoding() : "UTF-8"));
      for (String line; (line = reader.readLine()) != null;) {
        if (line.length() == 0)
          continue;
        final String[] tokens = line.split("\t", -1);

        // Skip directories when everything is listed
        final boolean dir = "D".equalsIgnoreCase(tokens[1]);
        // With any other filter, directory lines are kept as entries.
        if (dir && "*.*".equals(filter))
          continue;

        // We care only about the file name
        String file = tokens[0];
        final int idx = file.lastIndexOf('/');
        if (idx != -1)
          file = file.substring(idx + 1);

        if (".".equals(file) || "..".equals(file))
          continue;

        // Entries are rooted at the trimmed path, so listing "docs/a.txt" gives entries with paths
        // under "docs".
        dirs.add(new RemoteEntry(tokens, remotePath, file));
      }
    } catch (SocketTimeoutException ste) {
      // A failure while reading keeps the entries read so far
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.COMMAND_FAILURE;
      exception = ioe;
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException ioe) {}
      closeConnection();
    }

    return dirs;
  }

  @Override
  public boolean downloadFile(String remoteFile, String localFile, ProgressListener listener, boolean overwriteExisting) {
    // Checks the local target, requests the file, compares Content-Length with the usable space,
    // and only then creates or truncates the local file and copies in 8 KB chunks.
    errorCode = ErrorCode.NONE;
    InputStream istream = null;
    OutputStream ostream = null;
    long totalCount;
    boolean rc = true;
    exception = null;

    if (TextUtils.isEmpty(remoteFile) || TextUtils.isEmpty(localFile)) {
      errorCode = ErrorCode.INVALID_PATH;
      return false;
    }

    // Local file
    File file = new File(localFile);

    // Prevent overwriting
    if (!overwriteExisting && file.exists()) {
      errorCode = ErrorCode.FILE_OVERWRITE;
      return false;
    }

    // Make sure target directory exists
    final File parent = file.getParentFile();
    // Missing parent directories are created before any request, even if the download then fails.
    if (parent != null && !parent.exists())
      parent.mkdirs();

    try {
      int resCode;

      // First, query transfer size
      connection = openConnection("GET", remoteFile, null);
      connection.setDoInput(true);
      resCode = connection.getResponseCode();

      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK) {
          handleResponseCode(resCode);
          return false;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return false;
      }

      // -1 when the length is unknown; then the space check passes, progress is not reported and
      // the result ignores the byte count.
      totalCount = connection.getContentLength();

      // Prepare for transfer
      if (parent != null) {
        final long usableSpace = parent.getUsableSpace();
        // For example 5,000,000 bytes announced against 4,000,000 usable fails here, before the
        // local file is opened, so an existing file is left intact.
        if (totalCount > usableSpace) {
          errorCode = ErrorCode.NOT_ENOUGH_SPACE;
          return false;
        }
      }

      istream = connection.getInputStream();
      // Opened only after status 200 and the space check, so an existing file is truncated only
      // when the transfer can begin.
      ostream = new FileOutputStream(file);

      // Do transfer
      final byte[] buffer = new byte[8192];
      long transferedCount = 0;
      for (int count = istream.read(buffer); count != -1; count = istream.read(buffer)) {
        // Checked before each chunk; on cancel the partly written file stays on disk.
        if (isCancelled()) {
          errorCode = ErrorCode.TRANSFER_ABORTED;
          return false;
        }
        ostream.write(buffer, 0, count);
        transferedCount += count;
        // 4096 of 16384 bytes reports 25; the 100L factor keeps the product in long range.
        if (listener != null && totalCount > 0)
          listener.onProgress((int) (100L * transferedCount / totalCount));
      }

      // With a known length the byte count must match exactly; a short body returns false while
      // errorCode stays NONE.
      rc = totalCount < 0 || transferedCount == totalCount;
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.DATA_DOWNLOAD;
      exception = ioe;
      return false;
    } finally {
      if (ostream != null)
        try {
          ostream.close();
        } catch (IOException e2) {}
      if (istream != null)
        try {
          istream.close();
        } catch (IOException e2) {}
      closeConnection();
    }

    return rc;
  }

  @Override
  public boolean uploadFile(String localFile, String remoteFile, ProgressListener listener, boolean overwriteExisting) {
    // Checks both paths and the local file, optionally asks the base class whether the remote file
    // exists, streams the file with the PUT action, and reads the status only after the body is
    // sent.
    errorCode = ErrorCode.NONE;
    FileInputStream istream = null;
    OutputStream ostream = null;
    long totalCount;
    boolean rc = true;
    exception = null;

    if (TextUtils.isEmpty(localFile) || TextUtils.isEmpty(remoteFile)) {
      errorCode = ErrorCode.INVALID_PATH;
      return false;
    }

    // Local file
    File file = new File(localFile);
    if (!file.exists()) {
      errorCode = ErrorCode.INVALID_PATH;
      return false;
    }

    // Server file
    if (!overwriteExisting && fileExists(remoteFile)) {
      errorCode = ErrorCode.FILE_OVERWRITE;
      return false;
    }

    //--- Prepare for transfer

    totalCount = file.length();

    try {
      connection = openConnection("PUT", remoteFile, null);
      connection.setDoOutput(true);
      // Declares the file size as Content-Length and streams the body without buffering it in
      // memory; writing a different number of bytes raises an IOException, which maps to
      // DATA_UPLOAD.
      connection.setFixedLengthStreamingMode(totalCount);
      connection.setRequestProperty("Content-Type", "application/octet-stream");

      istream = new FileInputStream(file);
      ostream = connection.getOutputStream();

      // Do transfer
      final byte[] buffer = new byte[8192];
      long transferedCount = 0;
      for (int count = istream.read(buffer); count != -1; count = istream.read(buffer)) {
        if (isCancelled()) {
          errorCode = ErrorCode.TRANSFER_ABORTED;
          return false;
        }
        ostream.write(buffer, 0, count);
        transferedCount += count;
        // Same percentage formula as in downloadFile, using the local file size.
        if (listener != null)
          listener.onProgress((int) (100L * transferedCount / totalCount));
      }

      ostream.flush();

      // Finish transfer and check result
      int resCode = connection.getResponseCode();
      if (resCode != -1) {
        if (resCode != HttpURLConnection.HTTP_OK) {
          handleResponseCode(resCode);
          return false;
        }
      } else {
        errorCode = ErrorCode.INVALID_RESPONSE;
        return false;
      }

      rc = transferedCount == totalCount;
    } catch (SocketTimeoutException ste) {
      ste.printStackTrace();
      errorCode = ErrorCode.RESPONSE_FAILURE;
      exception = ste;
      return false;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      errorCode = ErrorCode.DATA_UPLOAD;
      exception = ioe;
      return false;
    } finally {
      if (ostream != null)
        try {
          ostream.close();
        } catch (IOException e2) {}
      if (istream != null)
        try {
          istream.close();
        } catch (IOException e2) {}
      closeConnection();
    }

    return rc;
  }

  /**
   * Builds the request without connecting; the network exchange starts with getResponseCode or
   * getOutputStream. The method is always POST, and action goes in the "Action" header.
   */
  private OkHttpURLConnection openConnection(String action, String path, HashMap<String, String> params) throws MalformedURLException,
      ProtocolException {
    Uri.Builder builder = new Uri.Builder().scheme("http").encodedAuthority(authority);
    if (path != null)
      builder.appendPath(path);
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet())
        builder.appendQueryParameter(entry.getKey(), entry.getValue());
    }

    URL url = new URL(builder.toString());
    OkHttpURLConnection conn = new OkHttpURLConnection(url, client);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Action", action);
    if (authorization != null)
      conn.setRequestProperty("Authorization", authorization);
    // These headers, together with the disabled client cache, ask that no response be cached along
    // the way.
    conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
    conn.setRequestProperty("Pragma", "no-cache");

    return conn;
  }

  /**
   * Maps a non-success HTTP status to an error code: 401, 403 and 404 map to login, access and
   * path errors, 420 to COMMAND_FAILURE, and anything else, such as 500, to UNKNOWN.
   */
  private void handleResponseCode(int resCode) {
    switch (resCode) {
    case 401:
      errorCode = ErrorCode.NOT_LOGGED_IN;
      break;
    case 403:
      errorCode = ErrorCode.ACCESS_DENIED;
      break;
    case 404:
      errorCode = ErrorCode.INVALID_PATH;
      break;
    case 420:
      errorCode = ErrorCode.COMMAND_FAILURE;
      break;
    default:
      errorCode = ErrorCode.UNKNOWN;
      break;
    }
  }
}
