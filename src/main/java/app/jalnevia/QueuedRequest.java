/*
 * Holds a pending request as a list of key/value string pairs walked with a cursor, along with a
 * priority, an optional deadline, a response handler and a free payload. The cursor starts at -1,
 * so moveNext must return true before getCurrentKey or getCurrentValue is called. compareTo ranks
 * higher priority first, so a priority queue yields those requests earliest.
 */
package app.jalnevia;

import java.util.ArrayList;

import app.text.CommonUtils;

/**
 * Requête en attente : liste de couples (clé / valeur) parcourue élément par
 * élément, avec une priorité, un délai d'expiration optionnel et un gestionnaire
 * de réponse.
 */
public class QueuedRequest implements Comparable<QueuedRequest> {

	private static short idCounter = 0;

    private final short sequenceNo;
	private int index = -1;
	private Integer priority = 10;
	private long timeout = 0;
	private ValueResolver handler = null;
	private Object payload = null;

	private final ArrayList<String[]> items;

	/**
	 * Shared by all instances under the class lock; the counter resets when it reaches
	 * Short.MAX_VALUE, so numbers run 0 to 32766 and repeat after 32767 requests.
	 */
	private static synchronized short nextSequence() {
		if(idCounter >= Short.MAX_VALUE) {
			idCounter = 0;
		}
		return idCounter++;
	}

	public QueuedRequest(ArrayList<String[]> localDataList){
		this.items = localDataList;
        this.sequenceNo = nextSequence();
	}

	// Ordre décroissant de priorité
	@Override
	public int compareTo(QueuedRequest dti){
		// The operands are swapped to get descending order: with this at 20 and dti at 10, 10
		// compared to 20 is negative, so this sorts first.
		return dti.priority.compareTo(priority);
	}

	public String getCurrentValue() {
		return items.get(index)[1];
	}

	public String getCurrentKey() {
		return items.get(index)[0];
	}

	public short getSequenceNo() {
		return sequenceNo;
	}

	public Object getPayload() {
		return payload;
	}

	public boolean hasHandler() {
		return handler != null;
	}

	public boolean isTimedOut() {
		return (timeout > 0) && CommonUtils.isTimeoutElapsedNanos(timeout);
	}

	public boolean moveNext() {
		// Increments before testing; it returns false once the cursor passes the last pair, and
		// the current-pair getters must not be used after that.
		return ++index < items.size();
	}

	public int dispatch(Object payload, String value) {
		// Requires a handler to be set; check hasHandler first.
		return handler.resolve(payload, value);
	}

	public void setHandler(ValueResolver value) {
		handler = value;
	}

	public void setPriority(Integer priorityValue) {
		priority = priorityValue;
	}

	public void setTimeout(int timeoutSeconds) {
		// Zero or a negative value clears the deadline, so isTimedOut then always returns false.
		timeout = (timeoutSeconds > 0) ?
				CommonUtils.nanoTimePlus(timeoutSeconds * 1000) : 0;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	@Override
	public String toString(){
		String res = "dataList=";
		for (String[] localData : items){
				res += "["+localData[0]+"]";
		}
		return res;
	}

}
