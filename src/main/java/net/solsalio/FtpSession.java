/*
 * Exposes an Apache Commons Net FTPClient through the ExchangeClient operations: connecting,
 * logging in, listing, size queries, making directories, deleting and moving files. Each operation
 * resets the inherited errorCode and exception first. On failure it records either the IOException
 * or the server's last reply, mapped by setErrorFromReply, and returns false, -1 or null. Calls
 * need the order connect, then login, which also switches the transfer type to binary, then the
 * file operations. Transfers copy 8192-byte chunks, poll isCancelled between them and finish by
 * comparing the byte count with the server's SIZE reply.
 */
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

import org.apache.commons.net.ftp.FTPReply;

final class FtpSession extends ExchangeClient {
	/**
	 * Taken from the settings and applied after every successful connect.
	 */
	private boolean passiveMode;

	private org.apache.commons.net.ftp.FTPClient client;

	/**
	 * Keeps listings usable when the server reports a system type the default factory cannot map,
	 * by returning a Unix-style parser instead of throwing.
	 */
	private static final class LenientParserFactory extends org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory {
		public LenientParserFactory() {
			super();
		}

		// falls back to the no-argument parser when no parser matches the key
		@Override
		public org.apache.commons.net.ftp.FTPFileEntryParser createFileEntryParser(String key) {
			try {
				return super.createFileEntryParser(key);
			} catch (org.apache.commons.net.ftp.parser.ParserInitializationException e) {
				return createUnixFTPEntryParser();
			}
		}
	}

	/**
	 * One entry of a remote listing; getPath joins the listed directory and the entry name through
	 * java.io.File, and getLastModified gives 0 when the server sent no timestamp.
	 */
	private static final class FtpFileEntry implements RemoteFile {
		private org.apache.commons.net.ftp.FTPFile file;
		private File localFile;

		public FtpFileEntry(org.apache.commons.net.ftp.FTPFile entry, String parent) {
			if (entry == null)
				throw new IllegalArgumentException("File is null");
			if (parent == null)
				throw new IllegalArgumentException("Parent is null");

			file = entry;
			localFile = new File(parent, entry.getName());
		}

		@Override
		public String getPath() {
			return localFile.getPath();
		}

		@Override
		public long getLastModified() {
			Calendar timestamp = file.getTimestamp();

			return timestamp != null
				? timestamp.getTimeInMillis()
				: 0;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public long length() {
			return file.getSize();
		}
	}

	public FtpSession(ServerSettings settings) {
		super(settings);

		this.passiveMode = settings.passive;

		// No proxy, a 30-second data timeout, a 60-second connect timeout, UTF-8 detection, and
		// hidden files left out of listings.
		client = new org.apache.commons.net.ftp.FTPClient();
		client.setProxy(Proxy.NO_PROXY);
		client.setDataTimeout(30000);
		client.setConnectTimeout(60000);
		client.setAutodetectUTF8(true);
		client.setListHiddenFiles(false);
		client.setParserFactory(new LenientParserFactory());
	}

	/**
	 * Sends "OPTS name" or "OPTS name value", for example "OPTS UTF8 ON"; only reply 200 counts as
	 * success, and an IOException leaves the code at 0, so the result is false.
	 */
	@Override
	public boolean sendOption(String name, Object value) {
		errorCode = ErrorCode.NONE;
		exception = null;
		int code = 0;

		try {
			if (value == null)
				code = client.sendCommand("OPTS " + name);
			else
				code = client.sendCommand(String.format("OPTS %s %s", name, value));
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		return code == 200;
	}

	/**
	 * An existing connection returns true without resetting the error state. A greeting outside
	 * 2xx is mapped to an error code before disconnecting. The socket timeout and the passive or
	 * active mode are set after each connect.
	 */
	@Override
	public boolean connect() {
		if (isConnected())
			return true;

		errorCode = ErrorCode.NONE;
		exception = null;

		try {
			client.connect(host, port);

			int reply = client.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				setErrorFromReply(reply);
				disconnect();
				return false;
			}

			client.setTcpNoDelay(true);
			client.setSoTimeout(30000);

			if (passiveMode) {
				client.enterLocalPassiveMode();
			} else {
				client.enterLocalActiveMode();
			}
		} catch (IOException e) {
			// UnknownHostException maps to HOST_UNKNOWN; every other IOException, such as a
			// refused or timed-out connection, maps to HOST_UNREACHABLE.
			if (e instanceof UnknownHostException)
				errorCode = ErrorCode.HOST_UNKNOWN;
			else
				errorCode = ErrorCode.HOST_UNREACHABLE;

			exception = e;
			e.printStackTrace();
			disconnect();
			return false;
		}

		return true;
	}

