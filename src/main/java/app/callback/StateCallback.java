package app.callback;

import app.cache2.ResultStatusCodec;

/**
 * Receives the frames that a reader cuts, with their status.
 */
public interface StateCallback {

    void setEnabled(boolean enabled);

    void onStateChanged(String frame, ResultStatusCodec.ResultStatus status);
}
