/*
 * Lists zone entries received through the event bus, sorted by title, each row with its own
 * background and text colors. onCreate builds the adapter, hides the geolocation panel's radio,
 * enables GPS deactivation on that panel, and loads the theme font used by the title and every
 * row. On each new-list event, the adapter compares the incoming list with its own copy. The
 * adapter is set on the ListView again only if that copy changed, so an unchanged list leaves the
 * ListView untouched.
 */
package evbetix;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;
import framework.affichage.desktop.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import vue.activite.fragments.VFrag_Panel_Geoloc;

import zones.ZadInfo;

public class VAct_Zad extends EventFragmentActivity
{
	private ListView listView;
	private ZadAdapter adapter;
	private TextView titleView;
	private String fontFamily;
	private Typeface typeface;
	
	@Override
	protected void setupContent()
	{
		// Nothing to do
	}

	@Override
	public void releaseResources()
	{
		// Nothing to do
	}

	@Override
	protected String getStateId()
	{
		return "calculzad";
	}

	@Override
	public void onEventReceived(Object source, String eventId, Map<String, Object> parameters)
	{
		if(eventId.equals("EVT_CZAD_NEW_LIST"))
		{
			// The list must be non-null, since updateItems reads its size.
			@SuppressWarnings("unchecked")
			List<ZadInfo> items = (List<ZadInfo>)parameters.get("EVT_CZAD_ZAD_INFOS_LIST");
			// Setting the adapter again makes the ListView reload its rows from the adapter's
			// refreshed copy.
			if(adapter.updateItems(items))
				listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Orders entries by String.compareTo on titles, which is case-sensitive, so "Zone" sorts
	 * before "alpha".
	 */
	private Comparator<ZadInfo> titleComparator = new Comparator<ZadInfo>()
	{
		@Override
		public int compare(ZadInfo info1, ZadInfo info2)
		{
			return info1.getTitle().compareTo(info2.getTitle());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_zad);
		titleView = (TextView)findViewById(R.id.act_zad_title);
		listView = (ListView)findViewById(R.id.act_zad_list);
		VFrag_Panel_Geoloc frag = (VFrag_Panel_Geoloc)getSupportFragmentManager().findFragmentById(R.id.act_zad_FragGeoloc);
		adapter = new ZadAdapter(this);
	
		// The geolocation fragment may be absent from the layout, and then the panel setup is
		// skipped.
		if(frag != null)
		{
			frag.setRadioVisible(false);
			frag.enableGpsDeactivation();
		}
		// getView reads the typeface field, so the font is loaded here, before the list can be
		// filled.
		loadFont();
		titleView.setTypeface(this.typeface);
	}
	
	private class ZadAdapter extends BaseAdapter
	{
		private ArrayList<ZadInfo> items;
		private Activity activity;
		
		public ZadAdapter(Activity activity)
		{
			this.items = new ArrayList<ZadInfo>();
			this.activity = activity;
		}
		
		// Returns true when the content changed
		private boolean updateItems(List<ZadInfo> newItems)
		{
			// The check ignores order: an incoming [B, A] against a stored [A, B] counts as
			// identical. Matching relies on ZadInfo equality through containsAll.
			boolean identicalContent = items.size() == newItems.size() && items.containsAll(newItems);
			if(!identicalContent)
			{
				items.clear();
				items.addAll(newItems);
				// Sorting the private copy leaves the caller's list in the order it was received.
				Collections.sort(items, titleComparator);
			}
			return !identicalContent;
		}
		
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			// A recycled row is reused, and every field is reset below, so no value from its
			// previous item remains.
			View view = convertView != null ? convertView : inflater.inflate(R.layout.activite_zad_item, null, true);
			view.setBackgroundColor(items.get(position).getBackgroundColor());
			TextView title = (TextView)view.findViewById(R.id.act_zad_item_title);
			title.setText(items.get(position).getTitle());
			title.setTextColor(items.get(position).getTextColor());
			title.setTypeface(typeface);
			TextView content = (TextView)view.findViewById(R.id.act_zad_item_content);
			content.setText(items.get(position).getContent());
			content.setTextColor(items.get(position).getTextColor());
			content.setTypeface(typeface);
			return view;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public void loadFont()
	{
		// The font asset name is read from the theme, and the typeface is cached in a field so
		// every row reuses it.
		this.fontFamily = ThemeManager.getString("font_familly_default");
		this.typeface = Typeface.createFromAsset(getAssets(), fontFamily);
	}
}
