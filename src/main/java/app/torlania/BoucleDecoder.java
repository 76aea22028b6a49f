/*
 * Turns a raw loop message, given as a char array of byte values, into a BoucleDef. The BoucleDef
 * holds the loop id, motorway number, position, direction, threshold, vehicle flow and average
 * speed. Only version 1 is parsed, and every other version returns null. A BoucleDef sorts by
 * position via PkConverter.comparePk, and copyFrom refreshes its measurements from another
 * instance while the id and motorway number stay fixed.
 */
package app.torlania;

import app.mission.PkConverter;

import java.util.Arrays;

public class BoucleDecoder {
	
	
	public static BoucleDef decode(int version, char[] message) {

		// seule la version 1 est décodée
		if (version == 1) {

			return parseBoucle(message);
			
		}

		return null;

	}
	
	/**
	 * Reads indices 0 to 8, so the message needs at least 9 elements, each holding one byte value.
	 * Example for byte 5: 0x07 has bit 0 set, which gives sens 2, and (0x07 >> 1) & 0x07 = 3 gives
	 * seuil 3.
	 */
	private static BoucleDef parseBoucle(char[] message) {
		// identifiant de la boucle sur 2 octets non signés en BE
		int boucleIdStatus = (message[0] << 8) | (message[1]);

		// Numéro d'autoroute, 1 octet non signé
		int numAuto = message[2];

		// Position sur 2 octets non signés, en pas de 20 m
		int rawPr = (message[3] << 8) | (message[4]);

		// Converts steps of 20 m into metres. For example, a raw value of 1234 becomes 24680.
		rawPr *= 20;

		// Splits the metres into whole kilometres and the remainder, so 24680 gives {24, 680}.
		Integer[] pk = new Integer[2];
		pk[0] = rawPr / 1000;
		pk[1] = rawPr - (pk[0] * 1000);

		// Sur 8 bits:
		//
		// 0: Sens, 0:normal, 1 : inverse
		int sens = (message[5] & 0x01) == 0 ? 1 : 2;

		// 1 -- 3 : seuil
		int seuil = (message[5] >> 1) & 0x07;

		// Débit véhicules / Heure sur 16 bits non signés BE
		int debit = (message[6] << 8) | (message[7]);

		// vitesse moyenne sur 1 octet
		int vitesseMoyenne = message[8];

		// Every decode writes a line to standard output.
		System.out.println("Decoded data - boucleId=" + boucleIdStatus + ", numAuto=" + numAuto + ", pk="
				+ Arrays.toString(pk) + ", sens=" + sens + ", seuil=" + seuil
				+ ", vehiclesPerHour=" + debit + ", averageSpeed=" + vitesseMoyenne);
		return new BoucleDef(boucleIdStatus, numAuto, pk, sens, seuil,
				debit, vitesseMoyenne);
	}

	/**
	 * Sorting by pk orders loops along the road. boucleId and numAuto are final, which lets
	 * copyFrom update only the measurements.
	 */
	public static class BoucleDef implements
	Comparable<BoucleDef> {

		private final int boucleId;
		private final int numAuto;
		private Integer[] pk;
		private int sens;
		private int seuil;
		private int vehiclesPerHour;
		private int averageSpeed;

		public BoucleDef(int boucleId, int numAuto, Integer[] pk, int sens, int seuil,
				int vehiclesPerHour, int averageSpeed) {

			this.boucleId = boucleId;
			this.numAuto = numAuto;
			this.pk = pk;
			this.sens = sens;
			this.seuil = seuil;
			this.vehiclesPerHour = vehiclesPerHour;
			this.averageSpeed = averageSpeed;
		}

		@Override
		public int compareTo(BoucleDef arg0) {

			return PkConverter.comparePk(this.pk, arg0.getPk());

		}
		public int getAverageSpeed() {
			return averageSpeed;
		}
		
		public int getBoucleId() {
			return boucleId;
		}
		
		public int getNumAuto() {
			return numAuto;
		}

		public Integer[] getPk() {
			return pk;
		}

		public int getSens() {
			return sens;
		}

		public int getSeuil() {
			return seuil;
		}
		
		/**
		 * Example: sens 1, 1200 vehicles per hour and 90 km/h give "S1 → 1200 v/h à 90 km/h".
		 */
		public String getLabel() {
			return "S" + getSens() + " → "
					+ getVehiclesPerHour() + " v/h à "
					+ getAverageSpeed() + " km/h";
		}

		public int getVehiclesPerHour() {
			return vehiclesPerHour;
		}

		/**
		 * Takes the other instance's pk array reference as is, so both objects then share it.
		 */
		public void copyFrom(BoucleDef arg0) {
			this.pk = arg0.getPk();
			this.sens = arg0.getSens();
			this.seuil = arg0.getSeuil();
			this.vehiclesPerHour = arg0.getVehiclesPerHour();
			this.averageSpeed = arg0.getAverageSpeed();
		}

		@Override
		public String toString() {

			return "Boucle_Def { boucleId=" + boucleId + ", pk="
					+ Arrays.toString(pk) + ", sens=" + sens + ", seuil=" + seuil
					+ ", vehiclesPerHour=" + vehiclesPerHour
					+ ", avgSpeed=" + averageSpeed + " }";

		}

	}

}
