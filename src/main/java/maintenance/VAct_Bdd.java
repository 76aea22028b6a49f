/*
 * Shows the version of each data table held by the update service, plus tile counts from the GPS
 * table service, and lets the user reset any table with a long press. onCreate binds the labels,
 * registers the activity as a listener on both services and hides the flu and mobility parts when
 * configuration says so. onResume and the services' events call refreshVersions to rewrite the
 * labels. A long press picks a numeric code and message, and the confirmation dialog hands the
 * code to ResetClickListener, which calls back one of the reset methods here. Loading events from
 * the update service drive a progress panel through showTableLoading.
 */
package maintenance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cache3.CacheManager2;
import app.config.AppConfig;
import app.module.Module;
import app.calc.GpsTableAccess;
import app.log.LogListener.LogLevel;
import app.config3.ConfigStore;
import app.flu.table.UpdateManager;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;
import framework.affichage.desktop.EventFragmentActivity;

import java.util.List;
import java.util.Map;

import services.ServiceLocator;

public class VAct_Bdd extends EventFragmentActivity implements View.OnLongClickListener
{
   // Confirmation dialog listener carrying the code of the table to reset
   abstract class ResetAction implements DialogInterface.OnClickListener {
       /**
        * Set once by the constructor and read by ResetClickListener.onClick to choose the reset: 1
        * to 17 name a table, 0 names none.
        */
       int resetCode;
       public ResetAction(int i_code) {
           resetCode = i_code;
       }
   }

	/**
	 * Written by refreshVersions with the number of tiles from getIndices, the list itself and the
	 * row total from getCount.
	 */
	TextView				dalleCountLabel;
	TextView				versionPrLabel;
	TextView				versionAutoLabel;
	TextView				versionFluLabel;
	/**
	 * Caption beside versionFluLabel. onCreate hides both when flu_option is false, and
	 * refreshVersions then leaves the version text alone.
	 */
	TextView				txtFluLabel;
	TextView				versionTypeAmaLabel;
	TextView				versionAmaLabel;
	TextView				versionTypeRoiLabel;
	TextView				versionRoiLabel;
	TextView				versionPrSizeLabel;
	TextView				versionRefPrLabel;
	TextView				versionShortcutsLabel;
	TextView				versionConfDefLabel;
	TextView				versionIconeAmaLabel;
	TextView				versionDocAmaLabel;
	TextView				versionZadLabel;
	TextView				versionCdbLabel;
	TextView				versionZomoLabel;
	TextView				versionDefmoLabel;
	/**
	 * Cleared in onCreate and not written anywhere else in this class.
	 */
	TextView				typeMajLabel;

	/**
	 * Obtained from the service locator under gestiontablepk; its events EVT_GTPK_TABLE_MAJ and
	 * GTPK_DALLE_ADD trigger refreshVersions.
	 */
	GpsTableAccess			tableManager;
	/**
	 * Obtained under gestionmaj. It holds the stored version for each table key, receives reset
	 * requests and sends the loading events handled in onEventReceived.
	 */
	UpdateManager			updateManager;

	/**
	 * Shown only when getNames returns a non-empty list; see the end of refreshVersions.
	 */
	LinearLayout dalleAutorizedLayout;
	TextView     dalleAutorisedLabel;

	/**
	 * Hidden in onCreate when AppConfig does not allow the name mobilite.
	 */
	LinearLayout mobiliteLayout;

