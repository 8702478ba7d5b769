/*
 * Runs one data exchange between the device and a remote file server on behalf of ExchangeService.
 * run() checks the license, connects (falling back to a second server settings set), logs in and
 * builds the remote directory tree, then calls sendFiles, sendCommandFile and receiveFiles in that
 * order, and finally makes or clears the local backup. params.actionType decides which of those
 * steps act, and params.dataType decides what is moved: database tables, photos, a whole database
 * file, settings files or a stored earlier package. Files are staged in a cache "data" work
 * directory that run() recreates at start and deletes in its finally block, while the shared
 * CancellationSignal in progress is checked between steps so that release() can stop the run from
 * another thread.
 */
package net.solsalio;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.os.CancellationSignal;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.os.OperationCanceledException;
import android.text.TextUtils;

import com.mayer.esale2.R;

import app.LocalBackupHelper;
import content.ProfileSettings;
import content.ReminderScheduler;
import content.SettingsStore;
import data.AppDatabase;
import encoding.Charsets;
import app.files.AssetFiles;
import app.files.FileNames;
import app.files.FileUtils;
import app.files.LzwCodec;
import net.NetworkUtils;
import app.text.StringUtils;
import ui2.ModulesFragment;
import app.util.FileLogger;
import app.util.LicenseManager;
import app.util.NumberFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Task used in ExchangeService to perform data send/receive action.
 */
final class ExchangeTask
{
    /**
     * Shared database instance, opened on the default database by the constructor; send and import
     * run transactions on it, and the whole-database paths close and reopen it around file copies.
     */
    private AppDatabase database;
    private ExchangeService service;
    private ExchangeParams params;
    private LicenseManager license;
    private ProfileSettings profileStore;
    private SettingsStore companySettings;
    private NumberFormatter formatter;
    private LocalBackupHelper backupManager;
    /**
     * Assigned only after a connect succeeds in run(), so on a failed connect it stays null and
     * the finally block skips logout; release() may cancel it from another thread.
     */
    private ExchangeClient connection;
    /**
     * Created only when Wi-Fi was connected at construction time, so it is null otherwise and each
     * use checks for null.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Local staging directory under the cache dir; prepared, downloaded, compressed and
     * decompressed files all live here by bare file name.
     */
    private File workDir;
    /**
     * Non-null only while run() executes; every helper calls throwIfCanceled on it, so helpers
     * must not be called outside run().
     */
    private CancellationSignal progress;
    /**
     * First path segment below the esale directory: "B2B" for license type 66, otherwise the
     * device name lowercased, or "demo" when that is empty.
     */
    private String clientName;
    /**
     * Server directory from the settings, trimmed, passed through StringUtils.strip with '/', and
     * lowercased; when empty every remote path starts with "/esale".
     */
    private String remoteRoot;
    /**
     * Appended straight after the literal "esale" in every remote path, so an empty value gives
     * plain "esale".
     */
    private String esaleVersion;
    /**
     * Appended straight after clientName, e.g. clientName "rep01" with suffix "_a" gives the
     * directory "rep01_a".
     */
    private String clientSuffix;
    
