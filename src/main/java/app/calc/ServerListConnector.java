package app.calc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import app.cache2.Command;
import app.cache2.ConfigAccessor;
import app.cache2.GlobalLogger;
import app.config2.ConnectivityClient;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Classe qui gère la connexion au serveur à partir d'une liste ordonnée de serveurs :
 * <ul>
 * <li>le serveur principal défini dans la configuration (clé 0)</li>
 * <li>le serveur dhcp du réseau wifi, si la gestion du wifi est activée (clé 1)</li>
 * <li>les serveurs secondaires enregistrés dans les préférences (clés à partir de 10)</li>
 * </ul>
 * Chaque serveur a une adresse et un port.
 * Le serveur dhcp est ajouté sur détection de la connexion au réseau wifi et retiré à sa perte
 */
public class ServerListConnector extends ConnectivityClient {
    // gestion de l'iterateur de servers
    private int serverIndex = -1;
    /**
     * 2000 ms between servers in the list, 10000 ms once the last key is reached.
     */
    private int retryDelayMs = 10000;
    private String listenPort;
    //Flag permettant de savoir si le premier démarrage a déjà eu lieu
    private boolean firstStart = true;
    //Contient le timestamp du prochain report/lancement
    private long retryDueMs = 0;
    /*On fixe le premier serveur à viser*/
    private int preferredKey = -1;
    //La map des des servers
    private Map<Integer, ServerEntry> servers = new TreeMap<Integer, ServerEntry>();
    //Les clés des serveurs sous forme de tableau
    private Integer[] serverKeys;
    //Serveur actuel sous forme de clé
    private int currentServerKey = -1;
    //Adresse réelle de connexion, null si pas connecté
    private String currentAddress = null;
    //Connectivité
    private ConnectivityManager connectivity;
    //Vrai quand l'arrêt a retiré le receiver de broadcast
    private boolean receiverUnregistered = false;

    /**
     * receiver de broadcast lorsqu'on rencontre un changement d'état
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //On récup le type d'action
            String action = intent.getAction();
            // The same receiver is registered for both actions in start.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                //On récupère le type de réseau en ajout, si le réseau est wifi, on ajoute directement le serveur dhcp associé
                ConnectivityManager connectivity = ((ConnectivityManager) ServerListConnector.this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
                NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
                    //On relance la recherche en visant le serveur dhcp
                    GlobalLogger.logWithCode(LogLevel.info, "Connexion au wifi détectée", logCode);
                    // Resets the search so that the next getEndpoints tries key 1 (DHCP) first.
                    serverIndex = -1;
                    preferredKey = 1;
                    // The list is changed through posted commands, so onCommand mutates it rather
                    // than the receiver.
                    postCommand(new Command("ADD_WIFI_CONNEXION"));
                } else {
                    //On inscrit le changement d'état
                    postCommand(new Command("REMOVE_WIFI_CONNEXION"));
                }

            }
        }
    };

    /**
     * Ajout d'un serveur à la liste
     *
     * @param ip   ip du serveur
     * @param port port tcp serveur
     */
    private void addServer(int id, String ip, String port) {
        // put replaces an existing entry with the same key, for example a new DHCP address for key
        // 1.
        servers.put(id, new ServerEntry(ip, port));
        // serverKeys must be rebuilt after every put or remove, because getEndpoints indexes it
        // directly.
        refreshServerKeys();
        notifyServerList();
    }

    /**
     * Mise à jour du tableau de clé après ajout/retrait d'un serveur
     */
    private void refreshServerKeys() {
        //Comme la map est une treemap, les items seront naturellement ordonnés
        this.serverKeys = servers.keySet().toArray(new Integer[]{});
    }

    /**
     * Retourne l'index du tableau de clé d'après son id
     *
     * @param key id de la clé recherchées
     * @return la position dans le tablau
     */
    private int indexOfKey(int key) {
        for (int i = 0; i < serverKeys.length; i++) {
            if (key == serverKeys[i]) {
                return i;
            }
        }
        // -1 when the key is not in the list.
        return -1;
    }

