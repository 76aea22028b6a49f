package app.jalnevia;

import java.util.HashMap;
import java.util.Map;

/**
 * Trame radio reçue de la KAP4, analysée.
 *
 * Format d'une trame : une commande suivie de paramètres séparés par des tabulations,
 * chaque paramètre étant du type {@code nom=valeur}.
 * Exemple : {@code COMMANDE<TAB>a=1<TAB>b=2} (la commande est
 * considérée comme {@code COMMANDE} ; les espaces autour sont supprimés).
 *
 */
public class RadioFrame {
    private final Map<String, String> params;
    private String raw = "";
    private String command = "";

    /**
     * Analyse la trame fournie.
     *
     * @param frame trame brute
     */
    public RadioFrame(String frame) {
        params = new HashMap<>();
        if (frame != null && frame.length() > 0) {
            // The raw frame is kept untrimmed. Only the parsed form is trimmed.
            raw = frame;
            String[] parts = frame.trim().split("\t");
            if (parts.length > 0) {
                // A frame of only whitespace trims to "" and gives an empty command with no
                // parameters.
                command = parts[0];
                for (int i = 1; i < parts.length; i++) {
                    // "a=1" stores a=1. "a=" and "a" are skipped. "a=b=c" stores a=b. "=1" stores
                    // under the empty key. For a repeated name the last one wins.
                    String[] pair = parts[i].split("=");
                    if (pair.length > 1) {
                        params.put(pair[0], pair[1]);
                    }
                }
            }
        }
    }

    /** Commande de la trame (chaîne vide si trame vide/invalide). */
    public String getCommand() {
        return command;
    }

    /**
     * Valeur d'un paramètre par son nom.
     *
     * @return la valeur, ou {@code null} si absente
     */
    public String getParam(String key) {
        return params.get(key);
    }

    /** Trame brute d'origine. */
    public String getRaw() {
        return raw;
    }

    /** Vrai si la trame porte ce paramètre. */
    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    /** Vrai si la trame porte au moins un paramètre. */
    public boolean hasParams() {
        return !params.isEmpty();
    }

    /** Vrai si la commande de la trame est égale à cette chaîne, sans tenir compte de la casse. */
    public boolean isCommand(String str) {
        // Unlike the case-sensitive equals checks in RadioController.
        return command.equalsIgnoreCase(str);
    }
}
