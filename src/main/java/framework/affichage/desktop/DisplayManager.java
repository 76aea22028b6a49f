package framework.affichage.desktop;

public class DisplayManager {

    /**
     * Always returns null, so callers must check the result before using it.
     */
    public static DisplayManager getInstance() {
        // Aucune instance n'est fournie.
        return null;
    }
}
