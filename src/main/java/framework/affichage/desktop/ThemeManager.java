package framework.affichage.desktop;

import android.graphics.Color;

import app.cache2.GlobalLogger;
import app.callback.PropertyReader;
import app.log.LogListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.text.CommonUtils;

/**
 * Classe permettant de charger automatiquement un theme c'est a dire un fichier
 * de propriété definissant des couleurs.<br>
 * le gestionnaire doit etre initialiser en appelant la procedure 'ThemeManager.initialize'
 * au lancement de l'application.
 */
public class ThemeManager {

    /**
     * Built lazily by getInstance() from the static values that initialize() sets, so initialize()
     * must run before the first access. Later initialize() calls do not affect an instance that
     * already exists.
     */
    private static ThemeManager instance;
    private static String baseThemePath;
    private static String initialTheme;
    private static PropertyReader fallbackProvider;

    private String themeDirectory;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Integer> colorCache = new HashMap<>();
    private final Map<String, ThemeEntry> themes = new LinkedHashMap<>();
    /**
     * Stays "defaultTheme" when the requested theme is not found. That key maps to a null entry,
     * so no file is loaded and every lookup goes to the fallback reader.
     */
    private String currentTheme = "defaultTheme";    // nom du theme actuellement charge
    private final List<ThemeListener> listeners = new ArrayList<>();
    private boolean nightRequested = false;
    private boolean nightApplied = false;
    /**
     * 0 follows nightRequested, 2 forces night, and any other value forces day.
     */
    private int nightMode = 0;

    /**
     * Obtenir une couleur en fonction du style courant. C'est a dire lire la valeur contenue dans les fichiers de proprietes
     *
     * @param colorName Nom literal de la couleur voulu (tel qu'il apparait dans le fichier de proprietes)
     * @return Type Color contenant la couleur voulu.
     */
    public static Integer getColor(String colorName) {
        return getInstance().lookupColor(colorName);
    }

    /**
     * Recupere la valeur associée à la clé spécifiée (fichier de proprietes)
     *
     * @param propertyName Cle de la valeur
     */
    public static String getString(String propertyName) {
        return getInstance().lookupString(propertyName);
    }

    /**
     * Recupere la valeur entiere associé à la clé spécifiée
     *
     * @param propertyName Clé de la valeur
     */
    public static int getInt(String propertyName) {
        return getInstance().lookupInt(propertyName);
    }

    /**
     * Renvoie une instance du ThemeManager. S'il n'a pas encore ete initialise, il charge automatiquement le theme selectionne
     */
    public static ThemeManager getInstance() {
        // If initialize() was not called first, the directory is null. init() then logs a warning
        // and loads no theme.
        if (instance == null) {
            instance = new ThemeManager();
            instance.init(baseThemePath, initialTheme);
        }

        return instance;
    }

    /**
     * Doit etre appeler au lancement de l'application
     *
     * @param xmlPrefix           Repertoire des fichiers de thèmes à charger
     * @param theme               Theme à lire a l'initialisation
     * @param propertyFileManager Methodes de lecture en dernier recours.
     */
    public static void initialize(String xmlPrefix, String theme, PropertyReader propertyFileManager) {
        baseThemePath = xmlPrefix;
        initialTheme = theme;
        fallbackProvider = propertyFileManager;
    }

    /**
     * Charge le theme courant
     */
    private  void loadCurrentTheme() {
        ThemeEntry entry = themes.get(currentTheme);
        // Both maps are emptied before loading, so colors cached from the previous theme or night
        // state are never served.
        values.clear();
        colorCache.clear();

        if (entry != null) {
            Properties p = new Properties();
            loadPropertyFile(p, entry.getFilePath());

            for (Map.Entry<Object, Object> entry1 : p.entrySet()) {
                String value = entry1.getValue().toString();
                // Empty values are dropped, so these keys fall through to the fallback reader, as
                // missing keys do.
                if (!"".equals(value)) {
                    values.put(entry1.getKey().toString(), value);
                }
            }

            GlobalLogger.log(LogListener.LogLevel.info, "Theme <" + currentTheme + "> charge.");
        } else {
            GlobalLogger.log(LogListener.LogLevel.info, "Aucun theme charge");
        }
    }

