/*
 * Shows LogEntry objects as a list of single-text rows whose background colour comes from each
 * entry's category through LogManager. setList pushes a new entry list into the one LogAdapter and
 * then attaches the adapter again. The adapter turns each entry into a LogRow holding display text
 * and colour. getView binds a LogRow to a recycled or newly inflated row.
 */
package app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.List;

public class LogListView extends ListView {
	LogAdapter adapter;
	private class LogAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		private ArrayList<LogRow> rows = new ArrayList<>();
		
		public LogAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		/**
		 * Resizes the row list to match the entry count, reusing existing LogRow objects and only
		 * adding or dropping rows at the end. For example, 5 rows and 3 entries drop the last 2
		 * rows, then all 3 remaining rows are overwritten in entry order.
		 */
		public void setEntries(List<LogEntry> entries){
			int nbEntries = entries.size();
			while(rows.size() < nbEntries){
				rows.add(new LogRow(""));
			}
			while(rows.size() > nbEntries){
				rows.remove(rows.size() - 1);
			}
			int i = 0;
			for(LogEntry entry: entries){
				rows.get(i).setText(entry.toDisplayString());
				rows.get(i).setColor(LogManager.getInstance().getColor(entry.getCategoryId()));
				i++;
			}
		}
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogViewHolder holder;
			View view;
            if (convertView == null) {
            	holder = new LogViewHolder();
                // Inflated once per new row; the holder tag lets recycled rows skip the view
                // lookup.
                view = inflater.inflate(R.layout.listitem, null);
                holder.textView = (TextView)view.findViewById(R.id.item);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (LogViewHolder)view.getTag();
            }
            LogRow row = rows.get(position);
            holder.textView.setText(row.getText());
			// The colour is set on every bind because a recycled view may still carry the colour
			// of a different category.
			holder.textView.setBackgroundColor(row.getColor());
            return view;
		}
	}
	private class LogRow{
		String text;
		int color;
		public LogRow(String text){
			this.text = text;
		}
		public int getColor() {
			return color;
		}
		public String getText() {
			return text;
		}
		public void setColor(int color) {
			this.color = color;
		}
		public void setText(String text) {
			this.text = text;
		}
	}
	private class LogViewHolder{
		TextView textView;
	}
	public LogListView(Context context) {
        super(context);
        adapter = new LogAdapter(context);
    }

	public void setList(List<LogEntry> entries){
		adapter.setEntries(entries);
		this.setAdapter(adapter);
	}
}
