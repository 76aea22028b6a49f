/*
 * Shows the log entries held by the LogManager singleton in a LogListView and lets the user choose
 * which log categories are visible. While resumed, the activity is a LogManager listener. Each
 * onLogChanged refreshes the list on the UI thread unless the pause toggle is checked.
 * traceVisibility is a local copy of the manager's per-category visibility. It is reloaded on
 * resume and edited through the multi-choice dialog of onClickBtnTraces. When that dialog closes
 * it is written back to the manager and the list is refreshed.
 */
package maintenance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.activity.LogListView;
import app.activity.LogManager;
import app.log.LogListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VAct_Traces extends EventFragmentActivity implements app.activity.LogListener
{
    private ToggleButton pauseButton;
    private LinearLayout tracesLayout;
    private LogListView tracesView;
    /**
     * Maps a category id to whether its entries are shown. The dialog treats ids missing from the
     * map as visible.
     */
    private final Map<Integer, Boolean> traceVisibility = new HashMap<Integer, Boolean>();

    @Override
	protected void setupContent() {

	}

	@Override
	public void releaseResources() {

	}

	@Override
	protected String getStateId() {
		return null;
	}

    /**
     * Hands the manager's current entry list to the view on every call, replacing what it showed.
     */
    private synchronized void refreshTraceList()
    {
		tracesView.setList(LogManager.getInstance().getEntries());
    }

    @Override
    public void onLogChanged() {
		// Views may only be touched on the UI thread, so the update is posted there. The pause
		// check runs when the post runs, not when the change was reported.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                if (!pauseButton.isChecked())
                    refreshTraceList();
			}
		});
    }

	@Override
	public void onEventReceived(Object sender, String sEventId, Map<String, Object> oParameters) {

	}

	/**
	 * Unchecking pause refreshes at once to catch up on changes skipped while paused; checking it
	 * leaves the list as it is.
	 */
	public void onClickBtnPause(View oView)
    {
        // Rafraichir les traces que si non pause est coché
        if (!pauseButton.isChecked())
        {
            refreshTraceList();
        }
    }

    public void onClickBtnTraces(View oView)
    {
        // The arrays are sized from the count read before iterating. Ids beyond that count are
        // skipped by the nIndex checks, and unused slots are blanked below.
        final int nCategories = LogManager.getInstance().getCategoryCount();
        final String[] sValues = new String[nCategories];
        final boolean[] bValues = new boolean[nCategories];
        final int[] nValues = new int[nCategories];

        Iterator<Integer> oIter = LogManager.getInstance().iterateCategoryIds();
        int nIndex = 0;
        try {
            // Remplir nos tableaux
            while(oIter != null && oIter.hasNext())
            {
                // Remplir nos tableaux de travail (valeur)
                Integer nId = oIter.next();
                if (nIndex < nCategories)
                    nValues[nIndex] = nId;

                // Remplir les libelles
                if (nIndex < nCategories)
                    sValues[nIndex] = LogManager.getInstance().getCategoryName(nValues[nIndex]);

                // Remplir la visibilité
                if (nIndex < nCategories)
                {
                    Boolean visBool = traceVisibility.get(nValues[nIndex]);
                    // A category seen for the first time is recorded as visible and shown checked.
                    if (visBool == null)
                        traceVisibility.put(nValues[nIndex], true);
                    bValues[nIndex] = visBool == null ? true : visBool;
                }
                nIndex++;
            }
            // Mettre tout a vide
            while (nIndex < nCategories)
            {
                sValues[nIndex] = "";
                bValues[nIndex] = false;
                nIndex++;
            }

            AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
            oBuilder.setTitle("Affichage");
            oBuilder.setMultiChoiceItems(sValues, bValues, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Only the local array changes while the dialog is open. Nothing is applied
                    // until "Fermer" is pressed, so dismissing the dialog any other way discards
                    // the edits.
                    bValues[which] = isChecked;
                }
            });
            oBuilder.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Remplir notre map temporaire
                    for (int i = 0; i < nValues.length; i++) {
                        traceVisibility.remove(nValues[i]);
                        traceVisibility.put(nValues[i], bValues[i]);
                    }
                    // Remplir la map du manager
                    LogManager.getInstance().setVisibility(traceVisibility);
                    refreshTraceList();
                }
            });
            oBuilder.show();
        }
        catch (Exception e)
        {
            // Any exception while filling or showing the dialog is logged, and no dialog appears.
            AppLogger.logExceptionInfoCode(LogListener.LogLevel.erreur, getClass().getName(), e, " Erreur dans l'affichage de la liste de traces", 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activite_traces);

        this.pauseButton = (ToggleButton)findViewById(R.id.Traces_btnPause);
        // Starts unpaused, so log changes refresh the list straight away.
        this.pauseButton.setChecked(false);

        // Recuperation des controles
        this.tracesLayout = (LinearLayout)findViewById(R.id.Traces_layoutMain);

        tracesView = new LogListView(this);
        // The list view is created in code and set to fill the main layout.
        tracesLayout.addView(tracesView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The listener is removed on pause and added back on resume, so no refresh runs while the
        // activity is in the background.
        LogManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
		refreshTraceList();
		LogManager.getInstance().addListener(this);

        // Visibilité des categories
        traceVisibility.clear();
        LogManager.getInstance().getVisibility(traceVisibility);
    }
}
