/*
 * Mutable holder for one configuration entry: key, value and a forced flag that stays null until
 * setForced is called.
 */
package app.config3;

public class Parameter {
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Boolean getForced() {
        return forced;
    }

    public void setForced(Boolean forced) {
        this.forced = forced;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String key;
    private String value;
    private Boolean forced = null;
}
