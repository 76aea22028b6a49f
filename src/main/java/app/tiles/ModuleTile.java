package app.tiles;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.ThemeManager;

import app.shortcut.ShortcutRow;

import java.util.Map;

/**
 * Cette classe représente l'objet correspondant à une case du panneau des modules
 */
public abstract class ModuleTile
{
	/**
	 * Mode d'affichage des éléments de la tuile
	 */
	public static enum DisplayMode
	{
		TITLE_AND_SMALL_ICON,
		SMALL_ICON,
		BIG_ICON,
		FULL_ICON,
		TITLE_ONLY
	}

	/**
	 * 0 stands for "no image" throughout; applyDisplayMode passes it to setImageResource to blank
	 * an ImageView.
	 */
	private int iconRes = 0;

	private String title = "";

	/**
	 * -1 is 0xFFFFFFFF, opaque white, kept unless the row or a subclass sets a color.
	 */
	private int titleColor = -1;

	private DisplayMode displayMode;

	private Typeface typeface = null;

	private ImageView largeIcon;

	private ImageView smallIcon;

	private TextView titleView;

	protected LayoutInflater inflater;

	private final RelativeLayout.LayoutParams fullParams;

	private final RelativeLayout.LayoutParams belowIconParams;

	protected final ShortcutRow tileData;

	/**
	 * Constructeur de la classe
	 * 
	 * @param displayMode mode d'affichage du texte et de l'icone
	 */
	protected ModuleTile(DisplayMode displayMode, ShortcutRow row)
	{
		this.displayMode = displayMode;
		this.tileData = row;
		fullParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		belowIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// The title is placed under the small icon, so TITLE_AND_SMALL_ICON needs
		// moduleTileSmallIcon as a sibling in the same RelativeLayout.
		belowIconParams.addRule(RelativeLayout.BELOW, R.id.moduleTileSmallIcon);

		// Checked before assigning because unboxing a null Integer would throw.
		if (row.getTextColor() != null)
			titleColor = row.getTextColor();
	}

	/**
	 * Applique le mode d'affichage
	 */
	private void applyDisplayMode()
	{
		// Views can be recycled from another tile, so each branch blanks the icons or text it does
		// not show. A null display mode makes this switch throw.
		switch (displayMode)
		{
			case TITLE_AND_SMALL_ICON:
				largeIcon.setImageResource(0);
				smallIcon.setImageResource(iconRes);
				titleView.setText(title);
				titleView.setTextColor(titleColor);
				titleView.setLayoutParams(belowIconParams);
				break;
			case SMALL_ICON:
				largeIcon.setImageResource(0);
				smallIcon.setImageResource(iconRes);
				titleView.setText("");
				break;
			case BIG_ICON:
				largeIcon.setImageResource(iconRes);
				// 25 px on each side keeps BIG_ICON smaller than FULL_ICON, which resets the
				// padding to 0 because views are shared.
				largeIcon.setPadding(25, 25, 25, 25);
				smallIcon.setImageResource(0);
				titleView.setText("");
				break;
			case FULL_ICON:
				largeIcon.setImageResource(iconRes);
				largeIcon.setPadding(0, 0, 0, 0);
				smallIcon.setImageResource(0);
				titleView.setText("");
				break;
			default:
				largeIcon.setImageResource(0);
				smallIcon.setImageResource(0);
				titleView.setText(title);
				titleView.setTextColor(titleColor);
				titleView.setLayoutParams(fullParams);
				break;
		}
	}

	/**
	 * Renvoie l'identifiant du module ("calcultopometre", ...)
	 * 
	 * @return l'identifiant
	 */
	public abstract String getTileKey();

	/**
	 * Renvoie les données raccourci de la tuile
	 * 
	 * @return ShortcutRow
	 */
	public ShortcutRow getTileData()
	{
		return tileData;
	}

	/**
	 * Bind la vue de la tuile
	 * 
	 * @param convertView vue existante
	 * @param parent vue parente
	 * 
	 * @return la vue
	 */
	public View bindView(View convertView, ViewGroup parent)
	{
		View view = convertView;

		// The inflater comes from the first parent that has a context. If the first call without a
		// convertView also has no parent, inflate throws.
		if (inflater == null && parent != null && parent.getContext() != null)
			inflater = LayoutInflater.from(parent.getContext());
		
		// Charge la police de caractères configurée dans ThemeManager
		if (typeface == null && parent != null && parent.getContext() != null)
			typeface = Typeface.createFromAsset(parent.getContext().getAssets(), ThemeManager.getString("font_familly_default"));

		if (view == null)
			view = inflater.inflate(R.layout.king_panel_module_tiles_item, parent, false);

		// Looked up again on every bind because convertView may last have been bound by another
		// tile. These fields only point to the last view bound.
		largeIcon = (ImageView) view.findViewById(R.id.moduleTileLargeIcon);
		smallIcon = (ImageView) view.findViewById(R.id.moduleTileSmallIcon);
		titleView = (TextView) view.findViewById(R.id.moduleTileTitle);

		// The typeface is set only on newly inflated views. Recycled views already got it on their
		// first bind.
		if (convertView == null)
		{
			// Configure le typeface du texte
			if (typeface != null)
				titleView.setTypeface(typeface);
		}

		// Runs last, so setters called since the previous bind only show up here.
		applyDisplayMode();

		return view;
	}

	/**
	 * Gère un événement
	 * 
	 * @param event nom de l'événement
	 * @param data paramètres de l'événement
	 */
	public abstract void handleEvent(String event, Map<String, Object> data);

	/**
	 * Définit l'icone à utiliser
	 * 
	 * @param ressource identifiant de la ressource
	 */
	protected void setIconRes(int ressource)
	{
		iconRes = ressource;
	}

	/**
	 * Définit le titre à utiliser
	 * 
	 * @param t titre
	 */
	protected void setTitle(String t)
	{
		// Null becomes "" so setText never receives null.
		title = (t == null) ? "" : t;
	}

	/**
	 * Définit le titre à utiliser et la couleur du texte
	 * 
	 * @param t titre
	 * @param color couleur
	 */
	protected void setTitleWithColor(String t, int color)
	{
		setTitle(t);
		titleColor = color;
	}

	/**
	 * Définit la couleur du titre
	 * 
	 * @param c couleur
	 */
	protected void setTitleColor(int c)
	{
		titleColor = c;
	}

	/**
	 * Définit le mode d'affichage pour l'icône et le texte
	 * 
	 * @param dm mode d'affichage
	 */
	public void setDisplayMode(DisplayMode dm)
	{
		// Only stores the mode. The views change on the next bindView, which
		// TileAdapter.dispatchEvent triggers through notifyDataSetChanged.
		displayMode = dm;
	}
}
