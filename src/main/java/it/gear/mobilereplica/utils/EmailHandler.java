/*
 * Opens the system chooser for a multi-attachment email whose body is HTML rendered to styled
 * text, and exposes each given path as a FileProvider content URI that the chosen app can read.
 * Every failure is caught and only printed, so callers cannot tell whether the chooser opened.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.Html;

import it.gear.mobilereplica.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailHandler
{
    public static void sendEmail(Context context, String email, String cc, String subject, String body, String mime, List<String> paths)
    {
        try
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType(mime);
            // Email and CC are each wrapped in a one-element array, even when null or empty.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
            else
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            if (paths != null)
            {
                final ArrayList<Uri> uris = new ArrayList<>();
                for (String path : paths)
                {
                	final File fileToAttach = new File(path);
					// The authority is the package name plus ".provider" and must match a declared
					// provider. A path outside its configured roots throws, which aborts the whole
					// send.
					uris.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fileToAttach));
                }
                emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
            }
            final Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.send_email_using_message));
            context.startActivity(chooser);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
