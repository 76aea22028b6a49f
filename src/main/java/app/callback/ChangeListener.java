package app.callback;

public interface ChangeListener {

    void onDatabaseOpened();
}
