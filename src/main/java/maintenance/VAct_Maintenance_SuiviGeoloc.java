/*
 * Shows the geolocation radio's ID and the sizes of its secured and unsecured message piles, and
 * lets the user reset a pile, reboot the radio or reinitialise the dialogue with it. Values arrive
 * in three ways. refreshLabels pulls them from the GeolocReporter state observer on each resume.
 * Pile-size and radio events reach onEventReceived. The radio ID also comes as a broadcast
 * registered in onCreate. A long click on either pile label opens a confirmation dialog, and its
 * PileResetListener carries a choice code (1 for unsecured, 2 for secured) back to the matching
 * reset method.
 */
package maintenance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.calc.GeolocReporter;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import services.ServiceLocator;
import messaging.TransmitManager;

import java.util.Map;

public class VAct_Maintenance_SuiviGeoloc extends EventFragmentActivity implements View.OnLongClickListener
{
	private TextView unsecuredTitleLabel;
	private TextView unsecuredPileLabel;
	private TextView securedPileLabel;
	private TextView issiRadioLabel;
	private TransmitManager sendService;

	/**
	 * Holds the choice code fixed when the dialog is built, so one onClick can tell which pile the
	 * confirmation was for.
	 */
	abstract class ChoiceClickListener implements DialogInterface.OnClickListener
	{
		int choice;
		public ChoiceClickListener(int choice)
		{
			this.choice=choice;
		}
	}

	class PileResetListener extends ChoiceClickListener
	{
		public PileResetListener(int choice)
		{
			super(choice);
		}


		/**
		 * Attached only to the positive button. A choice other than 1 or 2, such as the 0 left
		 * when the clicked view is neither pile label, does nothing.
		 */
		public void onClick(DialogInterface dialog, int whichButton)
		{
			switch (choice)
			{
				case 1:
					resetUnsecuredPile();
					break;
				case 2:
					resetSecuredPile();
					break;
			}
		}

	}


	@Override
	protected void setupContent() {

	}

	@Override
	public void releaseResources() {
		// sendService is only assigned in onCreate, so it can still be null if release runs before
		// that.
		if (sendService != null)
		{
			sendService.removeListener(this);
		}
	}
	
	// Zone pour les actions liées au broadcast
	@Override
	protected void onBroadcast(String sAction, Bundle oExtraData)
	{
	    if (sAction.equals("BROADCAST_NOTIFICATION_ID_RADIO"))
		{
			String sNoRadio = oExtraData.getString("BROADCAST_NOTIFICATION_ID_RADIO_PARAM_VALUE");
			issiRadioLabel.setText(sNoRadio);
		}
	}

	@Override
	public void onEventReceived(Object type, String sEventId, Map<String, Object> oParameters)
	{
	    if (sEventId.equals("IGE_PILE_SIZE_CHANGE"))
		{
			// These casts unbox directly, so a missing parameter throws here. nIdSortie is read
			// but setPileCount does not use it.
			boolean bIsSecure = (Boolean) oParameters.get("PARAM_TYPE_PILE");
			int nIdSortie = (Integer) oParameters.get("PARAM_ID_SORTIE");
			int nNewSize = (Integer) oParameters.get("PARAM_NEW_SIZE");
			setPileCount(bIsSecure, nIdSortie, nNewSize);
		}
		else if (sEventId.equals("EVT_GGEO_INFO_RADIO"))
		{
			String sRadio = (String) oParameters.get("EVT_GGEO_INFO_RADIO_PARAM_NO_RADIO");
			issiRadioLabel.setText(sRadio);
		}
	}

    @Override
	protected String getStateId() {
		return "gestiongeoloc";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activite_maintenance_suivigeoloc);

		// Récuperation des contrôles
		unsecuredPileLabel = (TextView)findViewById(R.id.suivigeo_lblPileMessageNonSecured);
		securedPileLabel = (TextView)findViewById(R.id.suivigeo_lblPileMessageSecured);
		issiRadioLabel = (TextView)findViewById(R.id.suivigeo_lblIssiRadio);
		unsecuredTitleLabel = (TextView)findViewById(R.id.suivigeo_lblTitrePileMessageUnSecured);

