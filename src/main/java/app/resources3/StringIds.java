/*
 * Fixed integer identifiers for string resources, exposed as constants.
 */
package app.resources3;

/**
 * Identifiants des chaines.
 */
public final class StringIds
{
	public static final int STRING_ID_A = 2131689609;
	
	public static final int STRING_ID_B = 2131689610;
	
	
}