	/**
	 * Every reset method has this shape: log at erreur level, then ask updateManager to reset by
	 * the key that getTableVersion also reads, here table_ama. They are called only from
	 * ResetClickListener after the user confirms.
	 */
	final void resetAmaTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table ama", 0);
	    updateManager.requestReset("table_ama");
	}

	final void resetCdbTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table de carnet de bord", 0);
	    updateManager.requestReset("carnet_de_bord");
	}

	final void resetDefConfTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table de definition des configurations", 0);
	    updateManager.requestReset("table_def_conf");
	}

	final void resetDefmoTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des definitions de mobilite", 0);
	    updateManager.requestReset("table_def_mobilite");
	}

	final void resetDocAmaTable()
	   {
	       AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des docs ama", 0);
	       updateManager.requestReset("doc_ama");
	}

	final void resetIconeAmaTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des icones ama", 0);
	    updateManager.requestReset("icones_ama");
	}

	final void resetPrSizeTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table longueur Pr", 0);
	    updateManager.requestReset("table_pr_size");
	}

	final void resetRefPrTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table reference Pr", 0);
	    updateManager.requestReset("table_referentiel_pr");
	}

	final void resetRoiTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table roi", 0);
	    updateManager.requestReset("table_roi");
	}

	final void resetTypeAmaTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table type ama", 0);
	    updateManager.requestReset("table_type_ama");
	}

	final void resetTypeRoiTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table type roi", 0);
	    updateManager.requestReset("table_type_roi");
	}

	final void resetZadTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des zad", 0);
	    updateManager.requestReset("table_zad");
	}

	final void resetZoneMobiliteTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des zones de mobilite", 0);
	    updateManager.requestReset("table_zone_mobilite");
	}

	/**
	 * Uses the key fichier_raccourcis, which getResetLabel has no text for, so a loading title for
	 * it would show the key itself.
	 */
	final void resetShortcutsFile()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset du fichier des raccourcis", 0);
	    updateManager.requestReset("fichier_raccourcis");
	}


	/**
	 * Public, unlike most reset methods, but reached the same way, through ResetClickListener with
	 * code 2.
	 */
	public void resetAutorouteTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table autoroute", 0);
	    updateManager.requestReset("table_auto");
	}

	public void resetFluTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table flu", 0);
	    updateManager.requestReset("table_flu");
	}

	public void resetPkTable()
	{
	    AppLogger.logInfoCode(LogLevel.erreur, "Reset de la table des pk", 0);
	    updateManager.requestReset("table_pr");
	}

    /**
     * Maps a table key to its localized text for the loading panel title. Any key not listed, such
     * as fichier_raccourcis, is returned as it is. The keys match those passed to requestReset.
     */
    private String getResetLabel(String i_idText)
    {
        String text = i_idText;
        if(i_idText.equals("table_ama")) {
            text = getString(R.string.content_reset_ama);
        } else if(i_idText.equals("table_auto")) {
            text = getString(R.string.content_reset_auto);
        } else if(i_idText.equals("carnet_de_bord")) {
            text = getString(R.string.content_reset_cdb);
        } else if(i_idText.equals("table_def_conf")) {
            text = getString(R.string.content_reset_def_conf);
        } else if(i_idText.equals("table_def_mobilite")) {
            text = getString(R.string.content_reset_defmo);
        } else if(i_idText.equals("doc_ama")) {
            text = getString(R.string.content_reset_doc_ama);
        } else if(i_idText.equals("table_flu")) {
            text = getString(R.string.content_reset_flu);
        } else if(i_idText.equals("icones_ama")) {
            text = getString(R.string.content_reset_icone_ama);
        } else if(i_idText.equals("table_pr_size")) {
            text = getString(R.string.content_reset_longueur_pr);
        } else if(i_idText.equals("table_referentiel_pr")) {
            text = getString(R.string.content_reset_ref_pr);
        } else if(i_idText.equals("table_roi")) {
            text = getString(R.string.content_reset_roi);
        } else if(i_idText.equals("table_type_ama")) {
            text = getString(R.string.content_reset_type_ama);
        } else if(i_idText.equals("table_type_roi")) {
            text = getString(R.string.content_reset_roi_type);
        } else if(i_idText.equals("table_pr")) {
            text = getString(R.string.content_reset_pr);
        } else if(i_idText.equals("table_zad")) {
            text = getString(R.string.content_reset_zad);
        } else if(i_idText.equals("table_zone_mobilite")) {
            text = getString(R.string.content_reset_zomo);
        }
        return text;
    }

	/**
	 * Reads the last stored version for a table key from updateManager; an empty value is
	 * displayed as NC.
	 */
	private CharSequence getTableVersion(String i_typeTable)
	{
		String lastVersion = updateManager.getPreference(i_typeTable);

		if (lastVersion.equals(""))
		{
			lastVersion = "NC";
		}
		return lastVersion;
	}

	/**
	 * Rewrites the version labels from the current service state. Called from onResume, after
	 * tableManager updates, and when the update service reports a received version.
	 */
	private void refreshVersions() {
	    // For example, version 12 with three codes and 1500 rows gives 12 (3 dalles, 1500 lignes).
	    versionPrLabel.setText(getTableVersion("table_pr") + " (" + tableManager.getCodes().size() + " dalles, "
                + tableManager.getSize() + " lignes)");
	    List<Integer> listeDalle = tableManager.getIndices();
        versionAutoLabel.setText(getTableVersion("table_auto"));
        // Count, then the list on its own line, then the row total: 2 tiles [4, 7] with 300 rows
        // give 2, then [4, 7], then (300 lignes).
        dalleCountLabel.setText(listeDalle.size() + " \n" + listeDalle.toString() + " \n" + "(" + tableManager.getCount()
                + " lignes)");
        // Hidden labels, such as the flu pair when flu_option is false, are skipped so no version
        // is written to them.
        if (versionFluLabel.getVisibility() != View.GONE) {
            versionFluLabel.setText(getTableVersion("table_flu"));
        }
        if (versionTypeAmaLabel.getVisibility() != View.GONE) {
            versionTypeAmaLabel.setText(getTableVersion("table_type_ama"));
        }
        if (versionAmaLabel.getVisibility() != View.GONE) {
            versionAmaLabel.setText(getTableVersion("table_ama"));
        }
        if (versionTypeRoiLabel.getVisibility() != View.GONE) {
            versionTypeRoiLabel.setText(getTableVersion("table_type_roi"));
        }
        if (versionRoiLabel.getVisibility() != View.GONE) {
            versionRoiLabel.setText(getTableVersion("table_roi"));
        }
        versionPrSizeLabel.setText(getTableVersion("table_pr_size"));
        versionRefPrLabel.setText(getTableVersion("table_referentiel_pr"));
        versionShortcutsLabel.setText(getTableVersion("fichier_raccourcis"));
        versionConfDefLabel.setText(getTableVersion("table_def_conf"));
        versionIconeAmaLabel.setText(getTableVersion("icones_ama"));
        versionDocAmaLabel.setText(getTableVersion("doc_ama"));
        versionZadLabel.setText(getTableVersion("table_zad"));
        versionCdbLabel.setText(getTableVersion("carnet_de_bord"));
        versionZomoLabel.setText(getTableVersion("table_zone_mobilite"));
        versionDefmoLabel.setText(getTableVersion("table_def_mobilite"));


        // getNames gives the authorized tiles and getCodes the loaded ones, both as lists of
        // Integer.
        List<Integer> listeDalleAutorisee = tableManager.getNames();
        List<Integer> listeDalleAutorisee2 = tableManager.getCodes();
		if (!listeDalleAutorisee.isEmpty()) {
		    dalleAutorizedLayout.setVisibility(View.VISIBLE);
		    // retainAll keeps only the loaded codes that are also authorized: codes [1, 2, 3] with
		    // names [2, 3, 4] leave [2, 3], and the label reads 2 dalles chargées sur 3
		    // autorisées.
		    listeDalleAutorisee2.retainAll(listeDalleAutorisee);
            dalleAutorisedLabel.setText(listeDalleAutorisee2.size() + " dalles chargées sur " + listeDalleAutorisee.size() + " autorisées");
		} else {
		    dalleAutorizedLayout.setVisibility(View.GONE);
		}

	}

    @Override
    protected void setupContent() {
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void onEventReceived(Object i_sender, String i_eventName, Map<String, Object> i_eventParams)
     {
         // Senders are compared by identity, so only events from the two service instances fetched
         // in onCreate are handled.
         if(i_sender == tableManager && (i_eventName.equals("EVT_GTPK_TABLE_MAJ") || i_eventName.equals("GTPK_DALLE_ADD"))) {
             refreshVersions();
         }
         // For update service events, START and PROGRESS fall through to showTableLoading at the
         // bottom, VERSION_RECEIVED and FINISH return on their own, and any other name is ignored.
         if(i_sender == updateManager) {
	    	 String typeTable  = null;
	    	 String nomTable    = null;
	    	 int nbRecords = 0;
	    	 boolean succes    = false;

	         if (i_eventName.equals("GTK_TABLE_LOADING_START")) {
	            typeTable  = (String)  i_eventParams.get("PARAM_EVT_GTK_TABLE_TYPE");
	         } else if(i_eventName.equals("GMAJ_VERSION_RECEIVED")) {
                 refreshVersions();
                 return;
	         } else if (i_eventName.equals("GTK_TABLE_LOADING_PROGRESS")) {
	             typeTable = (String) i_eventParams.get("PARAM_EVT_GTK_TABLE_TYPE");
	             nbRecords =  (Integer) i_eventParams.get("PARAM_EVT_GTK_TABLE_NB_RECORD");
	             progressDetailText.setText(" -> " + nbRecords + " lignes chargées");

	             // Once the panel is open, only the row count changes. A progress event that
	             // arrives while the panel is hidden falls through and opens it.
	             if (tableLoadingPanel.getVisibility() == View.VISIBLE) {
	                 return;
	             }
	         } else if (i_eventName.equals("GTK_TABLE_LOADING_FINISH")) {
	        	 typeTable = (String) i_eventParams.get("PARAM_EVT_GTK_TABLE_TYPE");
	             nbRecords =  (Integer) i_eventParams.get("PARAM_EVT_GTK_TABLE_NB_RECORD");
	             succes     = (Boolean) i_eventParams.get("PARAM_EVT_GTK_TABLE_SUCCES");

	             // If FINISH arrives with no panel open, the panel is opened first, because
	             // showTableLoading clears the detail text and would wipe the result written just
	             // below.
	             if( tableLoadingPanel.getVisibility() != View.VISIBLE) {
	                 nomTable =  (String) i_eventParams.get("PARAM_EVT_GTK_TABLE_NAME");
			         showTableLoading(typeTable, nomTable);
			     }
	             progressDetailText.setText(" -> " + nbRecords + " lignes chargées" + ". Chargement " + (succes ? "Complet" : "Erreur"));
	             // Loading is over, so the bar is hidden while the panel stays up with the final
	             // text.
	             tableProgressBar.setVisibility(View.INVISIBLE);
	             return;
	         } else {
	             return;
	         }
	         // Reached only for START, and for a PROGRESS event while the panel is hidden.
	         nomTable   = (String)  i_eventParams.get("PARAM_EVT_GTK_TABLE_NAME");
	         showTableLoading(typeTable, nomTable);
	     }
     }

	/**
	 * Opens the loading panel with a title built from the localized table text and the table name,
	 * empties the detail line and shows the bar; type table_zad, for example, uses
	 * content_reset_zad.
	 */
	private void showTableLoading(String typeTable, String nomTable) {
		tableLoadingPanel.setVisibility(View.VISIBLE);
		progressTitleText.setText("Chargement de la table des " + getResetLabel(typeTable) + " " + nomTable);
		progressDetailText.setText("");

		tableProgressBar.setVisibility(View.VISIBLE);
	}
	/**
	 * Loading panel views, looked up near the end of onCreate and used by onEventReceived and
	 * showTableLoading.
	 */
	LinearLayout tableLoadingPanel;
	ProgressBar  tableProgressBar;
	TextView     progressTitleText;
	TextView     progressDetailText;

	/**
	 * Deletes the files held by the CacheManager2 singleton. It is public with a single View
	 * parameter, the form a layout onClick attribute needs.
	 */
	public void onClickBtnClearCache(View v)
	{
	    CacheManager2.getInstance().clearFiles();
	}

	/**
	 * Opens the configuration maintenance screen on top of this one.
	 */
	public void onClickBtnShowConfig(View v)
    {
    	startActivity(new Intent(this, VAct_MaintenanceConfiguration.class));
    }

	@Override
	public void onCreate(Bundle i_savedInstanceState)
	{
		super.onCreate(i_savedInstanceState);
		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.activite_bdd);

		dalleCountLabel           = (TextView) findViewById(R.id.bdd_lblNbDalles);
		versionPrLabel            = (TextView) findViewById(R.id.bdd_lblVersionTablePr);
		versionAutoLabel          = (TextView) findViewById(R.id.bdd_lblVersionTableAuto);
		versionFluLabel           = (TextView) findViewById(R.id.bdd_lblVersionTableFlu);
		txtFluLabel               = (TextView) findViewById(R.id.bdd_lblTxtTableFlu);
		versionTypeAmaLabel       = (TextView) findViewById(R.id.bdd_lblVersionTableTypeAma);
		versionAmaLabel           = (TextView) findViewById(R.id.bdd_lblVersionTableAma);
        versionTypeRoiLabel       = (TextView) findViewById(R.id.bdd_lblVersionTableTypeRoi);
		versionRoiLabel           = (TextView) findViewById(R.id.bdd_lblVersionTableRoi);
		versionPrSizeLabel        = (TextView) findViewById(R.id.bdd_lblVersionTablePrSize);
		versionRefPrLabel         = (TextView) findViewById(R.id.bdd_lblVersionTableReferencePr);
		versionShortcutsLabel     = (TextView) findViewById(R.id.bdd_lblVersionFileRaccourci);
		versionConfDefLabel       = (TextView) findViewById(R.id.bdd_lblVersionTableConfDef);
        versionIconeAmaLabel      = (TextView) findViewById(R.id.bdd_lblVersionTableIconeAma);
        versionDocAmaLabel        = (TextView) findViewById(R.id.bdd_lblVersionTableDocAma);
        versionZadLabel           = (TextView) findViewById(R.id.bdd_lblVersionTableZad);
        versionCdbLabel           = (TextView) findViewById(R.id.bdd_lblVersionFileCdb);
        typeMajLabel              = (TextView) findViewById(R.id.bdd_lblTypeMaj);
        dalleAutorizedLayout      = (LinearLayout) findViewById(R.id.bdd_layoutDalleAutorized);
        dalleAutorisedLabel       = (TextView) findViewById(R.id.bdd_lblDalleAutorised);
        mobiliteLayout            = (LinearLayout) findViewById(R.id.bdd_layoutMobilite);
        versionZomoLabel          = (TextView) findViewById(R.id.bdd_lblVersionFileZomo);
        versionDefmoLabel         = (TextView) findViewById(R.id.bdd_lblVersionFileDefmo);
        // Each version label sends long presses to onLongClick, which tells them apart by
        // identity.
        versionPrLabel.setLongClickable(true);
        versionPrLabel.setOnLongClickListener(this);
        versionAutoLabel.setLongClickable(true);
        versionAutoLabel.setOnLongClickListener(this);
        versionFluLabel.setLongClickable(true);
        versionFluLabel.setOnLongClickListener(this);
        versionTypeAmaLabel.setLongClickable(true);
        versionTypeAmaLabel.setOnLongClickListener(this);
        versionAmaLabel.setLongClickable(true);
        versionAmaLabel.setOnLongClickListener(this);
        versionTypeRoiLabel.setLongClickable(true);
        versionTypeRoiLabel.setOnLongClickListener(this);
        versionRoiLabel.setLongClickable(true);
        versionRoiLabel.setOnLongClickListener(this);
        versionPrSizeLabel.setLongClickable(true);
        versionPrSizeLabel.setOnLongClickListener(this);
        versionRefPrLabel.setLongClickable(true);
        versionRefPrLabel.setOnLongClickListener(this);
        // setOnLongClickListener also makes a view long-clickable, so these four work without the
        // explicit call.
        versionShortcutsLabel.setOnLongClickListener(this);
        versionConfDefLabel.setOnLongClickListener(this);
        versionIconeAmaLabel.setOnLongClickListener(this);
        versionDocAmaLabel.setOnLongClickListener(this);
        versionZadLabel.setLongClickable(true);
        versionZadLabel.setOnLongClickListener(this);
        versionCdbLabel.setLongClickable(true);
        versionCdbLabel.setOnLongClickListener(this);
        versionZomoLabel.setLongClickable(true);
        versionZomoLabel.setOnLongClickListener(this);
        versionDefmoLabel.setLongClickable(true);
        versionDefmoLabel.setOnLongClickListener(this);

        // Services are looked up by name. The table service is cast to Module only to
        // register this listener.
        tableManager = (GpsTableAccess) ServiceLocator.getInstance().getModule("gestiontablepk");
		((Module) tableManager).addListener(this);
		// Both services now hold this activity as a listener; onDestroy undoes the two addListener
		// calls.
		updateManager = (UpdateManager) ServiceLocator.getInstance().getModule("gestionmaj");
		updateManager.addListener(this);
		// flu_option defaults to true, so the flu rows are hidden only when it is set to false.
		if(!ConfigStore.getBoolean("flu_option", true)){
			txtFluLabel.setVisibility(View.GONE);
			versionFluLabel.setVisibility(View.GONE);
		}

		if (!AppConfig.isAllowedName("mobilite"))
		{
		    mobiliteLayout.setVisibility(View.GONE);
		}

		typeMajLabel.setText("");

		tableLoadingPanel = (LinearLayout) findViewById(R.id.bdd_panelTableLoading);
		progressTitleText = (TextView) findViewById(R.id.bdd_progressBarTableTxt1);
		progressDetailText = (TextView) findViewById(R.id.bdd_progressBarTableTxt2);

		tableProgressBar = (ProgressBar) findViewById(R.id.bdd_progressBarTable);
		// Determinate mode, yet this class never sets a progress value; it only shows and hides
		// the bar.
		tableProgressBar.setIndeterminate(false);
 	}

    /**
     * Chooses the reset code and the localized table text for the pressed label, then asks for
     * confirmation, using that text in both the title and the question. Cancel has no listener and
     * only closes the dialog.
     */
    public boolean onLongClick(View i_view)
     {
        // If the view matches no label, this stays 0 with an empty message, and confirming then
        // does nothing in ResetClickListener.
        int    resetCode = 0;
        String msgReset  = "";

        if(i_view == versionPrLabel) {
            resetCode = 1;
            msgReset = getString(R.string.content_reset_pr);
        } else if(i_view == versionAutoLabel) {
            resetCode = 2;
            msgReset = getString(R.string.content_reset_auto);
        } else if(i_view == versionFluLabel) {
            resetCode = 3;
            msgReset = getString(R.string.content_reset_flu);
        } else if(i_view == versionAmaLabel) {
            resetCode = 4;
            msgReset = getString(R.string.content_reset_ama);
        } else if (i_view == versionTypeAmaLabel) {
            resetCode = 5;
            msgReset = getString(R.string.content_reset_type_ama);
        } else if(i_view == versionPrSizeLabel) {
             resetCode = 6;
             msgReset = getString(R.string.content_reset_longueur_pr);
         } else if(i_view == versionRefPrLabel) {
             resetCode = 7;
             msgReset = getString(R.string.content_reset_ref_pr);
        } else if(i_view == versionShortcutsLabel) {
            resetCode = 8;
            msgReset = getString(R.string.content_reset_racc);
        } else if(i_view == versionRoiLabel) {
            resetCode = 9;
            msgReset = getString(R.string.content_reset_roi);
        } else if(i_view == versionTypeRoiLabel) {
            resetCode = 10;
            msgReset = getString(R.string.content_reset_roi_type);
        } else if(i_view == versionConfDefLabel) {
            resetCode = 11;
            msgReset = getString(R.string.content_reset_def_conf);
        } else if(i_view == versionIconeAmaLabel) {
            resetCode = 12;
            msgReset = getString(R.string.content_reset_icone_ama);
        } else if(i_view == versionDocAmaLabel) {
            resetCode = 13;
            msgReset = getString(R.string.content_reset_doc_ama);
        } else if(i_view == versionZadLabel) {
            resetCode = 14;
            msgReset = getString(R.string.content_reset_zad);
        } else if(i_view == versionCdbLabel) {
            resetCode = 15;
            msgReset = getString(R.string.content_reset_cdb);
        } else if(i_view == versionZomoLabel) {
            resetCode = 16;
            msgReset = getString(R.string.content_reset_zomo);
        } else if(i_view == versionDefmoLabel) {
            resetCode = 17;
            msgReset = getString(R.string.content_reset_defmo);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.content_reset_title) + msgReset);
        builder.setMessage(getString(R.string.content_reset_commun) + msgReset + " ?");
        // The code is acted on only when the user presses yes.
        builder.setPositiveButton(R.string.yes_text, new ResetClickListener(this, resetCode));
        builder.setNegativeButton(R.string.cancel_text, null);

        builder.show();
        // Returning true marks the long press as consumed.
        return true;
     }

  @Override
  protected String getStateId()
  {
     return null;
  }

  @Override
  protected void onResume()
  {
     super.onResume();
     // Refreshed on every resume, so versions that changed while another screen was in front are
     // shown.
     refreshVersions();
  }

  @Override
  protected void onDestroy()
  {
     ((Module) tableManager).removeListener(this);
     // Removes the two listeners registered in onCreate before the activity is destroyed.
     updateManager.removeListener(this);
     super.onDestroy();
  }
}
