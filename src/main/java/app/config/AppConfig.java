package app.config;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import app.cache2.Config;
import app.calc.PositionTracker;
import app.callback.Keyed;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.mission.PkConverter;
import app.text.CommonUtils;
import app.tracker.GeolocData;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Configuration statique de l'application (repertoires, canaux de diffusion, formats d'affichage).
 * Contient également {@link Channel} — classe de gestion du pattern Observer/Pub-Sub.
 */
public class AppConfig {
    /** Noms autorisés, renseignés via {@link #setAllowedNames}. */
    private static Set<String> allowedNames;
    public static String appDirectory;
    public static String confDirectory;
    public static String testDirectory;
    public static String tmpDirectory;
    public static String logsDirectory;
    public static String photosDirectory;
    public static String photosStorageDirectory;
    public static String dashcamDirectory;
    public static String imagesToSendDirectory;
    public static String updateTmpDirectory;
    public static String updateDirectory;
    public static String jsonDirectory;
    public static String themeDirectory;
    public static String jalneviaDirectory;
    public static String appPropertiesFile;
    public static String appParamsFile;
    public static String configDefinitionFile;
    public static String logbookDirectory;
    public static String cacheDirectory;
    public static String amaDirectory;
    public static String amaDocDirectory;
    public static String cartoDirectory;

    /** Canaux de diffusion enregistrés : clé = nom du canal, valeur = canal avec ses abonnés. */
    private final static Map<String, Channel> channels = new TreeMap<>();

    // Formats de date partagés (non-thread-safe : à n'utiliser que depuis un seul thread à la fois)
    private final static SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEEE dd/MM HH:mm", Locale.FRENCH);
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private final static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd");

    /**
     * Vérifie si un canal portant ce nom a déjà été enregistré.
     *
     * @param channelName nom du canal
     * @return true si le canal existe
     */
    public static boolean hasChannel(String channelName) {
        // channels is a TreeMap, so a null channel name throws NullPointerException. The map is
        // not synchronized either.
        return channels.containsKey(channelName);
    }

    /**
     * Vérifie si le GPS est disponible (faux uniquement en mode GPS, hors module tetra, si le provider GPS n'est pas autorisé).
     *
     * @param context utilisé pour consulter les PREF_LOCATION_PROVIDERS_ALLOWED
     */
    public static boolean isGpsAvailable(Context context) {
        String string_mode = Config.getRawValueOrDefault("MODE_FONCTIONNEMENT", "");
        // GPS counts as unavailable only in "GPS" mode, when module_gps is not "tetra" and the
        // system has not allowed the gps provider. Every other mode reports true.
        return !string_mode.equals("GPS") || ConfigStore.getStoredString("module_gps", "").equals("tetra") || isGpsProviderAllowed(context);
    }

