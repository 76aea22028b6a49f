/*
 * Callbacks a TableLoader sends: load start, progress with rows and percentage, end with success
 * and rows, pending fetch count, and each installed file.
 */
package app.flu.table;

public interface TableListener {
    void onProgress(TableLoader loader, int rows, int percent);

    void onStart(TableLoader loader);

    void onLoaded(TableLoader loader, boolean success, int rows);

    void onCountChanged(TableLoader loader, int pendingCount);

    void onFileInstalled(TableLoader loader, String path);
}
