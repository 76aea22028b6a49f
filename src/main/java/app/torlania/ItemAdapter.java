package app.torlania;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.evvolia.king.R;

/**
 * ADAPTATEUR AFFICHANT LES ELEMENTS D'UNE {@code ItemList}.
 */
public class ItemAdapter extends ArrayAdapter<String>
{
	/**
	 * LES ICONES DES ELEMENTS.
	 */
	private final Drawable[] icons;

	/**
	 * LES LIBELLES DES ELEMENTS.
	 */
	private final String[] labels;

	/**
	 * L'ICONE D'INFORMATION.
	 */
	private final Drawable arrowIcon;

	/**
	 * L'ESPACEMENT.
	 */
	private final int padding;

	/**
	 * CREE UNE NOUVELLE INSTANCE DE {@code ItemAdapter} AVEC LA LISTE
	 * D'ELEMENTS SPECIFIEE.
	 * 
	 * @param context
	 *            Le contexte de l'activite.
	 * @param items
	 *            L'objet {@code ItemList} source.
	 */
	public ItemAdapter(Context context, ItemList items)
	{
		// The rows display the titles, which getSubtitles returns. labels holds the subtitles.
		super(context, R.layout.kselect_dialog_item, items.getSubtitles());

		icons = items.getIcons();
		labels = items.getLabels();

		Resources resources = context.getResources();

		arrowIcon = resources.getDrawable(android.R.drawable.ic_dialog_info);
		arrowIcon.setColorFilter(resources.getColor(R.color.material_dark_grey), PorterDuff.Mode.SRC_ATOP);

		// 12 dp in pixels; for example, 24 px at density 2.0.
		padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
	}

	/**
	 * RETOURNE LE LIBELLE DE L'ELEMENT.
	 * 
	 * @param which
	 *            La position de l'element.
	 * @return Le libelle de l'element.
	 */
	public String getText(int which)
	{
		// which must be below the number of items.
		return labels[which];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int index, View view, ViewGroup viewGroup)
	{
		// Passing null instead of the recycled view always inflates a fresh row. Otherwise a
		// background set for a color item would carry over to other rows.
		View superView = super.getView(index, null, viewGroup);

		TextView textView = superView.findViewById(android.R.id.text1);

		Drawable topDrawable = icons[index];

		// A ColorDrawable has no intrinsic size, so it becomes the row background instead of the
		// start icon.
		if(topDrawable != null && topDrawable instanceof ColorDrawable)
		{
			textView.setBackgroundDrawable(topDrawable);
			topDrawable = null;
		}

		// The info icon appears at the end only when the subtitle is non-empty.
		textView.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null,
				labels[index].length() > 0 ? arrowIcon : null, null);

		textView.setCompoundDrawablePadding(padding);
		textView.setPadding(padding, 0, padding, 0);

		return superView;
	}
}
