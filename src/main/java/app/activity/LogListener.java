/*
 * Callback that LogManager calls after each logged message.
 */
package app.activity;

public interface LogListener {
    void onLogChanged();
}
