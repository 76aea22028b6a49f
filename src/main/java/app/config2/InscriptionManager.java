/*
 * Handles device registration and configuration exchange with a server over the bus that
 * QueuedTcpHandler provides. configure must run first, since init, onStart and every outgoing
 * message read the statics it sets. On each connection the client identity is sent. Server replies
 * are applied to Config and republished as GU_* events. The mode taken from the client info at
 * start adds behaviour: mode 1 applies configurations carried by a validation, mode 2 sends the
 * local configuration back, and any mode above 1 clears values on an authentication demand.
 */
package app.config2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.DeviceStatus;
import app.cache2.Command;
import app.cache2.Config;
import app.cache2.GlobalLogger;
import app.config3.Parameter;
import app.config3.ParametresXml;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

public class InscriptionManager extends QueuedTcpHandler {
    /**
     * Static and set by configure, so every instance shares them; port also becomes the log code
     * in onStart.
     */
    private static int port;
    private static DeviceStatus clientInfo;
    /**
     * Types this module subscribes to through getSubscriptions; handleMessage compares MessageID
     * with the same names, ignoring case.
     */
    private final String[] messageTypes = { "validation", "dem_auth", "configuration",
            "configuration_v2", "saved_configuration_v2", "login_unsecured"
    };
    private static String serviceName = "";
    /**
     * Copied from clientInfo.getRetryCount() in onStart; stays 0 when no client info was
     * configured.
     */
    private int mode = 0;

    private void processConfigText(String message) {
        // Null or empty text is ignored; parse failures are logged at info level and dropped, so
        // no event is sent.
        if (message != null && !message.equals("")) {
            try {
                ParametresXml xml = new ParametresXml(message);
                // Only the server parameter list of the XML is used here, unlike
                // processSavedConfig, which also reads the general list.
                var params = xml.getServerParams();
                processConfigList(params);
            } catch (Exception e) {
                GlobalLogger.logError(LogLevel.info, getClass().getName(), e,
                        "");
            }
        }
    }

    private void sendClientInfo() {
        // The DeviceStatus getters are mapped onto the inscription keys as they stand, with the
        // numeric ones sent as strings.
        final Map<String, Object> configMap = new HashMap<>();
        configMap.put("MessageID", "inscription");
        configMap.put("idmateriel", clientInfo.getSuffix());
        configMap.put("idsoft", clientInfo.getCommand());
        configMap.put("version", clientInfo.getResponse());
        configMap.put("code_version", "" + clientInfo.getTimeoutMs());
        configMap.put("version_protocole", "" + clientInfo.getRetryCount());
        configMap.put("materiel", clientInfo.getDescription());
        configMap.put("system", clientInfo.getPrefix());
        configMap.put("info", clientInfo.getErrorCode());
        sendMessage(null, configMap);
    }

    public void processSavedConfig(String message) {
        if (message != null && !message.equals("")) {
            try {
                ParametresXml xml = new ParametresXml(message);
                // Alt values are cleared first, then filled from the general list; parseConfigList
                // also writes those entries into Config values.
                Config.clearAltValues();
                var params = parseConfigList(xml.getParams());
                if (params.size() > 0) {
                    for(var p:params.entrySet())
                        Config.setAltValue(p.getKey(),p.getValue());
                }
                // This clear wipes the values just written from the general list, so those saved
                // entries end up only as alt values. The server list then refills the values, and
                // its forced entries also update alt values.
                Config.clearValues();
                params = parseConfigList(xml.getServerParams());
                if (params.size() > 0) {
                    for(var p:params.entrySet())
                        Config.setValue(p.getKey(),p.getValue());
                }
                // The event carries only the server list, not the alt values.
                notifyEvent("GU_MAJ_CONFIGURATION",
                        "GU_INSCRIPTION_PARAM_CONFIGS", params);
            } catch (Exception e) {
                GlobalLogger.logError(LogLevel.info, getClass().getName(), e,
                        "");
            }
        }
    }

    public static void configure(int port, String serviceName,
            DeviceStatus clientInfo) {
        // Must run before the module starts, since init looks up the bus by serviceName and
        // onStart reads port and clientInfo.
        InscriptionManager.port = port;
        InscriptionManager.serviceName = serviceName;
        InscriptionManager.clientInfo = clientInfo;
    }

