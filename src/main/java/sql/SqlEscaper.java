package sql;

/**
 * Turns values into SQL literals for the statements Database builds as text.
 */
public class SqlEscaper {

    /** A number literal; text that is not a number gives null. */
    public static String formatNumber(String value) {
        try {
            return new java.math.BigDecimal(value.trim()).toPlainString();
        } catch (RuntimeException e) {
            return "null";
        }
    }

    /** A quoted string literal, quotes doubled: it's → 'it''s'. */
    public static String quoteString(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
