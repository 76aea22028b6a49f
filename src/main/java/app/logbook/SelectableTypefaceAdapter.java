/*
 * A string list adapter that draws every row in one given typeface. The single selected row is
 * coloured with the valid colour and all other rows white.
 */
package app.logbook;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.evvolia.king.R;

import java.util.List;

import android.support.v4.content.ContextCompat;

public class SelectableTypefaceAdapter extends ArrayAdapter<String> {

    private Typeface typeface;
    /**
     * -1 marks no selection, since row positions start at 0.
     */
    private int selectedPosition = -1;

    public SelectableTypefaceAdapter(Context context, int resource,
                             List<String> items,
                             Typeface typeface) {
        super(context, resource, items);
        this.typeface = typeface;
    }

    /**
     * Only stores the index; getView reads it the next time each row is drawn.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row layout must hold a TextView with the id text1, whose text the base ArrayAdapter
        // has already filled.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);

        // The colour is set on every call because row views are recycled; a reused row would
        // otherwise keep the selected colour.
        int color = (position == selectedPosition)
                ? ContextCompat.getColor(getContext(), R.color.regpat_valid_color)
                : ContextCompat.getColor(getContext(), R.color.white);

        tv.setTextColor(color);
        tv.setTypeface(typeface);

        return view;
    }
}
