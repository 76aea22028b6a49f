package app.callback;

public interface ValueFormatter {

    String formatValue(String value, int type);
}
