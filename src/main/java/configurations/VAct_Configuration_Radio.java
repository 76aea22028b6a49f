/*
 * Builds a tabbed screen with one tab per entry from AppConfig.getListeners("gestionradio"). Each
 * tab hosts VAct_Configuration_Radio_tab and receives the entry's key as the "tag_id" extra. The
 * key Integer.MIN_VALUE gets the title "principal" and any other key "secondaire".
 */
package configurations;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import app.callback.Keyed;

import app.config.AppConfig;

import fr.evvolia.king.R;

import java.util.Collection;

public class VAct_Configuration_Radio extends TabActivity {
    protected static final String[] preferenceKeys = {
            "PARAM_CONFIG_RADIO_MODULE_BT",
            "tetra_reboot_mobile",
    };
	private void addTab(String title, int id){
		TabHost tabHost = getTabHost();
		Intent intent = new Intent(this,VAct_Configuration_Radio_tab.class);
		intent.putExtra("tag_id",id);
		// The key, as text, doubles as the tab spec tag.
		tabHost.addTab(tabHost.newTabSpec(id+"").setIndicator(title,null).setContent(intent));
	}
	private void addTabsFromGroups() {
		Collection<? extends Keyed> list_tag = AppConfig.getListeners("gestionradio");
		for (Keyed keyed : list_tag) {
			String type ;
			if(keyed.getKey()== Integer.MIN_VALUE) {
				type = "principal";
			}else{
				type = "secondaire";
			}
			addTab(type,keyed.getKey());
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_configuration_radio);
		addTabsFromGroups();
	}
}
