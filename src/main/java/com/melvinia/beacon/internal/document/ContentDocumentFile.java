/*
 * Represents a document behind a content URI. Name, MIME type and size are queried through
 * DocumentProviderUtils on each call rather than cached, and data is read through the
 * ContentResolver. DocumentFileCompat.fromUri creates it on KitKat and later when the URI is a
 * document URI.
 */
package com.melvinia.beacon.internal.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * DocumentFileCompat backed by a android.content uri.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
@RequiresApi(Build.VERSION_CODES.KITKAT)
class ContentDocumentFile extends DocumentFileCompat {
    private Context context;
    private Uri uri;

    ContentDocumentFile(DocumentFileCompat parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public String getName() {
        return DocumentProviderUtils.getName(context, uri);
    }

    @Override
    public String getType() {
        return DocumentProviderUtils.getType(context, uri);
    }

    @Override
    public long getSize() {
        return DocumentProviderUtils.getSize(context, uri);
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getUri());
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Derives the extension from the queried MIME type through MimeTypeMap, so an unknown or
     * missing type gives null.
     */
    @Override
    public String getExtension() {
        String contentType = getType();
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
    }
}
