package content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import app.AppApplication;
import app.files.FileUtils;

import java.io.File;

/**
 * Creates intents specific to the application's
 * needs (viewing files, installing packages,
 * dialing, sms, email and maps).
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public final class IntentFactory
{
    /**
     * Whether there is at least a single activity
     * that can resolve this intent.
     * @param context the context.
     * @param intent the intent.
     * @return true, if resolvable.
     */
    public static boolean canResolveIntent(Context context,
                                           Intent intent)
    {
        // validate
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        // Both arguments are required and a null throws instead of returning false.
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category.
        if (intent == null)
            throw new IllegalArgumentException("Intent is null");

        //noinspection ConstantConditions
        return (context.getPackageManager()
                       .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null);
    }

    /**
     * Creates an intent to view a file.
     * @param file the file.
     * @param mimeType optional mime type (optional, but recommended).
     * @return the intent.
     */
    public static Intent createViewIntent(File file, String mimeType)
    {
        // validate
        if (file == null)
            throw new IllegalArgumentException("File is null");
        // The file must exist. FileProvider.getUriForFile below throws IllegalArgumentException
        // for a file outside the provider's configured paths.
        if (!file.exists())
            throw new IllegalArgumentException("File does not exist");

        // make sure there is a mime type
        if (mimeType == null)
            mimeType = FileUtils.getMimeType(file);

        // create intent
        return new Intent(Intent.ACTION_VIEW).setDataAndType(
                FileProvider.getUriForFile(AppApplication.getInstance(),
                                            "com.mayer.esale2.files", file),
                mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Creates an intent to install an application package.
     * @param file the package file.
     * @return the intent.
     */
    @SuppressLint("SetWorldReadable")
    public static Intent createInstallIntent(File file)
    {
        // validate
        if (file == null)
            throw new IllegalArgumentException("File is null");
        // The same rules as createViewIntent apply when the content URI branch below is taken.
        if (!file.exists())
            throw new IllegalArgumentException("File does not exist");

        // create intent
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                .putExtra(Intent.EXTRA_ALLOW_REPLACE, true);

        // set package name
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            intent.setPackage("com.android.packageinstaller");

        // set data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intent.setData(FileProvider.getUriForFile(AppApplication.getInstance(),
                                                        "com.mayer.esale2.files", file))
                  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        else
        {
            // Before Android N, a plain file URI is passed. From N on, the branch above uses a
            // content URI with a read grant instead, since file URIs exposed to other apps throw
            // there.
            intent.setData(Uri.fromFile(file));
            file.setReadable(true, false);
        }

        // done
        return intent;
    }

    /**
     * Creates an intent to dial a number.
     * @param number the call number.
     * @return the intent.
     */
    public static Intent createDialIntent(String number)
    {
        // create dial intent
        return new Intent(Intent.ACTION_DIAL).setData(
                Uri.fromParts("tel", (number != null) ? number : "", null));
    }

    /**
     * Creates an intent to send a sms message.
     * @param addresses the addresses.
     * @param title the message subject.
     * @param message the message body.
     * @param stream optional stream uri.
     * @return the intent.
     */
    public static Intent createSmsIntent(String[] addresses, String title,
                                         String message, Uri stream)
    {
        // get address
        String targetAddress = (addresses != null)
                ? TextUtils.join(";", addresses)
                : "";

        // create sms intent
        return new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.fromParts("smsto", targetAddress, null))
                .putExtra("address", targetAddress)
                .putExtra("subject", title)
                .putExtra("sms_body", message)
                .putExtra(Intent.EXTRA_STREAM, stream);
    }

    /**
     * Creates an intent to send an email message.
     * @param to the to addresses.
     * @param cc the cc addresses.
     * @param bcc the bcc address.
     * @param title the email subject.
     * @param html the message body, html enabled.
     * @return the intent.
     */
    public static Intent createEmailIntent(String[] to, String[] cc, String[] bcc,
                                           String title, String html)
    {
        // create email intent
        return new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.fromParts("mailto", "", null))
                .putExtra(Intent.EXTRA_EMAIL, to)
                .putExtra(Intent.EXTRA_CC, cc)
                .putExtra(Intent.EXTRA_BCC, bcc)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT,
                          (html != null)
                          ? Html.fromHtml(html)
                          : null)
                .putExtra(Intent.EXTRA_HTML_TEXT, html);
    }

    /**
     * Creates an intent to display an address in an
     * external maps application.
     * @param address the address.
     * @param directions open with route instead?
     * @return the intent.
     */
    public static Intent createMapIntent(Address address, boolean directions)
    {
        // validate
        if (address == null)
            throw new IllegalArgumentException("Address is null");

        // coordinates / address
        StringBuilder location = new StringBuilder(60);

        // get coordinates
        if (address.hasLatitude() &&
                address.hasLongitude())
            // build coordinates string
            location.append(address.getLatitude())
                    .append(',')
                    .append(address.getLongitude());

        // no coordinates
        else
        {
            // join all address components
            int maxLineIndex = address.getMaxAddressLineIndex();
            // getMaxAddressLineIndex returns -1 when there are no lines, so the loop is skipped
            // and the query stays empty.
            for (int i = 0; i <= maxLineIndex; i++)
            {
                // append address component
                String component = address.getAddressLine(i);
                // Null and empty lines are skipped, so lines "A", "" and "B" join to "A B" with no
                // doubled space.
                if (component != null && component.length() != 0)
                {
                    // The separator goes only between components, never before the first.
                    if (location.length() > 0)
                        location.append(' ');
                    location.append(component);
                }
            }
        }

        // create intent
        return new Intent(Intent.ACTION_VIEW,
                          Uri.parse("https://maps.google.com/maps"
                             + ((directions) ? "?daddr=" : "?q=")
                             + Uri.encode(location.toString())));
    }
}
