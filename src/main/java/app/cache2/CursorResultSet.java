/*
 * Adapts an Android Cursor to the JDBC ResultSet interface so code written against java.sql can
 * walk query rows. JDBC column numbers start at 1 while Cursor columns start at 0, so every
 * index-based read subtracts one and findColumn adds one back. Label-based getters resolve the
 * label with findColumn and then reuse the index-based getter. Each typed getter first records
 * through isNull whether the column held SQL NULL, which is what wasNull reports, so wasNull must
 * come after a getter on the same row. Moves map one to one onto Cursor moves, and members with no
 * Cursor counterpart throw SQLFeatureNotSupportedException instead of returning a placeholder.
 */
package app.cache2;

import android.database.Cursor;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A java.sql.ResultSet over an Android Cursor, for Database.query: moving, reading columns by
 * index (from 1) or label and closing; the other members are not supported.
 */
class CursorResultSet implements java.sql.ResultSet {

    /**
     * The wrapped cursor; close() closes it, so whoever closes this result set also ends the
     * cursor's life.
     */
    private final Cursor cursor;
    /**
     * Outcome of the most recent isNull check; false until the first supported getter runs, and
     * getters that throw leave the previous value in place.
     */
    private boolean lastNull;

    /**
     * Takes the cursor as it is, without moving it; a freshly queried Cursor sits before its first
     * row, so callers advance with next() before reading, as in JDBC.
     */
    CursorResultSet(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Shifts the 1-based JDBC index to the Cursor's 0-based one and stores the answer for wasNull;
     * for example getInt(1) checks cursor column 0, and an index below 1 reaches the Cursor as a
     * negative column.
     */
    private boolean isNull(int column) {
        lastNull = cursor.isNull(column - 1);
        return lastNull;
    }

    @Override
    public boolean next() throws SQLException {
        // Returns false once past the last row, which ends the usual while (rs.next()) loop; on an
        // empty cursor the very first call returns false.
        return cursor.moveToNext();
    }

    @Override
    public void close() throws SQLException {
        // Closes the underlying Cursor itself; isClosed reports true afterwards.
        cursor.close();
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports the flag from the last getter call, not from any particular column; for example
        // getInt(2) on a NULL returns 0 and wasNull then returns true, which is the only way to
        // tell a stored 0 from NULL.
        return lastNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // The null check comes first, so NULL yields null and wasNull is set for strings too.
        return isNull(columnIndex) ? null : cursor.getString(columnIndex - 1);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // When the column is NULL the && short-circuits, the Cursor is not read and the result is
        // false; otherwise any nonzero integer is true, so 1 and -5 give true and 0 gives false.
        return !isNull(columnIndex) && cursor.getInt(columnIndex - 1) != 0;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Cursor has no byte accessor, so this throws instead of narrowing.
        throw new SQLFeatureNotSupportedException("getByte");
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // NULL gives 0 here and in the other numeric getters; a non-null value is converted by the
        // Cursor itself.
        return isNull(columnIndex) ? 0 : cursor.getShort(columnIndex - 1);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return isNull(columnIndex) ? 0 : cursor.getInt(columnIndex - 1);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return isNull(columnIndex) ? 0 : cursor.getLong(columnIndex - 1);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // The int literal 0 is widened to 0.0f for a NULL column.
        return isNull(columnIndex) ? 0 : cursor.getFloat(columnIndex - 1);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return isNull(columnIndex) ? 0 : cursor.getDouble(columnIndex - 1);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // A NULL column gives null rather than an empty array, so callers must check for null
        // before reading its length.
        return isNull(columnIndex) ? null : cursor.getBlob(columnIndex - 1);
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        // Date, time and stream getters throw because no Cursor accessor matches them; a stored
        // date can still be read with getString or getLong.
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    @Override
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    @Override
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // findColumn throws for an unknown label before anything is read, so lastNull keeps its
        // earlier value in that case.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        // Throws without resolving the label, so even an unknown label gives
        // SQLFeatureNotSupportedException instead of the unknown-column SQLException.
        throw new SQLFeatureNotSupportedException("getByte");
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        // Each label read repeats the getColumnIndex lookup; a loop over many rows can call
        // findColumn once and use the index getters.
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public java.sql.Date getDate(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Time getTime(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    @Override
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUnicodeStream");
    }

    @Override
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBinaryStream");
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        // Throws rather than returning null, so a caller that checks warnings gets an exception.
        throw new SQLFeatureNotSupportedException("getWarnings");
    }

    @Override
    public void clearWarnings() throws SQLException {
        throw new SQLFeatureNotSupportedException("clearWarnings");
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException("getCursorName");
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        // No metadata is available; column positions can only come from findColumn.
        throw new SQLFeatureNotSupportedException("getMetaData");
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Every read must name its type, since untyped getObject is not mapped.
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Cursor.getColumnIndex gives -1 for a name it does not know, which becomes an
        // SQLException carrying the label; otherwise a cursor index of 2 is returned as 3, and the
        // index getters shift it back to 2.
        int index = cursor.getColumnIndex(columnLabel);
        if (index < 0) {
            throw new SQLException("Colonne inconnue: " + columnLabel);
        }
        return index + 1;
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        // Character streams are not mapped; getString returns the same text in one piece.
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    @Override
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Not mapped; a decimal stored as text or real can be read with getString or getDouble.
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBigDecimal");
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // The position checks delegate straight to the Cursor, so their answers, including on an
        // empty cursor, are the Cursor's own.
        return cursor.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return cursor.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return cursor.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return cursor.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Position -1 is the Cursor's before-first slot, the same place a fresh cursor starts, so
        // next() then lands on position 0, JDBC row 1.
        cursor.moveToPosition(-1);
    }

    @Override
    public void afterLast() throws SQLException {
        // Position getCount() is one past the last row; with 5 rows it is position 5, and
        // previous() then lands on position 4, the last row.
        cursor.moveToPosition(cursor.getCount());
    }

    @Override
    public boolean first() throws SQLException {
        // first() and last() return false on an empty cursor, since there is no row to move to.
        return cursor.moveToFirst();
    }

    @Override
    public boolean last() throws SQLException {
        return cursor.moveToLast();
    }

    @Override
    public int getRow() throws SQLException {
        // Adds one to the 0-based position: position 2 gives row 3, and before the first row
        // position -1 gives 0.
        return cursor.getPosition() + 1;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // Subtracts one: absolute(1) moves to position 0 and absolute(0) to -1, before the first
        // row; the result is false when the target is not a row.
        return cursor.moveToPosition(row - 1);
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        // The same move can be made with absolute(getRow() + rows) while the target stays within
        // the rows.
        throw new SQLFeatureNotSupportedException("relative");
    }

    @Override
    public boolean previous() throws SQLException {
        // Returns false when no earlier row exists, leaving the cursor before the first row.
        return cursor.moveToPrevious();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Fetch direction and size have no Cursor counterpart, so both the setters and the getters
        // throw.
        throw new SQLFeatureNotSupportedException("setFetchDirection");
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchDirection");
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        throw new SQLFeatureNotSupportedException("setFetchSize");
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException("getFetchSize");
    }

    @Override
    public int getType() throws SQLException {
        // Type and concurrency are not reported; the only movement is through the positioning
        // methods above, and nothing can be written.
        throw new SQLFeatureNotSupportedException("getType");
    }

    @Override
    public int getConcurrency() throws SQLException {
        throw new SQLFeatureNotSupportedException("getConcurrency");
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row change queries throw, since rows cannot change through this result set.
        throw new SQLFeatureNotSupportedException("rowUpdated");
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowInserted");
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException("rowDeleted");
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Every update method, by index or by label, throws: rows cannot be changed through this
        // result set.
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    @Override
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateString");
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        // Label update variants throw without resolving the label, so no unknown-column error is
        // raised here.
        throw new SQLFeatureNotSupportedException("updateNull");
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBoolean");
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateByte");
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateShort");
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateInt");
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateLong");
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateFloat");
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDouble");
    }

    @Override
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBigDecimal");
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateString");
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBytes");
    }

    @Override
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateDate");
    }