		unsecuredPileLabel.setLongClickable(true);
		unsecuredPileLabel.setOnLongClickListener(this);

		securedPileLabel.setLongClickable(true);
		securedPileLabel.setOnLongClickListener(this);

		// Gestion de l'envoi
		sendService = (TransmitManager) ServiceLocator.getInstance().getModule("gestionenvoi");
		sendService.addListener(this);
		
		// Subscribes to the radio ID broadcast that onBroadcast writes into issiRadioLabel.
		registerAction("BROADCAST_NOTIFICATION_ID_RADIO");

	}


	public boolean onLongClick(View oView)
	{
		// These stay 0 and empty if the view is neither label; in onCreate only those two labels
		// get this listener.
		int nChoice=0;
		String sTxtTypePile="";

		// Determine la pile sur laquelle on a fait un clic long
		if (oView == unsecuredPileLabel)
		{
			nChoice=1;
			sTxtTypePile="non securisé";
		}
		else if (oView == securedPileLabel)
		{
			nChoice=2;
			sTxtTypePile="securisé";
		}

		AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
		// Wording is built from appended suffixes. For the secured pile the title becomes "Reset
		// pile securisée" and the message ends "securisés ?".
		oBuilder.setTitle("Reset pile " + sTxtTypePile +"e");
		oBuilder.setMessage("Reinitialiser la pile des messages " + sTxtTypePile + "s ?");
		oBuilder.setPositiveButton("Oui", new PileResetListener(nChoice));
		oBuilder.setNegativeButton("Annuler", null);

		oBuilder.show();
		// Returning true consumes the long click, so no normal click follows it.
		return (true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up changes made while the screen was paused, since
		// events only update labels as they arrive.
		refreshLabels();
	}

	private void refreshLabels()
	{
		issiRadioLabel.setText(((GeolocReporter) stateObserver).getRadioId());
		// Passes -1 as the output id; setPileCount only uses the secured flag and the size.
		setPileCount(true, -1, ((GeolocReporter) stateObserver).getRadioStatus(true));
		setPileCount(false, -1, ((GeolocReporter) stateObserver).getRadioStatus(false));

		// Defaults to true when the key is unset, which gives the title suffix " (volatile):".
		final boolean bVolatile = ConfigStore.getStoredBoolean("VOLATILE_UNSECURED_MSG", true);
		unsecuredTitleLabel.setText(getResources().getText(R.string.pile_des_messages_temps_r_els)
				+ (bVolatile ? " (volatile):" : ":"));

	}

	/**
	 * Writes nSize as text into the label picked by secured; nSortie is ignored.
	 */
	private void setPileCount(boolean secured, int nSortie, int nSize)
	{
		if (secured)
		{
			 securedPileLabel.setText("" + nSize);
		}
		else
		{
			unsecuredPileLabel.setText("" + nSize);
		}
	}

	public  void resetUnsecuredPile()
	{
		// Both reset methods send the same command code 2 and differ only in the boolean, which is
		// true for the secured pile.
		AppLogger.logInfoCode(LogLevel.erreur, "Reset de la pile des messages non securisés", 0);
		((GeolocReporter) stateObserver).sendRadioCommand(2, false);
	}

	public  void resetSecuredPile()
	{
		AppLogger.logInfoCode(LogLevel.erreur, "Reset de la pile des messages securisés", 0);
		((GeolocReporter) stateObserver).sendRadioCommand(2, true);
	}

	public void rebootDialogue(View oView)
	{
		AppLogger.logInfoCode(LogLevel.erreur, "Reboot du mobile radio", 0);
		((GeolocReporter) stateObserver).showUnavailable();
	}

	public void reinitDialogue(View oView)
	{
        AppLogger.logInfoCode(LogLevel.erreur, "Reinit du dialogue avec la radio", 0);
		((GeolocReporter) stateObserver).flushRadio();
	}

}
