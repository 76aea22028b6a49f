/*
 * Shows configuration entries as a list whose rows each hold a name, a local value and a server
 * value. setConfigList turns a map of name to value pair into ConfigItem objects. It hands them to
 * the single ConfigAdapter created in the constructor and attaches that adapter to the list.
 * getView then binds one item to a recycled or newly inflated row, whose three text views are
 * cached in a ConfigViewHolder. Row order follows the iteration order of the map passed in.
 */
package app.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigListView extends ListView{
	ConfigAdapter adapter;
	/**
	 * Adapter that keeps its own list of items; setItems replaces the whole list at once, so the
	 * caller's list is not held by the adapter.
	 */
	private class ConfigAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		
		private ArrayList<ConfigItem> items = new ArrayList<>();
		public ConfigAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		public void setItems(List<ConfigItem> items){
			this.items.clear();
			this.items.addAll(items);
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConfigViewHolder holder;
			View view;
            // A null convertView means no recycled row is available, so a new one is inflated and
            // its views are looked up once; the colours are set only here because they are the
            // same for every row.
            if (convertView == null) {
            	holder = new ConfigViewHolder();
                view = inflater.inflate(R.layout.list_conf_item, null);
                
                holder.nameView = (TextView)view.findViewById(R.id.txt_conf_name);
                holder.localValueView = (TextView)view.findViewById(R.id.txt_local_value);
                holder.serverValueView = (TextView)view.findViewById(R.id.txt_serveur_value);
                holder.nameView.setBackgroundColor(Color.WHITE);
                holder.localValueView.setBackgroundColor(Color.LTGRAY);
                holder.serverValueView.setBackgroundColor(Color.WHITE);
                // The holder is stored as the tag so that a recycled row can be rebound without
                // calling findViewById again.
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ConfigViewHolder)view.getTag();
            }
            ConfigItem item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.localValueView.setText(item.getLocalValue());
            holder.serverValueView.setText(item.getServerValue());
            return view;
		}
	}
	private class ConfigItem{
		final String name;
		String serverValue = null;
		String localValue = null;

		public ConfigItem(String name){
			this.name = name;
		}
		public String getLocalValue() {
			return localValue;
		}

		public String getName() {
			return name;
		}

		public String getServerValue() {
			return serverValue;
		}

		public void setLocalValue(String localValue) {
			this.localValue = localValue;
		}

		public void setServerValue(String serverValue) {
			this.serverValue = serverValue;
		}
	}
	private class ConfigViewHolder{
		TextView nameView;
		TextView localValueView;
		TextView serverValueView;
	}
    public ConfigListView(Context context) {
        super(context);
        adapter = new ConfigAdapter(context);
    }

	/**
	 * Each map value must hold at least two elements: index 0 is the local value and index 1 is
	 * the server value. A null map leaves the list as it was.
	 */
	public void setConfigList(Map<String, String[]> serverValues){
		if(serverValues != null){
			List<ConfigItem> items = new ArrayList<>(serverValues.size());
			for(Map.Entry<String, String[]> entry: serverValues.entrySet()){
				ConfigItem item = new ConfigItem(entry.getKey());
				String[] values = entry.getValue();
				// A null element is skipped and leaves the item's field at its initial null, so
				// that column is bound with null.
				if(values[0] != null){
					item.setLocalValue(values[0]);
				}
				if(values[1] != null){
					item.setServerValue(values[1]);
				}
				items.add(item);
			}
			adapter.setItems(items);
			// The adapter is attached again on every call, which makes the list reload all rows
			// from the new items.
			this.setAdapter(adapter);
		}
	}
}
