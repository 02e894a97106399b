package com.melvinia.beacon.internal.document;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * DocumentFileCompat over a content URI that is not a document-provider URI.
 */
class ContentUriDocument extends DocumentFileCompat {
    private final Context context;
    private final Uri uri;

    ContentUriDocument(DocumentFileCompat parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public String getName() {
        // Falls back to the URI's last path segment when the provider gives no display name.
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
        // Throws FileNotFoundException when the resolver cannot open the URI.
        return context.getContentResolver().openInputStream(uri);
    }

    @Override
    public String getExtension() {
        // Derived from the resolver's MIME type, so an unknown type gives no extension.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(getType());
    }
}
