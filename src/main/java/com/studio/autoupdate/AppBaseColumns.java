/*
 * Timestamp column names added to the standard _id and _count columns.
 */
package com.studio.autoupdate;

import android.provider.BaseColumns;

public interface AppBaseColumns extends BaseColumns {
	String MODIFIED_AT = "modifiedAt";
	String CREATE_AT = "createAt";
}
