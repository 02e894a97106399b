/*
 * Adapts the download engine's storage hooks to the SQLite store. Each DefaultOperator method
 * forwards to the shared DownloadOperator instance and turns row counts into booleans. Updates
 * match rows by the file's key, while lookups and deletes by id match _id.
 */
package com.studio.autoupdate;

import android.content.Context;

import com.studio.autoupdate.download.DefaultOperator;
import com.studio.autoupdate.download.DownloadFile;

import java.util.List;

public class DownloadInfoSaver extends DefaultOperator {
    private Context mContext;

    public DownloadInfoSaver(Context context) {
        this.mContext = context;
    }

    @Override
    public long insertFile(DownloadFile file) {
        return DownloadOperator.getInstance(mContext).insert(file);
    }

    @Override
    public DownloadFile queryFile(long id) {
        return DownloadOperator.getInstance(mContext).query(id);
    }

    @Override
    public boolean updateFile(DownloadFile file) {
        // True when at least one row with this key changed. A null key makes the operator return
        // -1, which gives false.
        return DownloadOperator.getInstance(mContext).update(file, file.getKey()) > 0L;
    }

    @Override
    public boolean deleteFile(long id) {
        // True only when a row with this _id was removed.
        return DownloadOperator.getInstance(mContext).delete(id) > 0L;
    }

    @Override
    public List<DownloadFile> queryFile(String where, String[] selectionArgs) {
        // A null sort order leaves row order to SQLite.
        return DownloadOperator.getInstance(mContext).query(where, selectionArgs, null);
    }

    @Override
    public List<DownloadFile> queryFile(String where, String[] selectionArgs, String sortOrder) {
        return DownloadOperator.getInstance(mContext).query(where, selectionArgs, sortOrder);
    }

    @Override
    public int getCount(String selection, String[] selectionArgs) {
        return DownloadOperator.getInstance(mContext).getCount(selection, selectionArgs);
    }

}
