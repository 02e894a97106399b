package com.studio.autoupdate;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

/**
 * Base for table helpers over one row type T; subclasses supply the SQL work.
 */
public abstract class BaseDbOperator<T> {

	protected Context mContext;

	public BaseDbOperator(Context context) {
		this.mContext = context;
	}

	/**
	 * 插入数据
	 * 
	 * @param object
	 *            要插入的对象
	 * @return 新插入行的 id
	 */
	public abstract long insert(T object);

	/**
	 * 更新数据
	 * 
	 * @param values
	 *            更新什么
	 * @param where
	 *            一般为 where ? = ?
	 * @param selectionArgs
	 *            一般为where的参数，与where配合使用
	 * @return 后台更新成功的条数，失败则返回 -1
	 */
	public abstract long update(ContentValues values, String where, String[] selectionArgs);

	/**
	 * 从数据库删除数据
	 * 
	 * @param where
	 *            一般为 where ? = ?
	 * @param selectionArgs
	 *            一般为where的参数 ，与where配合使用
	 * @return 返回删除成功的条数, 失败则返回 -1
	 */
	public abstract long delete(String where, String[] selectionArgs);

	/**
	 * 查询数据
	 * 
	 * @param where
	 *            一般为 where ? = ?
	 * @param selectionArgs
	 *            一般为where的参数，与where配合使用
	 * @param sortOrder
	 *            一般为 desc endtime 表示按照 endtime 降序排列
	 */
	public abstract List<T> query(String where, String[] selectionArgs, String sortOrder);
	
	/**
	 * 查询数据
	 * 
	 * @param selection
	 *            一般为 where ? = ?
	 * @param selectionArgs
	 *            一般为where的参数，与where配合使用
	 * @param sortOrder
	 *            一般为 desc endtime 表示按照 endtime 降序排列
	 * @param limit
	 *            限制查询的条数
	 */
	public abstract List<T> query(String selection, String[] selectionArgs, String sortOrder, int limit);

	/**
	 * 查询数据
	 * 
	 * @param where
	 *            一般为 where ? = ?
	 * @param args
	 *            一般为where的参数，与where配合使用
	 * @return 如果查询到多条，只返回第一条，有可能为空
	 */
	public abstract T query(String where, String[] args);
	
	/**
	 * 查询出符合条件的 数据 条数（统计）
	 * 
	 * @param selection
	 *            一般为 where ? = ?
	 * @param selectionArgs
	 *            一般为where的参数，与where配合使用
	 * @return 返回条数
	 */
	public abstract int getCount(String selection, String[] selectionArgs);

}
