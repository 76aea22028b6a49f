package app.calc;

/**
 * Récepteur GPS s'appuyant sur le composant radio
 */
public class GpsTetraManager extends AbstractGpsReceiver {

	/**
	 * Names the radio component that supplies this receiver's GPS data.
	 */
	@Override
	public String getRadioComponentName() {
		return "gestion_Radio";
	}

}
