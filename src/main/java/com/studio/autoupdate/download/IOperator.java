package com.studio.autoupdate.download;

import java.util.List;

/**
 * Where the download service keeps its download records.
 */
public interface IOperator {
	long insertFile(DownloadFile file);

	DownloadFile queryFile(long id);

	boolean updateFile(DownloadFile file);

	boolean deleteFile(long id);

	List<DownloadFile> queryFile(String where, String[] selectionArgs);

	List<DownloadFile> queryFile(String where, String[] selectionArgs, String sortOrder);

	int getCount(String selection, String[] selectionArgs);
}