	/**
	 * Does nothing when not connected and leaves errorCode alone unless the disconnect itself
	 * fails, so connect's mapped reply error survives its call here.
	 */
	@Override
	public void disconnect() {
		if (!isConnected())
			return;

		try {
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}
	}

	/**
	 * Uses name listing and keeps only the part after the last '/', so "in/a.xml" becomes "a.xml";
	 * "." and ".." are dropped. A null result without an IOException is mapped from the last reply
	 * code.
	 */
	@Override
	public ArrayList<String> listNames(String path) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(path)) {
			errorCode = ErrorCode.INVALID_PATH;
			return null;
		}

		String[] files = null;

		try {
			files = client.listNames(path);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		if (files == null) {
			if (errorCode == ErrorCode.NONE)
				setErrorFromReply(client.getReplyCode());
			return null;
		}

		ArrayList<String> entries = new ArrayList<String>(files.length);

		for (String f : files) {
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
	public boolean deleteFile(String path) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(path)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		try {
			if (!client.deleteFile(path)) {

				int reply = client.getReplyCode();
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

	/**
	 * The argument is given to the client as the control-connection character set.
	 */
	@Override
	public void setEncoding(String path) {
		client.setControlEncoding(path);
	}

	@Override
	public boolean isConnected() {
		return client != null
			   && client.isConnected();
	}

	/**
	 * A null user becomes anonymous with a placeholder password, and the user name is also passed
	 * as the account. The binary type is set right after, so if the type change fails the session
	 * is treated as a failed login and logged out.
	 */
	@Override
	public boolean login() {
		errorCode = ErrorCode.NONE;
		exception = null;

		try {
			String username = user != null
				? user
				: "anonymous";
			String pwd = password != null
				? password
				: "anonymous@anonymous.net";

			if (!client.login(username, pwd, username)
				|| !client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE)
				)
			{
				setErrorFromReply(client.getReplyCode());

				logout();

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
	public void logout() {
		if (!isConnected())
			return;

		try {
			client.logout();
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}
	}

	/**
	 * Sends SIZE, and only reply 213 is taken as success. The trimmed reply "213 1024" loses its
	 * first four characters, the code and a space, leaving 1024. Text that does not parse gives -1
	 * while errorCode stays NONE.
	 */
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
			reply = client.sendCommand("SIZE " + remoteFilename);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
			return -1;
		}

		if (reply != 213) {
			setErrorFromReply(reply);
			return -1;
		}

		String replyString = client.getReplyString().trim();

		return ConversionUtils.parseLongOrDefault(replyString.substring(4), -1);
	}

	/**
	 * Only one trailing slash is removed, so "out/" becomes "out" but "out//" becomes "out/".
	 */
	@Override
	public boolean makeDirectory(String filename) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(filename)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

		// убираем / в конце пути файла

		if (filename.endsWith("/")) {
			filename = filename.substring(0, filename.length() - 1);
		}

		try {
			if (!client.makeDirectory(filename)) {
				setErrorFromReply(client.getReplyCode());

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

	/**
	 * Checks run in order before any data moves: the remote size, which fails when SIZE fails,
	 * then creating the parent directories, free space, and the overwrite rule. Progress is
	 * length*100/size: for a 20000-byte file, the first 8192-byte chunk reports 40.
	 */
	@Override
	public boolean downloadFile(String remoteFilename, String localFilename, ProgressListener listener, boolean overwrite) {
		errorCode = ErrorCode.NONE;
		exception = null;

		if (TextUtils.isEmpty(localFilename) || TextUtils.isEmpty(remoteFilename)) {
			errorCode = ErrorCode.INVALID_PATH;
			return false;
		}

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
			input = client.retrieveFileStream(remoteFilename);
			if (input == null) {
				errorCode = ErrorCode.DATA_CONN_FAILURE;
				return false;
			}

			output = new FileOutputStream(file);

			long length = 0;
			byte[] buffer = new byte[8192];
			int read = input.read(buffer);

			while (read != -1) {
				// ABOR is sent and the partial local file is deleted; the return passes through
				// finally, which closes both streams, and the pending command is not completed.
				if (isCancelled()) {
					client.abort();
					errorCode = ErrorCode.TRANSFER_ABORTED;
					file.delete();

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

		// Reads the server's final reply to the transfer, which must follow closing the data
		// stream; if that reply is not positive, the local file is deleted.
		try {
			boolean success = client.completePendingCommand();
			if (!success) {
				file.delete();
				errorCode = ErrorCode.COMMAND_FAILURE;
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
			return false;
		}

		// A byte count that differs from the SIZE reply, for example after a dropped connection,
		// deletes the local file.
		if (file.length() != size) {
			file.delete();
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

		String listPath = mask != null ? path + mask : path;

		org.apache.commons.net.ftp.FTPFile[] files = null;

		try {
			files = client.listFiles(listPath);
		} catch (IOException e) {
			e.printStackTrace();

			errorCode = ErrorCode.COMMAND_FAILURE;
			exception = e;
		}

		if (files == null) {
			return null;
		}

		ArrayList<RemoteFile> entries = new ArrayList<RemoteFile>(files.length);

		for (org.apache.commons.net.ftp.FTPFile f : files) {
			// with the "*.*" mask only files are kept
			if ("*.*".equals(mask)
				&& !f.isFile())
			{
				continue;
			}

			String s = f.getName();
			int delimPos = s.lastIndexOf('/');
			if (delimPos != -1) {
				s = s.substring(delimPos + 1);
			}

			// skip special path
			if (".".equals(s) || "..".equals(s)) {
				continue;
			}

			entries.add(new FtpFileEntry(f, path));
		}

		return entries;
	}

	/**
	 * Unlike downloadFile, a cancelled upload sends ABOR but deletes nothing remotely. After the
	 * transfer completes, the SIZE reply is compared with the local length. If SIZE fails it
	 * returns -1, which never equals a file length, so the remote file is deleted and errorCode
	 * becomes FILE_CORRUPTED.
	 */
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
			output = client.storeFileStream(remoteFileName);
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
					client.abort();
					errorCode = ErrorCode.TRANSFER_ABORTED;

					return false;
				}
				output.write(buffer, 0, read);
				length += read;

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
			boolean success = client.completePendingCommand();
			if (!success) {
				errorCode = ErrorCode.COMMAND_FAILURE;
				return false;
			}

			long size = getFileSize(remoteFileName);
			if (file.length() != size) {
				client.deleteFile(remoteFileName);
				errorCode = ErrorCode.FILE_CORRUPTED;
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

	/**
	 * Maps the last FTP reply to an ErrorCode: 450 and 550 give ACCESS_DENIED, 452 and 552 give
	 * NOT_ENOUGH_SPACE, and 425 and 451 give DATA_CONN_FAILURE. Any code not listed, positive
	 * replies included, gives UNKNOWN; 530, for example, gives NOT_LOGGED_IN.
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
