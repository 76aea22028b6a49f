package app.callback;

public interface ParamResolver {

    String resolveString(String key, String defaultValue, Keyed config);

    Integer resolveInteger(String key, Integer defaultValue, Keyed config);

    String resolveValue(String key, String defaultValue, Keyed config);
}
