/*
 * Stores DownloadFile records in the Download table through one lazily created, process-wide
 * instance. The generic insert, update, delete and query methods map directly onto SQLiteDatabase
 * calls on the Download table. The key and id overloads build a "key = ?" or "_id = ?" filter and
 * then delegate to them. Every list query passes its cursor through getDownloadFileFromCursor,
 * which copies each row into a new DownloadFile and closes the cursor.
 */
package com.studio.autoupdate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.studio.autoupdate.download.DownloadFile;

import java.util.ArrayList;
import java.util.List;

public class DownloadOperator extends BaseDbOperator<DownloadFile> {

	private DBHelper mDbHelper;
	/**
	 * Created by the first getInstance call with the Context that call passes. Later Context
	 * arguments are ignored.
	 */
	private static DownloadOperator mDownloadOperator;

	private DownloadOperator(Context context) {
		super(context);
		mDbHelper = new DBHelper(context);
	}

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static DownloadOperator getInstance(Context context) {
		if (mDownloadOperator == null) {
			mDownloadOperator = new DownloadOperator(context);
		}
		return mDownloadOperator;
	}

	@Override
	public long insert(DownloadFile downloadFile) {
		ContentValues values = new ContentValues();
		values.put("filePath", downloadFile.getFilePath());
		values.put("fileName", downloadFile.getFileName());
		values.put("fileSize", downloadFile.getFileSize());
		values.put("mimeType", downloadFile.getMimeType());
		values.put("haveRead", downloadFile.getHaveRead());
		values.put("state", downloadFile.getState());
		values.put("key", downloadFile.getKey());
		values.put("classid", downloadFile.getClassId());
		values.put("ext1", downloadFile.getExt1());
		values.put("ext2", downloadFile.getExt2());
		values.put("ext3", downloadFile.getExt3());
		values.put("ext4", downloadFile.getExt4());
		values.put("ext5", downloadFile.getExt5());
		// Returns the new row id assigned by SQLite, or -1 when the insert fails. createAt and
		// modifiedAt are left unset.
		return mDbHelper.getWritableDatabase().insert("Download", null,
				values);
	}

	@Override
	public long update(ContentValues values, String where, String[] selectionArgs) {
		// Returns the number of rows changed, so 0 means no row matched.
		return mDbHelper.getWritableDatabase().update("Download", values,
				where, selectionArgs);
	}

	@Override
	public long delete(String where, String[] selectionArgs) {
		return mDbHelper.getWritableDatabase().delete("Download", where,
				selectionArgs);
	}

	@Override
	public List<DownloadFile> query(String where, String[] args, String sortOrder) {
		return query(where, args, sortOrder, 0);
	}

