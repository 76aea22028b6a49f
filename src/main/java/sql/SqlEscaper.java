package sql;

/** SQL literals for statements built as text. */
public class SqlEscaper {

    /** The number as an SQL literal; "null" when it is not a number. */
    public static String formatNumber(String value) {
        try {
            return new java.math.BigDecimal(value.trim()).toPlainString();
        } catch (RuntimeException e) {
            return "null";
        }
    }

    /** The text between single quotes, each quote doubled. */
    public static String quoteString(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
