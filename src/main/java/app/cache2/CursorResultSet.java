package app.cache2;

import android.database.Cursor;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A java.sql.ResultSet read from an SQLite Cursor: forward-only, the typed getters by column index
 * (1-based) or name; what the app never calls is not supported.
 */
public class CursorResultSet implements java.sql.ResultSet {

    private final Cursor cursor;
    private boolean lastNull;

    public CursorResultSet(Cursor cursor) {
        this.cursor = cursor;
    }

    private int column(int index) throws SQLException {
        if (cursor.isClosed() || index < 1 || index > cursor.getColumnCount()) {
            throw new SQLException("colonne " + index);
        }
        lastNull = cursor.isNull(index - 1);
        return index - 1;
    }

    @Override public boolean next() throws SQLException { return !cursor.isClosed() && cursor.moveToNext(); }
    @Override public void close() { cursor.close(); }
    @Override public boolean isClosed() { return cursor.isClosed(); }
    @Override public boolean wasNull() { return lastNull; }
    @Override public int findColumn(String name) throws SQLException {
        int index = cursor.getColumnIndex(name);
        if (index < 0) {
            throw new SQLException("colonne " + name);
        }
        return index + 1;
    }
    @Override public String getString(int i) throws SQLException { return cursor.getString(column(i)); }
    @Override public String getString(String n) throws SQLException { return getString(findColumn(n)); }
    @Override public int getInt(int i) throws SQLException { return cursor.getInt(column(i)); }
    @Override public int getInt(String n) throws SQLException { return getInt(findColumn(n)); }
    @Override public long getLong(int i) throws SQLException { return cursor.getLong(column(i)); }
    @Override public long getLong(String n) throws SQLException { return getLong(findColumn(n)); }
    @Override public double getDouble(int i) throws SQLException { return cursor.getDouble(column(i)); }
    @Override public double getDouble(String n) throws SQLException { return getDouble(findColumn(n)); }
    @Override public float getFloat(int i) throws SQLException { return cursor.getFloat(column(i)); }
    @Override public float getFloat(String n) throws SQLException { return getFloat(findColumn(n)); }
    @Override public short getShort(int i) throws SQLException { return cursor.getShort(column(i)); }
    @Override public short getShort(String n) throws SQLException { return getShort(findColumn(n)); }
    @Override public boolean getBoolean(int i) throws SQLException { return cursor.getInt(column(i)) != 0; }
    @Override public boolean getBoolean(String n) throws SQLException { return getBoolean(findColumn(n)); }

