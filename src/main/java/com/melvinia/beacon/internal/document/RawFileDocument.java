package com.melvinia.beacon.internal.document;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * DocumentFileCompat over a plain file.
 */
class RawFileDocument extends DocumentFileCompat {
    private final File file;

    RawFileDocument(DocumentFileCompat parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getType() {
        String extension = getExtension();
        // No extension, or one MimeTypeMap does not know, gives a null type.
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public String getExtension() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Uses the part after the last dot, lower-cased in the default locale. For example,
        // "a.TAR.GZ" gives "gz" and ".bashrc" gives "bashrc".
        return dot < 0 ? null : name.substring(dot + 1).toLowerCase();
    }

    @Override
    public long getSize() {
        // A missing file reports 0.
        return file.length();
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