    private void applyConfigMap(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                Config.setValue(e.getKey(), e.getValue());
            }
        }
    }

    private Map<String, String> parseConfigList(List<Parameter> params) {
        Map<String, String> result = new HashMap<>();
        if (params.size() > 0) {
            for (Parameter p : params) {
                // The literal "null_value" stands for null; key "a" with "null_value" stores null
                // both in Config and in the returned map.
                String value = p.getValue().equals("null_value") ? null
                        : p.getValue();
                // Every entry is written straight into Config values, and forced entries into alt
                // values too; a repeated key keeps its last value. An empty list returns an empty
                // map.
                Config.setValue(p.getKey(), value);
                result.put(p.getKey(), value);
                if (p.getForced()) {
                    Config.setAltValue(p.getKey(), value);
                }
            }
        }
        return result;
    }

    private void sendConfigToServer() {
        // Values and alt values are serialized together, alt values first in the toXml call, and
        // sent in one maj_configuration_v2 message.
        List<Parameter> params = ParametresXml
                .fromMap(Config.getValues(), null);
        String configs = ParametresXml.toXml(
                ParametresXml.fromMap(Config.getAltValues(), null), params);
        sendConfigsV2(configs);
    }

    // message de mise à jour des configurations avec paramètres associés
    private void sendConfigsV2(String configXml) {
        final Map<String, Object> authMap = new HashMap<>();
        authMap.put("MessageID", "maj_configuration_v2");
        authMap.put("idmateriel", clientInfo.getSuffix());
        authMap.put("idsoft", clientInfo.getCommand());
        authMap.put("configurations", configXml);
        sendMessage(null, authMap);
    }

    @Override
    public void onEvent(Object source, String eventName,
            Map<String, Object> params) {
    }

    @Override
    protected void onTick() {
        super.onTick();
    }

    @Override
    protected void onCommand(Command command) {
        // Runs on the module's own thread. The request* methods queue these commands with
        // postCommand() so callers on other threads do not touch Config directly.
        if (command.matchesAction("SEND_CONF_TO_SERVEUR")) {
            sendConfigToServer();
        } else if (command.matchesAction("PROCESS_CONFIG_DATA")) {
            String message = command.getStringExtra("PARAM_CONFIG");
            processConfigText(message);
        } else if (command.matchesAction("PROCESS_CONFIG_DATA_2")) {
            List<Parameter> pList = (List<Parameter>)command.getExtra("PARAM_LIST");
            processConfigList(pList);
        }
    }

    @Override
    protected String getServiceName() {
        return serviceName;
    }

    @Override
    protected String[] getSubscriptions() {
        return messageTypes;
    }

    @Override
    protected void onConnectionChanged(String source, boolean connected) {
        // Sent on every transition to connected, so each reconnection registers the client again;
        // nothing is sent without client info.
        if (connected && clientInfo != null)
            sendClientInfo();
    }

    @Override
    protected void handleMessage(Map<String, Object> message) {
        String messageId = (String) message.get("MessageID");
        if ("validation".equalsIgnoreCase(messageId)) {
            // autorisation demandée et réponse reçue
            String autorized = (String) message.get("autorised");
            String licence = (String) message.get("licence");
            String raisonRefus = message.containsKey("raison_refus")
                    ? (String) message.get("raison_refus")
                    : "";
            String modules = (String) message.get("modules");
            Map<String, String> params = new HashMap<>();
            // In other modes the event's configuration map stays empty.
            if (mode == 1) {
                // récupération des configurations envoyées par le serveur
                CommonUtils.parseKeyValues((String) message.get("configurations"), params);
                applyConfigMap(params);
            }
            // A missing autorised field means no GU_REP_INSCRIPTION event, although mode 2 still
            // sends the configuration below.
            if (autorized != null) {
                // The flag is true only for "oui" in any letter case, and a missing licence
                // becomes an empty string.
                notifyEvent("GU_REP_INSCRIPTION",
                        "GU_INSCRIPTION_PARAM_AUTORISED",
                        autorized.equalsIgnoreCase("oui"),
                        "GU_INSCRIPTION_PARAM_LICENCE_NAME",
                        licence == null ? "" : licence,
                        "GU_INSCRIPTION_PARAM_RAISON_REFUS", raisonRefus,
                        "GU_INSCRIPTION_PARAM_MODULES", modules,
                        "GU_INSCRIPTION_PARAM_CONFIGS", params);
            }
            if (mode == 2) {
                sendConfigToServer();
            }
        } else if ("configuration".equalsIgnoreCase(messageId)) {
            // récupération des configurations avec paramètres
            Map<String, String> params = new HashMap<>();
            // Key/value configurations are written to Config values only; alt values are left
            // untouched.
            CommonUtils.parseKeyValues((String) message.get("configurations"), params);
            applyConfigMap(params);
            notifyEvent("GU_MAJ_CONFIGURATION", "GU_INSCRIPTION_PARAM_CONFIGS",
                    params);
        } else if ("configuration_v2".equalsIgnoreCase(messageId)) {
            processConfigText((String) message.get("configurations"));
        } else if ("saved_configuration_v2".equalsIgnoreCase(messageId)) {
            processSavedConfig((String) message.get("configurations"));
        } else if ("dem_auth".equalsIgnoreCase(messageId)) {
            // reset des configurations si mode > 1
            if (mode > 1)
                Config.clearValues();
            notifyEvent("GU_DEM_AUTH");
        } else if ("login_unsecured".equalsIgnoreCase(messageId)) {
            // Logins arrive as one semicolon-separated string and are passed on as an array.
            notifyEvent("GU_LOGIN_UNSECURED",
                    "GU_LOGIN_UNSECURED_PARAM_LOGINS",
                    ((String)message.get("logins")).split(";"));
        }
    }

    public void processConfigList(List<Parameter> pList) {
        // Called from onCommand and processConfigText; other threads go through
        // requestConfigListProcessing, which posts a command.
        Map<String, String> params = parseConfigList(pList);
        notifyEvent("GU_MAJ_CONFIGURATION",
                "GU_INSCRIPTION_PARAM_CONFIGS", params);
        if (mode == 2) {
            sendConfigToServer();
        }
    }

    public synchronized void sendAuthentication(String userName,
            String password) {
        final Map<String, Object> authMap = new HashMap<>();
        authMap.put("MessageID", "authentification");
        authMap.put("idmateriel", clientInfo.getSuffix());
        authMap.put("idsoft", clientInfo.getCommand());
        authMap.put("login", userName);
        // The password is hashed before sending, a null password is sent as an empty string, and
        // the user name goes as given.
        authMap.put("mdp", password == null ? "" : CommonUtils.hashWithDefaultAlgorithm(password));
        sendMessage(null, authMap);
    }

    @Override
    protected void onStop() {
    }

    public void requestConfigProcessing(String config) {
        // Queued rather than run here, so the Config update happens in onCommand on the module
        // thread.
        postCommand(new Command("PROCESS_CONFIG_DATA")
                .putExtra("PARAM_CONFIG", config));
    }

    @Override
    protected boolean onStart() {
        // Log entries of this module are tagged with the configured port.
        logCode = port;
        if (clientInfo != null)
            mode = clientInfo.getRetryCount();
        return true;
    }

    public void requestConfigListProcessing(List<Parameter> params) {
        postCommand(new Command("PROCESS_CONFIG_DATA_2")
                .putExtra("PARAM_LIST", params));
    }

    public void requestConfigSend() {
        postCommand(new Command("SEND_CONF_TO_SERVEUR"));
    }

    public void sendReinitAuth() {
        // Identifies the device with the same two fields used in every message and is sent from
        // the caller's thread.
        final Map<String, Object> authMap = new HashMap<>();
        authMap.put("MessageID", "reinit_auth");
        authMap.put("idmateriel", clientInfo.getSuffix());
        authMap.put("idsoft", clientInfo.getCommand());
        sendMessage(null, authMap);
    }

    public void sendRemoveAuth() {
        final Map<String, Object> authMap = new HashMap<>();
        authMap.put("MessageID", "remove_auth");
        authMap.put("idmateriel", clientInfo.getSuffix());
        authMap.put("idsoft", clientInfo.getCommand());
        sendMessage(null, authMap);
    }
}