	@Override
	public List<DownloadFile> query(String selection, String[] selectionArgs, String sortOrder,
			int limit) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Null columns select every column, which getDownloadFileFromCursor needs because it looks
		// each one up by name.
		Cursor cursor = db.query("Download", null, selection, selectionArgs,
				null, null, sortOrder);
		return getDownloadFileFromCursor(cursor);
	}

	@Override
	public DownloadFile query(String where, String[] args) {
		// Loads every matching row and keeps only the first. An empty result gives null.
		List<DownloadFile> list = query(where, args, null);
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public int getCount(String selection, String[] selectionArgs) {

		int count = 0;
		// Selecting count(*) gives one row whose column 0 is the count. A null cursor or one with
		// no row leaves 0.
		String[] columns = new String[] { " count(*) " };
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.query("Download", columns, selection, selectionArgs, null, null,
				null);
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}

	/**
	 * Iteration runs from moveToFirst until isAfterLast, so an empty cursor yields an empty list.
	 * The cursor is closed here, so callers must not use it afterwards, and a null cursor gives
	 * null. A missing column makes getColumnIndexOrThrow throw.
	 */
	public static List<DownloadFile> getDownloadFileFromCursor(Cursor c) {
		if (c != null) {
			List<DownloadFile> list = new ArrayList<DownloadFile>(c.getCount());
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				DownloadFile file = new DownloadFile();
				file.setId(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)));
				file.setFilePath(c.getString(c.getColumnIndexOrThrow("filePath")));
				file.setFileName(c.getString(c.getColumnIndexOrThrow("fileName")));
				file.setFileSize(c.getLong(c.getColumnIndexOrThrow("fileSize")));
				file.setHaveRead(c.getLong(c.getColumnIndexOrThrow("haveRead")));
				file.setMimeType(c.getString(c.getColumnIndexOrThrow("mimeType")));
				file.setState(c.getInt(c.getColumnIndexOrThrow("state")));
				file.setKey(c.getString(c.getColumnIndexOrThrow("key")));
				file.setClassId(c.getInt(c.getColumnIndexOrThrow("classid")));
				file.setExt1(c.getString(c.getColumnIndexOrThrow("ext1")));
				file.setExt2(c.getString(c.getColumnIndexOrThrow("ext2")));
				file.setExt3(c.getString(c.getColumnIndexOrThrow("ext3")));
				file.setExt4(c.getString(c.getColumnIndexOrThrow("ext4")));
				file.setExt5(c.getString(c.getColumnIndexOrThrow("ext5")));
				list.add(file);
			}
			c.close();
			return list;
		}
		return null;
	}

	public long update(DownloadFile value, String key) {
		// A null key returns -1 without touching the database. The key column is not rewritten,
		// and every row sharing the key receives the same values.
		if (key != null) {
			String where = "key = ? ";
			String[] whereArgs = new String[] { key };
			ContentValues values = new ContentValues();
			values.put("filePath", value.getFilePath());
			values.put("fileName", value.getFileName());
			values.put("fileSize", value.getFileSize());
			values.put("mimeType", value.getMimeType());
			values.put("haveRead", value.getHaveRead());
			values.put("state", value.getState());
			values.put("classid", value.getClassId());
			values.put("ext1", value.getExt1());
			values.put("ext2", value.getExt2());
			values.put("ext3", value.getExt3());
			values.put("ext4", value.getExt4());
			values.put("ext5", value.getExt5());
			return update(values, where, whereArgs);
		}
		return -1;
	}

	/**
	 * Writes the same column set as the key version, but matches the row by _id.
	 */
	public long update(DownloadFile value, long id) {
		String where = BaseColumns._ID + " = ? ";
		String[] whereArgs = new String[] { String.valueOf(id) };
		ContentValues values = new ContentValues();
		values.put("filePath", value.getFilePath());
		values.put("fileName", value.getFileName());
		values.put("fileSize", value.getFileSize());
		values.put("mimeType", value.getMimeType());
		values.put("haveRead", value.getHaveRead());
		values.put("state", value.getState());
		values.put("classid", value.getClassId());
		values.put("ext1", value.getExt1());
		values.put("ext2", value.getExt2());
		values.put("ext3", value.getExt3());
		values.put("ext4", value.getExt4());
		values.put("ext5", value.getExt5());
		return update(values, where, whereArgs);
	}

	public long delete(String key) {
		// A null key returns -1, the same as the key-based update.
		if (key != null) {
			String where = "key = ? ";
			String[] whereArgs = new String[] { key };
			return delete(where, whereArgs);
		}
		return -1;
	}

	public long delete(long id) {
		String where = BaseColumns._ID + " = ? ";
		String[] whereArgs = new String[] { String.valueOf(id) };
		return delete(where, whereArgs);
	}

	public DownloadFile query(String key) {
		if (key != null) {
			String where = "key = ? ";
			String[] whereArgs = new String[] { key };
			return query(where, whereArgs);
		}
		return null;
	}

	/**
	 * Matches by _id and returns null when no row has it.
	 */
	public DownloadFile query(long id) {
		String where = BaseColumns._ID + " = ? ";
		String[] whereArgs = new String[] { String.valueOf(id) };
		return query(where, whereArgs);
	}
}
