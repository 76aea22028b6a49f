/*
 * Builds the tabbed configuration screen, choosing which tabs appear from the password in the
 * launching Intent and from which module channels exist. setupTabs decides the set of allowed
 * setting names (userItems); each addTab call then checks that set and the module channel before
 * adding the tab and recording its tag and hint in tabInfos. Every tab activity receives userItems
 * as the "items" extra to hide single settings, and onTabChanged shows the hint of the selected
 * tab. onCreate must bind the views before setupTabs, which toggles them.
 */
package configurations;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.MenuController;
import app.calc.ConfigDefinitionLoader;
import services.ServiceLocator;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.callback.Keyed;

public class VAct_Configuration extends TabActivity implements TabHost.OnTabChangeListener {

    public static final String[] REQUIRED_ITEMS = new String[]{"username", "numradio"};

    public VAct_Configuration() {
    }

    /**
     * Ajoute un onglet à la View
     * @param key Clef du module associé à l'onglet
     * @param c Activité de l'onglet
     * @param tag Tag de l'onglet
     * @param title Titre affiché
     * @param drawableId Id de l'image utilisée
     * @param b Onglet soumis à la présence du canal key
     * @param requiredItems Éléments dont l'un doit être autorisé pour l'utilisateur
     * @param hint Texte d'aide de l'onglet
     */
    private void addTab(String key, Class c, String tag, String title, int drawableId, boolean b, String[] requiredItems, int hint) {
        TabHost tabHost = this.getTabHost();
        Resources res = getResources(); // Resource object to get Drawables
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // A tab is added only if the user may see at least one of its settings and, when b is
        // true, the module key has a channel; with b false, as for General, only the items check
        // applies.
        if (isAllowedForUser(requiredItems) && (!b || AppConfig.hasChannel(key))) {
            intent = new Intent(this, c);
            // userItems is null in full-access mode, so tab activities passing it to visibilityFor
            // show every setting.
            intent.putStringArrayListExtra("items", userItems);

            // Create a new TabSpec using tab host
            spec = tabHost.newTabSpec(tag).setIndicator(title, res.getDrawable(drawableId)).setContent(intent);
            // The entry is recorded only after a successful add, so tabInfos holds only shown
            // tabs; it is keyed by module key, so a later tab with the same key replaces the
            // earlier entry.
            tabHost.addTab(spec);

            //Ajout de l'objet
            tabInfos.put(key, new TabInfo(tag, hint));
        }
    }

    /**
     * Same as addTab but also passes i to the tab activity as "tag_id", so tabs sharing one
     * activity class, like the radio tabs, can tell themselves apart.
     */
    private void addTabWithId(String key, Class c, String tag, String title, int drawableId, boolean b, String[] requiredItems, int hint, int i) {
        TabHost tabHost = this.getTabHost();
        Resources res = getResources(); // Resource object to get Drawables
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        if (isAllowedForUser(requiredItems) && (!b || AppConfig.hasChannel(key))) {
            intent = new Intent(this, c);
            intent.putStringArrayListExtra("items", userItems);
            intent.putExtra("tag_id", i);

            // Create a new TabSpec using tab host
            spec = tabHost.newTabSpec(tag).setIndicator(title, res.getDrawable(drawableId)).setContent(intent);
            tabHost.addTab(spec);

            //Ajout de l'objet
            tabInfos.put(key, new TabInfo(tag, hint));
        }
    }

    /**
     * Ajoute les onglets spécifiques à la radio
     */
    private void addRadioTabs() {
        // Adds one radio tab per listener registered on "gestionradio"; none when getListeners
        // returns null.
        final List<Keyed> ais = AppConfig.getListeners("gestionradio");
        if (ais != null) {
            for (Keyed listener : ais) {
                String onglet_suffix;
                // The listener keyed Integer.MIN_VALUE gets tag "Radio"; any other key gets
                // "Radio_2" and the title gains the same suffix. The listener's key becomes the
                // tab's "tag_id".
                if (listener.getKey() == Integer.MIN_VALUE) {
                    onglet_suffix = "";
                } else {
                    onglet_suffix = "_2";
                }
                String onglet_tag = "Radio" + onglet_suffix;
                String onglet_title = getString(R.string.config_title_radio);
                    // Menu Radio
                addTabWithId("gestionradio", VAct_Configuration_Radio_tab.class, onglet_tag, onglet_title + onglet_suffix, R.drawable.ic_tab_radio, true, VAct_Configuration_Radio.preferenceKeys, R.string.config_hint_radio, listener.getKey());
            }
        }
    }