    /**
     * Builds the helpers bound to the service context and opens the default database at once, so
     * the task holds an open database from construction on, before run() is ever called.
     */
    public ExchangeTask(ExchangeService s, ExchangeParams p)
    {
        database = AppDatabase.getInstance();
        database.openDefault(s);
        service = s;
        params = p;
        license = LicenseManager.getInstance();
        profileStore = new ProfileSettings(s);
        companySettings = new SettingsStore(s);
        formatter = new NumberFormatter();
        backupManager = new LocalBackupHelper(s);
        // Only the File object is made here; run() deletes and recreates the directory so that no
        // file left by an earlier run is imported by name.
        workDir = new File(service.getCacheDir(), "data");
        // The lock is only created here; run() acquires it after the start state and releases it
        // in its finally block when held.
        if (NetworkUtils.isWifiConnected(s))
        {
            WifiManager wm = (WifiManager)s.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null)
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, s.getClass().getSimpleName());
        }
    }
    
    /**
     * Cancels a running exchange from another thread: cancelling the signal makes the next
     * throwIfCanceled in run() or a helper throw OperationCanceledException, and cancelling the
     * client lets a blocking transfer stop. Both fields are read into locals first because run()
     * may set progress to null concurrently, so the null check and the call see the same object.
     */
    public void release()
    {
        CancellationSignal signal = progress;
        if (signal != null)
            signal.cancel();
        ExchangeClient client = connection;
        if (client != null)
            client.cancel();
    }
    
    /**
     * Drives the whole exchange and reports its outcome through service.setState: state 0 at
     * start, 1 for progress (via notifyEvent), 2 on success, 3 with the error message on failure
     * and 4 after a cancel. Any exception ends the run and stops the service; the finally block
     * always releases the Wi-Fi lock when held, clears the work directory and closes the session.
     */
    public void run()
    {
        // Without parameters nothing is done and no state is reported.
        if (params == null)
            return;
        // A fresh signal per run; it must exist before the first helper call because each one
        // calls throwIfCanceled on it.
        progress = new CancellationSignal();
        FileLogger.log("Exchange started; actionType = " +
            params.actionType + ", dataType = " + params.dataType +
            ", trace = " + params.trace + ", class = " + params.className +
            ", incremental = " + params.incremental);
            
        try
        {
            service.setState(0, service.getString(R.string.exchange_event_start));
            if (wifiLock != null)
                wifiLock.acquire();
                
            // check license
            int lt = license.getLicenseType();
            // Type 0 fails with the demo message even when isValid() is true; for any other type
            // the check only fails when the license is invalid, with type 84 getting the expired
            // message and every other type the invalid one. The inner if/else chain is the whole
            // body of the outer if.
            if (lt == 0 || !license.isValid())
                if (lt == 0)
                    throw new ExchangeException("No license detected",
                        service.getString(R.string.exchange_error_demo));
                else if (lt != 84)
                    throw new ExchangeException("Invalid license",
                        service.getString(R.string.exchange_error_dead));
                else
                    throw new ExchangeException("License expired",
                        service.getString(R.string.exchange_error_live));
                
            // Example: device "Rep01" gives "rep01", an empty or null device gives "demo", and
            // license type 66 gives "b2b" after the lowercase step below.
            clientName = LicenseManager.getInstance().getLicenseType() == 66 ?
                "B2B" : companySettings.getDevice();
            clientName = TextUtils.isEmpty(clientName) ?
                "demo" : clientName.toLowerCase(Locale.getDefault());
                
            // create work directory
            if (workDir.exists())
                FileUtils.deleteRecursively(workDir);
            // Recreated empty so that existence checks in importData and decompressFiles only see
            // files received in this run.
            workDir.mkdirs();
            
            // open connection to remote server
            notifyEvent(R.string.exchange_event_connect);
            // The database name without extension selects which stored server settings are read.
            String databaseName = FileNames.getNameWithoutExtension(database.getDatabaseName());
            // The settings built with true are tried first; when their address is empty or
            // connect() fails, the settings built with false are tried as a fallback.
            ServerSettings settings = new ServerSettings(service, databaseName, true);
            // An empty primary address creates no client, which sends control straight to the
            // fallback.
            ExchangeClient c = (settings.address != null && settings.address.length() > 0 ?
                ConnectionFactory.create(settings) : null);
            if (c == null || !c.connect())
            {
                // Checked before the fallback so a cancel during the first connect does not start
                // a second connection.
                progress.throwIfCanceled();
                settings = new ServerSettings(service, databaseName, false);
                // When the fallback has no address either, the error text uses the first client's
                // error, or "ERR_HOST_UNKNOWN" when no first client existed.
                if (settings.address == null || settings.address.isEmpty())
                    throw new ExchangeException("Server connection failed",
                        service.getString(R.string.exchange_error_connect,
                            (c != null ? c.describeError() : "ERR_HOST_UNKNOWN")),
                        c == null ? null : c.getException());
                c = ConnectionFactory.create(settings);
                if (!c.connect())
                    throw new ExchangeException("Server connection failed",
                        service.getString(R.string.exchange_error_connect, c.describeError()),
                        c.getException());
            }
            // Saved only after a successful connect, so release() and the finally block act only
            // on a connected client.
            connection = c; // save created connection
            // Example: directory " /Data/ " is trimmed to "/Data/", stripped of '/' by
            // StringUtils.strip and lowercased before use in paths.
            remoteRoot = StringUtils.strip(settings.directory.trim(), '/');
            remoteRoot = (remoteRoot == null ? "" : remoteRoot.toLowerCase(Locale.getDefault()));
            // Null suffixes become empty strings so the path formats below never receive null.
            esaleVersion = (settings.directorySuffix == null ? "" : settings.directorySuffix.toLowerCase(Locale.getDefault()));
            clientSuffix = (settings.deviceSuffix == null ? "" : settings.deviceSuffix.toLowerCase(Locale.getDefault()));
            progress.throwIfCanceled();
            
            // start remote session
            notifyEvent(R.string.exchange_event_login);
            // Login failure is fatal; the client's error text and exception travel with the
            // ExchangeException.
            if (!connection.login())
                throw new ExchangeException("User login failed",
                    service.getString(R.string.exchange_error_login, connection.describeError()),
                    connection.getException());
            progress.throwIfCanceled();
            // The client switches to UTF-8 only when the server accepts the option; otherwise it
            // keeps its current encoding.
            if (connection.sendOption("UTF8", "ON"))
                connection.setEncoding("UTF-8"); // try set UTF8 character set on remote server
            
            // For table data with any action other than 1, the toppc directory is emptied first,
            // which removes an earlier ok marker so that a swap (action 3) waits in receiveFiles
            // for a newly produced package.
            if (params.actionType != 1 && params.dataType == 0)
                // clear remote toppc directory
                clearToppcDir();
                
            // setup remote structure
            notifyEvent(R.string.exchange_event_structure);
            // Directories are created before any upload so sendFiles can write into them.
            createRemoteDirs();
            
            // send client data and settings
            sendFiles();
            
            // send command file
            sendCommandFile(false);
            
            // receive data files and messages
            receiveFiles();
            
            // make local backup copy of the database
            if (params.actionType != 2 && params.dataType == 0)
                if (companySettings.isAutoBackup())
                {
                    notifyEvent(R.string.exchange_event_backup);
                    backupManager.createBackup(0);
                }
                else
                    // auto backup disabled
                    backupManager.clearBackupDir(0);
                    
            // Reached only when no step above threw, so state 2 means every selected step
            // finished.
            service.setState(2, null);
        }
        catch (OperationCanceledException ex)
        {
            // Caught before the general Exception handler, so a cancel is reported as state 4 with
            // the generic error text instead of state 3 with a stack trace.
            FileLogger.log("Exchange error: " + ex.getMessage());
            service.setState(4, service.getString(R.string.exchange_error));
            service.stopSelf();
        }
        catch (Exception ex)
        {
            // Every other failure is logged with its stack trace and reported as state 3 with its
            // localized message; both handlers stop the service.
            ex.printStackTrace();
            FileLogger.logError(ex);
            FileLogger.log("Exchange error: " + ex.getMessage());
            service.setState(3, ex.getLocalizedMessage());
            service.stopSelf();
        }
        finally
        {
            // The isHeld check guards the case where the lock was never acquired, because
            // releasing an unheld WifiLock throws.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
            // After this, release() finds no signal to cancel.
            progress = null; // release local task progress info
            // Staged files, including downloaded data, are removed on every outcome.
            if (workDir.exists())
                FileUtils.deleteRecursively(workDir);
            // For receive actions receiveFiles has already logged out and disconnected, so these
            // calls repeat on the same client.
            if (connection != null)
            {
                connection.logout();
                connection.disconnect();
            }
        }
        
        // Written after success and after either caught failure, since neither handler rethrows.
        FileLogger.log("Exchange finished; actionType = " +
            params.actionType + ", dataType = " + params.dataType +
            ", trace = " + params.trace + ", class = " + params.className +
            ", incremental = " + params.incremental);
    }
    
    /**
     * Formats the string resource with the given arguments and reports it as state 1, the
     * in-progress state used for every step message.
     */
    private void notifyEvent(int resId, Object... args)
    {
        service.setState(1, service.getString(resId, args));
    }
    
    /**
     * Tries the upload up to three times (c = 3, 2, 1) and returns true on the first success. A
     * cancel is checked before each try, so it throws instead of retrying. After the last failed
     * try, or when a cancel arrived during a failed try, the remote target is deleted; e.g. three
     * failures end with deleteFile and false, while a cancel after the first failure deletes the
     * target and then throws on the next pass.
     */
    private boolean uploadFile(String sourcePfn, String targetPfn)
    {
        for (int c = 3; c > 0; c--)
        {
            progress.throwIfCanceled();
            if (connection.upload(sourcePfn, targetPfn))
                return true;
            if (progress.isCanceled() || c == 1)
            {
                connection.deleteFile(targetPfn); // try delete file
            }
        }
        return false;
    }
    
    /**
     * Same three-try scheme as uploadFile, but the cleanup deletes the partial local target file;
     * callers decide whether false is fatal.
     */
    private boolean downloadFile(String sourcePfn, String targetPfn)
    {
        for (int c = 3; c > 0; c--)
        {
            progress.throwIfCanceled();
            if (connection.download(sourcePfn, targetPfn))
                return true;
            if (progress.isCanceled() || c == 1)
            {
                new File(targetPfn).delete();
            }
        }
        return false;
    }
    
    /**
     * Builds the remote tree without checking the results of makeDirectory, so directories that
     * already exist do not stop the run. Example with remoteRoot "data", esaleVersion "2",
     * clientName "rep01" and empty suffix: "data", "data/esale2", "data/esale2/rep01", then the
     * subdirectories chosen by data type.
     */
    private void createRemoteDirs()
    {
        if (connection == null || !connection.isConnected())
            return;
            
        // ensure data transfer directory structure existence
        if (!TextUtils.isEmpty(remoteRoot))
            // create root directory when set
            connection.makeDirectory(remoteRoot);
        connection.makeDirectory(formatter.format("%s/esale%s",
            remoteRoot, esaleVersion));
        connection.makeDirectory(formatter.format("%s/esale%s/%s%s",
            remoteRoot, esaleVersion, clientName, clientSuffix));
        // Type 0 gets fromppc, toppc and inf under the client directory; types 1 and 2 share one
        // "pic" directory under esale that is not per client; type 6 gets arc with its own fromppc
        // and toppc; type 3 gets backup; types 4 and 5 need only the client directory made above.
        switch (params.dataType)
        {
            case 0:
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "fromppc"));
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "toppc"));
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "inf"));
                break;
            case 1:
            case 2:
                // Formatting "pic" with an empty suffix gives e.g. "data/esale2/pic".
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s",
                    remoteRoot, esaleVersion, "pic", ""));
                break;
            case 6:
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "arc"));
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix,
                    "arc", "fromppc"));
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix,
                    "arc", "toppc"));
                break;
            case 3:
                connection.makeDirectory(formatter.format("%s/esale%s/%s%s/%s",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "backup"));
                break;
            default:
                break;
        }
    }
    
    /**
     * Deletes each entry listed in the client's toppc directory; a null listing leaves the
     * directory untouched and the results of each delete are ignored. The trailing '/' lets entry
     * names be appended directly.
     */
    private void clearToppcDir()
    {
        String toppcPath = formatter.format("%s/esale%s/%s%s/%s",
            remoteRoot, esaleVersion, clientName, clientSuffix, "toppc") + '/';
        ArrayList<String> files = connection.listNames(toppcPath);
        if (files == null)
            return;
        // delete each file
        for (String name : files)
            connection.deleteFile(toppcPath + name);
    }
    
    /**
     * Uploads prepared files for actions 0, 3 and 4 and, for package types 0 and 6, finishes the
     * package with an ok marker and a fromppc command file. For fresh table data (type 0) it then
     * updates the local database to reflect the sent state. An upload failure of any data file
     * throws before the ok marker is written.
     */
    private void sendFiles()
    {
        switch (params.actionType)
        {
            case 0:
            case 3:
            case 4:
                break;
            default:
                return;
        }
        progress.throwIfCanceled();
        ArrayList<File> list;
        String uploadRoot, packageName = null;
        
        // Type 6 prepares nothing; it re-sends the files stored by backupPreviousData during an
        // earlier type 0 send.
        if (params.dataType != 6)
        {
            list = prepareUploadFiles();
            if (list == null)
                return; // no files prepared
            // Types 4 and 5 carry settings files and are uploaded as they are; every other type is
            // compressed, which replaces each list entry with its ".zlw" file.
            if (params.dataType != 4 && params.dataType != 5)
                // compress files to ZLW format
                compressFiles(list);
        }
        else
            list = null;
            
        // Chooses the remote target: type 3 the client's backup directory, type 4 the client
        // directory, type 5 the shared esale directory, and types 0 and 6 a new package directory
        // under fromppc.
        switch (params.dataType)
        {
            case 3:
                uploadRoot = formatter.format("%s/esale%s/%s%s/%s/", remoteRoot,
                    esaleVersion, clientName, clientSuffix, "backup");
                break;
            case 4:
                uploadRoot = formatter.format("%s/esale%s/%s%s/", remoteRoot,
                    esaleVersion, clientName, clientSuffix);
                break;
            case 5:
                uploadRoot = formatter.format("%s/esale%s/", remoteRoot, esaleVersion);
                break;
            case 0:
            case 6:
                // The package name is the current local time as fourteen digits in yyyyMMddHHmmss
                // form, so each send writes into its own directory.
                packageName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                uploadRoot = formatter.format("%s/esale%s/%s%s/%s/%s/", remoteRoot,
                    esaleVersion, clientName, clientSuffix, "fromppc", packageName);
                // Failure to create the package directory is fatal, unlike the unchecked creations
                // in createRemoteDirs.
                if (!connection.makeDirectory(uploadRoot))
                    throw new ExchangeException("Failed to create directory: " + packageName,
                        service.getString(R.string.exchange_error_structure, packageName),
                        connection.getException());
                break;
            default:
                // Types 1 and 2 upload nothing; any staged files are removed with the work
                // directory at the end of run().
                return; // invalid data type for send action
        }
        
        // send prepared files
        if (params.dataType == 6)
        {
            // upload previously stored data files
            File dataDir = new File(service.getFilesDir(), "data/" +
                FileNames.getNameWithoutExtension(database.getDatabaseName()));
            // When no package was stored earlier, list stays null and the no-data event is
            // reported below.
            if (dataDir.exists())
                list = FileUtils.listFiles(dataDir);
        }
        if (list != null && !list.isEmpty())
        {
            // Each file keeps its local name on the server; the first failed upload aborts the
            // send.
            for (File f : list)
            {
                String pfn = f.getName();
                notifyEvent(R.string.exchange_event_send, pfn);
                if (!uploadFile(f.getPath(), uploadRoot + pfn))
                    throw new ExchangeException("Failed to upload file: " + pfn,
                        service.getString(R.string.exchange_error_send, pfn, connection.describeError()),
                        connection.getException());
            }
            // The ok marker holds "ok", CRLF and the license serial number, and is uploaded only
            // after every data file, so its presence signals a complete package.
            if (params.dataType == 0 || params.dataType == 6)
            {
                File okFile = writeFile(new File(workDir, "ok"), "ok" +
                    "\r\n" + license.getSerialNumber());
                if (okFile == null)
                    throw new ExchangeException("Failed to create file: ok",
                        service.getString(R.string.exchange_error_create_file, "ok"));
                notifyEvent(R.string.exchange_event_send, "ok");
                if (!uploadFile(okFile.getPath(), uploadRoot + "ok"))
                    throw new ExchangeException("Failed to upload file: ok",
                        service.getString(R.string.exchange_error_send, "ok",
                            connection.describeError()), connection.getException());
                okFile.delete();
                
                // create command file fromppc.*.cmd
                String cmdName = formatter.format("%s/esale%s/fromppc.%s%s.cmd", remoteRoot,
                    esaleVersion, clientName, clientSuffix);
                String fileName = FileNames.getFileName(cmdName);
                File cmdFile = writeFile(new File(workDir, fileName), "\r\n");
                // The old remote command file is removed before the new one is checked and
                // uploaded.
                connection.deleteFile(cmdName); // delete previous command file
                if (cmdFile == null)
                    throw new ExchangeException("Failed to create file: " + fileName,
                        service.getString(R.string.exchange_error_create_file, fileName));
                notifyEvent(R.string.exchange_event_send, fileName);
                // A failed command upload is only logged; the package and ok marker are already on
                // the server at this point.
                if (!uploadFile(cmdFile.getPath(), cmdName))
                    FileLogger.logError(new ExchangeException("Failed to upload file: " +
                        fileName, service.getString(R.string.exchange_error_send, fileName,
                            connection.describeError()), connection.getException()));
                            
                // Only a fresh type 0 send changes local data; a type 6 re-send only writes a log
                // line.
                if (params.dataType == 0)
                {
                    // store copy of files before update
                    backupPreviousData(list);
                    
                    // files uploaded successfully; mark data as sent
                    notifyEvent(R.string.exchange_event_update);
                    // The staged copies are deleted before the database update, so a failure below
                    // does not leave them for a retry.
                    for (File f : list)
                        f.delete();
                    database.beginTransaction();
                    boolean allInvoices;
                    try
                    {
                        int lockType = database.queryInt(
                            "SELECT wartosc FROM admin WHERE klucz = ?",
                            new Object[] {"lock_type"});
                            
                        // set current state
                        database.execute("REPLACE INTO admin VALUES (?, ?)",
                            "lock_type", lockType & ~2);
                        database.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)",
                            new Object[] {"last_send"});
                            
                        // Without preserving, every document whose flagi has neither bit 4 nor bit
                        // 8 set is deleted, e.g. flagi 0 or 1 is deleted and flagi 4 is kept.
                        if (!profileStore.isPreserveSent())
                        {
                            // delete sent documents
                            database.execute("DELETE FROM dokumenty WHERE (flagi & ?) = 0", 12);
                            allInvoices = true;
                        }
                        else
                        {
                            // flag sent documents
                            database.execute("UPDATE dokumenty SET flagi = flagi | ? " +
                                "WHERE (flagi & ?) = 0", 1, 13);
                            allInvoices = false;
                        }
                                
                        // update synchronized entities
                        database.execute("UPDATE plan SET status = ? WHERE status = ?", 2, 1);
                        database.execute("UPDATE klienci SET nowy = 0 WHERE nowy != 0");
                        database.execute("UPDATE zadania SET nowe = 0 WHERE nowe != 0");
                        // A cancel here skips markTransactionSuccessful, so endTransaction closes
                        // the transaction unmarked although the files were already uploaded.
                        progress.throwIfCanceled();
                        database.markTransactionSuccessful();
                    }
                    finally
                    {
                        database.endTransaction();
                    }
                    // Runs after endTransaction and only when documents were deleted.
                    if (allInvoices)
                        // vacuum documents table; documents have been deleted
                        database.vacuumTable("dokumenty");
                }
                else
                    FileLogger.log("Previous data send; package = " + packageName);
            }
        }
        else if (params.dataType == 6)
            // no data to send
            notifyEvent(R.string.exchange_event_no_data);
    }
    
    /**
     * Replaces the stored package in the files "data/<database name>" directory with copies of the
     * given files. Null or lists of at most one file return early and leave any earlier stored
     * package in place; results of the copies are not checked.
     */
    private void backupPreviousData(ArrayList<File> files)
    {
        if (files == null || files.size() <= 1)
            return;
        // store copy of files sent to the server
        notifyEvent(R.string.exchange_event_store_previous);
        File dataDirectory = new File(service.getFilesDir(), "data/" +
            FileNames.getNameWithoutExtension(database.getDatabaseName()));
        if (dataDirectory.exists())
            // clear previously created data backup before write new one
            FileUtils.deleteRecursively(dataDirectory);
        dataDirectory.mkdirs();
        for (File f : files)
            FileUtils.copyFile(f, new File(dataDirectory, f.getName()));
    }
    
    /**
     * Writes and uploads a toppc command file for the server. With isPart false it acts only for
     * actions 2 and 4; receiveFiles passes true when it must ask for data. Only data types 0, 1
     * and 2 have a command; any other type throws UnsupportedOperationException, which run()
     * reports as state 3.
     */
    private void sendCommandFile(boolean isPart)
    {
        if (!isPart && params.actionType != 2 &&
            params.actionType != 4)
            // send command file on part action or on actions 2 and 4
            return;
        progress.throwIfCanceled();
        String cmdName, fileName, content;
        // Only action 2 shows the prepare and send messages for the command file.
        if (params.actionType == 2)
            notifyEvent(R.string.exchange_event_prepare);
            
        switch (params.dataType)
        {
            // Photo commands share one file, e.g. "data/esale2/toppc.pic.cmd"; type 1 writes
            // "#pic#" and CRLF, type 2 adds "#all#".
            case 1:
                cmdName = formatter.format("%s/esale%s/toppc.%s%s.cmd", remoteRoot,
                    esaleVersion, "pic", "");
                content = "#pic#\r\n";
                break;
            case 2:
                cmdName = formatter.format("%s/esale%s/toppc.%s%s.cmd", remoteRoot,
                    esaleVersion, "pic", "");
                content = "#pic#\r\n#all#";
                break;
            case 0:
                cmdName = formatter.format("%s/esale%s/toppc.%s%s.cmd", remoteRoot,
                    esaleVersion, clientName, clientSuffix);
                // Example: trace "t1" and className "K" give "t1", CRLF, "K"; a null trace gives
                // just CRLF followed by the class name when set.
                content = (params.trace == null ? "" : params.trace) + "\r\n";
                if (params.className != null)
                    content += params.className;
                break;
            default:
                throw new UnsupportedOperationException("Invalid data type: " + params.dataType);
        }
        fileName = FileNames.getFileName(cmdName);
        // The old remote command is removed before the new file is written and uploaded.
        connection.deleteFile(cmdName); // delete previous command file
        File cmdFile = writeFile(new File(workDir, fileName), content);
        if (cmdFile == null)
            throw new ExchangeException("Failed to create file: " + fileName,
                service.getString(R.string.exchange_error_create_file, fileName));
        if (params.actionType == 2)
            notifyEvent(R.string.exchange_event_send, fileName);
        // An upload failure here is fatal, unlike the fromppc command upload in sendFiles.
        if (!uploadFile(cmdFile.getPath(), cmdName))
            throw new ExchangeException("Failed to upload file: " + fileName,
                service.getString(R.string.exchange_error_send, fileName, connection.describeError()));
    }
    
    /**
     * Downloads data for actions 1 and 3 into the work directory or, for photos, straight into the
     * photo directory, then ends the remote session and hands the files to decompressFiles,
     * importData and storeMessages. Each data type reads its own remote location; missing optional
     * files are skipped, while failed required downloads throw.
     */
    private void receiveFiles()
    {
        String remoteDir, pfn;
        ArrayList<RemoteFile> remoteFiles;
        
        switch (params.actionType)
        {
            case 1:
            case 3:
                break;
            default:
                // use only in receive and swap actions
                return;
        }
        progress.throwIfCanceled();
        ArrayList<File> inputFiles = new ArrayList<File>(21),
            messages = null;
            
        switch (params.dataType)
        {
            // Table data is read from the client's toppc directory, and only after the server's ok
            // marker appears there.
            case 0:
                // receive database files
                remoteDir = formatter.format("%s/esale%s/%s%s/%s/",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "toppc");
                final String packageOkFile = remoteDir + "ok";
                notifyEvent(R.string.exchange_event_waiting);
                // When the marker is missing, the part command file is sent once and the marker is
                // polled every 3 seconds; the loop has no time limit and leaves only when the
                // marker exists or a cancel throws.
                if (!connection.fileExists(packageOkFile))
                {
                    // data not ready yet; send command file
                    sendCommandFile(true);
                    do
                    {
                        progress.throwIfCanceled();
                        SystemClock.sleep(3000);
                    }
                    while (!connection.fileExists(packageOkFile));
                }
                notifyEvent(R.string.exchange_event_receive);
                remoteFiles = connection.listFiles(remoteDir, "*.ppc.zlw");
                // A failed listing and an empty listing are both fatal, with different messages.
                if (remoteFiles == null)
                    throw new ExchangeException("Failed to list files",
                        service.getString(R.string.exchange_error_listing, connection.describeError()));
                if (remoteFiles.isEmpty())
                    throw new ExchangeException("No data on remote server",
                        service.getString(R.string.exchange_error_no_data));
                Set<String> tableNames;
                
                // select files from list by table names
                if (params.incremental)
                {
                    tableNames = new HashSet<String>(1);
                    tableNames.add("stany.ppc");
                }
                else
                    tableNames = tableFileMap().keySet();
                ArrayList<RemoteFile> selectedFiles = new ArrayList<RemoteFile>(tableNames.size());
                // Example: "Towary.ppc.zlw" becomes "towary.ppc" and is selected; names not in the
                // set are ignored.
                for (RemoteFile rf : remoteFiles)
                    // remove zlw file extension to compare with table file name
                    if (tableNames.contains(rf.getName().replace(".zlw",
                        "").toLowerCase(Locale.getDefault())))
                        selectedFiles.add(rf);
                        
                // When nothing matches, every listed file and the ok marker are deleted so the
                // next run waits for a new package, and the run fails.
                if (selectedFiles.isEmpty())
                {
                    // no valid files; delete remote files and the ok marker
                    for (RemoteFile rf : remoteFiles)
                        connection.deleteFile(rf.getPath());
                    connection.deleteFile(packageOkFile);
                    throw new ExchangeException("No valid files on remote server",
                        service.getString(R.string.exchange_error_no_data));
                }
                for (RemoteFile f : selectedFiles)
                {
                    // Saved under a lowercased name, e.g. "Towary.ppc.zlw" as "towary.ppc.zlw",
                    // which decompresses to the "towary.ppc" name that importData looks up.
                    pfn = f.getName().toLowerCase(Locale.getDefault());
                    final File outputFile = new File(workDir, pfn);
                    notifyEvent(R.string.exchange_event_receive_file, pfn);
                    if (!downloadFile(f.getPath(), outputFile.getPath()))
                        throw new ExchangeException("Failed to receive file: " + pfn,
                            service.getString(R.string.exchange_error_receive, pfn, connection.describeError()));
                    inputFiles.add(outputFile);
                }
                // receive messages
                notifyEvent(R.string.exchange_event_receive_messages);
                // Messages come from the client's inf directory; any failure while listing them
                // simply means no messages.
                String messagesDir = formatter.format("%s/esale%s/%s%s/%s/",
                    remoteRoot, esaleVersion, clientName, clientSuffix, "inf");
                ArrayList<RemoteFile> remoteMessages = connection.listFiles(messagesDir, "*.*");
                if (remoteMessages != null && !remoteMessages.isEmpty())
                {
                    File localDir = new File(service.getFilesDir(), "messages");
                    // ensure message directory exists
                    localDir.mkdirs();
                    messages = new ArrayList<File>(remoteMessages.size());
                    for (RemoteFile f : remoteMessages)
                    {
                        pfn = f.getName();
                        // Names whose canonical path would leave the messages or work directory,
                        // such as ones containing "..", are skipped.
                        if (!isInDirectory(localDir, new File(localDir, pfn)) ||
                            !isInDirectory(workDir, new File(workDir, pfn)))
                            continue;
                        // skip messages already stored with the same size
                        File file = new File(localDir, pfn);
                        // A message already stored locally with the same length as the listed file
                        // is not downloaded again.
                        if (file.exists())
                            if (file.length() == f.length())
                                continue;
                        // file not exists or has different size
                        file = new File(workDir, pfn);
                        notifyEvent(R.string.exchange_event_receive_file, pfn);
                        // A failed message download is only logged, and the message is left out of
                        // the list.
                        if (!downloadFile(f.getPath(), file.getPath()))
                            FileLogger.logError(new ExchangeException("Failed to receive file: " +
                                pfn, service.getString(R.string.exchange_error_receive, pfn,
                                    connection.describeError()), connection.getException()));
                        else
                            messages.add(file);
                    }
                }
                // Except for license type 66, every listed data file (selected or not), every
                // listed message (including skipped ones) and the ok marker are deleted from the
                // server; with type 66 they all stay.
                if (LicenseManager.getInstance().getLicenseType() != 66)
                {
                    // delete received data files and messages on remote server
                    for (RemoteFile f : remoteFiles)
                        connection.deleteFile(f.getPath());
                    if (remoteMessages != null)
                    {
                        for (RemoteFile f : remoteMessages)
                            connection.deleteFile(f.getPath());
                    }
                    
                    // remove ok marker file
                    connection.deleteFile(packageOkFile);
                }
                break;
            // The backup is looked for as "<database name>.zlw" in the client's backup directory;
            // when it is missing nothing is received and importData finds no file.
            case 3:
                // receive backup database
                remoteDir = formatter.format("%s/esale%s/%s%s/%s/",
                    remoteRoot, esaleVersion, clientName,
                    clientSuffix, "backup");
                final String[] backupFiles = {database.getDatabaseName() + ".zlw"};
                for (String fileName : backupFiles)
                {
                    final File outputFile = new File(workDir, fileName);
                    if (!connection.fileExists(remoteDir + fileName))
                        continue;
                    notifyEvent(R.string.exchange_event_receive_file, fileName);
                    // receive file from remote server and store in work directory
                    if (!downloadFile(remoteDir + fileName, outputFile.getPath()))
                        throw new ExchangeException("Failed to receive file: " + fileName,
                            service.getString(R.string.exchange_error_receive, fileName,
                                connection.describeError()), connection.getException());
                    // After decompression this entry is named exactly as the database, which
                    // importData case 3 expects.
                    inputFiles.add(outputFile);
                }
                break;
            case 1:
            case 2:
                // verify storage state
                File picDir = service.getExternalFilesDir("photos/merchandise"); // merchandise photo dir
                // The photo directory must exist and its storage must be mounted; otherwise the
                // run fails before any listing.
                if (picDir == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(picDir)))
                    throw new ExchangeException("No external storage",
                        service.getString(R.string.exchange_error_no_ext_storage));
                // Formatting "pic" with "/" gives the shared photo directory with a trailing
                // slash, e.g. "data/esale2/pic/".
                remoteDir = formatter.format("%s/esale%s/%s%s", remoteRoot, esaleVersion,
                    "pic", "/");
                // Without the ok marker there are no new photos and the switch is left before any
                // listing.
                if (!connection.fileExists(remoteDir + "ok"))
                {
                    notifyEvent(R.string.exchange_event_no_new_photos);
                    break;
                }
                else
                    notifyEvent(R.string.exchange_event_receive_photos);
                remoteFiles = connection.listFiles(remoteDir, "*.jpg");
                if (remoteFiles == null)
                    throw new ExchangeException("Failed to list files",
                            service.getString(R.string.exchange_error_listing, connection.describeError()),
                            connection.getException());
                // keep only files that resolve inside the photo directory
                for (Iterator<RemoteFile> i = remoteFiles.iterator(); i.hasNext();)
                    if (!isInDirectory(picDir, new File(picDir, i.next().getName())))
                        i.remove();
                // Taken before downloading, so the clean-up below only considers files that
                // existed locally before this run.
                String[] localFiles = picDir.list();
                int fileCount;
                if (params.dataType == 1)
                {
                    // find new files; skip remote files whose local copy has the same size
                    ArrayList<String> currentFiles = new ArrayList<String>(remoteFiles.size());
                    for (Iterator<RemoteFile> i = remoteFiles.iterator(); i.hasNext();)
                    {
                        final RemoteFile rf = i.next();
                        String fileName = rf.getName();
                        long fs = rf.length();
                        currentFiles.add(fileName);
                        // A negative listed length means the size is asked from the server, one
                        // extra call per such file.
                        if (fs < 0)
                            // remote file has no length information
                            fs = connection.getFileSize(rf.getPath());
                        final File temp = new File(picDir, rf.getName());
                        // Example: a remote "a.jpg" of 2048 bytes with a local "a.jpg" of 2048
                        // bytes is skipped; a local copy of another size is downloaded again.
                        if (temp.exists())
                            if (temp.length() == fs)
                                i.remove();
                    }
                    fileCount = remoteFiles.size();
                    int index = 0;
                    for (RemoteFile f : remoteFiles)
                    {
                        String fileName = f.getName();
                        final File outputFile = new File(picDir, fileName);
                        notifyEvent(R.string.exchange_event_receive_file_count, fileName, ++index, fileCount);
                        if (!downloadFile(f.getPath(), outputFile.getPath()))
                            throw new ExchangeException("Failed to receive file: " + fileName,
                                service.getString(R.string.exchange_error_receive, fileName,
                                    connection.describeError()), connection.getException());
                        // The remote modification time is copied only when the listing gave a
                        // positive value.
                        long lm = f.getLastModified();
                        if (lm > 0)
                            // set local file last modification time
                            outputFile.setLastModified(lm);
                    }
                    // Local photos whose names are not on the server are deleted; names are
                    // compared with exact case.
                    if (localFiles != null)
                        // remove files not present on remote server
                        for (String fileName : localFiles)
                            if (!currentFiles.contains(fileName))
                                new File(picDir, fileName).delete();
                }
                else
                {
                    // download all files from server
                    fileCount = remoteFiles.size();
                    // Type 2 deletes every local photo first and then downloads the whole remote
                    // set.
                    if (localFiles != null)
                        for (String fileName : localFiles)
                            // remove previous files from photo directory
                            new File(picDir, fileName).delete();
                    int index = 0;
                    for (RemoteFile f : remoteFiles)
                    {
                        String fileName = f.getName();
                        final File outputFile = new File(picDir, fileName);
                        notifyEvent(R.string.exchange_event_receive_file_count, fileName, ++index, fileCount);
                        if (!downloadFile(f.getPath(), outputFile.getPath()))
                            throw new ExchangeException("Failed to receive file: " + fileName,
                                service.getString(R.string.exchange_error_receive, fileName,
                                    connection.describeError()), connection.getException());
                        long lm = f.getLastModified();
                        if (lm > 0)
                            // set local file last modification time
                            outputFile.setLastModified(lm);
                    }
                }
                // With type 1 the count covers only the files that needed a download, so an
                // up-to-date directory reports no new photos.
                if (fileCount == 0)
                    notifyEvent(R.string.exchange_event_no_new_photos);
                break;
            // Settings come from the client directory: the profile, the preferences and the server
            // settings file named after the database; missing remote files are skipped.
            case 4:
                // receive profile, preferences and server settings files
                remoteDir = formatter.format("%s/esale%s/%s%s/", remoteRoot, esaleVersion,
                    clientName, clientSuffix);
                final String[] remoteSettingsFiles = { "profile.xml", "preferences.xml",
                    "server_" + FileNames.replaceExtension(
                    database.getDatabaseName(), ".xml") };
                for (String fileName : remoteSettingsFiles)
                    if (!connection.fileExists(remoteDir + fileName))
                        continue;
                    else
                    {
                        notifyEvent(R.string.exchange_event_receive_file, fileName);
                        final File outputFile = new File(workDir, fileName);
                        // receive file from remote server and store in work directory
                        if (!downloadFile(remoteDir + fileName, outputFile.getPath()))
                            throw new ExchangeException("Failed to receive file: " + fileName,
                                service.getString(R.string.exchange_error_receive, fileName,
                                    connection.describeError()), connection.getException());
                        inputFiles.add(outputFile);
                    }
                break;
            // Only the profile is read, from the shared esale directory instead of the client
            // directory.
            case 5:
                // receive profile file
                remoteDir = formatter.format("%s/esale%s/", remoteRoot, esaleVersion);
                final String[] remoteProfileFiles = { "profile.xml" };
                for (String fileName : remoteProfileFiles)
                    if (!connection.fileExists(remoteDir + fileName))
                        continue;
                    else
                    {
                        notifyEvent(R.string.exchange_event_receive_file, fileName);
                        final File outputFile = new File(workDir, fileName);
                        // receive file from remote server and store in work directory
                        if (!downloadFile(remoteDir + fileName, outputFile.getPath()))
                            throw new ExchangeException("Failed to receive file: " + fileName,
                                service.getString(R.string.exchange_error_receive, fileName,
                                    connection.describeError()), connection.getException());
                        inputFiles.add(outputFile);
                    }
                break;
            default:
                break;
        }
        
        // After this point no remote call is made; decompressing and importing run locally, and
        // run()'s finally block calls logout and disconnect again.
        connection.logout(); // terminate remote session before handling received files
        // release connection
        connection.disconnect();
        
        // Files are decompressed before import because importData looks up the decompressed names;
        // messages are decompressed too but only copied after the import.
        decompressFiles(inputFiles);
        decompressFiles(messages);
        importData();
        storeMessages(messages);
    }
    
    /**
     * Replaces each ".zlw" entry in the list by its decompressed file, whose name drops the last
     * four characters, e.g. "work/towary.ppc.zlw" becomes "work/towary.ppc", and deletes the
     * compressed file. Null lists and lists without any ".zlw" entry return before an LzwCodec is
     * created; other entries are left as they are. An IOException becomes an ExchangeException
     * naming the file being processed, and entries already replaced stay replaced.
     */
    private void decompressFiles(ArrayList<File> list)
    {
        progress.throwIfCanceled();
        if (list == null)
            return;
            
        boolean anyCompressedFiles = false;
        for (File f : list)
            if (f.getPath().endsWith(".zlw"))
            {
                // at least one compressed file exists
                anyCompressedFiles = true;
                break;
            }
        if (!anyCompressedFiles)
            return;
            
        File file = null;
        try
        {
            // decompress zlw files
            LzwCodec codec = new LzwCodec();
            for (int i = 0, fileCount = list.size(); i < fileCount; ++i)
            {
                progress.throwIfCanceled();
                file = list.get(i);
                String name = file.getPath();
                if (name.endsWith(".zlw"))
                {
                    String targetFile = name.substring(0, name.length() - 4);
                    notifyEvent(R.string.exchange_event_decompress, file.getName());
                    codec.decompress(name, targetFile, progress); // decompress input file to output file
                    file.delete(); // remove compressed file from device
                    list.set(i, new File(targetFile)); // change file object to uncompressed
                }
            }
        }
        catch (IOException ex)
        {
            String fileName = file.getName();
            throw new ExchangeException("Decompression failed for file: " +
                fileName, service.getString(R.string.exchange_error_decompress,
                    fileName), ex);
        }
    }
    
    /**
     * Mirror of decompressFiles: each entry not ending in ".zlw" is compressed to its path plus
     * ".zlw", e.g. "work/klienci.ppc" to "work/klienci.ppc.zlw", the original is deleted and the
     * list entry replaced. Entries already ending in ".zlw" are kept; an IOException becomes an
     * ExchangeException naming the current file.
     */
    private void compressFiles(ArrayList<File> list)
    {
        progress.throwIfCanceled();
        if (list == null)
            return;
            
        File file = null;
        try
        {
            // compress files to zlw format
            LzwCodec codec = new LzwCodec();
            for (int i = 0, fileCount = list.size(); i < fileCount; ++i)
            {
                progress.throwIfCanceled();
                file = list.get(i);
                String name = file.getPath();
                if (!name.endsWith(".zlw"))
                {
                    String targetFile = file.getPath() + ".zlw";
                    notifyEvent(R.string.exchange_event_compress, file.getName());
                    codec.compress(name, targetFile, progress); // compress input file to output file
                    file.delete(); // remove uncompressed file from device
                    list.set(i, new File(targetFile)); // change file object to compressed
                }
            }
        }
        catch (IOException ex)
        {
            String fileName = file.getName();
            throw new ExchangeException("Compression failed for file: " +
                fileName, service.getString(R.string.exchange_error_compress,
                    fileName), ex);
        }
    }
    
    /**
     * Maps each accepted data file name to the table it fills; receiveFiles uses the keys to pick
     * remote files and importData imports in this insertion order. The order matters for the B2B
     * filtering: klienci comes before towary and before every table pruned by customer id or
     * group, so those steps see the already filtered customers. A new map is built on each call.
     */
    private LinkedHashMap<String, String> tableFileMap()
    {
        LinkedHashMap<String, String> list = new LinkedHashMap<String, String>(30);
        list.put("konfig.ppc", "konfig");
        list.put("klienci.ppc", "klienci");
        list.put("magazyny.ppc", "magazyny");
        list.put("towary.ppc", "towary");
        list.put("rozrach.ppc", "rozrachunki");
        list.put("zadania.ppc", "zadania");
        list.put("stany.ppc", "stany");
        list.put("kaucje.ppc", "kaucje");
        list.put("historia.ppc", "historia");
        list.put("mapceny.ppc", "ceny");
        list.put("cechynaz.ppc", "cechy");
        list.put("cechywar.ppc", "cechy_wartosci");
        list.put("rabaty.ppc", "rabaty");
        list.put("rabaty_g.ppc", "rabaty_gg");
        list.put("rabaty_t.ppc", "rabaty_gt");
        list.put("rabaty_k.ppc", "rabaty_gk");
        list.put("pakiet.ppc", "promocje");
        list.put("pakiet_p.ppc", "promocje_progi");
        list.put("pakiet_k.ppc", "promocje_podmioty");
        list.put("pakiet_t.ppc", "promocje_warunki");
        list.put("pakiet_e.ppc", "promocje_efekty");
        list.put("pakiet_g.ppc", "promocje_gratisy");
        list.put("kody_wiz.ppc", "kody_wizyt");
        list.put("koncesje.ppc", "zezwolenia");
        list.put("ogranicz.ppc", "ograniczenia");
        list.put("barkody.ppc", "barkody");
        list.put("adresy.ppc", "adresy");
        return list;
    }
    
    /**
     * Stores the received files for the current data type: table files into the database, a whole
     * database file by swapping files, or settings files into the app's shared preferences
     * directory. Files not present in the work directory are skipped, so a type with nothing
     * received changes nothing.
     */
    private void importData()
    {
        progress.throwIfCanceled();
        File sharedPrefsDir;
        switch (params.dataType)
        {
            case 0:
                // The whole table import and the follow-up updates share one transaction, marked
                // successful only at the end.
                database.beginTransaction();
                try
                {
                    if (params.incremental)
                    {
                        // incremental exchange imports stock file only
                        final File inputFile = new File(workDir, "stany.ppc");
                        if (inputFile.exists())
                        {
                            // Stock rows are cleared only when a new stock file exists, so a
                            // missing file keeps the previous rows.
                            database.execute("DELETE FROM stany");
                            notifyEvent(R.string.exchange_event_store_file, inputFile.getName());
                            if (!database.importTable("stany", inputFile.getPath(), progress))
                                throw new ExchangeException("Failed to store: " + inputFile.getName(),
                                    service.getString(R.string.exchange_error_store, inputFile.getName()));
                        }
                    }
                    else
                    {
                        int numerCeny = 0; // selected customer price number
                        // Starts at 1 and changes only in the B2B branch after klienci is
                        // imported; once it is 0 later tables are still emptied below but not
                        // imported, e.g. no customer matching the device leaves towary empty.
                        int count = 1;
                        for (Map.Entry<String, String> item : tableFileMap().entrySet())
                        {
                            progress.throwIfCanceled();
                            final File inputFile = new File(workDir, item.getKey());
                            if (!inputFile.exists())
                                continue;
                                
                            String tableName = item.getValue();
                            // konfig is imported on top of its current rows, every other table is
                            // emptied first.
                            if (!"konfig".equalsIgnoreCase(tableName))
                                // preserves current config settings
                                database.execute("DELETE FROM " + tableName);
                                
                            notifyEvent(R.string.exchange_event_store_file, item.getKey());
                            if (count > 0)
                                if (!database.importTable(tableName, inputFile.getPath(), progress))
                                    throw new ExchangeException("Failed to store: " +
                                        item.getKey(), service.getString(R.string.exchange_error_store, item.getKey()));
                                    
                            // B2B edition; keep data of current customer only
                            if (LicenseManager.getInstance().getLicenseType() == 66)
                            {
                                if ("klienci".equalsIgnoreCase(tableName))
                                {
                                    // delete customers other than the current one
                                    database.execute("DELETE FROM klienci " +
                                        "WHERE Trim(Replace(nip,'-',''))!=?", companySettings.getDevice());
                                    // Keeps only customers whose tax number, with '-' removed and
                                    // trimmed, equals the device id, e.g. nip "123-456-78" matches
                                    // device "12345678".
                                    count = database.queryInt("SELECT count(*) FROM klienci");
                                    
                                    // get selected price number
                                    if (count > 0)
                                        numerCeny = Math.min(Math.max(
                                            database.queryInt("SELECT numerceny FROM klienci LIMIT 1"), 0), 9);
                                }
                                if ("towary".equalsIgnoreCase(tableName))
                                {
                                    // prepare update statement
                                    String sql = "UPDATE towary SET cenaz=NULL,marzamin=NULL,rabatmax=NULL";
                                    // For numerCeny 3 the statement includes "cena=cena3"; as all
                                    // assignments in one UPDATE read the old row values, cena
                                    // takes the old cena3 before cena1..cena9 are cleared. With 0,
                                    // cena keeps its value.
                                    if (numerCeny > 0)
                                        sql = "UPDATE towary SET cenaz=NULL,marzamin=NULL,rabatmax=NULL,cena=cena"
                                            + Integer.toString(numerCeny);
                                    sql += ",cena1=NULL,cena2=NULL,cena3=NULL,cena4=NULL," +
                                        "cena5=NULL,cena6=NULL,cena7=NULL,cena8=NULL,cena9=NULL";
                                    // keep only the price selected for the customer
                                    database.execute(sql);
                                }
                                if ("ceny".equalsIgnoreCase(tableName))
                                {
                                    // reinitialize price table; set default price
                                    database.execute("DELETE FROM ceny");
                                    // The imported price table is replaced by a single default row
                                    // with ID 0.
                                    database.execute("INSERT INTO ceny (ID,NAZWA) VALUES (0,'Cena')");
                                }
                                if ("historia".equalsIgnoreCase(tableName))
                                {
                                    // delete if id not exists in klienci table
                                    database.execute("DELETE FROM historia " +
                                        "WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("rozrachunki".equalsIgnoreCase(tableName))
                                {
                                    // delete if id not exists in klienci table
                                    database.execute("DELETE FROM rozrachunki " +
                                        "WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("adresy".equalsIgnoreCase(tableName))
                                {
                                    // delete if id not exists in klienci table
                                    database.execute("DELETE FROM adresy " +
                                        "WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("zadania".equalsIgnoreCase(tableName))
                                {
                                    // delete if id not exists in klienci table
                                    database.execute("DELETE FROM zadania " +
                                        "WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("kaucje".equalsIgnoreCase(tableName))
                                {
                                    // delete if id not exists in klienci table
                                    database.execute("DELETE FROM kaucje " +
                                        "WHERE idklienta NOT IN (SELECT id FROM klienci)");
                                }
                                if ("ograniczenia".equalsIgnoreCase(tableName))
                                {
                                    // delete if idoklienta not exists in klienci table
                                    database.execute("DELETE FROM ograniczenia " +
                                        "WHERE idoklienta NOT IN (SELECT id FROM klienci)");
                                }
                                // Rows with a null customer reference are kept, since only rows
                                // pointing at a customer that is no longer present are deleted.
                                if ("rabaty".equalsIgnoreCase(tableName))
                                {
                                    // delete if idrklienta not exists in klienci table
                                    database.execute("DELETE FROM rabaty " +
                                        "WHERE (idrklienta IS NOT NULL) " +
                                        "AND (idrklienta NOT IN (SELECT id FROM klienci))");
                                }
                                if ("rabaty_gt".equalsIgnoreCase(tableName))
                                {
                                    // delete if idrklienta not exists in klienci table
                                    database.execute("DELETE FROM rabaty_gt " +
                                        "WHERE (idrklienta IS NOT NULL) " +
                                        "AND (idrklienta NOT IN (SELECT id FROM klienci))");
                                }
                                // The two group discount tables are pruned by customer group
                                // (grupar) instead of customer id.
                                if ("rabaty_gg".equalsIgnoreCase(tableName))
                                {
                                    // delete if gruparklienta not exists in klienci table
                                    database.execute("DELETE FROM rabaty_gg " +
                                        "WHERE (gruparklienta IS NOT NULL) " +
                                        "AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                                }
                                if ("rabaty_gk".equalsIgnoreCase(tableName))
                                {
                                    // delete if gruparklienta not exists in klienci table
                                    database.execute("DELETE FROM rabaty_gk " +
                                        "WHERE (gruparklienta IS NOT NULL) " +
                                        "AND (gruparklienta NOT IN (SELECT grupar FROM klienci))");
                                }
                            }
                        }
                    }
                    // update imported data after import
                    notifyEvent(R.string.exchange_event_update);
                    // Runs for both incremental and full imports whenever a stock file was
                    // received.
                    File stockFile = new File(workDir, "stany.ppc");
                    if (stockFile.exists())
                    {
                        // For each product with a stock row: a non-zero stany.stan replaces the
                        // stock with ilosc, zero adds ilosc; e.g. stock 10 and ilosc 5 give 5 or
                        // 15. Products without a stock row get NULL from the subquery, so ifnull
                        // keeps their stock.
                        database.execute("UPDATE towary SET stan = ifnull((SELECT (CASE " +
                            "WHEN stany.stan THEN stany.ilosc " +
                            "ELSE towary.stan + stany.ilosc END) " +
                            "FROM stany WHERE stany.idtowaru = towary.id), stan)");
                        database.execute("DELETE FROM stany");
                    }
                    if (!params.incremental)
                    {
                        // remove plan records of deleted tasks
                        database.execute("DELETE FROM plan WHERE idzadania NOT IN " +
                            "(SELECT id FROM zadania)");
                        // remove old tasks
                        database.execute("DELETE FROM plan " +
                            "WHERE datazakonczenia IS NOT NULL AND datazakonczenia < " +
                            "strftime('%Y-%m-%d 00:00:00', 'now', 'localtime')");
                        database.optimize();
                        // reset lock type
                        database.execute("REPLACE INTO admin VALUES (?, 0)",
                            "lock_type");
                        // store last receive time
                        database.execute("REPLACE INTO admin VALUES (?, CURRENT_TIMESTAMP)",
                            "last_received");
                    }
                    // A cancel here leaves the transaction unmarked, so none of the import is
                    // committed as successful.
                    progress.throwIfCanceled();
                    database.markTransactionSuccessful();
                }
                finally
                {
                    database.endTransaction();
                }
                // Reminder sync and vacuum run after the transaction ends and only for full
                // imports.
                if (!params.incremental)
                {
                    ReminderScheduler.syncReminders(service, database, null);
                    // vacuum database after transaction end
                    database.vacuum();
                }
                break;
            case 3:
                // database received from server
                String dbName = database.getDatabaseName();
                // A missing name, received file or path ends this case quietly, so run() still
                // reports success.
                if (dbName == null)
                    break;
                final File inputFile = new File(workDir, dbName);
                if (!inputFile.exists())
                    break;
                String dbPath = database.getDatabasePath();
                if (dbPath == null)
                    break;
                // The database is closed before any file operation and reopened on every path
                // below.
                notifyEvent(R.string.exchange_event_store_file, inputFile.getName());
                // close database before operation on file
                database.close();
                
                // perform file switch: rename old file, copy new (received)
                // file, open new database file; if fail rollback by file rename
                File currentDbFile = new File(dbPath);
                File nextDbFile = new File(dbPath + ".tmp");
                // temporary rename old file for rollback 
                if (!currentDbFile.renameTo(nextDbFile))
                {
                    // cannot rename file; open old database
                    database.openPath(dbPath);
                    throw new ExchangeException("Failed to rename database file: " +
                        inputFile.getName(), service.getString(R.string.exchange_error_store,
                            inputFile.getName()));
                }
                // try to copy received file and open database
                if (!FileUtils.copyFile(inputFile, currentDbFile) || !database.openPath(dbPath))
                {
                    // copy file or open database failed; rollback and open old file
                    currentDbFile.delete();
                    nextDbFile.renameTo(currentDbFile);
                    database.openPath(dbPath);
                    throw new ExchangeException("Failed to open database file: " +
                        inputFile.getName(), service.getString(R.string.exchange_error_store,
                            inputFile.getName()));
                }
                else
                {
                    // no error detected
                    nextDbFile.delete();
                    database.optimize();
                    ReminderScheduler.syncReminders(service, database, null);
                }
                break;
            case 4:
                // profile, preferences and server settings
                String[] profileFiles = { "profile.xml", "preferences.xml",
                    "server_" + FileNames.replaceExtension(
                    database.getDatabaseName(), ".xml") };
                // Device and database values are read before the settings files are overwritten
                // and written back afterwards.
                String deviceId = companySettings.getDevice();
                String shop = companySettings.getDatabase();
                // The shared preferences directory is taken as a sibling of the files directory.
                sharedPrefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                for (String name : profileFiles)
                {
                    File settingsFile = new File(workDir, name);
                    if (!settingsFile.exists())
                        continue;
                    notifyEvent(R.string.exchange_event_store_file, name);
                    // Received files overwrite the local ones; the copy result is not checked.
                    FileUtils.copyFile(settingsFile, new File(sharedPrefsDir, name));
                }
                // restore current device and database settings
                companySettings.setDevice(deviceId);
                companySettings.setDatabase(shop);
                // Any exception while refreshing the modules view is swallowed, so it cannot turn
                // a finished import into a failure.
                try
                {
                    ModulesFragment.getInstance().refreshCounts();
                }
                catch (Exception ex) { }
                break;
            // Only the profile is copied, and the device and database values are not restored
            // here.
            case 5:
                // profile settings
                String[] settingsFiles = { "profile.xml" };
                sharedPrefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                for (String name : settingsFiles)
                {
                    File settingsFile = new File(workDir, name);
                    if (!settingsFile.exists())
                        continue;
                    notifyEvent(R.string.exchange_event_store_file, name);
                    FileUtils.copyFile(settingsFile, new File(sharedPrefsDir, name));
                }
                try
                {
                    ModulesFragment.getInstance().refreshCounts();
                }
                catch (Exception ex) { }
                break;
            default:
                break;
        }
    }
    
    /**
     * Copies the downloaded messages from the work directory into the files "messages" directory,
     * overwriting same names. A failed copy is logged and the remaining messages are still copied;
     * null or empty lists do nothing beyond the cancel check.
     */
    private void storeMessages(ArrayList<File> list)
    {
        progress.throwIfCanceled();
        if (list == null || list.isEmpty())
            return;
        File localDir = new File(service.getFilesDir(), "messages");
        localDir.mkdirs();
        for (File f : list)
        {
            progress.throwIfCanceled();
            String pfn = f.getName();
            notifyEvent(R.string.exchange_event_store_file, pfn);
            if (!FileUtils.copyFile(f, new File(localDir, pfn)))
                FileLogger.logError(new ExchangeException("Failed to store message: " +
                    pfn, service.getString(R.string.exchange_error_store, pfn)));
        }
    }
    
    /**
     * Tests whether file resolves inside dir after both are made canonical, which resolves ".."
     * and links. The separator is appended so a sibling such as "/x/messages2/a" is not accepted
     * for "/x/messages"; e.g. name "../a" resolves outside and returns false. The directory
     * itself, and any path that cannot be resolved, also return false.
     */
    private static boolean isInDirectory(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * Creates or overwrites the file with the UTF-8 bytes of content (an empty file for null) and
     * returns it, or null after an IOException; errors on close are ignored.
     */
    private File writeFile(File file, String content)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            if(content != null)
                fos.write(content.getBytes(Charsets.UTF_8));
            fos.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (fos != null)
                try { fos.close(); } catch (IOException ioe) { }
        }
        return file;
    }
    
    /**
     * Builds the list of local files to upload for the current data type in the work directory.
     * Type 6 returns null; types 1, 2 and unknown ones return an empty list; other types return
     * only the files that were actually created or copied.
     */
    private ArrayList<File> prepareUploadFiles()
    {
        progress.throwIfCanceled();
        if (params.dataType == 6)
            // new data not prepared for previous data send
            return null;
        ArrayList<File> list = new ArrayList<File>(6);
        File outputFile, inputFile;
        File sharedPrefsDir;
        switch (params.dataType)
        {
            case 0:
                // Seven tables are exported in insertion order to the listed file names.
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(6);
                map.put("klienci.ppc", "klienci");
                map.put("naglowki.ppc", "dokumenty");
                map.put("pozycje.ppc", "pozycje");
                map.put("rozlicz.ppc", "rozliczenia");
                map.put("zadania.ppc", "zadania");
                map.put("realizacje.ppc", "plan");
                map.put("konfig.ppc", "konfig");
                notifyEvent(R.string.exchange_event_prepare);
                for (String name : map.keySet())
                {
                    progress.throwIfCanceled();
                    outputFile = new File(workDir, name);
                    // export table data to file
                    if (!database.exportTable(map.get(name), outputFile.getPath(), progress))
                        throw new ExchangeException("Failed to prepare: " + name,
                            service.getString(R.string.exchange_error_prepare, name));
                    if (outputFile.exists())
                        list.add(outputFile);
                }
                break;
            case 3:
                String dbName = database.getDatabaseName();
                String dbPath = database.getDatabasePath();
                if (dbName == null || dbPath == null)
                    break;
                outputFile = new File(workDir, dbName);
                inputFile = new File(dbPath);
                notifyEvent(R.string.exchange_event_prepare_file, dbName);
                // The database file is copied while the database is closed; a failed copy leaves
                // the list empty, so nothing is uploaded.
                database.close();
                if (FileUtils.copyFile(inputFile, outputFile))
                    list.add(outputFile);
                // reopen database
                if (!database.openPath(dbPath))
                    throw new IllegalStateException(
                        "Unable to reopen database file: " + dbPath);
                break;
            case 4:
                String[] settingsFiles = { "preferences.xml", "server_" +
                    FileNames.replaceExtension(database.getDatabaseName(), ".xml") };
                String[] logFiles = { "work.log", "error.log" };
                sharedPrefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                File logsDir = new File(service.getFilesDir(), "logs");
                inputFile = new File(sharedPrefsDir, "profile.xml");
                outputFile = new File(workDir, "profile.xml");
                notifyEvent(R.string.exchange_event_prepare_file, "profile.xml");
                // The local profile is sent when it exists, otherwise the default profile bundled
                // in the assets.
                if (inputFile.exists())
                {
                    if (FileUtils.copyFile(inputFile, outputFile))
                        list.add(outputFile);
                }
                else if (AssetFiles.copyAsset(service.getAssets(), "profile.xml", outputFile))
                    // local profile doesn't exist; using default profile from assets
                    list.add(outputFile);
                for (String name : settingsFiles)
                {
                    inputFile = new File(sharedPrefsDir, name);
                    if (!inputFile.exists())
                        // local file may not exist; skip missing file
                        continue;
                    notifyEvent(R.string.exchange_event_prepare_file, name);
                    outputFile = new File(workDir, name);
                    if (FileUtils.copyFile(inputFile, outputFile))
                        list.add(outputFile);
                }
                // Work and error logs are added when present, so the server receives them together
                // with the settings.
                for (String name : logFiles)
                {
                    inputFile = new File(logsDir, name);
                    if (!inputFile.exists())
                        continue;
                    notifyEvent(R.string.exchange_event_prepare_file, name);
                    outputFile = new File(workDir, name);
                    if (FileUtils.copyFile(inputFile, outputFile))
                        list.add(outputFile);
                }
                break;
            case 5:
                // Type 5 prepares only the profile, with the same asset fallback as type 4.
                sharedPrefsDir = new File(service.getFilesDir().getParentFile(), "shared_prefs");
                inputFile = new File(sharedPrefsDir, "profile.xml");
                outputFile = new File(workDir, "profile.xml");
                notifyEvent(R.string.exchange_event_prepare_file, "profile.xml");
                if (inputFile.exists())
                {
                    if (FileUtils.copyFile(inputFile, outputFile))
                        list.add(outputFile);
                }
                else if (AssetFiles.copyAsset(service.getAssets(), "profile.xml", outputFile))
                    // local profile doesn't exist; using default profile from assets
                    list.add(outputFile);
                break;
            default:
                break;
        }
        return list;
    }
}