    /**
     * Lire un fichier de propriété
     *
     * @param propertyFileManager Base de propriétés dans laquelle charger les données
     * @param filePath            Chemin du fichier de propriété
     */
    private void loadPropertyFile(Properties propertyFileManager, String filePath) {
        File file = new File(filePath);

        // A missing or unreadable file is only logged and never thrown. The Properties stay empty
        // or partly filled, and lookups fall back.
        if (!file.exists()) {
            GlobalLogger.log(LogListener.LogLevel.warn, "Fichier de propriete " + filePath + " non trouvé.");
            return;
        }

        try {
            FileInputStream xmlInStream = new FileInputStream(filePath);
            propertyFileManager.loadFromXML(xmlInStream);
            xmlInStream.close();

            GlobalLogger.log(LogListener.LogLevel.info, "Fichier de propriete " + filePath + " chargé");
        } catch (FileNotFoundException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => FileNotFoundException:" + e.getMessage());
        } catch (InvalidPropertiesFormatException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => InvalidPropertiesFormatException:" + e.getMessage());
        } catch (IOException e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "chargerFichierPropriete => IOException:" + e.getMessage());
        }
    }

    /**
     * Chercher les fichiers de themes disponibles sur le peripherique
     */
    private void scanThemes() {
        themes.clear();

        File dir = new File(themeDirectory);
        Map<String, ThemeEntry> entryList = new HashMap<>();

        if (dir.exists()) {
            // recherche de tout les fichiers .xml dans le repertoire des themes
            for (File file : dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".xml");
                }
            })) {

                // Nom du theme depuis le nom du fichier
                boolean niceThemeName = true;
                // The 4 characters removed are ".xml", and "-night" and "-day" are 6 and 4
                // characters. For example, "ocean-night.xml" gives nightPath of "ocean", while
                // "ocean.xml" and "ocean-day.xml" both set dayPath, and the last one scanned wins.
                String themeName = file.getName().substring(0, file.getName().length() - 4);

                if (themeName.endsWith("-night")) {
                    themeName = themeName.substring(0, themeName.length() - 6);
                    niceThemeName = false;
                } else if (themeName.endsWith("-day")) {
                    themeName = themeName.substring(0, themeName.length() - 4);
                }

                // Regroupement des themes de jour et de nuit
                ThemeEntry entry;
                if (entryList.containsKey(themeName)) {
                    entry = entryList.get(themeName);
                } else {
                    entry = new ThemeEntry();
                    entry.name = themeName;

                    entryList.put(themeName, entry);
                }

                if (niceThemeName)
                    entry.dayPath = file.getPath();
                else
                    entry.nightPath = file.getPath();
            }

            GlobalLogger.log(LogListener.LogLevel.info, "Repertoire de theme charge. " + entryList.size() + " themes trouves.");
        } else {
            GlobalLogger.log(LogListener.LogLevel.info, "Le repertoire de theme n'a pas ete trouve (" + themeDirectory + ")");
        }

        // Theme par defaut.
        if (!entryList.containsKey("defaultTheme"))
            themes.put("defaultTheme", null);

        // Terminer le scan
        themes.putAll(entryList);
    }

    private  void refreshNight() {
        boolean tmpNight = false;

        // 0 : suit la demande de nuit, 2 : nuit forcee, autre : jour
        if (nightMode == 0)
            tmpNight = nightRequested;
        else if (nightMode == 2)
            tmpNight = true;

        // Reloads only when the effective day or night state changes. Repeated identical requests
        // cost nothing.
        if (tmpNight != nightApplied) {
            nightApplied = tmpNight;
            reloadTheme();
        }
    }

    /**
     * Recharger le theme actuellement choisi
     */
    private void reloadTheme() {
        loadCurrentTheme();

        for (ThemeListener listener : this.listeners) {
            // Each listener is isolated, so one that throws is logged and the rest are still
            // notified. Listeners run after the new values are in place.
            try {
                listener.onThemeReloaded();
            } catch (Exception e) {
                GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), e, "onThemeReloaded()");
            }
        }
    }

    /**
     * Convertit une valeur de couleur ("#..." ou entier)
     */
    private int parseColor(String cssValue) {
        // Any value containing "#" goes to Color.parseColor, which throws IllegalArgumentException
        // on a bad format. Other values are read as integers, with 0 as the default.
        if (cssValue.contains("#")) {
            return Color.parseColor(cssValue);
        }

        int result = CommonUtils.parseIntOrDefault(cssValue, 0);

        return result;
    }

    /**
     * @param propertyName Cle de la couleur voulu.
     * @see "Methode getColor(String colorName)"
     */
    protected Integer lookupColor(String propertyName) {
        // Every result is cached, including fallback and black defaults. The cache is cleared on
        // each theme load.
        if (!colorCache.containsKey(propertyName)) {
            if (values.containsKey(propertyName))
                colorCache.put(propertyName, parseColor(values.get(propertyName)));
            else if (fallbackProvider != null)
                colorCache.put(propertyName, fallbackProvider.getInteger(propertyName));
            else
                colorCache.put(propertyName, Color.BLACK);
        }

        return colorCache.get(propertyName);
    }

    protected String lookupString(String propertyName) {
        return values.containsKey(propertyName) ? values.get(propertyName) : fallbackProvider.getString(propertyName);
    }

    protected int lookupInt(String propertyName) {
        // A value that does not parse as an integer falls through to the fallback reader, the same
        // as a missing key.
        if (values.containsKey(propertyName)) try {
            return Integer.parseInt(values.get(propertyName));
        } catch (Exception ex) {
        }

        return fallbackProvider.getInt(propertyName);
    }

    public void addListener(ThemeListener listener) {
        listeners.add(listener);
    }

    public  int getNightMode() {
        return nightMode;
    }

    public  String getCurrentTheme() {
        return currentTheme;
    }

    public  List<String> getThemeNames() {
        // This is a copy, so callers cannot change the theme table.
        return new ArrayList<>(themes.keySet());
    }

    /**
     * Charger le theme indique
     *
     * @param themeDirectory Repertoire des fichiers de themes
     * @param basePrefix     Nom du theme a appliquer s'il existe
     */
    public void init(String themeDirectory, String basePrefix) {
        this.themeDirectory = themeDirectory;

        if (this.themeDirectory != null) {
            // Recherche des fichiers disponibles pour les themes disponibles
            scanThemes();

            // Definir le theme de base s'il existe
            if (basePrefix != null && themes.containsKey(basePrefix)) {
                currentTheme = basePrefix;
            }
        } else {
            GlobalLogger.log(LogListener.LogLevel.warn, "La classe de Theme n'a pas ete initialisee correctement. Utiliser la procedure 'initialize' pour ca");
        }

        // Charger le theme
        loadCurrentTheme();
    }

    public boolean isNightApplied() {
        return nightApplied;
    }

    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    public  void setNightRequested(boolean nightRequested) {
        this.nightRequested = nightRequested;
        refreshNight();
    }

    public  void setNightMode(int nightMode) {
        this.nightMode = nightMode;
        refreshNight();
    }

    public  void setTheme(String name) {
        // Selecting the current name does nothing. An unknown name is logged and the current theme
        // stays loaded.
        if (!currentTheme.equals(name)) {
            if (themes.containsKey(name)) {
                currentTheme = name;

                reloadTheme();
            } else {
                GlobalLogger.log(LogListener.LogLevel.warn, "Impossible de charger le theme " + name + ". Le fichier correspondant n'existe pas");
            }
        }
    }

    /**
     * This is a non-static inner class so it can read the manager's current night state.
     */
    private class ThemeEntry {

        private String name;
        private String dayPath = null;
        private String nightPath = null;

        private String getFilePath() {
            // Prefers the file that matches the night state and falls back to the other variant,
            // so a theme with only one file works in both modes.
            if (isNightApplied() && nightPath != null)
                return nightPath;
            else if (!isNightApplied() && dayPath != null)
                return dayPath;

            if (dayPath != null)
                return dayPath;
            else
                return nightPath;
        }
    }
}
