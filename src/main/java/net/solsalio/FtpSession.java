package net.solsalio;

import android.text.TextUtils;

import app.util.ConversionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import o.a.a.a.g.m_2;

/**
 * FTP client. Each operation first resets errorCode and exception and then records any failure in
 * them, so callers must read them right after the call that failed.
 */
final class FtpSession extends ExchangeClient {
	private boolean secureData;

	private o.a.a.a.g.c_2 client;

	private static final class LenientParserFactory extends o.a.a.a.g.n.c_2 {
		public LenientParserFactory() {
			super();
		}

		// falls back to the no-argument parser when no parser matches the key
		@Override
		public o.a.a.a.g.h_2 a(String key) {
			try {
				return super.a(key);
			} catch (o.a.a.a.g.n.m_2 e) {
				return a();
			}
		}
	}

	private static final class FtpFileEntry implements RemoteFile {
		private o.a.a.a.g.g_2 file;
		private File localFile;

		/**
		 * The reported path joins the parent with the same value getName returns, e.g. parent
		 * "/in" and "a.xml" give "/in/a.xml".
		 */
		public FtpFileEntry(o.a.a.a.g.g_2 entry, String parent) {
			if (entry == null)
				throw new IllegalArgumentException("File is null");
			if (parent == null)
				throw new IllegalArgumentException("Parent is null");

			file = entry;
			localFile = new File(parent, entry.a());
		}

		@Override
		public String getPath() {
			return localFile.getPath();
		}

		@Override
		public long getTimestamp() {
			Calendar timestamp = file.d();

			// A timestamp of 0 means the listing gave no time.
			return timestamp != null
				? timestamp.getTimeInMillis()
				: 0;
		}

		@Override
		public String getName() {
			return file.a();
		}

		@Override
		public long length() {
			return file.c();
		}
	}

	public FtpSession(ServerSettings settings) {
		super(settings);

		this.secureData = settings.passive;

		client = new o.a.a.a.g.c_2();
		client.a(Proxy.NO_PROXY);
		client.e(30000);
		client.a(60000);
		client.b(true);
		client.c(false);
		client.a(new LenientParserFactory());
	}

