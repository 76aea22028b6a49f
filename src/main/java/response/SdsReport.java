/*
 * Reads the caller and the body size in bits from a +CTSDSR line, ignoring the service and type
 * fields.
 */
package response;

import app.text.CommonUtils;
import device.protocol.ParsedResponse;

/**
 * En-tête d'un SDS reçu (+CTSDSR: service,"appelant",type,taille en bits). Le corps arrive sur la
 * ligne suivante.
 */
public class SdsReport implements ParsedResponse
{
    private boolean valid = false;
    private String caller = "";
    private int size = -1;

    public SdsReport(String[] params)
    {
        // Needs at least four fields; otherwise the caller stays empty, the size stays -1 and the
        // report is invalid.
        if (params.length > 3) {
            caller = params[1].trim().replace("\"", "");
            size = CommonUtils.parseIntOrDefault(params[3].trim(), -1);
            // Validity rests on the size alone; an empty caller is still accepted.
            valid = (size > -1);
        }
    }

    /** Taille du corps en bits */
    public int getReportStatus()
    {
        return size;
    }

    /** Appelant */
    public String getReportText()
    {
        return caller;
    }

    @Override
    public boolean isValid()
    {
        return valid;
    }
}
