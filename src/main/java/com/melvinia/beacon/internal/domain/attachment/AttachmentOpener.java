/*
 * Builds an ACTION_VIEW intent for a local file, shared through FileProvider under the authority
 * made of the package name plus ".hs.beacon.attachmentsProvider". The MIME type is guessed from
 * the file extension, and read permission is granted on the URI so the viewing app can open it.
 */
package com.melvinia.beacon.internal.domain.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Builds the intent that opens a downloaded attachment in an app that can view its type.
 */
public class AttachmentOpener {
    @NonNull
    public static Intent viewIntent(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".hs.beacon.attachmentsProvider", file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String type = mime.getMimeTypeFromExtension(extension);
        Intent newIntent = new Intent(Intent.ACTION_VIEW);

        // NEW_TASK lets the intent be started from a context that is not an activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (type == null || type.length() <= 0) {
            type = "*/*";
        }

        newIntent.setDataAndType(fileUri, type);

        return newIntent;
    }
}
