/*
 * Renames a fixed set of keys to their version 2 equivalents when version is 2 and returns every
 * other key unchanged. A single instance is created lazily on the first getInstance call and then
 * shared.
 */
package app.radio;

import app.callback.ValueFormatter;

// Mapper de clé vers la clé équivalente de la version 2
public class RadioKeyMapper implements ValueFormatter
{
    private static RadioKeyMapper instance;

    public static RadioKeyMapper getInstance()
    {
        if (instance == null)
        {
            instance = new RadioKeyMapper();
        }
        return instance;
    }

    @Override
    public String formatValue(String key, int version)
    {
        // Any version other than 2, such as 1 or 3, returns the key exactly as given.
        if (version != 2)
            return key;

        // A switch on a String compares with equals, so matching is case-sensitive:
        // "TETRA_MODULE_BT" is renamed but "tetra_module_bt" falls through to default. A null key
        // throws here, but only when version is 2.
        switch (key)
        {
            case "terminal_radio":
                key = "terminal_radio_2";
                break;
            case "tetra_reboot_mobile":
                key = "radio_reboot_mobile_2";
                break;
            case "type_infra":
                key = "type_infra_2";
                break;
            case "radio_ask_rssi":
                key = "radio_ask_rssi_2";
                break;
            case "TETRA_MODULE_BT":
                key = "TETRA_MODULE_BT_2";
                break;
            // Unlike the other cases, this one maps to a differently named lower-case key rather
            // than appending _2.
            case "PARAM_CONFIG_RADIO_MODULE_BT":
                key = "radio_module_bt_2";
                break;
            case "radio_rs232_access_type":
                key = "radio_rs232_access_type_2";
                break;
            case "infra_tetra":
                key = "infra_tetra_2";
                break;
            case "radio_tempo_connexion_lost":
                key = "radio_tempo_connexion_lost_2";
                break;
            default:
                break;
        }

        return key;
    }
}
