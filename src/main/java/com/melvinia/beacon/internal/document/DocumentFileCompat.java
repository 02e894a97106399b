package com.melvinia.beacon.internal.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An abstract class that can return information about a file as well as a stream from which the
 * file data may be obtained.
 */
public abstract class DocumentFileCompat {
    private final DocumentFileCompat parent;

    protected DocumentFileCompat(DocumentFileCompat parent) {
        this.parent = parent;
    }

    /**
     * Creates a DocumentFileCompat for the path specified by |uri| or raises an exception if
     * |uri| specifies a path to be a directory or if the scheme is not supported.
     *
     * @param uri The URI to use.
     * @return A DocumentFileCompat.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static DocumentFileCompat fromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Document URIs are only recognised from API 19; older content URIs fall back to
            // ContentUriDocument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDocumentUri(context, uri)) {
                return new ContentDocumentFile(null, context, uri);
            }
            return new ContentUriDocument(null, context, uri);
        }

        if ("file".equals(uri.getScheme())) {
            // A missing path is accepted; only an existing directory is rejected.
            File file = new File(uri.getPath());
            if (file.exists() && file.isDirectory()) {
                throw new IllegalArgumentException(
                        "Cannot create a DocumentFileCompat for a directory");
            }
            return new RawFileDocument(null, file);
        }

        throw new IllegalArgumentException(
                "Could not create a DocumentFileCompat for scheme:" + uri.getScheme());
    }

    /**
     * Creates a DocumentFileCompat for the path specified by |file|.
     *
     * @param file The path to use.
     * @return A DocumentFileCompat.
     */
    public static DocumentFileCompat fromFile(File file) {
        return new RawFileDocument(null, file);
    }

    /**
     * Closes both streams and, for files, syncs to disk even if reading or writing fails.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int n;
        try {
            // Stops on a read of 0 as well as -1 at end of stream.
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        } finally {
            input.close();
            output.flush();
            // Forces written bytes to storage so the copy survives a crash straight after
            // returning.
            if (output instanceof FileOutputStream) {
                ((FileOutputStream) output).getFD().sync();
            }
            output.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDocumentUri(final Context context, final Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
               DocumentProviderUtils.isDocumentUri(context, uri);
    }

    /**
     * Returns the MIME type of the document.
     */
    public abstract String getType();

    /**
     * Returns the filename of the document.
     */
    public abstract String getName();

    /**
     * Returns the file extension for files of this type.
     */
    public abstract String getExtension();

    /**
     * Returns the size of the document in bytes.
     */
    public abstract long getSize();

    /**
     * Returns an input stream for the data contained in the document.
     */
    public abstract InputStream openInputStream() throws FileNotFoundException;

    /**
     * Writes the data for the document to the supplied output stream.
     */
    public void copyTo(OutputStream stream) throws IOException {
        // The stream passed in is closed after copying, so it cannot be reused.
        copy(openInputStream(), stream);
    }

    /**
     * Copies the document to the supplied file path. Raises IOException if an error occurs.
     */
    public void copyTo(File file) throws IOException {
        // The new FileOutputStream is closed by copy, which also syncs it to disk, or here when
        // the document can't be opened.
        FileOutputStream out = new FileOutputStream(file);
        try {
            copyTo(out);
        } finally {
            out.close();
        }
    }
}
