/*
 * Holds one set of four readings, indexed by the TEMP_* constants, each paired with the display
 * colour chosen for it.
 */
package temperature;

public class TemperatureData {
	public static final int TEMP_SOL = 0;
	public static final int TEMP_AIR = 1;
	public static final int TEMP_HUM_AIR = 2;
	public static final int TEMP_PTROSEE = 3;

	double[] rawValues = new double[4];
	int[] values = new int[4];

	/**
	 * Despite its name, returns the colour stored by setEntry, while getValue returns the measured
	 * double.
	 */
	public int getRawValue(int index) {
		return values[index];
	}

	public double getValue(int index) {
		return rawValues[index];
	}

	/**
	 * typeTemp must be one of the TEMP_* indexes 0..3, or the array access throws.
	 */
	public void setEntry(int typeTemp, double value, int color) {
		rawValues[typeTemp] = value;
		values[typeTemp] = color;

	}

	@Override
	public String toString() {
		return "DataTemperature{"
				+ "tempSol="+String.format("%1$01.1f", rawValues[TEMP_SOL])
				+ ", tempAir="+String.format("%1$01.1f", rawValues[TEMP_AIR])
				+ ", humAir="+String.format("%1$01.1f", rawValues[TEMP_HUM_AIR])+
				", ptRosee="+String.format("%1$01.1f", rawValues[TEMP_PTROSEE])+
				'}';
	}
}
