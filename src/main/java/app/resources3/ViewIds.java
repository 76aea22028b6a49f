/*
 * Fixed integer identifiers for view resources, exposed as constants.
 */
package app.resources3;

/**
 * Identifiants des vues.
 */
public final class ViewIds
{
	public static final int VIEW_ID_A = 2131230839;
	
	public static final int VIEW_ID_B = 2131231027;
	
	
}
