/*
 * Hosts three topometer panels in a TabHost, sends calculator events to them by event name and
 * calcul type, and forwards their actions out as events. The tab tags 0, 1 and 2 match the indexes
 * of the tabs array, which holds a DistancePanel, a SuiviGeoCalc and a CountdownPanel, and every
 * cast in onEventReceived relies on that layout. On pause each panel saves into one Bundle that is
 * sent out. On resume the fragment asks for the saved bundle, and when it arrives the panels
 * restore and the remembered tab is shown. The last chosen tab is also kept in ConfigStore from
 * one creation to the next.
 */
package zennodor.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import app.cache2.GlobalLogger;
import app.calc.TopometerController.DistanceCounter;
import app.calc.TopometerController.EventCounter;
import app.config3.ConfigStore;
import app.event.ActionReceiver;
import app.event.ReceiverListener;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.zennodor.ActionListener;
import app.zennodor.BasePanel;
import app.zennodor.CountdownPanel;
import app.zennodor.DistancePanel;
import app.zennodor.SuiviGeoCalc;

import controlsEvvolia.ScrollTextView;

import framework.affichage.desktop.EventFragment;
import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.Map;

public class ZennodorFragment extends EventFragment implements ReceiverListener, ActionListener,
		TabHost.TabContentFactory, TabHost.OnTabChangeListener {

	private TabHost tabHost;
	/**
	 * The index equals the tab tag: 0 is distance, 1 is event tracking, 2 is countdown. The array
	 * is filled in onActivityCreated, so the lifecycle loops skip null entries.
	 */
	private final BasePanel[] tabs = new BasePanel[3];

	/**
	 * Tag of the tab to show, as an int. It is loaded from ConfigStore on creation and updated in
	 * onTabChanged.
	 */
	private int showingViewId;
	private int selectedColor;
	private int unselectedColor;

	/**
	 * Acts only on the current tab's indicator; an indicator without a title view is ignored.
	 */
	private void updateTitleScroll(boolean p_enable) {
		TabWidget tabWidget = tabHost.getTabWidget();
		View tabView = tabWidget.getChildAt(tabHost.getCurrentTab());
		ScrollTextView txtTitle = (ScrollTextView) tabView.findViewById(R.id.topo_tab_title);
		if (txtTitle != null) {
			if (p_enable) txtTitle.startScroll(0);
			else txtTitle.stopScroll();
		}
	}// ----------------------------------------------------------

	/**
	 * Inflated with attachToRoot false because addTab attaches the indicator to the tab widget
	 * itself.
	 */
	private View createTabIndicator(final TabHost host, final CharSequence text, final Drawable icon) {
		final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		final View tabIndicator = inflater.inflate(R.layout.topo_tab_indicator, host.getTabWidget(), false);
		final ScrollTextView txtTitle = (ScrollTextView) tabIndicator.findViewById(R.id.topo_tab_title);
		txtTitle.setText(text);
		txtTitle.setRndDuration(5000);
		final ImageView imgIcon = (ImageView) tabIndicator.findViewById(R.id.topo_tab_icon);
		imgIcon.setImageDrawable(icon);
		return tabIndicator;
	}// -----------------------------------------------------

	/**
	 * Selects by tag rather than index, since tabs are added in the order 1, 0, 2. When the tab is
	 * already current, TabHost fires no change callback, so the selected tint is also applied
	 * here; onTabChanged handles resetting the other tabs.
	 */
	private void showView(int p_id) {
		tabHost.setCurrentTabByTag("" + p_id);
		// On signal le changement de couleur comme etant des modifications
		TabWidget tabWidget = tabHost.getTabWidget();
		if (tabWidget != null && tabHost.getCurrentTab() > -1) {
			View tabView = tabWidget.getChildAt(tabHost.getCurrentTab());
			ImageView imgIcon = (ImageView) tabView.findViewById(R.id.topo_tab_icon);
			if (imgIcon != null)
				imgIcon.setColorFilter(selectedColor);
		} else
			GlobalLogger.log(LogLevel.warn, "Zennodor showview tabWidget null");
	}// --------------------------------------------------------

	@Override
	protected int getLayoutId() {
		return R.layout.activite_zennodor;
	}

	@Override
	protected String getStateId() {
		return "calcultopometre";
	}

	@Override
	protected void setupContent() {

	}

	@Override
	public void releaseResources() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The saved state is requested, not read. It arrives later as EVT_CAL_TOPO_SAVED_INSTANCE
		// and is restored in onEventReceived.
		notifyEvent("EVT_ACT_TOPO_GET_SAVE_INSTANCE");

		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] != null)
				tabs[i].onShow();
		}

		updateTitleScroll(true);
	}

	@Override
	public void onPause() {
		final Bundle status = new Bundle();
		int i;
		// On prend l'id de la vue affichee
		status.putInt("id_showing_view", showingViewId);

		// On sauvegarde l'etat de chaque vue
		for (i = 0; i < tabs.length; i++) {
			// Every panel saves into the same bundle before it is hidden, so keys that overlap
			// between panels would overwrite one another.
			if (tabs[i] != null) {
				tabs[i].onSave(status);
				tabs[i].onHide();
			}
		}

		// On envoie le bundle
		notifyEventWithArgs("EVT_ACT_TOPO_SAVE_INSTANCE", "PARAM_EVT_ACT_TOPO_SAVE_INSTANCE_BUNDLE", status);

		updateTitleScroll(false);
		super.onPause();
	}

	@Override
	public void onEventReceived(Object source, String evenement, Map<String, Object> params) {

		int i;

		if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_LIST_EVT_DST_CHANGE")) {
			i = (Integer) params.get("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");

			// Calcul type 0 goes to the event-tracking panel at index 1 and type 1 to the distance
			// panel at index 0; other values are ignored.
			switch (i) {
				case 0:
					((SuiviGeoCalc) tabs[1]).updateEventDistances((ArrayList) params.get("LIST_EVT_DST"));
					break;
				case 1:
					((DistancePanel) tabs[0]).updateEventDistances((ArrayList) params.get("LIST_EVT_DST"));
					break;

			}
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_EVT_DST")) {
			i = (Integer) params.get("PARAM_EVT_ACT_TOPO_CALCUL_TYPE");

			switch (i) {
				case 0:
					((SuiviGeoCalc) tabs[1]).onEventDistance
							((ArrayList) params.get("LIST_CPT_EVT"), (Integer) params.get("PARAM_EVT_CAL_TOPO_ID_EVT"));
					break;
				case 1:
					((DistancePanel) tabs[0]).onEventDistance
							((ArrayList) params.get("LIST_CPT_DST"), (Integer) params.get("PARAM_EVT_CAL_TOPO_ID_EVT"),
									(Integer) params.get("PARAM_EVT_ACT_ETAPE_ID"));
					break;
			}
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_LIST_CPT_DST_CHANGE")) {
			((DistancePanel) tabs[0]).updateDistanceCounters((ArrayList) params.get("LIST_CPT_DST"));
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_CPT_DST_MAJ")) {
			((DistancePanel) tabs[0]).updateDistanceCounter((DistanceCounter) params.get("PARAM_EVT_CAL_TOPO_ID_CPT"));
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_LIST_CPT_EVT_CHANGE")) {
			((SuiviGeoCalc) tabs[1]).updateEventCounters((ArrayList) params.get("LIST_CPT_EVT"));
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_CPT_EVT_MAJ")) {
			((SuiviGeoCalc) tabs[1]).updateEventCounter((EventCounter) params.get("PARAM_EVT_CAL_TOPO_ID_CPT"));
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_DECOMPTE_MAJ")) {
			((CountdownPanel) tabs[2]).showCount((Integer) params.get("DECOMPTE_MAJ_VALUE"), (Integer) params.get("DECOMPTE_MAJ_COLOR"));
		} else if (evenement.equalsIgnoreCase("EVT_CAL_TOPO_SAVED_INSTANCE")) {
			Bundle instance = (Bundle) params.get("PARAM_EVT_CAL_TOPO_SAVE_INSTANCE_BUNDLE");

			// A missing bundle skips the restore, but the remembered tab is still shown.
			if (instance != null) {
				for (i = 0; i < tabs.length; i++) {
					if (tabs[i] != null) {
						tabs[i].onRestore(instance);
					}
				}
			}

			// On affiche la bonnes vue
			showView(showingViewId);
		}
	}

	@Override
	public void onInactive() {
		super.onInactive();
	}

	@Override
	public View createTabContent(String tag) {
		final View tabContent;
		// Each tag maps to a panel's root view; any other tag gets a fresh copy of the generic tab
		// content layout.
		if (tag.equals("1")) { // Suivi d'évènements => Panel Event
			tabContent = tabs[1].getRootView();
		} else if (tag.equals("0")) { // Suivi de distance => Panel Distance
			tabContent = tabs[0].getRootView();
		} else if (tag.equals("2")) { // Décompte => Panel Countdown
			tabContent = tabs[2].getRootView();
		} else {// Pour incorporer les autres vues
			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			inflater.inflate(R.layout.topo_tab_content, null);
			tabContent = inflater.inflate(R.layout.topo_tab_content, null);
		}
		return tabContent;
	}// --------------------------------------------------------

	@Override
	public void onAction(ActionReceiver p_sender) {

	}// --------------------------------------------------------

	@Override
	public void onAction(Object source, String actionName, Map<String, Object> params) {

		// Panel actions are sent out again, unchanged, as fragment events.
		notifyEventWithParams(actionName, params);
	}// --------------------------------------------------------

	@Override
	public void onTabChanged(String tabId) {
		// A tab tagged tabRetour ends the screen instead of being remembered.
		if (tabId.equals("tabRetour"))
			notifyClientEvent("EVT_ACT_TOPO_FINISH");
		else {
			// On enregistre dans le store
			showingViewId = CommonUtils.parseIntOrDefault(tabId, showingViewId);
			ConfigStore.setValue("zennodor_id_view_showing", showingViewId + "");
		}

		// ON reset les coleur des icones et titres
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			// Every indicator is reset first and the current one is tinted afterwards; in the
			// other order the reset would undo the selection tint.
			ImageView imgIcon = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.topo_tab_icon);
			if (imgIcon != null)
				imgIcon.setColorFilter(unselectedColor);
			ScrollTextView txtTitle = (ScrollTextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.topo_tab_title);
			if (txtTitle != null)
				txtTitle.stopScroll();
		}
		// On signal le changement de couleur comme etant des modifications
		ImageView imgIcon = (ImageView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(R.id.topo_tab_icon);
		if (imgIcon != null)
			imgIcon.setColorFilter(selectedColor);
		updateTitleScroll(true);
	}// --------------------------------------------------------


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		unselectedColor = Color.WHITE;
		selectedColor = getResources().getColor(R.color.material_blue);

		tabHost = (TabHost) getActivity().findViewById(R.id.topo_tabhost);

		// The panels are built before any tab is added because createTabContent reads the tabs
		// array whenever TabHost asks for tab content.
		tabs[0] = new DistancePanel(getActivity());
		tabs[0].setListener(this);
		tabs[1] = new SuiviGeoCalc(getActivity());
		tabs[1].setListener(this);
		tabs[2] = new CountdownPanel(getActivity());
		tabs[2].setListener(this);

		// setup must run before addTab for a TabHost that is found by id.
		tabHost.setup();

		final Resources r = getResources();
		tabHost.getTabWidget().setOrientation(LinearLayout.VERTICAL);

		// The first tab added, tag 1, becomes current at index 0, so a tab's index and its tag
		// differ.
		tabHost.addTab(tabHost.newTabSpec("1")
				.setIndicator(createTabIndicator(tabHost, getString(R.string.frag_zennodor_cpt_evt_indic),
						r.getDrawable(R.drawable.ic_zennodor_evt))).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("0")
				.setIndicator(createTabIndicator(tabHost, getString(R.string.frag_zennodor_topo_indic),
						r.getDrawable(R.drawable.ic_zennodor_distance))).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("2")
				.setIndicator(createTabIndicator(tabHost, getString(R.string.frag_zennodor_inter_indic),
						r.getDrawable(R.drawable.ic_zennodor_decompte))).setContent(this));

		// The listener is attached after the tabs, so the selection made while adding them is not
		// stored. The stored id defaults to the distance tab, tag 0, and is only applied by
		// showView when the saved-instance event arrives.
		tabHost.setOnTabChangedListener(this);

		// On demarre sur le dernier demarre
		showingViewId = ConfigStore.getStoredInt("zennodor_id_view_showing", 0);
	}

}//#########################################################################
