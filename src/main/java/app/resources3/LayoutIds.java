package app.resources3;

/**
 * Identifiants des layouts.
 */
public final class LayoutIds
{
	/**
	 * This is a hard-coded id and must stay equal to the layout's assigned id.
	 */
	public static final int LAYOUT_ID_A = 2131427330;
	
}
