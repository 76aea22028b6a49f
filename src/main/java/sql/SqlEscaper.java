package sql;

/**
 * SQL literals for Database.toSqlInt / toSqlString.
 */
public class SqlEscaper {

    /** The number as an SQL literal ("null" when it is not a number). */
    public static String formatNumber(String number) {
        try {
            return Long.toString(Long.parseLong(number.trim()));
        } catch (NumberFormatException e) {
            return "null";
        }
    }

    /** The text between single quotes, its quotes doubled. */
    public static String quoteString(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