    /**
     * Ajout du serveur dhcp si on est connecté en wifi
     */
    private void addDhcpServer() {
        //Obtention des infos de réseau
        NetworkInfo netInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        //Si on est connectés en wifi
        if (netInfo != null && netInfo.isConnected()) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wm.getDhcpInfo();
            //Si on a des informations dhcp, on ajoute le serveur à la liste
            if (dhcpInfo != null) {
                // DhcpInfo holds the address as an int; Formatter turns it into dotted form.
                String serverIp = Formatter.formatIpAddress(dhcpInfo.serverAddress);
                /**< Priorite sur le dhcp et le poste signalé */
                addServer(1, serverIp, listenPort);
                GlobalLogger.logWithCode(LogLevel.info, "Ajout du serveur " + serverIp + " en tant que serveur secondaire", logCode);
            }
        }
    }

    /**
     * Procédure de notification de la liste
     */
    private void notifyServerList() {
        notifyEvent("EVT_IP_CHGT_CONNEXION_LIST", "EVT_IP_CHGT_CONNEXION_LIST_PARAM_INFOS", (Object) getServerInfos());
    }

    private void removeServer(int key) {
        servers.remove(key);
        refreshServerKeys();
        notifyServerList();
    }

    @Override
    protected void onTick() {
        super.onTick();
        //On vérifie l'état de la tentative de reconnexion à chaque fois, il faut que le timeout soit valide
        if (retryDueMs > 0 && CommonUtils.isTimeoutElapsedNanos(retryDueMs)) {
            //On repousse de n secondes,
            retryDueMs = CommonUtils.nanoTimePlus(retryDelayMs);
            //On déclenche la connexion au tcp avec la méthode héritée
            reconnect();
        }
    }

    @Override
    protected void onCommand(Command message) {
        super.onCommand(message);
        if (message.matchesAction("ADD_WIFI_CONNEXION")) {
            //Ajout du serveur dhcp
            addDhcpServer();
        } else if (message.matchesAction("REMOVE_WIFI_CONNEXION")) {
            removeServer(1);
        }
    }

    /**
     * Redéfinition de la méthode de configuration de la connexion pour ajuster les timeout
     * @param connectOptions map de paramètres à ajuster
     */
    @Override
    protected void configureConnection(Map<String, Object> connectOptions) {
        super.configureConnection(connectOptions);
        // Set after super so this value replaces any so_timeout the parent put.
        connectOptions.put("so_timeout", "3000");
    }

    @Override
    protected void onStop() {
        //On supprime le receiver de broadcast, enregistré seulement avec la gestion du wifi
        if (connectivity != null) {
            context.unregisterReceiver(networkReceiver);
            receiverUnregistered = true;
        }
        super.onStop();
    }

    @Override
    protected void onConnectionChanged(boolean isConnected) {
        //en cas de perte de connexion on relance le timer que si on n'est pas dans le cycle de fermeture
        if (!isConnected) {
            // On loss a retry is scheduled in 2 s, except while closing.
            currentAddress = null;
            if (!this.closing) {
                retryDueMs = CommonUtils.nanoTimePlus(2000);
            }
        } else {
            //Si on est connecté on arrête le timer
            currentAddress = servers.containsKey(currentServerKey) ? servers.get(currentServerKey).toString() : "";
            // The timer stops only once a connection is established.
            retryDueMs = 0;
        }
        //On propage l'info de connexion
        super.onConnectionChanged(isConnected);
    }

    @Override
    protected boolean onStart() {
        //Au premier démarrage, on définit la liste des serveurs
        if (firstStart) {
            //On passe explicitement la reconnexion à faux car on la gère nous-même
            super.setAutoReconnect(false);
            //On retient que l'on est déjà rentré une fois dans la méthode, pour éviter un doublon de la procédure
            firstStart = false;
            String ip = ConfigAccessor.getString("IP_ECOUTE_SERVEUR", "localhost");
            //On ajoute le serveur local
            this.listenPort = ConfigAccessor.getString("PORT_ECOUTE_SERVEUR", "14250");
            addServer(0, ip, listenPort);
            GlobalLogger.logWithCode(LogLevel.info, "Ajout du serveur " + ip + " en tant que serveur principal", logCode);
            //On fixe le serveur préféré par rapport à sa clé
            preferredKey = -1;
            //On calcul le serveur par défaut
            String defaultServer = ConfigStore.getStoredString("serveur_reference", "");
            //On va à partir d'ici récupérer la liste des autres serveurs enregistrés dans les préférences
            String list = ConfigStore.getStoredString("serveur_list", "");
            //On ne va parcourir la liste que si elle n'est pas vide
            if (!list.equals("")) {
                // Expected format "host:port,host:port". An entry without ':' is skipped and uses
                // no key. Example: "a:1,b,c:2" gives keys 10 and 11.
                String[] serverList = list.split(",");
                //On vérifie que l'array des serveurs est bonne avant de la parcourir
                if (serverList.length > 0) {
                    //On parcourt et on ajoute les serveurs s'ils sont au bon format, on créé une clé
                    int serverId = 10;
                    for (String currentServer : serverList) {
                        //On vérifie qu'on a bien un adresse:port
                        String[] currentServerItems = currentServer.split(":");
                        if (currentServerItems.length > 1) {
                            //Si le serveur correspond au serveur de référence, on le fixe
                            if (currentServer.equals(defaultServer)) {
                                this.preferredKey = serverId;
                            }
                            addServer(serverId++, currentServerItems[0], currentServerItems[1]);
                            GlobalLogger.logWithCode(LogLevel.info, "Ajout du serveur " + currentServer + " en tant que serveur secondaire", logCode);
                        }
                    }
                }
            }
            //On lance le réveil pour relancer rapidement
            boolean manageWifi = ConfigStore.getStoredBoolean("gestion_pakt", false);
            // Arms the first retry one full delay after start.
            retryDueMs = CommonUtils.nanoTimePlus(retryDelayMs);
            //On ajoute les évènements pour les changements de connexion wifi si besoin
            if (manageWifi) {
                // Enregistrement du réceiver qui va écouter les changements d'état de connectivité
                connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                IntentFilter wifiFilter = new IntentFilter();
                wifiFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
                context.registerReceiver(networkReceiver, wifiFilter);
                //On ajoute également le changement d'état de connexion par défaut (gsm/wifi)
                IntentFilter connectionFilter = new IntentFilter();
                connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(networkReceiver, connectionFilter);
                //On vérifie préalablement l'état du wifi à la première connexion
                addDhcpServer();
                /**< Priorité sur le dhcp et le poste signalé */
                if (connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().getType() ==  ConnectivityManager.TYPE_WIFI) {
                    this.preferredKey = 1;
                }
            }
        } else if (connectivity != null && receiverUnregistered) {
            //On réenregistre le receiver retiré lors de l'arrêt précédent (pas à chaque reconnexion)
            receiverUnregistered = false;
            IntentFilter restartFilter = new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            restartFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, restartFilter);
        }
        //On lance le démarrage du connecteur en passant par le parent
        return super.onStart();
    }

    @Override
    protected String[] getEndpoints() {
        // Without a licence, only the main server (index 0) is ever targeted.
        String licence = ConfigStore.getString("licence", null);
        //On positionne le prochain index avec la clé préférée si on n'est pas encore entrés, le retour à -1 permet de réinitialiser la procédure de recherche
        if (licence == null || licence.equals("")) {
            this.serverIndex = 0;
        } else {
            //Si c'est la première tentative, on teste le serveur préféré
            if (serverIndex == -1 && preferredKey > -1) {
                serverIndex = Math.max(0, indexOfKey(preferredKey));
            } else {
                //On récupère le prochain index disponible
                serverIndex++;
                if (serverIndex >= serverKeys.length) {
                    serverIndex = 0;
                }
                //On ajuste le délai de tentative en ms : délai plus long à partir du dernier serveur de la liste
                retryDelayMs = serverIndex >= (serverKeys.length - 1) ? 10000 : 2000;
            }
        }
        //On calcul la clé du serveur par rapport à l'index du tableau
        currentServerKey = serverKeys != null && serverIndex < serverKeys.length ? serverKeys[serverIndex] : 0;
        //On récupère le serveur et on retourne son ip et port
        ServerEntry tmpServer = servers.get(currentServerKey);
        //Log explicite du serveur visé
        GlobalLogger.logWithCode(LogLevel.info, "Tentative de connexion au serveur " + tmpServer.toString(), this.logCode);
        //On retourne les données de connexion
        return new String[]{tmpServer.getHost(), tmpServer.getPort()};
    }

    /**
     * Obtention de l'adresse du serveur en cours d'utilisation
     *
     * @return l'adresse en cours d'utilisation, null si pas connecté
     */
    public String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Méthode permettant d'obtenir la liste des serveurs sous le format hôte:port
     *
     * @return une array contenant l'ensemble des adresse / port
     */
    public String[] getServerInfos() {
        // Entries follow key order: main, DHCP, then secondaries.
        String[] infos = new String[servers.size()];
        int idx = 0;
        for (ServerEntry tmp : servers.values()) {
            infos[idx] = tmp.getHost() + ":" + tmp.getPort();
            idx++;
        }
        return infos;
    }

    /**
     * Classe privée qui permet de récuperer l'host et le port des serveurs ajoutés à la liste
     */
    private class ServerEntry {
        private String host;
        private String port;

        public ServerEntry(String h, String p) {
            this.host = h;
            this.port = p;
        }

        public String getHost() {
            return host;
        }

        public String getPort() {
            return port;
        }

        @Override
        public String toString() {
            return this.host + ":" + this.port;
        }
    }
}
