/*
 * Callback contract for call controls: pick up, hang up and volume.
 */
package app.telephony;

public interface CallListener {

	void onPickUp();

	void onHangUp();
	
	void onVolumeUp();
	
	void onVolumeDown();

}
