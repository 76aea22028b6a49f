/*
 * A settings screen that loads zone types and AMA families from the local database into checkbox
 * rows, restores their selection and the other options from ConfigStore in onResume, and writes
 * them back in onPause. setupContent must run first: it binds the widgets, hides sections not
 * named in the intent's "items" list, and fills the zone rows, AMA rows and grid spinner only for
 * the sections left visible. Row listeners keep a tri-state master checkbox per list in step,
 * while the select-all handlers push the master state down to the rows. The visibility checks in
 * onPause and onResume mirror setupContent, so hidden lists are neither saved nor restored.
 */
package configurations;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.config.AppConfig;
import app.cache2.Database;
import app.log.LogListener;
import app.config3.ConfigStore;
import app.text.CommonUtils;

import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class VAct_Configuration_Torlania extends EventFragmentActivity {


	/**
	 * The seven preference keys this screen handles; each also appears as a literal in
	 * applyVisibility, onPause or onResume, so renaming a key means changing it in both places.
	 */
	protected static final String[] SETTING_KEYS = new String[]{"TORLANIA_FLR_TYPE_AFFICHAGE",
			"TORLANIA_AMA_TYPE_AFFICHAGE",
			"TORLANIA_FLU_2_SENS", "TORLANIA_BORNE_FLU_TYPE",
			"TORLANIA_MARQUEUR_MA_POSITION", "torlania_delay_visite_s", "torlania_taille_quadrillage"};
	private LinearLayout fluList, amaList;
	/**
	 * Holds every zone type the query returns, including excluded ones whose view is never added
	 * to fluList; those carry included=false.
	 */
	private final ArrayList<ZoneRow> zoneRows = new ArrayList<>();
	/**
	 * Kept in the query's description order, one row per distinct family id.
	 */
	private final ArrayList<AmaRow> amaRows = new ArrayList<>();
	private LinearLayout flrTypeLayout;
	private LinearLayout amaLayout;
	private LinearLayout bornesLayout;
	private LinearLayout delayLayout;
	private LinearLayout gridLayout;
	private CheckBox showPositionCheckBox;
	private CheckBox twoWayCheckBox;
	private Spinner bornesSpinner;
	private EditText delayInput;
	private CheckBox fluFilterCheckBox;
	private CheckBox amaFilterCheckBox;
	private Spinner gridSpinner;

	/**
	 * ArrayAdapter item ids are positions, and onPause stores getSelectedItemId while onResume
	 * calls setSelection with the stored int, so the order of R.array.bornes_flu_type defines the
	 * stored values.
	 */
	private void initBornesSpinner() {
		ArrayAdapter<CharSequence> bornesFluList = ArrayAdapter.createFromResource(this, R.array.bornes_flu_type, android.R.layout.simple_spinner_item);
		bornesFluList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bornesSpinner.setAdapter(bornesFluList);
	}

	private void loadAmaRows() {
		amaRows.clear();
		// Distinct family ids except -1, left-joined to the row whose typeid equals that family to
		// get its description and icon; a family without such a row still yields a row.
		final ResultSet rs = Database.query(
				" Select t1.familleid, t2.description, t2.iconesc from (Select distinct familleid from evvolia$locale_table_type_ama) as t1 left join evvolia$locale_table_type_ama as t2 on t1.familleid=t2.typeid where t1.familleid<>-1 order by t2.description");
		AmaRow amaRow;
		if (rs != null) {
			try {
				while (rs.next()) {
					// Inflated without attaching so the row can be wired up before addView.
					View newZone = LayoutInflater.from(this).inflate(R.layout.activite_configuration_torlania_ama_info, amaList, false);
					amaRow = new AmaRow(rs.getInt("familleid"));
					amaRow.nameView = (TextView) newZone.findViewById(R.id.Config_torlania_ama_name);
					amaRow.checkBox = (CheckBox) newZone.findViewById(R.id.Config_torlania_ama_activate);
					amaRow.iconView = (ImageView) newZone.findViewById(R.id.Config_torlania_ama_icone);
					amaRow.nameView.setText(rs.getString("description"));
					// Rows start unchecked and enabled; restoreAmaSelection in onResume sets their
					// real state.
					amaRow.checkBox.setChecked(false);
					amaRow.checkBox.setEnabled(true);
					amaRow.checkBox.setOnCheckedChangeListener(amaCheckListener);
					amaRow.iconView.setImageBitmap(CommonUtils.decodeScaledBitmap(VAct_Configuration_Torlania.this, AppConfig.amaDirectory + rs.getString("iconesc")));
					amaRows.add(amaRow);
					amaList.addView(newZone);
				}
				rs.close();
			} catch (SQLException e) {
				// On an SQL error, rows read so far stay in amaRows and on screen.
				AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "");
			}
		}
	}

	private void initGridSpinner() {
		// Positions 0, 1 and 2 of this spinner map to grid sizes 0, 100 and 200 in onPause and
		// onResume.
		ArrayAdapter<CharSequence> bornesFluList = ArrayAdapter.createFromResource(this, R.array.quadrillage_size_values, android.R.layout.simple_spinner_item);
		bornesFluList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gridSpinner.setAdapter(bornesFluList);
	}

	private void loadZoneRows() {
		ZoneRow typeFluRow;
		zoneRows.clear();
		// Types whose num_auto equals this stored value (default 0) are left out of the list.
		int testNumAuto = ConfigStore.getStoredInt("sl12_test_nom_auto", 0);
		final Set<String> typeFluExclus = new TreeSet<>();
		ResultSet rs = Database.query("select value from evvolia$locale_table_entete where type = 'table_flu' and parametre = 'exclusion_type_zones_a_afficher'");
		if (rs != null) {
			try {
				if (rs.next()) {
					// The exclusion list comes from the first matching header row only, as
					// semicolon-separated type names.
					typeFluExclus.addAll(Arrays.asList(rs.getString("value").split(";")));
				}
				rs.close();
			} catch (SQLException e) {
				AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "");
			}
		}
		rs = Database.query("select distinct(type) as type from evvolia$locale_table_flu where type<>'' and num_auto<>" + testNumAuto);
		if (rs != null) {
			try {
				while (rs.next()) {
					final String fluType = rs.getString("type");
					View newZone = LayoutInflater.from(this).inflate(R.layout.activite_configuration_torlania_zone_info, fluList, false);
					typeFluRow = new ZoneRow();
					typeFluRow.nameView = (TextView) newZone.findViewById(R.id.Config_torlania_zone_name);
					typeFluRow.checkBox = (CheckBox) newZone.findViewById(R.id.Config_torlania_zone_activate);
					typeFluRow.nameView.setText(fluType);
					typeFluRow.checkBox.setChecked(false);
					typeFluRow.checkBox.setOnCheckedChangeListener(zoneCheckListener);
					zoneRows.add(typeFluRow);
					// An excluded type still gets a ZoneRow, so a saved name can match it in
					// findZoneRow and be written back by selectedZoneNames, but its view is never
					// shown and the master logic skips it.
					typeFluRow.included = !typeFluExclus.contains(fluType);
					if (typeFluRow.included) fluList.addView(newZone);
				}
				rs.close();
			} catch (SQLException e) {
				AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "");
			}
		}
	}

	/**
	 * The checked branch is tested first, so with no eligible rows (both flags true) the master
	 * shows checked; in the indeterminate case only the icon changes and the checked value stays
	 * as it was, which decides what the next click toggles to.
	 */
	private void updateCheckBoxState(CheckBox _cb, boolean _allChecked, boolean _allUnchecked) {
		if (_allChecked) {
			_cb.setButtonDrawable(R.drawable.ic_checkbox_checked);
			_cb.setChecked(true);
		} else if (_allUnchecked) {
			_cb.setButtonDrawable(R.drawable.ic_checkbox_unchecked);
			_cb.setChecked(false);
		} else {
			_cb.setButtonDrawable(R.drawable.ic_checkbox_indeterminate);
			return; // etat indéterminé
		}
	}

	/**
	 * Order matters: rows are enabled, locked ids are disabled, then the selected ids are checked;
	 * setAllAma(false) leaves disabled rows checked. Example: locked "3," and selected "5," leave
	 * row 3 disabled and checked, row 5 checked, all others unchecked. Ids that find no row are
	 * ignored.
	 */
	private void restoreAmaSelection(String typeAmaNonSelect, String typeAmaSelect) {
		// tous actif par défaut
		setAmaEnabled(true);
		AmaRow typeRow;
		String[] typeVals;
		if (typeAmaNonSelect != null) {
			typeVals = typeAmaNonSelect.split(",");
			if (typeVals != null && typeVals.length > 0) {
				for (String type : typeVals) {
					typeRow = findAmaRow(CommonUtils.parseIntOrDefault(type, -1));
					if (typeRow != null) typeRow.checkBox.setEnabled(false);
				}
			}
		}
		if (typeAmaSelect != null) {
			// Any non-null string, even an empty one saved when nothing was checked, takes this
			// branch instead of the all-checked default.
			setAllAma(false); // tous inactif
			typeVals = typeAmaSelect.split(",");
			if (typeVals != null && typeVals.length > 0) {
				for (String type : typeVals) {
					typeRow = findAmaRow(CommonUtils.parseIntOrDefault(type, -1));
					if (typeRow != null) typeRow.checkBox.setChecked(true);
				}
			}
		} else {
			setAllAma(true); // tous actif par défaut
		}
	}

	/**
	 * Despite the parameter name, the saved string lists the checked zone names; null means
	 * nothing was saved, so all shown rows become checked.
	 */
	private void restoreZoneSelection(String typeFluNonSelect) {
		if (typeFluNonSelect != null) {
			setAllZones(false);
			String[] typeVals = typeFluNonSelect.split(",");
			ZoneRow typeRow;
			if (typeVals != null && typeVals.length > 0) {
				for (String type : typeVals) {
					typeRow = findZoneRow(type);
					if (typeRow != null) typeRow.checkBox.setChecked(true);
				}
			}
		} else {
			// tous actifs par défaut
			setAllZones(true);
		}
	}

	/**
	 * Only enabled rows count, so locked rows, which are always checked, never make the master
	 * indeterminate.
	 */
	private void updateAmaMasterCheck() {
		boolean allChecked = true;
		boolean allUnchecked = true;
		for (AmaRow amaRow : amaRows) {
			if (amaRow.checkBox.isEnabled()) {
				allChecked &= amaRow.checkBox.isChecked();
				allUnchecked &= (!amaRow.checkBox.isChecked());
			}
		}
		updateCheckBoxState(amaFilterCheckBox, allChecked, allUnchecked);
	}

	private void updateZoneMasterCheck() {
		boolean allChecked = true;
		boolean allUnchecked = true;
		for (ZoneRow rw : zoneRows) {
			if (rw.included) {
				allChecked &= rw.checkBox.isChecked();
				allUnchecked &= (!rw.checkBox.isChecked());
			}
		}
		updateCheckBoxState(fluFilterCheckBox, allChecked, allUnchecked);
	}

	/**
	 * Disabled rows are forced checked whatever _val is.
	 */
	private void setAllAma(boolean _val) {
		for (AmaRow rw : amaRows)
			rw.checkBox.setChecked(_val || (!rw.checkBox.isEnabled()));
	}

	private void setAllZones(boolean _val) {
		for (ZoneRow rw : zoneRows)
			if (rw.included) rw.checkBox.setChecked(_val);
	}

	/**
	 * With no list every section keeps its layout visibility; when flu_option is false the three
	 * flow blocks are hidden afterwards, overriding the list.
	 */
	private void applyVisibility(ArrayList<String> allowed) {
		if (allowed != null) {
			flrTypeLayout.setVisibility(VAct_Configuration.visibilityFor(allowed, "TORLANIA_FLR_TYPE_AFFICHAGE"));
			amaLayout.setVisibility(VAct_Configuration.visibilityFor(allowed, "TORLANIA_AMA_TYPE_AFFICHAGE"));
			bornesLayout.setVisibility(VAct_Configuration.visibilityFor(allowed, "TORLANIA_BORNE_FLU_TYPE"));
			gridLayout.setVisibility(VAct_Configuration.visibilityFor(allowed, "torlania_taille_quadrillage"));
			showPositionCheckBox.setVisibility(VAct_Configuration.visibilityFor(allowed, "TORLANIA_MARQUEUR_MA_POSITION"));
			twoWayCheckBox.setVisibility(VAct_Configuration.visibilityFor(allowed, "TORLANIA_FLU_2_SENS"));
			delayLayout.setVisibility(VAct_Configuration.visibilityFor(allowed, "torlania_delay_visite_s"));
		}
		if (!ConfigStore.getBoolean("flu_option", true)) {
			flrTypeLayout.setVisibility(View.GONE);
			bornesLayout.setVisibility(View.GONE);
			twoWayCheckBox.setVisibility(View.GONE);
		}
	}

	private void setAmaEnabled(boolean enabled) {
		for (AmaRow amaRow : amaRows)
			amaRow.checkBox.setEnabled(enabled);
	}

	/**
	 * Comma-terminated ids, e.g. rows 3 and 5 checked give "3,5,"; the trailing comma yields no
	 * extra element when split on resume.
	 */
	private String selectedAmaIds() {
		StringBuilder typeAmaAfficher = new StringBuilder();
		for (AmaRow rw : amaRows)
			if (rw.checkBox.isChecked()) typeAmaAfficher.append("" + rw.familyId).append(",");
		return typeAmaAfficher.toString();
	}

	/**
	 * Only restoreAmaSelection disables rows, so this writes back the locked set it read, plus
	 * nothing new.
	 */
	private String lockedAmaIds() {
		StringBuilder typeAmaNonSelect = new StringBuilder();
		for (AmaRow rw : amaRows)
			if (!rw.checkBox.isEnabled()) typeAmaNonSelect.append("" + rw.familyId).append(",");
		return typeAmaNonSelect.toString();
	}

	private AmaRow findAmaRow(int amaId) {
		for (AmaRow r : amaRows) if (r.familyId == amaId) return r;
		return null;
	}

	/**
	 * Names come from the displayed row text, the same text findZoneRow matches on resume.
	 */
	private String selectedZoneNames() {
		StringBuilder typeFluNonSelect = new StringBuilder();
		for (ZoneRow rw : zoneRows)
			if (rw.checkBox.isChecked()) typeFluNonSelect.append(rw.nameView.getText()).append(",");
		return typeFluNonSelect.toString();
	}

	private ZoneRow findZoneRow(String name) {
		for (ZoneRow r : zoneRows) if (r.nameView.getText().equals(name)) return r;
		return null;
	}

	@Override
	protected void setupContent() {
		// The row queries below depend on the visibility set by applyVisibility, so binding and
		// applyVisibility must come before them.
		setContentView(R.layout.activite_configuration_torlania);

		// blocs
		flrTypeLayout = (LinearLayout) findViewById(R.id.Config_torlania_layoutTypeAffichage);
		amaLayout = (LinearLayout) findViewById(R.id.Config_torlania_layoutAmaAffichage);
		bornesLayout = (LinearLayout) findViewById(R.id.Config_torlania_layoutBornesFlu);
		delayLayout = (LinearLayout) findViewById(R.id.Config_torlania_layoutDelaiVisite);
		gridLayout = (LinearLayout) findViewById(R.id.Config_torlania_layoutQuadrillage);

		// widgets
		showPositionCheckBox = (CheckBox) findViewById(R.id.Config_torlania_showMyPositionCheckBox);
		bornesSpinner = (Spinner) findViewById(R.id.Config_torlania_comboBornesFlu);
		twoWayCheckBox = (CheckBox) findViewById(R.id.Config_torlania_flu2sensCheckBox);
		fluFilterCheckBox = (CheckBox) findViewById(R.id.Config_torlania_fluFiltreState);
		amaFilterCheckBox = (CheckBox) findViewById(R.id.Config_torlania_amaFiltreState);
		delayInput = (EditText) findViewById(R.id.Config_torlania_edit_delai_visite);
		gridSpinner = (Spinner) findViewById(R.id.Config_torlania_combo_quadrillage);

		fluList = (LinearLayout) findViewById(R.id.confSyn_list_flu);
		amaList = (LinearLayout) findViewById(R.id.confSyn_list_ama);

		initBornesSpinner();

		// Names the settings keys this screen may show; visibilityFor is applied per key.
		ArrayList<String> allowed = getIntent().getStringArrayListExtra("items");
		applyVisibility(allowed);

		if (flrTypeLayout.getVisibility() == View.VISIBLE) loadZoneRows();
		if (amaLayout.getVisibility() == View.VISIBLE) loadAmaRows();
		if (gridLayout.getVisibility() == View.VISIBLE) initGridSpinner();
	}

	@Override
	public void releaseResources() {
	}

	@Override
	protected String getStateId() {
		return null;
	}

	@Override
	public void onEventReceived(Object _source, String _code, Map<String, Object> _data) {
	}

	/**
	 * One AMA family row; familyId is the value stored in the saved id lists.
	 */
	class AmaRow {
		public final int familyId;

		AmaRow(int familyId) {
			this.familyId = familyId;
		}

		public TextView nameView;
		public CheckBox checkBox;
		public ImageView iconView;
	}

	/**
	 * One zone type row, identified by its displayed name.
	 */
	class ZoneRow {
		public TextView nameView;
		public CheckBox checkBox;
		public boolean included;
	}

	/** Listener checkchange AMA (met à jour état master). */
	private final CompoundButton.OnCheckedChangeListener amaCheckListener =
			new CompoundButton.OnCheckedChangeListener() {
				// Runs for every row change, including programmatic setChecked from setAllAma and
				// restoreAmaSelection, so the master is recomputed after each.
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateAmaMasterCheck();
				}
			};

	/**
	 * Reads the master state after the click has toggled it; locked rows stay checked through
	 * setAllAma.
	 */
	public void onClicSelectAllAma(View _v) {
		setAllAma(amaFilterCheckBox.isChecked());
	}

	/** Listener checkchange zones (met à jour état master). */
	private final CompoundButton.OnCheckedChangeListener zoneCheckListener =
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateZoneMasterCheck();
				}
			};

	/**
	 * Applies the master state to shown zone rows only; excluded rows keep their state.
	 */
	public void onClicSelectAllType(View _v) {
		setAllZones(fluFilterCheckBox.isChecked());
	}

	/**
	 * Saves every value through setBooleanValue as a string: bornes as the spinner position,
	 * position marker as "1"/"0", two-way as "true"/"false", delay parsed with 20 when the text is
	 * not a number; zone and AMA lists only when their sections are visible.
	 */
	@Override
	protected void onPause() {
		// Enregistrement des valeurs
		// Bornes FLU
		ConfigStore.setBooleanValue("TORLANIA_BORNE_FLU_TYPE", "" + bornesSpinner.getSelectedItemId(), true);
		// Affichage position MA
		ConfigStore.setBooleanValue("TORLANIA_MARQUEUR_MA_POSITION", showPositionCheckBox.isChecked() ? "1" : "0", true);
		// Flux bidirectionnel
		ConfigStore.setBooleanValue("TORLANIA_FLU_2_SENS", Boolean.toString(twoWayCheckBox.isChecked()), true);
		// Délai de visite (sec)
		ConfigStore.setBooleanValue("torlania_delay_visite_s", "" + CommonUtils.parseIntOrDefault(delayInput.getText().toString(), 20), true);
		// type FLU si visible
		if (flrTypeLayout.getVisibility() == View.VISIBLE)
			ConfigStore.setBooleanValue("TORLANIA_FLR_TYPE_AFFICHAGE", selectedZoneNames(), true);
		// type AMA si visible
		if (amaLayout.getVisibility() == View.VISIBLE)
			ConfigStore.setBooleanValue("TORLANIA_AMA_TYPE_AFFICHAGE", selectedAmaIds(), true);
		// types AMA non sélectionnables (cases désactivées) si visible
		if (amaLayout.getVisibility() == View.VISIBLE)
			ConfigStore.setBooleanValue("TORLANIA_AMA_TYPE_NON_SELECT", lockedAmaIds(), true);
		// taille quadrillage
		int newV = -1;
		// An unknown position leaves newV at -1, and then no grid size is saved.
		switch ((int) gridSpinner.getSelectedItemId()) {
		case 0:
			newV = 0;
			break;
		case 1:
			newV = 100;
			break;
		case 2:
			newV = 200;
			break;
		}
		// onResume disables the spinner when the stored size is not 0, 100 or 200, so such a value
		// is kept instead of being overwritten by the spinner's default position.
		if (newV > -1 && gridLayout.getVisibility() == View.VISIBLE && gridSpinner.isEnabled())
			ConfigStore.setValueSilently("torlania_taille_quadrillage", "" + newV);
		// Values are written before the superclass pause runs.
		super.onPause();
	}

	/**
	 * Restores in the same keys and formats onPause writes; restoring the lists fires the row
	 * listeners, which refresh both master checkboxes.
	 */
	@Override
	protected void onResume() {
		// bornes FLU
		bornesSpinner.setSelection(ConfigStore.getInt("TORLANIA_BORNE_FLU_TYPE", 0));
		// types FLU
		if (flrTypeLayout.getVisibility() == View.VISIBLE)
			restoreZoneSelection(ConfigStore.getString("TORLANIA_FLR_TYPE_AFFICHAGE", null));
		// types AMA
		if (amaLayout.getVisibility() == View.VISIBLE)
			restoreAmaSelection(ConfigStore.getString("TORLANIA_AMA_TYPE_NON_SELECT", null), ConfigStore.getString("TORLANIA_AMA_TYPE_AFFICHAGE", null));
		// position MA
		showPositionCheckBox.setChecked(ConfigStore.getInt("TORLANIA_MARQUEUR_MA_POSITION", 0) != 0);
		// bidirectionnel
		twoWayCheckBox.setChecked(ConfigStore.getBoolean("TORLANIA_FLU_2_SENS", true));
		// delai visite
		delayInput.setText("" + ConfigStore.getInt("torlania_delay_visite_s", 20));
		// taille quadrillage
		int size = ConfigStore.getInt("torlania_taille_quadrillage", 0);
		// Re-enabled on every resume, since an earlier resume may have disabled it.
		gridSpinner.setEnabled(true);
		switch (size) {
		case 0:
			gridSpinner.setSelection(0);
			break;
		case 100:
			gridSpinner.setSelection(1);
			break;
		case 200:
			gridSpinner.setSelection(2);
			break;
		default:
			// A stored size outside 0, 100 and 200 locks the spinner so onPause skips saving the
			// grid size.
			gridSpinner.setEnabled(false);
			break;
		}
		super.onResume();
	}
}
