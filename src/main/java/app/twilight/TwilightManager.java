/*
 * Tracks whether it is day or night at a location and tells listeners when that changes. run turns
 * this thread into a looper thread, binds an UpdateHandler to it and starts a second thread that
 * polls every 500 ms and posts recalculation requests. All calculation happens on the looper
 * thread. Each recalculation runs SunTimes for yesterday, today and tomorrow, builds a
 * TwilightState, notifies listeners if the night flag changed, and schedules nextUpdateTime.
 * requestStop ends the polling loop, which then quits the looper so run returns.
 */
package app.twilight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;

public class TwilightManager extends Thread {

    private static final int REQUEST_RECALC_TWILIGHT = 4;

    private final List<DayNightListener> listeners = new ArrayList<>();

    private final Context context;

    private TwilightState currentState;
    /**
     * Default position used until setLocation is called.
     */
    private double latitude = 46.5;
    private double longitude = 2.5;
    private UpdateHandler handler;
    private boolean debug = false;
    Looper looper;
    /**
     * Written by the looper thread after each recalculation and read by the polling thread; 0
     * means nothing is scheduled yet.
     */
    private long nextUpdateTime = 0;
    private boolean stopRequested = false; //by default, continue thread loop
    private boolean waitingForUpdate = false; //if true, an update will be requested in advance
    private boolean firstRun = true; //the first location triggers an immediate update
    private int twilightOffset = 0; //in milliseconds

    public TwilightManager(Context ctx) {
        this.context = ctx;
        setName("TwilightService");
    }

    private void notifyListeners(TwilightState state) {
        for (DayNightListener listener : listeners) {
            listener.onDayNightChanged(state);
        }
    }

    /**
     * The first state always notifies listeners, later ones only on a day/night flip, but the
     * stored state is replaced every time.
     */
    private void updateState(TwilightState state) {
        if (debug) {
            GlobalLogger.log(LogLevel.debug, state+"");
        }

        if (currentState == null || currentState.isNight() != state.isNight()) {
            notifyListeners(state);
        }

        currentState = state;
    }

    public void enableDebug() {
        debug = true;
    }

    public void addListener(DayNightListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Only the first call triggers an immediate recalculation; later moves take effect at the next
     * scheduled update. The handler exists only once run has started, so the first call must come
     * after that.
     */
    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;

        if (firstRun) {
            firstRun = false;
            handler.requestUpdate();
        }
    }

    public void setTwilightOffset(int offsetSeconds) {
        // For example, 30 s becomes 30000 ms. Values above about 2147483 overflow the int.
        this.twilightOffset = offsetSeconds * 1000;
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() { //runs until requestStop() has been called
        Looper.prepare();
        looper = Looper.myLooper();
        handler = new UpdateHandler();

        // Polling rules: while waitingForUpdate is set, a request goes out once the next update is
        // less than an hour away. Otherwise a request goes out when nothing is scheduled or the
        // time has passed, and waiting is armed again. An event thus gets a recalculation about an
        // hour before and another once its time has passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    if (waitingForUpdate && nextUpdateTime != 0 && (nextUpdateTime - 3600000) < System.currentTimeMillis()) {
                        waitingForUpdate = false;
                        handler.requestUpdate();
                    } else if (nextUpdateTime == 0 || nextUpdateTime < System.currentTimeMillis()) {
                        handler.requestUpdate();
                        waitingForUpdate = true;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                        GlobalLogger.logError(LogLevel.debug, getClass().getName(), ignored, "");
                    }
                }

                //request quitting thread!
                looper.quit();
            }
        }, "TwilightServiceLooper").start();

        Looper.loop(); //does not return until looper.quit() has been called
    }

    private final class UpdateHandler extends Handler {

        private final SunTimes calculator;

        private UpdateHandler() {
            calculator = new SunTimes();
        }

        private void recalculate() {
            TwilightState state;
            long yesterdayRise;
            long todaySet;
            long todayRise;
            boolean isNight;

            // All three runs use one timestamp shifted by whole days, so yesterday, today and
            // tomorrow refer to the same clock time.
            long ts = System.currentTimeMillis();

            calculator.compute(ts - DateUtils.DAY_IN_MILLIS, latitude, longitude, twilightOffset);
            yesterdayRise = calculator.riseTime;

            calculator.compute(ts, latitude, longitude, twilightOffset);
            // Night follows the SunTimes status flag for the present instant.
            isNight = (calculator.polarStatus == 1);
            todaySet = calculator.setTime;
            todayRise = calculator.riseTime;

            calculator.compute(ts + DateUtils.DAY_IN_MILLIS, latitude, longitude, twilightOffset);
            long morrowSet = calculator.setTime;

            // Arguments follow the constructor's positional order: night flag, yesterday's
            // riseTime, today's setTime, today's riseTime, tomorrow's setTime.
            state = new TwilightState(isNight, yesterdayRise, todaySet, todayRise, morrowSet);
            updateState(state);

            //schedule the next update
            nextUpdateTime = 0L;

            // SunTimes returns -1 when no crossing exists today, and then the next check is simply
            // half a day away.
            if (todaySet == -1 || todayRise == -1) {
                nextUpdateTime = ts + 12 * DateUtils.HOUR_IN_MILLIS; //half a day
            } else {
                // Otherwise the next update is one minute after the next event. For example, ts
                // after todaySet but not after todayRise picks todayRise plus one minute.
                nextUpdateTime += DateUtils.MINUTE_IN_MILLIS; //one minute after the next event
                if (ts > todayRise) nextUpdateTime += morrowSet;
                else if (ts > todaySet) nextUpdateTime += todayRise;
                else nextUpdateTime += todaySet;
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            System.out.println("Next update " + formatter.format(new Date(nextUpdateTime)));
        }

        /**
         * Posts to this handler's queue, so recalculation runs on the looper thread whichever
         * thread calls this.
         */
        public void requestUpdate() {
            sendEmptyMessage(REQUEST_RECALC_TWILIGHT);
        }

        @Override
    public void handleMessage(Message msg) {

            // Only the recalculation code is handled; other codes are ignored.
            switch (msg.what) {
                case REQUEST_RECALC_TWILIGHT:
                    recalculate();
                    break;
            }
        }
    }

}
