/*
 * Formats any number of values into one comma-joined line and sends it to the platform debug log,
 * prefixed by AppxService.GetSystemMss(), and to the running service's log file when a service
 * exists. Values are rendered recursively by objectToString, which spells out arrays, ArrayList,
 * Cursor rows, ContentValues and Bundle contents instead of their default toString.
 */
package com.tornevo.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.crash.log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Set;

@SuppressLint("NewApi")
public class AppxLogUtil
{
  private final static boolean mIsShowLog = true;
  private static final String NULL_VALUE_STRING = "(NULL)";
  private static final String TAG = "AppX.LogUtil";

  /**
   * Null becomes "(NULL)"; the checks run in the order array, ArrayList, Cursor, ContentValues,
   * Bundle, and anything else falls back to toString.
   */
  private static String objectToString(Object obj)
  {
    if (obj == null) return NULL_VALUE_STRING;

    if (obj.getClass().isArray())
    {

      StringBuilder builder = new StringBuilder();
      // Read through reflection, so primitive arrays such as int[] are rendered too.
      builder.append("[ARRAY][");
      // An int[] of 1 and 2 renders as "[ARRAY][1, 2]", and an empty array as "[ARRAY][]".
      if (Array.getLength(obj) > 0)
      {
        builder.append(objectToString(Array.get(obj, 0)));
        for (int i = 1; i < Array.getLength(obj); ++i)
        {
          builder.append(", ");
          Object objItem = Array.get(obj, i);
          builder.append(objectToString(objItem));
        }
      }
      builder.append("]");

      return builder.toString();
    }

    if (obj instanceof ArrayList<?>)
    {
      StringBuilder builder = new StringBuilder();

      ArrayList<?> array = (ArrayList<?>)obj;

      // Every element, including the last, is followed by a comma, so a list of a and b gives
      // "[ArrayList][a,b,]".
      builder.append("[ArrayList][");
      for (Object objItem : array)
      {
        builder.append(objectToString(objItem));
        builder.append(",");
      }
      builder.append("]");

      return builder.toString();
    }
    
    if (obj instanceof android.database.Cursor)
    {
      android.database.Cursor cursor = (android.database.Cursor)obj;
      ContentValues values = new ContentValues();
      // Only the row the cursor currently points at is copied, so the caller positions the cursor
      // first.
      DatabaseUtils.cursorRowToContentValues(cursor, values);
      return "[Cursor]" + objectToString(values);
    }
    
    if (obj instanceof ContentValues)
    {
      ContentValues values = (ContentValues)obj;
      StringBuilder builder = new StringBuilder();

      builder.append("ContentValues{");
      Set<String> allKey = values.keySet();
      for (String key : allKey)
      {
        if (key == null) continue;

        builder.append(key);
        builder.append("=");

        Object objItem = values.get(key);
        if (objItem == null)
        {
          builder.append(NULL_VALUE_STRING);
        }
        else
        {
          // ContentValues entries use plain toString and are not rendered recursively, unlike
          // Bundle values.
          builder.append(objItem.toString());
        }
        builder.append(", ");
      }
      builder.append("}");

      return builder.toString();
    }
    
    if (obj instanceof Bundle)
    {
      Bundle bundle = (Bundle)obj;
      StringBuilder builder = new StringBuilder();

      builder.append("Bundle{");
      for (String key : bundle.keySet())
      {
        builder.append(key);
        builder.append("=");
        builder.append(objectToString(bundle.get(key)));
        builder.append(", ");
      }
      builder.append("}");
      return builder.toString();
    }

    return obj.toString();
  }

  public static void out(Object... objString)
  {
    if (mIsShowLog == false) { return; }

    // Nothing is logged for a null or empty argument list.
    if (objString == null || objString.length <= 0) { return; }

    String outString = objectToString(objString[0]);

    for (int i = 1; i < objString.length; ++i)
    {
      outString += ", " + objectToString(objString[i]);
    }

    // Only the debug log line carries the GetSystemMss() prefix here; the service receives the
    // bare text.
    log.d(TAG, "[" + AppxService.GetSystemMss() + "]" + outString);
    
    // When the application has no service yet, the line goes to the debug log only.
    AppxService service = AlwayshomeApplication.getInstance().getService();
    if(null != service)
    {
      service.writeLogs(TAG, outString);
    }
  }
}
