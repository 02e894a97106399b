package com.studio.autoupdate.download;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the records in memory, for as long as the service lives. Subclasses keep them elsewhere
 * (DownloadInfoSaver: in SQLite); selections are not understood here, so every record matches.
 */
public class DefaultOperator implements IOperator {
	private final Map<Long, DownloadFile> files = new LinkedHashMap<>();
	private long nextId = 1;

	public DefaultOperator() {
	}

	@Override
	public synchronized long insertFile(DownloadFile file) {
		long id = nextId++;
		file.setId(id);
		files.put(id, file);
		return id;
	}

	@Override
	public synchronized DownloadFile queryFile(long id) {
		return files.get(id);
	}

	@Override
	public synchronized boolean updateFile(DownloadFile file) {
		if (!files.containsKey(file.getId())) return false;
		files.put(file.getId(), file);
		return true;
	}

	@Override
	public synchronized boolean deleteFile(long id) {
		return files.remove(id) != null;
	}

	@Override
	public List<DownloadFile> queryFile(String where, String[] selectionArgs) {
		return queryFile(where, selectionArgs, null);
	}

	@Override
	public synchronized List<DownloadFile> queryFile(String where, String[] selectionArgs, String sortOrder) {
		return new ArrayList<>(files.values());
	}

	@Override
	public synchronized int getCount(String selection, String[] selectionArgs) {
		return files.size();
	}
}
