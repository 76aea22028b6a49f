/*
 * Supplies list rows for Measurement objects: type 0 entries use the distance item layout and show
 * three decimals, type 1 entries use the event layout and show a whole number. The constructor
 * copies the given list, so later changes to the caller's list are not seen here. updateItem
 * changes an element in place and then refreshes the list. getView reuses a recycled row only when
 * its tag holds a holder of the class matching the entry type, otherwise it inflates a new row and
 * tags it.
 */
package app.zennodor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.log.LogListener.LogLevel;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DistanceAdapter extends BaseAdapter
{
	
	private ArrayList<Measurement> items;
	
	private LayoutInflater inflater;
	
	private Context context;
	
	public DistanceAdapter(Context context, List<Measurement> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = new ArrayList<Measurement>(items);
	}
	
	/**
	 * Vertical linear gradient rectangle used as a row background; i is the corner radius in
	 * pixels, and any exception while styling is only printed, leaving the drawable as built so
	 * far.
	 */
	public class GradientBackground extends GradientDrawable
	{
		GradientBackground(int[] colors, int i)
		{
			super(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			try
			{
				this.setShape(GradientDrawable.RECTANGLE);
				this.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				this.setCornerRadius(i);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/** 
	 * Classe de base des viewHolder
	 */
	public class ViewHolderBase
	{
		/** l'heure correspondant à l'élément */
		long time;
		
		/**
		 * The time kept by a holder is only stored and read through these accessors.
		 */
		public long getTime()
		{
			return time;
		}
		
		public void setTime(long time)
		{
			this.time = time;
		}
	}
	
	/**
	 * Un viewHolder pour les relevé de distance
	 */
	public class DistanceViewHolder extends ViewHolderBase
	{
		TextView valueView;
		TextView timeLabel;
		/**
		 * Each holder keeps its own SimpleDateFormat in the default locale and time zone, showing
		 * hours and minutes, e.g. 14:05.
		 */
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		View rowView;
		public DistanceViewHolder(View rowView)
		{
			this.rowView = rowView;
			valueView = (TextView) rowView.findViewById(R.id.topo_value);
			timeLabel = (TextView) rowView.findViewById(R.id.topo_lblhoro);
			// Both holder types set the same black to dark grey gradient with square corners on
			// their row.
			rowView.setBackgroundDrawable(new GradientBackground(new int[] { Color.BLACK, 0xff222222}, 0));
		}
		
		public void setDate(Date date) {
			timeLabel.setText(timeFormat.format(date));
		}

		public void setValue(double value) {
			// The format gives three decimals with a minimum width of two, e.g. 3.14159 becomes
			// 3.142; the output is always longer than two, so no padding appears.
			valueView.setText(String.format("%1$02.3f", value));
		}
	}
	
	/**
	 * Un viewHolder pour les évènements
	 */
	public class EventViewHolder extends ViewHolderBase
	{
		TextView valueView;
		TextView timeLabel;
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		View rowView;
		public EventViewHolder(View rowView)
		{
			this.rowView = rowView;
			valueView = (TextView) rowView.findViewById(R.id.topo_value);
			timeLabel = (TextView) rowView.findViewById(R.id.topo_lblhoro);
			rowView.setBackgroundDrawable(new GradientBackground(new int[] { Color.BLACK, 0xff222222 }, 0));
		}
		
		public void setDate(Date date) {
			timeLabel.setText(timeFormat.format(date));
		}

		public void setValue(double value) {
			// The format rounds to a whole number padded with zeros to three digits, e.g. 7.6
			// becomes 008 and 1234 stays 1234.
			valueView.setText(String.format("%1$03.0f", value));
		}
	}
	
	private View bindDistanceView(Measurement measurement, View displayView) {
		DistanceViewHolder viewHolder = null;
		// A recycled row is reused only if its tag is a DistanceViewHolder, so a row last used for
		// an event is replaced by a fresh inflate.
		if (displayView != null && displayView.getTag().getClass() == DistanceViewHolder.class) {
			viewHolder = (DistanceViewHolder) displayView.getTag();
		} else {
			// Inflated with no parent, then the new holder is stored as the tag so the row can be
			// recognised on reuse.
			displayView = this.inflater.inflate(R.layout.activite_zennodor_distance_item, null);
			viewHolder = new DistanceViewHolder(displayView);
			displayView.setTag(viewHolder);
		}
		
		// The holder's time comes from getTimeMillis while the label shows getDate, so the two can
		// differ after updateItem changes only the date.
		viewHolder.setTime(measurement.getTimeMillis());
		viewHolder.setValue(measurement.getValue());
		viewHolder.setDate(measurement.getDate());
		
		return displayView;
	}
	
	private View bindEventView(Measurement measurement, View displayView) {
		EventViewHolder viewHolder = null;
		// Same reuse rule as for distance rows, checked against EventViewHolder.
		if (displayView != null && displayView.getTag().getClass() == EventViewHolder.class) {
			viewHolder = (EventViewHolder) displayView.getTag();
		} else {
			displayView = this.inflater.inflate(R.layout.activite_zennodor_event_item, null);
			viewHolder = new EventViewHolder(displayView);
			displayView.setTag(viewHolder);
		}
		
		viewHolder.setTime(measurement.getTimeMillis());
		viewHolder.setValue(measurement.getValue());
		viewHolder.setDate(measurement.getDate());
		
		return displayView;
	}
	
	/**
	 * Mise à jour de l'item
	 */
	public void updateItem(int index, Measurement event)
	{
		
		Measurement element = null;
		// An index out of range is caught and logged at debug level, leaving element null so
		// nothing changes, yet the list is still refreshed.
		try
		{
			element = this.items.get(index);
		}
		catch (Exception ex) {
			AppLogger.logExceptionInfoCode(LogLevel.debug, getClass().getName(), ex, "Erreur majItem zennodor", 0);
		}
		if (element != null) {
			// Only value and date are copied; the element keeps its own type and timeMillis, which
			// Measurement fixes at construction.
			element.setValue(event.getValue());
			element.setDate(event.getDate());
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int index) {
		return this.items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so an id follows the position rather than the entry when
		// the list changes.
		return index;
	}

	@Override
	public View getView(int index, View displayView, ViewGroup parent) {
		Measurement measurement = null;
		// A failed lookup is logged and getView then returns the recycled view unchanged, which
		// may be null.
		try {
			measurement = this.items.get(index);
		} catch (Exception ex) {
			AppLogger.logExceptionInfoCode(LogLevel.debug, getClass().getName(), ex, "Erreur ihm zennodor", 0);
		}
		if (measurement != null) {
			// Types other than 0 and 1 also fall through and return displayView as it was passed
			// in.
			if (measurement.getType() == 0) {
				displayView = this.bindDistanceView(measurement, displayView);
			} else if (measurement.getType() == 1) {
				displayView = this.bindEventView(measurement, displayView);
			}
		}
		return displayView;
	}

}
