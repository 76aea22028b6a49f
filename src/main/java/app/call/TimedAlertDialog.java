/*
 * AlertDialog that can close itself after a period with no touches and then notify an
 * OnTimeoutListener. The Builder collects title, message, buttons, list items and timeout, and
 * create builds a non-cancelable dialog and copies them onto it. When shown with a positive
 * timeout, show starts a HideTimer thread; every touch pushes its deadline forward, and dismiss
 * cancels it. The timer polls once a second, so the close happens up to a second after the
 * deadline.
 */
package app.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.text.CommonUtils;

import fr.evvolia.king.R;

public class TimedAlertDialog
        extends AlertDialog {

    private OnTimeoutListener timeoutListener;
    /**
     * Zero means no timer; show starts one only when this is positive.
     */
    private int timeoutMs;
    /**
     * Set by show and cleared by the timer thread when it ends; dispatchTouchEvent reads it
     * through a local copy because the other thread may clear it meanwhile.
     */
    private HideTimer hideTimer;

    private TimedAlertDialog(Context context) {
        super(context);
        timeoutMs = 0;
    }

    private void cancelTimer() {
        if (hideTimer != null) hideTimer.cancel();
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 30 gives 30000.
     */
    public void setTimeout(int secs) {
        timeoutMs = secs * 1000;
    }

    public void setOnTimeoutListener(OnTimeoutListener l) {
        timeoutListener = l;
    }

    @Override
    public void dismiss() {
        // The cancel flag is set before closing, so a timer that wakes afterwards neither
        // dismisses again nor fires the timeout listener.
        cancelTimer();
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A touch restarts the full timeout, so the dialog only closes after a stretch with no
        // interaction.
        HideTimer timer = hideTimer;
        if (timer != null) timer.resetDeadline();
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void show() {
        // Each show with a timeout starts a new thread; the listener is captured here, so
        // setOnTimeoutListener must be called before show to take effect.
        if (timeoutMs > 0) {
            hideTimer = new HideTimer("hideListeTimer", timeoutMs, this, timeoutListener);
            hideTimer.start();
        }
        super.show();
    }

    public interface OnTimeoutListener {
        public void onTimeout();
    }

    public static class Builder {
        private TimedAlertDialog dialog;
        private final Context context;
        private CharSequence[] items;
        private ListAdapter adapter;
        private DialogInterface.OnClickListener itemListener;
        private CharSequence title;
        private CharSequence message;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private OnTimeoutListener timeoutListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int timeoutMs = 0;

        public Builder(Context context) {
            // The context is wrapped in the light theme, so both the dialog and the item list view
            // are built with it.
            this.context = new ContextThemeWrapper(context, android.R.style.Theme_Light);
        }

        /**
         * Copies only what was set: a button needs non-null text and the list view is built only
         * when items or an adapter exist. The timeout listener is assigned even when null.
         */
        private void applyTo(TimedAlertDialog dialog) {
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (positiveText != null)
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, positiveListener);
            if (negativeText != null)
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            if (neutralText != null)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
            if ((items != null) || (adapter != null))
                buildListView(dialog);
            if (timeoutMs > 0) dialog.setTimeout(timeoutMs);
            dialog.setOnTimeoutListener(timeoutListener);
        }

        /**
         * An explicit adapter takes precedence over the items array, which is shown through an
         * ArrayAdapter with the kselect_dialog_item layout. A click reports the position to the
         * item listener and then closes the dialog.
         */
        private void buildListView(final TimedAlertDialog target) {
            ListView lv = new ListView(context);
            ListAdapter ma = adapter;
            if (ma == null)
                ma = new ArrayAdapter<CharSequence>(context, R.layout.kselect_dialog_item, items);

            lv.setBackgroundColor(Color.WHITE);
            lv.setAdapter(ma);
            if (itemListener != null) {
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        itemListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
            }
            target.setView(lv);
        }

        /**
         * Stores the new dialog in the builder before applyTo, because the item click handler
         * built there refers to this field.
         */
        public AlertDialog create() {
            dialog = new TimedAlertDialog(context);
            dialog.setCancelable(false);
            dialog.setIcon(null);
            applyTo(dialog);
            return dialog;
        }

        /**
         * setAdapter and setItems share the item listener, so the listener from the later call
         * wins.
         */
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener onClickListener) {
            this.adapter = adapter;
            this.itemListener = onClickListener;
            return this;
        }

        public Builder setTimeout(int deltaT) {
            this.timeoutMs = deltaT;
            return this;
        }

        /**
         * The timeout value is passed on to the dialog's setTimeout when create runs.
         */
        public Builder setTimeoutWithListener(int deltaT, OnTimeoutListener l) {
            this.timeoutMs = deltaT;
            this.timeoutListener = l;
            return this;
        }

        public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
            this.positiveText = charSequence;
            this.positiveListener = onClickListener;
            return this;
        }

        public Builder setNegativeButton(CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
            this.negativeText = charSequence;
            this.negativeListener = onClickListener;
            return this;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        /**
         * Creates and shows in one step, so any timer starts here.
         */
        public AlertDialog show2() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Background thread that waits for a deadline kept with CommonUtils' nano-time helpers and
     * then closes the dialog and fires the listener.
     */
    private class HideTimer
            extends Thread {
        private final int delayMs;
        private final TimedAlertDialog dialog;
        private final OnTimeoutListener listener;
        private long deadline;
        /**
         * Set by cancel from dismiss; checked on each loop pass, so a cancelled timer exits within
         * about a second without firing.
         */
        private boolean cancelled = false;

        public HideTimer(String name, int delayMs, TimedAlertDialog dialog, OnTimeoutListener listener) {
            super(name);
            this.delayMs = delayMs;
            this.dialog = dialog;
            this.deadline = CommonUtils.nanoTimePlus(delayMs);
            this.listener = listener;
        }

        private void cancel() {
            cancelled = true;
        }

        /**
         * Restarts the full delay from now, e.g. with 10000 ms any touch leaves ten more seconds.
         */
        public void resetDeadline() {
            deadline = CommonUtils.nanoTimePlus(delayMs);
        }

        @Override
        public void run() {
            // Polls every second instead of sleeping until the deadline, so deadlines moved by
            // touches are picked up; an interrupt is only printed and the loop goes on.
            while ((!CommonUtils.isTimeoutElapsedNanos(deadline)) && (!cancelled)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Clears the dialog's reference before dismissing, so dismiss finds no timer to cancel
            // and later touches no longer reset it.
            dialog.hideTimer = null;
            if (!cancelled) {
                dialog.dismiss();
                if (listener != null) listener.onTimeout();
            }
        }
    }
}
