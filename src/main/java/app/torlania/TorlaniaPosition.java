package app.torlania;

import app.config.AppConfig;

/**
 * STRUCTURE CONTENANT DES INFORMATIONS SUR UNE POSITION DU TORLANIA.
 */
public class TorlaniaPosition
{
	/**
	 * CHAINE DE CARACTERES QUI IDENTIFIE LA POSITION DU TORLANIA.
	 */
	private final String name;
	/**
	 * NUMERO DE L'AUTOROUTE LIE A LA POSITION.
	 */
	private final int number;
	/**
	 * BORNES LIEES A LA POSITION.
	 */
	private Integer[] bornes;
	
	/**
	 * PR LIE A LA POSITION.
	 */
	private int pr;
	
	/**
	 * SENS LIE A LA POSITION.
	 */
	private final int sens;
	/**
	 * LIBELLE DE L'AUTOROUTE POUR L'AFFICHAGE.
	 */
	private final String label;
	/**
	 * PARTIE INVERSEE.
	 */
	private final boolean inverted;
	/**
	 * CLE DE LA POSITION.
	 */
	private final int key;
	/**
	 * VALEUR DE FIN DE SEGMENT.
	 */
	private final int end;
	
	/**
	 * LISTE DE POINTS LIES A LA POSITION.
	 */
	private final Integer[] points;
	/**
	 * LISTE DE BORNES SECONDAIRES LIEES A LA POSITION.
	 */
	private final Integer[] secondaryBornes;
	
	
	/**
	 * CREE UNE INSTANCE DE {@code TorlaniaPosition} D'ORIGINE : C'EST UNE
	 * INFORMATION INVALIDE.
	 */
	public TorlaniaPosition()
	{
		// The default instance is invalid and toString gives "pas de position". pr defaults to
		// 1000, and the arrays are null, so check isValid before using them.
		name = "";
		number = 0;
		bornes = null;
		pr = 1000;
		sens = 0;
		label = "";
		inverted = false;
		key = 0;
		end = 0;
		points = null;
		secondaryBornes = null;
		valid = false;
	}

	
	/**
	 * CREE UNE INSTANCE VALIDE DE {@code TorlaniaPosition} AVEC LES VALEURS
	 * SPECIFIEES.
	 */
	public TorlaniaPosition(String iName, int iNumber, Integer[] iPoints,
			Integer[] iSecondaryBornes, Integer[] iBornes, int iPr, int iSens, String iLabel, boolean iInverted,
			int iKey, int iEnd)
	{
		name = iName;
		number = iNumber;
		
		// The arrays are kept by reference, and the getters return those same arrays.
		bornes = iBornes;
		pr = iPr;
		sens = iSens;
		label = iLabel;
		inverted = iInverted;
		key = iKey;
		end = iEnd;

		points = iPoints;		
		secondaryBornes = iSecondaryBornes;
		
		valid = true;
	}

	/**
	 * RETOURNE LA CHAINE DE CARACTERES DE IDENTIFICATION DE LA POSITION.
	 * 
	 * @return Le nom de la position.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * RETOURNE LA CLE DE POSITION DU TORLANIA.
	 * @return la cle de position du torlania.
	 */
	public int getKey()
	{
		return key;
	}
	
	/**
	 * RETOURNE LE LIBELLE DE LA POSITION.
	 * 
	 * @return Le libelle de la position.
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * RETOURNE LE NUMERO D'AUTOROUTE LIE A LA POSITION.
	 * 
	 * @return Le numero de l'autoroute.
	 */
	public int getNumber()
	{
		return number;
	}

	/**
	 * RETOURNE LES BORNES LIEES A LA POSITION.
	 * 
	 * @return Les bornes liees a la position.
	 */
	public Integer[] getBornes()
	{
		return bornes;
	}

	/**
	 * RETOURNE LES BORNES SECONDAIRES LIEES A LA POSITION.
	 * 
	 * @return Les bornes
	 */
	public Integer[] getSecondaryBornes()
	{
		return secondaryBornes;
	}
	
	/**
	 * RETOURNE LES POINTS LIES A LA POSITION
	 * 
	 * @return Les points
	 */
	public Integer[] getPoints()
	{
		return points;
	}

	/**
	 * RETOURNE LE SENS DE LA POSITION
	 * 
	 * @return le sens
	 */
	public int getSens()
	{
		return sens;
	}
	
	/**
	 * RETOURNE LE PR LIE A LA POSITION.
	 * 
	 * @return La valeur du pr.
	 */
	public int getPr()
	{
		return pr;
	}
	
	/**
	 * RETOURNE LA VALEUR DE FIN DU SEGMENT.
	 * 
	 * @return La valeur de fin de segment.
	 */
	public int getEnd()
	{
		return end;
	}
	
	/**
	 * INDIQUE SI LA PARTIE DE L'AUTOROUTE EST INVERSEE.
	 * 
	 * @return <code>true</code> si la partie est inversee, <code>false</code>
	 *         sinon.
	 */
	public boolean isInverted()
	{
		return inverted;
	}

	/**
	 * RETOURNE UNE COPIE DE L'OBJET {@code TorlaniaPosition}
	 * AVEC LES BORNES ET LE PR SPECIFIES.
	 * 
	 * @param value
	 *            bornes a remplacer dans la nouvelle instance.
	 * @param iPr
	 *            pr a remplacer dans la nouvelle instance.
	 * @return Une nouvelle instance de {@code TorlaniaPosition} contenant la
	 *         position mise a jour.
	 */
	public TorlaniaPosition withBornes(Integer[] value, int iPr)
	{
		// The copy is always valid, even when this instance is not. Only bornes and pr change.
		return new TorlaniaPosition(name, number, points, secondaryBornes, value, iPr, sens, label, inverted, key, end);
	}

	/**
	 * RETOURNE UN BOOLEEN DEFINISSANT SI L'INFORMATION EST VALIDE OU NON.
	 * 
	 * @return <code>true</code> si l'information est valide.
	 */
	public boolean isValid()
	{
		return valid;
	}

	@Override
	public String toString()
	{
		if (valid)
		{
			// 16 is only the initial capacity. The output reads "name(number) bornes sens".
			StringBuilder stringBuilder = new StringBuilder(16);
			
			return stringBuilder.append(name)
					.append('(')
					.append(number)
					.append(')')
					.append(' ')
					.append(AppConfig.formatIntPair(bornes))
					.append(' ')
					.append(sens)
					.toString();
		}
		else
		{
			return "pas de position";
		}
	}

	/**
	 * INDIQUE SI L'INFORMATION EST VALIDE OU NON.
	 */
	private final boolean valid;

}