    /**
     * True when no restriction exists (userItems null); otherwise true only if some required item,
     * lowercased, is in userItems. E.g. userItems ["username"] with {"username", "numradio"}
     * matches on the first entry, while an empty requiredItems array yields false.
     */
    private boolean isAllowedForUser(String[] requiredItems) {
        if (userItems != null) {
            for(int i = 0; i < requiredItems.length ; i++) {
                if (userItems.contains(requiredItems[i].toLowerCase())) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns GONE when an item list exists and lacks the lowercased name, VISIBLE otherwise; a
     * null list means full access. Entries must be lowercase to match, e.g.
     * "PARAM_CMD_PANNEAU_SORTIE_SYNCHRONE" is looked up as "param_cmd_panneau_sortie_synchrone".
     */
    public static int visibilityFor(ArrayList<String> items, String itemName) {
        if (items != null && !items.contains(itemName.toLowerCase())) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    /** Ajout des onglets
     */
    private void setupTabs(String moduleId, String password) {
        // initialise the TabHost
        TabHost tabHost = getTabHost();
        userItems = null;
        // An empty password or the configuration password grants every tab, leaving userItems
        // null.
        if (password.isEmpty() || password.equals(MenuController.configPassword)) {
            // Accès à tous les onglets
        } else if(password.equals("633ad380f961043a310ad5c9f9d4f1ad586005c11a5df63b4cc4920ab37161ca")) {
            userItems = new ArrayList<String>();
            userItems.add("username");

            //Cas du mode "utilisateur"
        } else {
            // Any other password is resolved into a set of allowed parameters through the
            // "gestiondefconf" module.
            ConfigDefinitionLoader configDefinitionLoader = (ConfigDefinitionLoader) ServiceLocator.getInstance().getModule("gestiondefconf");
            Set<String> itemsForUser = configDefinitionLoader.getParameters(password);

            // An unknown password yields null: the tab area is hidden, the error text shown, and
            // no tab is added.
            if (itemsForUser == null) {
                tabLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
                return;
            } else {
                userItems = new ArrayList<String>(itemsForUser);
            }
        }
        tabLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        // Tabs are added in this order, so the first allowed one becomes index 0, the default
        // selection below. General and Technicien pass b false and so ignore channels.
        addTab("General", VAct_Configuration_Generale.class, "User", getString(R.string.config_title_user), R.drawable.ic_tab_user, false, VAct_Configuration_Generale.settingKeys, R.string.config_hint_general);
        addTab("Technicien", VAct_Configuration_Technicien.class, "Tech", getString(R.string.config_title_tech), R.drawable.ic_tab_tech, false, VAct_Configuration_Technicien.settingKeys, R.string.config_hint_tech);

        // PARAMETRES OPTIONNELS //
        addTab("calculphoto", VAct_Configuration_Images.class, "Images", getString(R.string.config_title_image), R.drawable.ic_tab_images, true, VAct_Configuration_Images.configKeys, R.string.config_hint_image);
        addTab("gestionobd", VAct_Configuration_Obd.class, "Obd", getString(R.string.config_title_obd), R.drawable.ic_tab_obd, true, VAct_Configuration_Obd.preferenceKeys, R.string.config_hint_obd);
        addTab("calcultopometre", VAct_Configuration_Topometres.class, "Topomètre", getString(R.string.config_title_zennodor), R.drawable.ic_tab_topo, true, VAct_Configuration_Topometres.topoKeys, R.string.config_hint_zennodor);
        addTab("gestionenvoiathena", VAct_Configuration_Athena.class, "Athena", getString(R.string.config_title_athena), R.drawable.ic_tab_athena, true, VAct_Configuration_Athena.settingKeys, R.string.config_hint_athena);
        addTab("gestion_jalnevia", VAct_Configuration_Jalnevia.class, "Jalnevia", getString(R.string.config_title_jalnevia), R.drawable.ic_tab_jalnevia, true, VAct_Configuration_Jalnevia.preferenceKeys, R.string.config_hint_jalnevia);
        addRadioTabs();
        addTab("gestionsynoptiqueauto", VAct_Configuration_Torlania.class, "Torlania", getString(R.string.config_title_torlania), R.drawable.ic_tab_torlania, true, VAct_Configuration_Torlania.SETTING_KEYS, R.string.config_hint_torlania);
        addTab("gestionincident", VAct_Configuration_Incident.class, "Incident", getString(R.string.config_title_incident), R.drawable.ic_tab_incident, true, VAct_Configuration_Incident.configKeys, R.string.config_hint_incident);
        addTab("gestionaccessoire", VAct_Configuration_Accessoire.class, "Accessoire", getString(R.string.config_title_accessoire), R.drawable.ic_tab_accessoire, true, VAct_Configuration_Accessoire.CONFIG_PARAMS, R.string.config_hint_accessoire);
        addTab("gestiontemperature", VAct_Configuration_Temperature.class, "Temperature", getString(R.string.config_title_temperature), R.drawable.ic_tab_temp, true, VAct_Configuration_Temperature.configKeys, R.string.config_hint_temperature);
        tabHost.setOnTabChangedListener(this);
        // Opens the tab of the module named by the "idmodule" extra when that module's tab was
        // added, otherwise the first tab.
        if (moduleId != null && tabInfos.containsKey(moduleId)) {
            tabHost.setCurrentTabByTag(tabInfos.get(moduleId).tag);
        } else {
            tabHost.setCurrentTab(0);
        }
        // Sets the hint for the initial tab directly, since the listener was attached after the
        // tabs and selecting the already current tab does not notify it.
        onTabChanged(tabHost.getCurrentTabTag());
    }

    /**
     * Traitement associé au bouton retour
     * @param v Vue du bouton
     */
    public void onClickBtnReturn(View v) {
        onBackPressed(); // gère la demande d'arrêt de l'activité en cours
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound before setupTabs, which changes their visibility and, through
        // onTabChanged, the hint text.
        setContentView(R.layout.activite_configuration);

        tabLayout = (LinearLayout) findViewById(R.id.actConf_TabLayout);
        errorText = (TextView) findViewById(R.id.actConf_TextErreur);
        hintText = (TextView) findViewById(R.id.Configuration_hint);

        // On cherche un module pour activer le bon onglet
        setupTabs(getIntent().getStringExtra("idmodule") , getIntent().getStringExtra("mdp"));

        // Garde allumé tant qu'on est sur ce menu
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Scans tabInfos for the entry whose tag matches and shows its hint; a null or unmatched tag
     * leaves the hint unchanged.
     */
    @Override
    public void onTabChanged(String tabId) {
        for (TabInfo tabInfo : tabInfos.values()) {
            if (tabInfo.tag.equals(tabId)) {
                hintText.setText(tabInfo.hintRes);
                break;
            }
        }
    }

    private LinearLayout tabLayout;
    private TextView errorText;
    private TextView hintText;
    /**
     * Keyed by module key, e.g. "gestionobd"; setupTabs looks up the requested module here and
     * onTabChanged scans the values by tag.
     */
    private final Map<String, TabInfo> tabInfos = new TreeMap<String, VAct_Configuration.TabInfo>();
    /**
     * null means no restriction; otherwise the lowercase setting names the user may see, also sent
     * to each tab activity.
     */
    private ArrayList<String> userItems;

    private class TabInfo {
        String tag;
        int hintRes;

        public TabInfo(String tag, int hintRes) {
            this.tag = tag;
            this.hintRes = hintRes;
        }
    }
}
