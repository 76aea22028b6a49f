/*
 * Runs a patrol entry in three steps inside one fragment container: pick an identifiant, pick an
 * operation, then fill in the entry. Each step replaces the fragment under the same tag and is
 * started by a fragment listener callback. The last step sends an add-entry event to
 * CarnetDeBordManager, reached through stateObserver, and closes the activity. Back, like both
 * cancel callbacks, asks for confirmation before leaving without saving.
 */
package bravatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.log.LogListener;
import app.cache2.GlobalLogger;
import framework.affichage.desktop.EventFragmentActivity;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Registre_Patrouille extends EventFragmentActivity implements View.OnClickListener, UserFragment.UserListener, OperationFragment.OperationListener, RegistreFragment.RegistreListener {
    private static final String REGPAT_FRAGMENT_TAG = "REGPAT_FRAGMENT_TAG";
    private Fragment currentFragment2;
    /**
     * Taken from the manager once in initFragment and reused for every operation lookup.
     */
    private UserRegistry registreModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initFragment();
    }

    @Override
    public void onBackPressed() {
        this.showCancelDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void releaseResources() {
    }

    @Override
    public void setupContent() {
    }

    @Override
    protected String getStateId() {
        return "calculcdb";
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onEventReceived(Object o, String eventType, Map<String, Object> param) {
        // Only the identifiant step shows the list, so other steps ignore the change; the new
        // names arrive sorted most recently used first.
        if (eventType.equals("EVT_CDB_IDENTIFIANT_LISTE_CHANGE") && (currentFragment2 instanceof UserFragment)) {
            ((UserFragment) currentFragment2).updateUserList(((CarnetDeBordManager) stateObserver).getIdentifiantNames());
        }
    }

    private void initFragment() {
        setContentView(R.layout.activite_registre_patrouille);
        registreModel = ((CarnetDeBordManager) stateObserver).getRegistre();

        // After recreation the fragment manager restores the tagged fragment, so the first step is
        // only shown on a fresh start.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(REGPAT_FRAGMENT_TAG);

        if (fragment == null) {
            showIdentifiantFragment();
        }
    }

    private void showIdentifiantFragment() {
        ArrayList<String> identifiants = ((CarnetDeBordManager) stateObserver).getIdentifiantNames();
        // Defaults to the most recently used name, index 0 of the sorted list, or to an empty name
        // when the list is empty.
        String defaultName = "";
        if (!identifiants.isEmpty()) {
            defaultName = identifiants.get(0);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        currentFragment2 = UserFragment.newInstance(defaultName, identifiants);
        transaction.replace(R.id.rpat_fragView, currentFragment2, REGPAT_FRAGMENT_TAG);
        transaction.commit();
    }

    @Override
    public void onUsernameLongPress() {
        this.showIdentifiantFragment();
    }

    private void showRegistreFragment(String userName) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The operation list is made of the names of the registry entries.
        currentFragment2 = OperationFragment.newInstance(userName, registreModel.getUserNames());
        transaction.replace(R.id.rpat_fragView, currentFragment2, REGPAT_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * The dialog can't be dismissed without a choice: yes finishes without sending anything, and
     * no only closes the dialog.
     */
    private void showCancelDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(R.string.regpat_sortie_sans_sauver);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertBuilder.setMessage(R.string.regpat_annuler_saisie);
        alertBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                VAct_Registre_Patrouille.this.finish();
            }
        });
        alertBuilder.setNegativeButton(R.string.no_text, null);
        alertBuilder.show();
    }

    @Override
    public void onUsernameLongPress2() {
        showIdentifiantFragment();
    }

    @Override
    public void onOperationLongPress(String userName) {
        showRegistreFragment(userName);
    }

    @Override
    public void onCancel() {
        showCancelDialog();
    }

    @Override
    public void onCancel2() {
        showCancelDialog();
    }

    @Override
    public void onRegistreValidated(String userName, String operation, String event, String nomConducteur, String comment, boolean traitementAssure) {
         // The keys follow how the manager reads them: comment goes under MESURE and nomConducteur
         // under METEO, which become the commentaire and meteo columns. The activity closes right
         // after sending.
         notifyEventWithArgs(CarnetDeBordManager.EVT_RP_ADD_REGISTRE, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_IDENTIFIANT, userName, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_OPERATION, operation, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_EVENEMENT, event, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_MESURE, comment, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_METEO, nomConducteur, CarnetDeBordManager.EVT_RP_ADD_REGISTRE_PARAM_SUITE, Boolean.valueOf(traitementAssure));

        finish();
    }

    @Override
    public void onUserPicked(String userName) {
        // Sends the delete event, which removes the name in the manager and leads to a list
        // refresh through onEventReceived.
        notifyEventWithArgs(CarnetDeBordManager.EVT_RP_DELETE_IDENTIFIANT, CarnetDeBordManager.EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME, userName);
    }

    @Override
    public void onUserConfirmed(String userName) {
        // Refreshes the name's last-use time in the manager before moving to the operation step.
        notifyEventWithArgs(CarnetDeBordManager.EVT_RP_VALIDATE_IDENTIFIANT, CarnetDeBordManager.EVT_RP_DELETE_IDENTIFIANT_PARAM_NAME, userName);

        showRegistreFragment(userName);
    }

    @Override
    public void onOperationSelected(String userName, String operationName, int regOpPosition) {
        // The entry's flags and events configure the form; an unknown name is only logged and the
        // current step stays on screen.
        UserRegistry.UserEntry op = registreModel.getUser(operationName);

        if (op != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            currentFragment2 = RegistreFragment.newInstance(userName, operationName, regOpPosition, op.isWithSuite(), op.isWithUser(), op.getEvents());
            transaction.replace(R.id.rpat_fragView, currentFragment2, REGPAT_FRAGMENT_TAG);
            transaction.commit();
            return;
        }

        GlobalLogger.logWithCode(LogListener.LogLevel.erreur, "Operation non connues", CarnetDeBordManager.LOG_CODE);
    }
}
