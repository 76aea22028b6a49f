/*
 * Shows the about screen: a logo, a fixed version label, the app name, a clickable privacy link,
 * the local IP address, the licence and a device identifier. onCreate fills each of these views.
 * The IP address is the only value fetched on a background thread. That thread stores it in
 * ipAddress and then posts message 0 to handler2, so the TextView is written on the UI thread.
 * onClickRecommandation opens a separate warning dialog on demand, while the event, state and
 * release hooks required by the base activity are left empty.
 */
package vue.activite;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.evvolia.king.R;

import app.config.AppConfig;
import app.config.DeviceInfo;
import app.config3.ConfigStore;
import app.text.CommonUtils;
import framework.affichage.desktop.EventFragmentActivity;

import java.util.Map;

/**
 * Classe représentant l'activité "A propos".
 */
public class VAct_APropos extends EventFragmentActivity {

    private final int placeholderCode = 0;
    private String ipAddress;
    private ImageView logoImageView;
    private TextView ipAddressView;
    private TextView licenceView;
    private TextView idMaterielView;

    /**
     * Réception des événements (aucun traitement).
     */
    @Override
    public void onEventReceived(final Object source, final String eventId, final Map<String, Object> parameters) {


    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the UI thread and may write to views.
     */
    private Handler handler2 = new Handler() {

        @Override
        public void handleMessage(final Message message) {

            // Only what 0, the code the lookup thread sends once ipAddress is set, updates the
            // label; other codes are ignored.
            if (message.what == 0) {
                ipAddressView.setText(ipAddress);
            }
        }
    };

    @Override
    public void releaseResources() {
    }

    /**
     * Méthode appelée sur clic du bouton retour.
     *
     * @param view Vue clickée.
     */
    public void onClickBtnReturn(final View view) {
        this.onBackPressed();
    }

    @Override
    protected void setupContent() {
    }

    @Override
    protected String getStateId() {
        return null;
    }


    /**
     * Affiche d'une boite "Avertissement/Recommandation" lors du click sur le lien associé.
     *
     * @param view objet view cliqué
     */
    public void onClickRecommandation(final View view) {

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View sousviewy = inflater.inflate(R.layout.dialogue_recommandation, null);

        final AlertDialog.Builder minimalDialogBuilder = new AlertDialog.Builder(
                this);

        // The dialog can only be closed with its OK button; back presses and touches outside it do
        // nothing.
        minimalDialogBuilder.setCancelable(false);
        minimalDialogBuilder.setTitle(getResources().getString(
                R.string.mise_en_garde));
        minimalDialogBuilder
                .setIcon(android.R.drawable.ic_dialog_info);

        minimalDialogBuilder.setView(sousviewy);

        // A null listener means the button simply dismisses the dialog.
        minimalDialogBuilder.setPositiveButton(getResources().getString(
                R.string.ok), null);
        minimalDialogBuilder.show();
    }

    /**
     * Méthode exécutée à la création de l'activité
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activite_apropos);

        logoImageView = (ImageView) findViewById(R.id.Apropos_imgLogo);
        logoImageView.setImageBitmap(BitmapFactory.decodeResource(
                this.getResources(), R.drawable.logo_evvolia));

        final TextView usernameAppVersion = (TextView) findViewById(R.id.Apropos_txtVersion);
        usernameAppVersion.setText("1.7.5.0 du 18/05/2022");

        final TextView appNameView = (TextView) findViewById(R.id.Apropos_txtAppName);
        appNameView.setText(AppConfig.getAppsName(this));

        final TextView privacyLinkView = (TextView) findViewById(R.id.Apropos_txtUrlConfidential);
        // LinkMovementMethod makes links inside the text react to taps; without it they are drawn
        // but do nothing.
        privacyLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        ipAddressView = (TextView) findViewById(R.id.Apropos_lblIpAdress);

        // Récupération de l'adresse IP locale hors du thread UI.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // ipAddress must be assigned before the message is sent, because the handler reads
                // the field when it handles message 0.
                ipAddress = CommonUtils.getLocalIpAddress();
                handler2.sendEmptyMessage(0);
            }
        });

        t.start();

        // The licence and device identifier lookups share one try block: if either throws, the
        // stack trace is printed, any label not yet filled keeps its layout text, and the screen
        // still opens.
        try {

            licenceView = (TextView) findViewById(R.id.Apropos_lblLicence);
            // A missing "licence" entry shows as an empty label.
            licenceView.setText(ConfigStore.getString("licence", ""));

            idMaterielView = (TextView) findViewById(R.id.Apropos_lblIdmateriel);
            idMaterielView.setText(DeviceInfo.getInstance().getSuffix());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
