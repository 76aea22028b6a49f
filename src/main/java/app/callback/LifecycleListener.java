package app.callback;

public interface LifecycleListener {

    void onLoaded();

    void onVisible();
}
