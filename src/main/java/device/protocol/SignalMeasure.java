package device.protocol;

/** Réponse portant un niveau de signal */
public interface SignalMeasure {

	/** Niveau en dBm */
	public int getLevel();

}