	@Override
	public boolean setOption(String name, Object value) {
		errorCode = ErrorCode.NONE;
		exception = null;
		// Stays 0 if the command throws, so the method then returns false.
		int code = 0;

		try {
			if (value == null)
				code = client.f("OPTS " + name);
			else
				code = client.f(String.format("OPTS %s %s", name, value));
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		// Only reply 200 counts as success.
		return code == 200;
	}

	@Override
	public boolean isConnected() {
		if (login())
			return true;

		errorCode = ErrorCode.NONE;
		exception = null;

		try {
			client.a(host, port);

			int reply = client.l();
			if (!m_2.a(reply)) {
				setErrorFromReply(reply);
				disconnect();
				return false;
			}

			client.a(true);
			client.c(30000);

			if (secureData) {
				client.w();
			} else {
				client.v();
			}
		} catch (IOException e) {
			// UnknownHostException means the name did not resolve; every other IOException is
			// reported as an unreachable host.
			if (e instanceof UnknownHostException)
				errorCode = ErrorCode.HOST_UNKNOWN;
			else
				errorCode = ErrorCode.HOST_UNREACHABLE;

			e.printStackTrace();
			disconnect();
			return false;
		}

		return true;
	}

	@Override
	public void disconnect() {
		if (!login())
			return;

		try {
			client.b();
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}
	}

	@Override
	public ArrayList<String> listNames(String path) {
		errorCode = ErrorCode.NONE;
		exception = null;

		// A null or empty path is rejected before any network call.
		if (TextUtils.isEmpty(path)) {
			errorCode = ErrorCode.INVALID_PATH;
			return null;
		}

		String[] files = null;

		try {
			files = client.p(path);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		if (files == null) {
			return null;
		}

		ArrayList<String> entries = new ArrayList<String>(files.length);

		for (String f : files) {
			// Keeps only the text after the last '/', e.g. "in/orders.xml" becomes "orders.xml".
			int delimPos = f.lastIndexOf('/');
			if (delimPos != -1) {
				f = f.substring(delimPos + 1);
			}

			if (".".equals(f) || "..".equals(f)) {
				continue;
			}

			entries.add(f);
		}

		return entries;
	}

	@Override
	public boolean changeDirectory(String path) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(path)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		try {
			if (!client.l(path)) {

				int reply = client.l();
				setErrorFromReply(reply);

				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;

			return false;
		}

		return true;
	}

	@Override
	public void makeDirectory(String path) {
		client.g(path);
	}

	@Override
	public boolean login() {
		return client != null
			   && client.f();
	}

	@Override
	public boolean logout() {
		errorCode = ErrorCode.NONE;
		exception = null;

		try {
			String username = user != null
				? user
				: "anonymous";
			String pwd = password != null
				? password
				: "anonymous@anonymous.net";

			// Without stored credentials this logs in anonymously.
			if (!client.a(username, pwd, username)
				|| !client.f(2)
				)
			{
				setErrorFromReply(client.l());

				abort();

				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;

			return false;
		}

		return true;
	}

	@Override
	public void abort() {
		if (!login())
			return;

		try {
			client.A();
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}
	}

	@Override
	public long getFileSize(String remoteFilename) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(remoteFilename)) {
			errorCode = ErrorCode.INVALID_PATH;
			return -1;
		}

		int reply = 0;

		try {
			reply = client.f("SIZE " + remoteFilename);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		if (reply != 213) {
			setErrorFromReply(reply);
			return -1;
		}

		String replyString = client.m().trim();

		// Expects the reply to start with the three-digit code and a space, e.g. "213 1048576"
		// gives 1048576. Unparsable text gives -1.
		return ConversionUtils.parseLongOrDefault(replyString.substring(4), -1);
	}

	@Override
	public boolean deleteFile(String filename) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(filename)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		// убираем / в конце пути файла

		if (filename.endsWith("/")) {
			// Removes only one trailing slash, e.g. "out/" becomes "out".
			filename = filename.substring(0, filename.length() - 1);
		}

		try {
			if (!client.q(filename)) {
				setErrorFromReply(client.l());

				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;

			return false;
		}

		return true;
	}

	@Override
	public boolean downloadFile(String remoteFilename, String localFilename, ProgressListener listener, boolean overwrite) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(localFilename) || TextUtils.isEmpty(remoteFilename)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		// Fetching the size first means a missing remote file stops the download before anything
		// local is touched. The size also drives the free-space check, the progress and the final
		// length check.
		long size = getFileSize(remoteFilename);
		if (size == -1) {
			return false;
		}

		File file = new File(localFilename);
		File path = file.getParentFile();

		// проверим есть ли папка назначения

		if (path != null && !path.exists()) {
			path.mkdirs();
		}

		// смотрим кол-во свободного места

		if (path != null && size > path.getUsableSpace()) {
			errorCode = ErrorCode.NOT_ENOUGH_SPACE;
			return false;
		}

		// если не указана перезапись

		if (!overwrite && file.exists()) {
			errorCode = ErrorCode.FILE_OVERWRITE;
			return false;
		}

		InputStream input = null;
		OutputStream output = null;

		try {
			input = client.r(remoteFilename);
			if (input == null) {
				errorCode = ErrorCode.DATA_CONN_FAILURE;
				return false;
			}

			output = new FileOutputStream(file);

			long length = 0;
			byte[] buffer = new byte[8192];
			int read = input.read(buffer);

			while (read != -1) {
				if (isCancelled()) {
					client.t();
					errorCode = ErrorCode.TRANSFER_ABORTED;

					return false;
				}
				output.write(buffer, 0, read);
				length += read;

				if (listener != null)
					listener.onProgress((int)(length * 100 / size));

				read = input.read(buffer);
			};

			output.flush();

		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.DATA_DOWNLOAD;
			exception = e;
		} finally {
			if (output != null)
				try { output.close(); } catch (IOException e) { }
			if (input != null)
				try { input.close(); } catch (IOException e) { }
		}

		try {
			boolean success = client.u();
			if (!success) {
				// On a false result the partly written local file is deleted.
				file.delete();
				errorCode = ErrorCode.COMMAND_FAILURE;
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Catches short transfers, including a copy loop cut off by an IOException, since that
		// path falls through to here.
		if (file.length() != size) {
			errorCode = ErrorCode.FILE_CORRUPTED;
			return false;
		}

		return true;
	}

	@Override
	public ArrayList<RemoteFile> listFiles(String path, String mask) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(path)) {
			errorCode = ErrorCode.INVALID_PATH;
			return null;
		}

		// The mask is appended directly, so the path must end with a separator, e.g. "/in/" +
		// "*.xml".
		String listPath = mask != null ? path + mask : path;

		o.a.a.a.g.g_2[] files = null;

		try {
			files = client.o(listPath);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		if (files == null) {
			return null;
		}

		ArrayList<RemoteFile> entries = new ArrayList<RemoteFile>(files.length);

		for (o.a.a.a.g.g_2 f : files) {
			// with the "*.*" mask only directories are kept
			if ("*.*".equals(mask)
				&& !f.f())
			{
				continue;
			}

			String s = f.a();
			int delimPos = s.lastIndexOf('/');
			if (delimPos != -1) {
				s = s.substring(delimPos + 1);
			}

			// skip special path
			if (".".equals(s) || "..".equals(s)) {
				continue;
			}

			// Entries keep the caller's path rather than the path combined with the mask.
			entries.add(new FtpFileEntry(f, path));
		}

		return entries;
	}

	@Override
	public boolean uploadFile(String localFileName, String remoteFileName, ProgressListener listener, boolean overwrite) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(localFileName) || TextUtils.isEmpty(remoteFileName)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		File file = new File(localFileName);
		if (!file.exists()) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		// если не указана перезапись

		if (!overwrite && fileExists(remoteFileName)) {
			errorCode = ErrorCode.FILE_OVERWRITE;
			return false;
		}

		OutputStream output = null;
		InputStream input = null;

		try {
			output = client.s(remoteFileName);
			if (output == null) {
				errorCode = ErrorCode.DATA_CONN_FAILURE;
				return false;
			}

			input = new FileInputStream(file);
			long length = 0;
			byte[] buffer = new byte[8192];
			int read = input.read(buffer);
			while (read != -1) {
				if (isCancelled()) {
					client.t();
					errorCode = ErrorCode.TRANSFER_ABORTED;

					return false;
				}
				output.write(buffer, 0, read);
				length += read;

				// Only non-empty files enter this loop, so the divisor is non-zero unless the file
				// shrinks during the upload.
				if (listener != null)
					listener.onProgress((int) (length * 100 / file.length()));

				read = input.read(buffer);

			}

			output.flush();
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.DATA_UPLOAD;
			exception = e;
		} finally {
			if (input != null)
				try { input.close(); } catch (IOException e) { }

			if (output != null)
				try { output.close(); } catch (IOException e) { }
		}

		try {
			boolean success = client.u();
			if (!success) {
				errorCode = ErrorCode.COMMAND_FAILURE;
				return false;
			}

			// Checks the upload by comparing the local length with the server's size. A failed
			// size query returns -1 and also counts as a mismatch.
			long size = getFileSize(remoteFileName);
			if (file.length() != size) {
				client.l(remoteFileName);
				errorCode = ErrorCode.FILE_CORRUPTED;
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();

			return false;
		}

		return true;
	}

	/**
	 * Maps FTP reply codes to ErrorCode values. Codes not listed here, including 0, become
	 * UNKNOWN.
	 */
	private void setErrorFromReply(int reply) {
		switch(reply) {
			case 421:
				errorCode = ErrorCode.SERVICE_UNAVAILABLE;
				break;
			case 425:
				errorCode = ErrorCode.DATA_CONN_FAILURE;
				break;
			case 426:
				errorCode = ErrorCode.TRANSFER_ABORTED;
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
			case 502:
			case 504:
				errorCode = ErrorCode.INVALID_COMMAND;
				break;
			case 501:
				errorCode = ErrorCode.INVALID_PARAMETER;
				break;
			case 503:
				errorCode = ErrorCode.INVALID_COMMAND_SEQ;
				break;
			case 530:
				errorCode = ErrorCode.NOT_LOGGED_IN;
				break;
			case 532:
				errorCode = ErrorCode.NEED_ACCOUNT;
				break;
			case 550:
				errorCode = ErrorCode.ACCESS_DENIED;
				break;
			case 551:
			case 553:
				errorCode = ErrorCode.INVALID_PARAMETER;
				break;
			case 552:
				errorCode = ErrorCode.NOT_ENOUGH_SPACE;
				break;
			default:
				errorCode = ErrorCode.UNKNOWN;
		}
	}
}
