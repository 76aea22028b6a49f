package app.callback;

public interface PropertyReader {

    String getString(String key);

    Integer getInteger(String key);

    int getInt(String key);
}
