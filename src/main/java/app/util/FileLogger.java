/*
 * Appends timestamped text lines to work.log and exception stack traces to error.log, both in a
 * logs folder under the app's files directory. Each public method returns at once while the user
 * is locked. Otherwise it trims the target file when it is over 1 MB, opens it in append mode and
 * writes a header holding the date, a fixed version string and the current database name. trimFile
 * keeps roughly the last 512 KB by copying it to a temporary file and renaming that over the
 * original. I/O errors are printed with printStackTrace and never reach the caller.
 */
package app.util;

import android.content.Context;

import app.AppApplication;

import data.AppDatabase;

import encoding.Charsets;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

public final class FileLogger {

    public static final String TAG = "i";

    public static void log(String message) {

        Context context = AppApplication.getInstance();
        // Credential-protected storage, where getFilesDir points, cannot be used before the user
        // unlocks, so nothing is logged until then.
        if (!android.support.v4.os.UserManagerCompat.isUserUnlocked(context)) return;

        File directory = new File(context.getFilesDir(), "logs");
        // The result is ignored: mkdirs returns false when the folder already exists, and if
        // creation really failed, opening the stream below throws and is caught.
        directory.mkdirs();

        File file = new File(directory, "work.log");

        PrintWriter writer = null;

        try {

            // Trimming before the file is opened for append makes the new line land in the
            // shortened file. With a 1 MB trigger and a 512 KB target, a trim happens about once
            // per 512 KB written.
            if (file.exists() && file.length() > 1024 * 1024) {
                trimFile(file);
            }

            writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true), 600), Charsets.UTF_8));
            writer.print(DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; "));
            writer.print("2.6.7; " + AppDatabase.getInstance().getDatabaseName() + "] ");
            writer.println(message);
            writer.flush();

        } catch (IOException e) {
            // PrintWriter keeps its own write errors and never throws, so this IOException can
            // only come from opening the FileOutputStream.
            e.printStackTrace();
        } finally {
            if (null != writer) writer.close();
        }
    }

    public static void logError(Throwable throwable) {

        Context context = AppApplication.getInstance();
        if (!android.support.v4.os.UserManagerCompat.isUserUnlocked(context)) return;

        File directory = new File(context.getFilesDir(), "logs");
        directory.mkdirs();

        File file = new File(directory, "error.log");

        PrintWriter writer = null;

        try {

            if (file.exists() && file.length() > 1024 * 1024) {
                trimFile(file);
            }

            writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file, true), 600), Charsets.UTF_8));
            writer.print(DateFormats.formatDate(new Date(), "[dd-MM-yyyy HH:mm:ss; "));
            writer.print("2.6.7; " + AppDatabase.getInstance().getDatabaseName() + "] ");
            // The trace starts on the same line as the header, and the following empty println
            // separates one entry from the next.
            throwable.printStackTrace(writer);
            writer.println();
            writer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != writer) writer.close();
        }
    }

    // Keeps about the last 512 KB of the file, starting after the first line break found there
    private static void trimFile(File file) {

        if (null == file) return;

        if (file.exists()) {

            // This is the number of leading bytes to drop. For example, a 1,200,000-byte file
            // gives 1,200,000 − 524,288 = 675,712. A negative value means the file is already
            // under 512 KB.
            long size = file.length() - 1024 * 512;
            if (size < 0) return;

            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream outputStream = null;
            FileInputStream inputStream = null;
            boolean copied = false;

            try {

                outputStream = new FileOutputStream(temp);
                inputStream = new FileInputStream(file);

                // After the skip, the empty-bodied loop discards bytes up to and including the
                // next newline (byte 10), so the kept part starts on a whole line. If no newline
                // follows, the copy ends up empty.
                inputStream.skip(size);
                int b;
                while ((b = inputStream.read()) != 10 && b != -1) ;

                byte[] buffer = new byte[8192];
                int read;

                while (true) {
                    read = inputStream.read(buffer);
                    if (read == -1) break;
                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
                copied = true;

            } catch (IOException e) {
                e.printStackTrace();
                // On failure the original file is left untouched, and the finally block deletes
                // the partial temp file because copied is still false.
                return;
            } finally {
                if (null != inputStream) try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                if (null != outputStream) try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                if (!copied) temp.delete();
            }

            // This is reached only after a complete copy. The original is deleted first, then the
            // temp file is renamed into its place.
            file.delete();
            temp.renameTo(file);
        }
    }
}
