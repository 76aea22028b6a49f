/*
 * Turns text into SQL literals: whole numbers or null, and quoted strings.
 */
package sql;

/**
 * Literals for SQL text built by app.cache2.Database.
 */
public class SqlEscaper {

    /** A number literal; "null" for text that is not a number. */
    public static String formatNumber(String text) {
        try {
            // " 42 " gives "42"; "4.2" or "abc" gives "null"; null text throws
            // NullPointerException.
            return String.valueOf(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return "null";
        }
    }

    /** The text between single quotes, its quotes doubled. */
    public static String quoteString(String text) {
        // "it's" gives 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }
}
