/*
 * Pairs each protocol with the one-character code sent after ATSP and a display label. Declaration
 * order matches codes 1 to 9.
 */
package obd;

/**
 * The OBD-II protocols of an ELM327 dongle, in scan order, with the code that ATSP takes.
 */
public enum ObdProtocol {
    J1850_PWM("1", "SAE J1850 PWM"),
    J1850_VPW("2", "SAE J1850 VPW"),
    ISO_9141_2("3", "ISO 9141-2"),
    KWP_5BAUD("4", "ISO 14230-4 KWP (init 5 bauds)"),
    KWP_FAST("5", "ISO 14230-4 KWP (init rapide)"),
    CAN_11_500("6", "ISO 15765-4 CAN 11 bits 500 kbauds"),
    CAN_29_500("7", "ISO 15765-4 CAN 29 bits 500 kbauds"),
    CAN_11_250("8", "ISO 15765-4 CAN 11 bits 250 kbauds"),
    CAN_29_250("9", "ISO 15765-4 CAN 29 bits 250 kbauds");

    /**
     * Single digit appended to ATSP to select this protocol; CAN_11_500 gives "6".
     */
    private final String code;
    private final String label;

    ObdProtocol(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    /**
     * Display text in French.
     */
    public String getLabel() {
        return label;
    }
}
