/*
 * Fixed integer identifiers for drawable resources, exposed as public constants of a final class.
 */
package app.resources3;

/**
 * Identifiants des ressources drawable.
 */
public final class DrawableIds
{
	public static final int ICON_ID_A = 2130837505;
	
	public static final int ICON_ID_B = 2130837506;
	
	public static final int ICON_ID_C = 2130837512;
	
	public static final int ICON_ID_D = 2130837513;
	
}
