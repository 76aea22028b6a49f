/*
 * Starts and stops the WidgetPrService Android service, and asks BootLoader whether it is running.
 * The static helpers work with any Context, while the module methods use the module's own context.
 * Its only lifecycle work is stopping the service in onStop when it is running.
 */
package app.calc;

import android.content.Context;
import android.content.Intent;

import fr.evvolia.king.BootLoader;

import java.util.Map;

import app.cache2.Command;
import app.module.Module;
import widget.WidgetPrService;

public class WidgetServiceController extends Module {
    public static volatile boolean serviceRunning;

    public static void setWidgetServiceRunning(Context ctx, boolean running) {
        // The same explicit Intent serves both to start and to stop the service.
        Intent svc = new Intent(ctx, WidgetPrService.class);
        if (running) {
            ctx.startService(svc);
        } else {
            ctx.stopService(svc);
        }
    }

    public static boolean isServiceRunning(Context ctx) {
        return BootLoader.isServiceRunning(ctx, WidgetPrService.class.getName());
    }

    @Override
    protected void onStop() {
        // Checks first, so stopService is only called when the service is reported as running.
        if (isServiceRunning(context)) {
            setWidgetServiceRunning(context, false);
        }
    }

    @Override
    protected boolean onStart() {
        return true;
    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onCommand(Command args) {

    }

    @Override
    public void onEvent(Object from, String eventName, Map<String, Object> args) {

    }

    public void setRunning(boolean value) {
        setWidgetServiceRunning(context, value);
    }

    public boolean isRunning() {
        return isServiceRunning(context);
    }
}
