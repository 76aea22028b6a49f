package framework.affichage.desktop;

/**
 * Called synchronously on the thread that changed the theme or night state, after the new values
 * are loaded.
 */
public interface ThemeListener {

    /**
     * Appele lorsque le theme courant a ete recharge
     */
    void onThemeReloaded();
}