    /** Vérifie si le provider GPS est autorisé dans les paramètres système. */
    private static boolean isGpsProviderAllowed(Context context) {
        String gpsstatus;
        gpsstatus = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.LOCATION_PROVIDERS_ALLOWED);
        // A missing setting is treated as empty, which means the gps provider is not allowed.
        if (gpsstatus == null) {
            gpsstatus = "";
        }
        return gpsstatus.contains("gps");
    }

    /**
     * Vérifie si un nom est dans la liste des noms autorisés.
     *
     * @param name nom
     * @return true si le nom est dans la liste
     */
    public static boolean isAllowedName(String name) {
        // This is false until setAllowedNames has been called. Since the set is a TreeSet, a null
        // name throws NullPointerException instead of returning false.
        return allowedNames != null && allowedNames.contains(name);
    }

    /** Vérifie si l'application tourne sur un équipement Parrot (Asteroid Smart ou Tablet). */
    public static boolean isParrotDevice() {
        return AppConfig.isParrotAsteroidSmart() || AppConfig.isParrotAsteroidTablet();
    }

    /** Lit la préférence skip_mdp_technique. */
    public static boolean isMdpTechniqueSkipped() {
        return ConfigStore.getBoolean("skip_mdp_technique", false);
    }

    /** Vérifie si l'équipement est connecté à un réseau Wi-Fi ou WiMAX actif. */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why it is checked
        // before use.
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null && mWifi.isConnected() && (mWifi.getType() == ConnectivityManager.TYPE_WIFI || mWifi.getType() == ConnectivityManager.TYPE_WIMAX);
    }

    /** Vérifie si deux identifiants numériques se terminent par les mêmes 7 derniers chiffres. */
    public static boolean haveSameNumericId(String id1, String id2) {
        long l1 = CommonUtils.parseLongOrDefault(id1, -1);
        long l2 = CommonUtils.parseLongOrDefault(id2, -1);
        // Taking the value modulo 10 000 000 keeps only the last 7 digits, so "0612345678" and
        // "33612345678" both reduce to 2345678 and match. An unparsable id becomes -1, and -1 %
        // 10000000 stays -1, so the test below rejects it along with any negative id.
        l1 = l1 % 10000000;
        l2 = l2 % 10000000;
        return l1 > -1 && l2 > -1 && l1 == l2;
    }

    private static void log(LogLevel type, String text, int code) {
        AppLogger.logInfoCode(type, text, code);
    }

    public static void setStartOnBoot(boolean startOnBoot) {
        // confDirectory is set by initDirectories, so this must run after it. The on/off state is
        // simply whether this file exists.
        File f = new File(confDirectory + "start_on_boot");
        try {
            if (startOnBoot) {
                if (!f.exists()) f.createNewFile();
            } else {
                if (f.exists()) f.delete();
            }
        } catch (IOException e1) {
            log(LogLevel.erreur, "Erreur a la creation du fichier " + f.getName(), 0);
        }
    }

    public static boolean remountWritable(File key_folder) {
        // Lancement du processus root
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());

            os.writeBytes("mount -o rw,remount " + shellQuote("/tmp/udev/dev/" + key_folder.getName()) + " " + shellQuote("/tmp/udev/dev/.mnt/" + key_folder.getName()) + "\n");

            // On ferme le shell
            os.flush();
            // The mount command is flushed before exit is written, so the shell runs it before it
            // is asked to quit.
            os.writeBytes("exit\n");
            os.flush();

            try {
                p.waitFor();
            } catch (InterruptedException e) {
                log(LogLevel.erreur, "mountKeyWithWritePermission(): " + e.getMessage(), 0);
            }
            os.close();
        } catch (IOException e) {
            log(LogLevel.erreur, "mountKeyWithWritePermission(): " + e.getMessage(), 0);
            return false;
        }
        // Returning true only means the commands were written and the wait ended. An interrupted
        // wait still lands here, and the shell's exit status is never read.
        return true;
    }

    /** Encadre un argument de commande shell entre apostrophes. */
    private static String shellQuote(String s) {
        // An embedded apostrophe closes the quote, adds an escaped apostrophe and reopens the
        // quote, so "it's" becomes 'it'\''s'. That makes any folder name reach mount as a single
        // argument.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Enregistre la liste des noms autorisés.
     *
     * @param names noms autorisés
     */
    public static void setAllowedNames(String[] names) {
        // This replaces the whole set instead of adding to it. A null entry in names throws here,
        // because TreeSet does not accept null.
        allowedNames = new TreeSet<>(Arrays.asList(names));
    }

    /**
     * Vérifie si un média externe est monté et accessible en lecture et écriture.
     *
     * @return true si le média externe est accessible
     */
    public static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Convertit une valeur de couleur (entière ou hexadécimale) en entier ARGB.
     *
     * @param v        valeur de couleur
     * @param previous valeur par défaut si null ou non convertible
     * @return couleur au format ARGB entier
     */
    public static int parseColorOrInt(String v, int previous) {
        if (v != null) {
            if (v.contains("#")) {
                previous = Color.parseColor(v);
            } else {
                previous = CommonUtils.parseIntOrDefault(v, previous);
            }
        }
        return previous;
    }

    /**
     * Convertit une paire d'entiers encodée en texte ("a+b") en tableau [a, b].
     *
     * @param v valeur texte
     * @return paire d'entiers, ou {a, 0} si le "+" est absent, ou null si v est null
     */
    public static Integer[] parseIntPair(String v) {
        Integer[] formattedValue = null;
        if (v != null) {
            formattedValue = new Integer[2];
            int plus = v.indexOf("+");
            // Only a "+" after the first character counts as a separator. "12+345" gives {12,
            // 345}, while a leading "+" sends the whole string to the single-value branch.
            if (plus > 0) {
                formattedValue[0] = CommonUtils.parseIntOrDefault(v.substring(0, plus), -1);
                formattedValue[1] = CommonUtils.parseIntOrDefault(v.substring(plus + 1), 0);
            } else {
                formattedValue[0] = CommonUtils.parseIntOrDefault(v, -1);
                formattedValue[1] = 0;
            }
        }
        return formattedValue;
    }

    /**
     * Crée le répertoire s'il n'existe pas encore.
     *
     * @param dir chemin du répertoire
     */
    public static void ensureDirectory(String dir) {
        File d = new File(dir);
        if (!d.exists()) {
            boolean result = d.mkdirs();
            log(LogLevel.info, "Creation du repertoire " + dir + (result ? " -> succes" : " -> echec"), 0);
        }
    }

    /**
     * Enregistre un nouveau canal de diffusion par son nom (idempotent si déjà présent).
     *
     * @param canal nom du canal
     */
    public static void addChannel(String canal) {
        // Registering a name a second time keeps the existing channel and its subscribers.
        if (!channels.containsKey(canal)) channels.put(canal, new Channel(canal));
    }

    /**
     * Abonne un auditeur à un canal (crée le canal s'il n'existe pas encore).
     * L'auditeur n'est ajouté que si aucun abonné du canal n'a la même clé.
     *
     * @param canal    nom du canal
     * @param observer auditeur souhaitant s'abonner
     */
    public static void subscribe(String canal, Keyed observer) {
        Channel c;
        if (!channels.containsKey(canal)) {
            c = new Channel(canal);
            channels.put(canal, c);
        } else {
            c = channels.get(canal);
        }
        // If the channel is unknown, subscribing creates it, so hasChannel becomes true after the
        // first subscribe even without addChannel.
        c.addListener(observer);
    }

    /**
     * Remplit un tableau de shorts avec une onde sinusoïdale à la fréquence donnée.
     *
     * @param buffer    tableau à remplir
     * @param frequency fréquence de l'onde (Hz)
     * @param sampleRate taux d'échantillonnage (Hz)
     */
    public static void fillSineWave(short[] buffer, float frequency, int sampleRate) {
        double t = 0.0;
        double dt = 1. / (double) sampleRate;
        // The phase step per sample is w*dt = 2*pi*frequency/sampleRate. For 1000 Hz at 8000 Hz
        // that is pi/4, which gives 8 samples per period.
        double w = (float) (2 * Math.PI * frequency);
        for (int ii = 0; ii < buffer.length; ii++) {
            // An amplitude of 32000 stays below Short.MAX_VALUE (32767), so the cast never wraps
            // around.
            buffer[ii] = (short) (32000 * Math.sin(w * t));
            t += dt;
        }
    }

    /**
     * Persiste le nom de l'application dans les préférences partagées si différent de la valeur courante.
     *
     * @param applicationContext contexte applicatif
     */
    public static void saveAppsName(Context applicationContext) {
        String name = ConfigStore.getStoredString("appsName", "Wayking");
        SharedPreferences shared_pref = applicationContext.getSharedPreferences("king_preferences", 0);
        String sharedPrefAppsName = shared_pref.getString("appsName", "Wayking");
        // The preferences are written only when the value has changed, which avoids a disk write
        // on every call.
        if (!sharedPrefAppsName.equals(name)) {
            SharedPreferences.Editor editor = shared_pref.edit();
            editor.putString("appsName", name);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Initialise le répertoire principal selon la version Android cible (< Q : public, >= Q : sandboxé),
     * migre les données depuis l'ancien emplacement si besoin, puis initialise les sous-chemins.
     *
     * @param applicationContext contexte applicatif (nécessaire pour getExternalFilesDir API Q+)
     */
    public static void initDirectories(Context applicationContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appDirectory = getExternalStoragePath() + "/Acme/Wayking";
        } else {
            // From API Q onward the app-specific external directory is used, and it needs the
            // context.
            appDirectory = applicationContext.getExternalFilesDir(null).getPath();
        }
        // initPaths derives every sub-path from appDirectory, so it must run after appDirectory is
        // assigned in both branches.
        initPaths();
        // Migrate data from legacy "King" directory to "Wayking" directory
        File oldDir = new File(getExternalStoragePath() + "/Acme/King");
        File newDir = new File(appDirectory);
        // The old directory is moved only when the new one does not exist yet, so existing data in
        // the new location is never overwritten. The result of renameTo is not checked.
        if (!newDir.exists() && oldDir.exists()) {
            oldDir.renameTo(newDir);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API M, permissions are granted at install time, so this returns true without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public static void logShutdown() {
        log(LogLevel.info, "Fermeture de l'application", 0);
    }

    public static int compareIntPairs(Integer[] a, Integer[] b) {
        return PkConverter.comparePk(a, b);
    }

    /** Crée le canal de notification silencieux utilisé par le service de fond (API 26+). */
    public static void createNotificationChannel2(Context context) {
        // This id must match the one in createNotificationBuilder so that notifications land in
        // this silent channel. NotificationChannel requires API 26.
        String CHANNEL_ID = "fr.acme.king";
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "king", NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(chan);
    }

    /** Vérifie si un fichier ou répertoire existe à ce chemin. */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** Formate une valeur double avec signe explicite : "+" pour positif/nul, "" pour négatif (le "-" est inclus par String.format). */
    public static String formatSigned(double d) {
        // The value is rounded to an integer with no decimals, so 2.6 gives "+3" and -2.4 gives
        // "-2". Zero is shown as "+0".
        return (d >= 0 ? "+" : "") + String.format("%1$01.0f", d);
    }

    /** Formate une paire d'entiers ("pk+sous-pk") pour affichage. */
    public static String formatIntPair(Integer[] formattedValue) {
        if (formattedValue.length > 1) {
            // The second value is zero-padded to 3 digits, so {12, 5} gives "12+005". An array
            // with fewer than 2 elements gives "".
            return formattedValue[0] + "+" + String.format("%1$03d", formattedValue[1]);
        }
        return "";
    }

    /**
     * Formate le PK et sous-PK arrondis pour l'affichage (arrondis à la centaine si vitesse > 90,
     * à la dizaine si > 20) ; passe au PK suivant si le sous-PK atteint la longueur du PR,
     * et ajoute un "." selon la source de position.
     *
     * @return tableau de 2 chaînes : PK et sous-PK formatés
     */
    public static String[] formatRoundedParts(GeolocData geolocData) {
        String[] pkParts = {"", ""};
        Integer[] pk_sub_pk = geolocData.getPrPair();
        int pk_arrondi = pk_sub_pk[0];
        int sub_pk_arrondi = pk_sub_pk[1];
        if (pk_sub_pk.length > 0) {
            if (geolocData.getSpeedValue() > 90) {
                // The sub-PK is rounded more coarsely at higher speed. At speed 95, 347 becomes
                // 300; at speed 50 it becomes 350; at 20 or below it is kept as 347. The value is
                // written back into the array returned by getPrPair.
                pk_sub_pk[1] = (int) Math.round((double) pk_sub_pk[1] / 100) * 100;
            } else if (geolocData.getSpeedValue() > 20) {
                pk_sub_pk[1] = (int) Math.round((double) pk_sub_pk[1] / 10) * 10;
            }
            // Rounding can reach the PR length. At speed 95 a sub-PK of 960 rounds to 1000, and
            // with a PR length of 1000 the display becomes the next PK with "+000".
            if (pk_sub_pk[1] >= geolocData.getLongueurPr()) {
                pk_sub_pk[0]++;
                pk_sub_pk[1] = 0;
            }
            // The sub-PK is padded to 3 digits, so 45 is shown as "+045". A trailing "." is added
            // only when getRouteIndex() equals PositionTracker.SOURCE_OBD.
            pkParts[1] = "+" + String.format("%1$03d", pk_sub_pk[1]) + (geolocData.getRouteIndex() == PositionTracker.SOURCE_OBD ? "." : "");
            pkParts[0] = "" + pk_sub_pk[0];
        }
        return pkParts;
    }

    /**
     * Récupère le nom de l'application en cours d'exécution enregistré dans les préférences partagées.
     *
     * @param applicationContext contexte applicatif
     * @return nom de l'application (ou "Wayking" par défaut)
     */
    public static String getAppsName(Context applicationContext) {
        SharedPreferences shared_pref = applicationContext.getSharedPreferences("king_preferences", 0);
        String sharedPrefAppsName = shared_pref != null ? shared_pref.getString("appsName", "Wayking") : "";
        // An empty stored name, or preferences that could not be opened, falls back to "Wayking".
        if (sharedPrefAppsName.equals(""))
            sharedPrefAppsName = "Wayking";
        return sharedPrefAppsName;
    }

    /**
     * Construit un nom de fichier basé sur la date courante.
     *
     * @param sequence true pour ajouter le suffixe "_sequence"
     * @return nom de fichier formaté (ex : "2024_01_15" ou "2024_01_15_sequence")
     */
    public static String buildFileName(boolean sequence) {
        String fileName = fileDateFormat.format(new Date());
        if (sequence) {
            fileName += "_sequence";
        }
        return fileName;
    }

    /** Retourne les paramètres de connexion réseau par défaut (IP, port, trames NMEA). */
    public static Map<String, String> getDefaultSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("IP_ECOUTE_SERVEUR", "www.applications.acme.example");
        settings.put("PORT_ECOUTE_SERVEUR", "14252");
        settings.put("TRAMES_NMEA", "non");
        return settings;
    }

    /**
     * Retourne la liste des auditeurs abonnés à un canal, ou null si le canal est inconnu.
     *
     * @param channelName nom du canal
     * @return liste des auditeurs, ou null
     */
    public static List<Keyed> getListeners(String channelName) {
        // This returns the channel's own list, not a copy, so a caller that adds to or removes
        // from it changes the subscribers directly.
        return channels.containsKey(channelName) ? channels.get(channelName).listeners : null;
    }

    /**
     * Crée un builder de notification avec le canal King.
     *
     * @param wrapper contexte wrapper (généralement le service)
     * @return builder de notification prêt à construire
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context wrapper) {
        String CHANNEL_ID = "fr.acme.king";
        return new NotificationCompat.Builder(wrapper, CHANNEL_ID);
    }

    /**
     * Retourne le chemin absolu du répertoire de stockage externe principal.
     *
     * @return chemin du stockage externe (ex : /storage/emulated/0)
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Traduit un code d'erreur d'authentification en message utilisateur.
     *
     * @param context   contexte pour récupérer les chaînes de caractères
     * @param errorCode code d'erreur
     * @return message explicatif destiné à l'utilisateur
     */
    public static String getAuthErrorMessage(Context context, String errorCode) {
        String errorNumfbt = "\n";
        if ("auth_fail".equals(errorCode)) {
            errorNumfbt += context.getString(R.string.launchact_erreur_auth_desc_reason_auth_fail);
        } else if ("nb_max_activation".equals(errorCode)) {
            errorNumfbt += context.getString(R.string.launchact_erreur_auth_desc_reason_max_activation);
        } else if ("key_not_exist".equals(errorCode)) {
            errorNumfbt += context.getString(R.string.launchact_erreur_auth_desc_reason_not_exist);
        } else if ("android_version_limit".equals(errorCode)) {
            errorNumfbt += context.getString(R.string.launchact_erreur_auth_desc_reason_limit_android);
        } else {
            errorNumfbt += errorCode;
        }
        return errorNumfbt;
    }

    /**
     * Traduit un code de statut numérique en code interne.
     *
     * @param statusNumber code de statut
     * @return 1 pour 1 ou 3, 2 pour 2 ou 4, 0 sinon
     */
    public static int mapStatusCode(int statusNumber) {
        if (statusNumber == 1 || statusNumber == 3)
            return 1;
        else if (statusNumber == 2 || statusNumber == 4)
            return 2;
        else
            return 0;
    }

    /**
     * Si le stockage externe est monté, journalise les informations de démarrage du service et crée les répertoires.
     *
     * @return false si le stockage externe n'est pas monté, true sinon
     */
    public static boolean startLogging() {
        if (!AppConfig.isExternalStorageMounted()) return false;

        log(LogLevel.info, "***************************", 0);
        log(LogLevel.info, "Demarrage du service V1.7.5.0 du 18/05/2022", 0);
        log(LogLevel.debug, "repertoire application: " + appDirectory + " -> " + (AppConfig.fileExists(AppConfig.appDirectory) ? "Ok" : "NOk"), 0);
        log(LogLevel.debug, "repertoire de configuration: " + confDirectory + " -> " + (AppConfig.fileExists(AppConfig.confDirectory) ? "Ok" : "NOk"), 0);
        final String os = System.getProperty("os.name");
        log(LogLevel.info, "Système d'exploitation: " + os, 0);
        log(LogLevel.info, "Stockage sur emplacement " + (Environment.isExternalStorageRemovable() ? "non fixe" : "fixe"), 0);

        // Vérification/création des répertoires
        ensureDirectory(appDirectory);
        ensureDirectory(confDirectory);
        ensureDirectory(tmpDirectory);
        // The update staging directory is emptied and recreated on every start, so nothing left
        // over from an earlier run survives.
        CommonUtils.deleteRecursively(new File(updateTmpDirectory));
        ensureDirectory(updateTmpDirectory);
        ensureDirectory(photosDirectory);
        ensureDirectory(jsonDirectory);

        // org.xml.sax.driver is the property SAX's XMLReaderFactory reads to choose its parser, so
        // this selects the xmlpull SAX2 driver for later XML parsing.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
        return true;
    }

    private static void initPaths() {
        // Every path ends with "/", so callers append file names directly, as setStartOnBoot does
        // with confDirectory.
        confDirectory = appDirectory + "/conf/";
        logsDirectory = appDirectory + "/logs/";
        testDirectory = appDirectory + "/test/";
        tmpDirectory = appDirectory + "/tmp/";
        photosDirectory = appDirectory + "/Photos/";
        photosStorageDirectory = photosDirectory + "stockage/";
        dashcamDirectory = appDirectory + "/Dashcam/";
        imagesToSendDirectory = tmpDirectory + "Images_a_transmettre/";
        updateTmpDirectory = tmpDirectory + "maj/";
        updateDirectory = appDirectory + "/maj/";
        jalneviaDirectory = confDirectory + "/jalnevia/";
        cacheDirectory = appDirectory + "/Cache/";
        themeDirectory = appDirectory + "/theme/";
        jsonDirectory = appDirectory + "/json/";

        logbookDirectory = appDirectory + "/carnet_de_bord/";
        amaDirectory = cacheDirectory + "ama/";
        amaDocDirectory = cacheDirectory + "doc_ama/";
        cartoDirectory = cacheDirectory + "carto/";
        appPropertiesFile = confDirectory + "appli.properties.xml";
        appParamsFile = confDirectory + "appli.params.xml";
        configDefinitionFile = confDirectory + "definition_config.xml";
    }

    /** Vérifie si l'appareil est un Parrot Asteroid Smart. */
    public static boolean isParrotAsteroidSmart() {
        return Build.MANUFACTURER.equalsIgnoreCase("Parrot") && Build.MODEL.equalsIgnoreCase("Asteroid Smart");
    }

    /** Vérifie si l'appareil est un Parrot Asteroid Tablet. */
    public static boolean isParrotAsteroidTablet() {
        return Build.MANUFACTURER.equalsIgnoreCase("Parrot") && Build.MODEL.equalsIgnoreCase("Asteroid Tablet");
    }

    /** Vérifie si l'adaptateur Bluetooth est disponible et activé. */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Canal de diffusion pour le pattern Observer/Pub-Sub.
     * Les auditeurs s'y abonnent via {@link #subscribe} ; la liste des abonnés s'obtient via {@link #getListeners}.
     */
    private static class Channel {
        final private String name; // nom du canal
        final private List<Keyed> listeners;

        /**
         * Constructeur de canal.
         *
         * @param name nom du canal
         */
        public Channel(String name) {
            listeners = new ArrayList<>();
            this.name = name;
        }

        private void addListener(Keyed listener) {
            // n'ajoute l'auditeur que si aucun abonné n'a la même clé
            int available = 0;
            for (Keyed l : listeners) {
                // Every subscriber is scanned and a single key match is OR-ed into available, so
                // one hit is enough to block the add. A listener whose key is already present is
                // dropped silently, and the caller is not told.
                available = available | (l.getKey() == listener.getKey() ? 1 : 0);
            }
            if (available == 0) {
                listeners.add(listener);
            }
        }
    }
}