    @Override public <T> T getObject(String a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public <T> T getObject(int a0, Class<T> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { throw new SQLFeatureNotSupportedException("unwrap"); }
    @Override public Object getObject(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public Object getObject(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { throw new SQLFeatureNotSupportedException("getObject"); }
    @Override public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException("getCursorName"); }
    @Override public String getNString(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    @Override public String getNString(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNString"); }
    @Override public boolean absolute(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("absolute"); }
    @Override public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException("first"); }
    @Override public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException("isAfterLast"); }
    @Override public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException("isBeforeFirst"); }
    @Override public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException("isFirst"); }
    @Override public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException("isLast"); }
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { throw new SQLFeatureNotSupportedException("isWrapperFor"); }
    @Override public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException("last"); }
    @Override public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException("previous"); }
    @Override public boolean relative(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("relative"); }
    @Override public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException("rowDeleted"); }
    @Override public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException("rowInserted"); }
    @Override public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException("rowUpdated"); }
    @Override public byte getByte(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
    @Override public byte getByte(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getByte"); }
    @Override public byte[] getBytes(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
    @Override public byte[] getBytes(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBytes"); }
    @Override public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException("getConcurrency"); }
    @Override public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException("getFetchDirection"); }
    @Override public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException("getFetchSize"); }
    @Override public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException("getHoldability"); }
    @Override public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException("getRow"); }
    @Override public int getType() throws SQLException { throw new SQLFeatureNotSupportedException("getType"); }
    @Override public java.io.InputStream getAsciiStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
    @Override public java.io.InputStream getAsciiStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getAsciiStream"); }
    @Override public java.io.InputStream getBinaryStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
    @Override public java.io.InputStream getBinaryStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBinaryStream"); }
    @Override public java.io.InputStream getUnicodeStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
    @Override public java.io.InputStream getUnicodeStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
    @Override public java.io.Reader getCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
    @Override public java.io.Reader getCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getCharacterStream"); }
    @Override public java.io.Reader getNCharacterStream(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    @Override public java.io.Reader getNCharacterStream(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNCharacterStream"); }
    @Override public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    @Override public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    @Override public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    @Override public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("getBigDecimal"); }
    @Override public java.net.URL getURL(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    @Override public java.net.URL getURL(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
    @Override public java.sql.Array getArray(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
    @Override public java.sql.Array getArray(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
    @Override public java.sql.Blob getBlob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
    @Override public java.sql.Blob getBlob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getBlob"); }
    @Override public java.sql.Clob getClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
    @Override public java.sql.Clob getClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getClob"); }
    @Override public java.sql.Date getDate(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    @Override public java.sql.Date getDate(String a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    @Override public java.sql.Date getDate(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    @Override public java.sql.Date getDate(int a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getDate"); }
    @Override public java.sql.NClob getNClob(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    @Override public java.sql.NClob getNClob(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getNClob"); }
    @Override public java.sql.Ref getRef(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
    @Override public java.sql.Ref getRef(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
    @Override public java.sql.ResultSetMetaData getMetaData() throws SQLException { throw new SQLFeatureNotSupportedException("getMetaData"); }
    @Override public java.sql.RowId getRowId(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    @Override public java.sql.RowId getRowId(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
    @Override public java.sql.SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException("getWarnings"); }
    @Override public java.sql.SQLXML getSQLXML(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    @Override public java.sql.SQLXML getSQLXML(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }
    @Override public java.sql.Statement getStatement() throws SQLException { throw new SQLFeatureNotSupportedException("getStatement"); }
    @Override public java.sql.Time getTime(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    @Override public java.sql.Time getTime(String a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    @Override public java.sql.Time getTime(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    @Override public java.sql.Time getTime(int a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTime"); }
    @Override public java.sql.Timestamp getTimestamp(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    @Override public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    @Override public java.sql.Timestamp getTimestamp(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    @Override public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { throw new SQLFeatureNotSupportedException("getTimestamp"); }
    @Override public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException("afterLast"); }
    @Override public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException("beforeFirst"); }
    @Override public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException("cancelRowUpdates"); }
    @Override public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException("clearWarnings"); }
    @Override public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException("deleteRow"); }
    @Override public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException("insertRow"); }
    @Override public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToCurrentRow"); }
    @Override public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException("moveToInsertRow"); }
    @Override public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException("refreshRow"); }
    @Override public void setFetchDirection(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setFetchDirection"); }
    @Override public void setFetchSize(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("setFetchSize"); }
    @Override public void updateArray(String a0, java.sql.Array a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    @Override public void updateArray(int a0, java.sql.Array a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateArray"); }
    @Override public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateAsciiStream"); }
    @Override public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    @Override public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBigDecimal"); }
    @Override public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBinaryStream"); }
    @Override public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBlob(String a0, java.sql.Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBlob(int a0, java.sql.Blob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBlob"); }
    @Override public void updateBoolean(String a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    @Override public void updateBoolean(int a0, boolean a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBoolean"); }
    @Override public void updateByte(String a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    @Override public void updateByte(int a0, byte a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateByte"); }
    @Override public void updateBytes(String a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    @Override public void updateBytes(int a0, byte[] a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateBytes"); }
    @Override public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateCharacterStream"); }
    @Override public void updateClob(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateClob(String a0, java.sql.Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateClob(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateClob(int a0, java.sql.Clob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateClob"); }
    @Override public void updateDate(String a0, java.sql.Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    @Override public void updateDate(int a0, java.sql.Date a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDate"); }
    @Override public void updateDouble(String a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    @Override public void updateDouble(int a0, double a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateDouble"); }
    @Override public void updateFloat(String a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    @Override public void updateFloat(int a0, float a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateFloat"); }
    @Override public void updateInt(String a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    @Override public void updateInt(int a0, int a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateInt"); }
    @Override public void updateLong(String a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    @Override public void updateLong(int a0, long a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateLong"); }
    @Override public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    @Override public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNCharacterStream"); }
    @Override public void updateNClob(String a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNClob(String a0, java.sql.NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNClob(int a0, java.io.Reader a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNClob(int a0, java.sql.NClob a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNClob"); }
    @Override public void updateNString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    @Override public void updateNString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateNString"); }
    @Override public void updateNull(String a0) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    @Override public void updateNull(int a0) throws SQLException { throw new SQLFeatureNotSupportedException("updateNull"); }
    @Override public void updateObject(String a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    @Override public void updateObject(String a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    @Override public void updateObject(int a0, Object a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    @Override public void updateObject(int a0, Object a1, int a2) throws SQLException { throw new SQLFeatureNotSupportedException("updateObject"); }
    @Override public void updateRef(String a0, java.sql.Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    @Override public void updateRef(int a0, java.sql.Ref a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRef"); }
    @Override public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException("updateRow"); }
    @Override public void updateRowId(String a0, java.sql.RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    @Override public void updateRowId(int a0, java.sql.RowId a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateRowId"); }
    @Override public void updateSQLXML(String a0, java.sql.SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    @Override public void updateSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateSQLXML"); }
    @Override public void updateShort(String a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    @Override public void updateShort(int a0, short a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateShort"); }
    @Override public void updateString(String a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    @Override public void updateString(int a0, String a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateString"); }
    @Override public void updateTime(String a0, java.sql.Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    @Override public void updateTime(int a0, java.sql.Time a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTime"); }
    @Override public void updateTimestamp(String a0, java.sql.Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
    @Override public void updateTimestamp(int a0, java.sql.Timestamp a1) throws SQLException { throw new SQLFeatureNotSupportedException("updateTimestamp"); }
}
