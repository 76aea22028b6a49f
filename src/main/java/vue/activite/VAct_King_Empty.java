/*
 * Holds an empty screen with back locked and with the supervision service told not to bring the
 * app to the front. Overlay-permission results reach onOverlayPermission. They are wrapped in a
 * message with what 1 and arg1 set to 0 or 1, then handled on the UI thread by handler3.
 */
package vue.activite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;

import fr.evvolia.king.R;

import app.calc.SupervisionService;
import app.calc.WidgetServiceController;
import services.ServiceLocator;

public class VAct_King_Empty extends KingActivityBase {
    private final int stateMessageCode = 1;
    private Handler handler3 = new Handler() {
        @Override
        public void handleMessage(final Message message) {
            if (message.what == stateMessageCode) {

                // arg1 1 (state true) finishes the activity only when the widget service is no
                // longer running; arg1 0 goes to onDialogConfirmed.
                if (message.arg1 == 1) {
                    finishIfDisconnected();
                } else {
                    onDialogConfirmed();
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        backLocked = true;

        setContentView(R.layout.activite_king_empty);

        Toolbar emptyBar = (Toolbar) findViewById(R.id.main_empty_toolbar);

        // Empêche le passage au premier plan
        final SupervisionService supervisionService = (SupervisionService) ServiceLocator.getInstance().getModule("calcul_supervision");
        supervisionService.setBringToFrontEnabled(false);

        if (emptyBar != null) {
            emptyBar.setTitle("");
            setSupportActionBar(emptyBar);
        }
    }

    private void finishIfDisconnected() {
        if (!WidgetServiceController.isServiceRunning(VAct_King_Empty.this)) {
            finish();
        }
    }

    private void sendConnectionState(boolean state) {
        final Message message = new Message();
        message.what = stateMessageCode;
        // Encodes the boolean in arg1 so it survives the hop to the handler: true becomes 1, false
        // becomes 0.
        message.arg1 = state ? 1 : 0;
        handler3.sendMessage(message);
    }

    // Traitement renvoyé sur le thread UI
    @Override
    protected void onOverlayPermission(boolean state) {
        sendConnectionState(state);
    }

}
