/*
 * Builds the column-to-value map for a row as ContentValues, which Database's insert methods pass
 * to SQLiteDatabase.insert.
 */
package app.cache2;

import android.content.ContentValues;

import app.text.CommonUtils;

public class RowValues
{
    private ContentValues values;


    public RowValues()
    {
        values = new ContentValues();
    }


    public ContentValues getValues()
    {
        return values;
    }


    public void putBoolean(String name, Boolean value)
    {
        // The word from CommonUtils.booleanToFrenchWord is cut to at most 3 characters before it
        // is stored.
        String boolean_value = CommonUtils.booleanToFrenchWord(value);
        putTruncated(name, boolean_value, 3);
    }


    public void putDouble(String name, Double value)
    {
        values.put(name, value);
    }


    public void putInteger(String name, Integer value)
    {
        values.put(name, value);
    }


    public void putTruncated(String name, String value, int size)
    {
        // Example: "abcdef" with size 3 stores "abc". A null value throws NullPointerException.
        if (value.length() > size)
            value = value.substring(0, size);
        values.put(name, value);
    }


    public void putTimestamp(String name, boolean as_utc)
    {
        // The expression is stored as text in the ContentValues; as_utc only picks which text is
        // used.
        if (as_utc)
            values.put(name, "CURRENT_TIMESTAMP(0) AT TIME ZONE 'UTC'");
        else
            values.put(name, "CURRENT_TIMESTAMP(0)");
    }
}
