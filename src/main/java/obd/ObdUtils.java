package obd;

import app.text.BitReader;
import params.value.CentiParamValue;
import params.value.ParamValue;
import params.value.QuarterParamValue;

import java.util.ArrayList;
import java.util.List;

public class ObdUtils {

    /**
     * Maps a pid group and code to the header expected at the start of a reply. Group 1 gives
     * "62..." headers, any other group gives "41..." headers, and a code other than 0 or 1 gives
     * "".
     */
    public static String getDataResponseCode(int pidGroup, int code) {
        String entete = "";
        if (pidGroup == 1) {
            switch (code) {
                case 0:
                    entete = "622003";
                    break;
                case 1:
                    entete = "622002";
                    break;
            }
        } else {
            switch (code) {
                case 0:// groupe0, pid 0x0D
                    entete = "410D";
                    break;
                case 1:// groupe0, pid 0x0C
                    entete = "410C";
                    break;
            }
        }
        return entete;
    }

    /**
     * Gives the request header for the same group and code. Each result matches
     * getDataResponseCode except the first byte ("22" instead of "62", "01" instead of "41").
     */
    public static String getFrameResponseCode(int pidGroup, int code) {
        String entete = "";
        if (pidGroup == 1) {
            switch (code) {
                case 0:
                    entete = "222003";
                    break;
                case 1:
                    entete = "222002";
                    break;
            }
        } else {
            switch (code) {
                case 0:// groupe0, pid 0x0D
                    entete = "010D";
                    break;
                case 1:// groupe0, pid 0x0C
                    entete = "010C";
                    break;
            }
        }
        return entete;
    }

    /**
     * Decode une réponse de type 'pids supportés'
     *
     * @param reponse reponse de la carte
     * @return retourne une liste des pid supportees
     */
    public static List<Integer> decodeSupportedPids(int valueConvert, String reponse) {

        List<Integer> listPidsSupported = new ArrayList<>(32);

        int bit;
        short slotInt;
        int index = 0;
        final short[] data = new short[4];
        // A reply shorter than 8 characters gives an empty list. Only the first 8 hex characters
        // (4 bytes, 32 bits) are read, and non-hex text makes parseInt throw.
        if (reponse.length() >= 8) {
            for (short i = 0; i < 4; i++) {// On convertis en hexa la réponse
                // de la carte OBDII et on stock le tout dans data
                slotInt = (short) (Integer.parseInt(
                        reponse.substring(index, index + 2), 16));
                data[i] = slotInt;
                index = index + 2;
            }

            // Ensuite now on check ce qui est supporté ou non.
            // On y décompose sous forme de bits;
            final BitReader bitArray = new BitReader(data);
            // On parcours bit à bit
            for (bit = 0; bit < 32; bit++) {
                // Le bit numero 0 correspond à l'id du block (incrémentation idblock)
                int bitNum = valueConvert + bit + 1;
                if (bitArray.readBits(1) == 1) {
                    listPidsSupported.add(bitNum);
                }
            }
        }
        return listPidsSupported;
    }

    /**
     * create a {@link ParamValue} from a buffer
     *
     * @param idBlock block id
     * @param buff    where is the information (result)
     * @return parameter object instance or null
     */
    public static ParamValue createCommand(int idBlock, String buff) {
        ParamValue ret;
        // The code 0 header is tested first, so a buffer holding both headers becomes a
        // CentiParamValue. When neither header is found, the result is null and nothing is parsed.
        if (buff.contains(getDataResponseCode(idBlock, 0)))
            ret = new CentiParamValue(idBlock);
        else if (buff.contains(getDataResponseCode(idBlock, 1)))
            ret = new QuarterParamValue(idBlock);
        else
            ret = null;
        if (ret != null)
            ret.parseValue(buff);
        return ret;
    }
}
