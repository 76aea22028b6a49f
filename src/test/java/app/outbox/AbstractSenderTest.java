package app.outbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messaging.TransmitMessage;

import org.junit.Test;

/** The send and application-ack wait of the KAP4 channel's AbstractSender. */
public class AbstractSenderTest {

    @Test
    public void anAckThatComesDuringTheSendConfirmsIt() {
        final List<Boolean> acks = new ArrayList<>();
        // A link that hands the server's confirmation back while the record is still being sent.
        AbstractSender sender = new AbstractSender(22) {
            @Override
            protected void onInit() {
            }

            @Override
            protected void onSendData(String data, String ackName) {
                addPendingAck("CODE_TRANSMIS");
            }
        };
        sender.setAckListener((message, pile, confirmed) -> acks.add(confirmed));
        sender.requestInit();
        sender.tick();
        Map<String, Object> params = new HashMap<>();
        params.put("PM_PARAM_DATA", "CODE_ACTIVITE;12".toCharArray());
        assertTrue(sender.tryTransmit(new TransmitMessage(params, 10, new int[] {2}), true));

        sender.tick();
        assertEquals(List.of(true), acks);
    }
}