    @Override
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTime");
    }

    @Override
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateTimestamp");
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateObject");
    }

    @Override
    public void insertRow() throws SQLException {
        // Row insert, update, delete and refresh all throw, with no insert row to move to.
        throw new SQLFeatureNotSupportedException("insertRow");
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRow");
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("deleteRow");
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("refreshRow");
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException("cancelRowUpdates");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToInsertRow");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException("moveToCurrentRow");
    }

    @Override
    public java.sql.Statement getStatement() throws SQLException {
        // No Statement stands behind this result set, since it is built straight from a Cursor.
        throw new SQLFeatureNotSupportedException("getStatement");
    }

    @Override
    public Object getObject(int columnIndex, java.util.Map<String, java.lang.Class<?>> map) throws SQLException {
        // Type-map reads are not mapped, like the plain getObject.
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        // Blob and clob objects are not built; getBytes returns a blob's contents as an array.
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    @Override
    public java.sql.Array getArray(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    @Override
    public Object getObject(String columnLabel, java.util.Map<String, java.lang.Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRef");
    }

    @Override
    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBlob");
    }

    @Override
    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getClob");
    }

    @Override
    public java.sql.Array getArray(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray");
    }

    @Override
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        // Calendar-aware date and time getters throw like their plain forms.
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getDate");
    }

    @Override
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTime");
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTimestamp");
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException {
        // URLs are not mapped; a URL stored as text can be read with getString.
        throw new SQLFeatureNotSupportedException("getURL");
    }

    @Override
    public java.net.URL getURL(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getURL");
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    @Override
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRef");
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    @Override
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateArray");
    }

    @Override
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        // Row ids are not mapped; a row id selected as an ordinary column can still be read with
        // getLong.
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    @Override
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    @Override
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    @Override
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    @Override
    public int getHoldability() throws SQLException {
        // Holdability is not reported.
        throw new SQLFeatureNotSupportedException("getHoldability");
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the Cursor's own state, so it is true after close() or after anyone else closes
        // the same cursor.
        return cursor.isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        // The N variants of the string and clob setters throw like the other updates.
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNString");
    }

    @Override
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        // NClob reads throw, like getClob.
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    @Override
    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        // XML values are not mapped; their text can be read with getString.
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    @Override
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    @Override
    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // Throws even though getString reads the same column; the N variants are not mapped.
        throw new SQLFeatureNotSupportedException("getNString");
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNString");
    }

    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    @Override
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        // The long-length stream updates throw like the int-length ones.
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        // The stream updates without a length throw as well.
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNCharacterStream");
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateAsciiStream");
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBinaryStream");
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateCharacterStream");
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateBlob");
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateClob");
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateNClob");
    }

    @Override
    public <T> T getObject(int columnIndex, java.lang.Class<T> type) throws SQLException {
        // Typed getObject throws like the untyped forms; callers use the specific getters.
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public <T> T getObject(String columnLabel, java.lang.Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException("getObject");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Throws for every interface, including ResultSet itself.
        throw new SQLFeatureNotSupportedException("unwrap");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Always false, so a caller that checks isWrapperFor before unwrap never reaches the
        // unwrap exception.
        return false;
    }
}
