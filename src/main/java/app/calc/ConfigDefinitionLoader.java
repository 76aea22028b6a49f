/*
 * Keeps an in-memory map from each mdp value to the sorted set of lowercased parametre values read
 * from the evvolia$locale_table_def_configuration table. On start it creates the table if it is
 * absent and posts a load_def_conf command, which onCommand turns into a reload. A
 * GMAJ_VERSION_RECEIVED event from the update module whose PARAM_ID_CONFIG is table_def_conf posts
 * the same command again. The reload and both readers lock the map, so a lookup waits for a reload
 * in progress to finish.
 */
package app.calc;

import app.cache2.Command;
import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.flu.table.UpdateManager;
import app.log.LogListener.LogLevel;
import app.module.Module;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ConfigDefinitionLoader extends Module {

    private UpdateManager updateManager;
	private Map<String, Set<String>> configParams=new HashMap<String, Set<String>>();

	/**
	 * The map is cleared and then refilled row by row. A parametre repeated for one mdp is stored
	 * once in the TreeSet, which also keeps each set sorted. On SQLException the map keeps only
	 * the rows read before the failure. The logged cnt counts every row read, duplicates included,
	 * and is logged even after a failure.
	 */
	private void loadConfigDefinitions() {
		int cnt = 0;
		synchronized (configParams) {
			try {
				configParams.clear();
				ResultSet rs = Database.query(
						"select * from evvolia$locale_table_def_configuration");
				if (rs != null) {
					while (rs.next()) {
						String mdp = rs.getString("mdp");
						String parametre = rs.getString("parametre")
								.toLowerCase();
						Set<String> params ;
						if (!configParams.containsKey(mdp)) {
							params = new TreeSet<String>();
							configParams.put(mdp, params);
						}else{
							params=configParams.get(mdp);
						}
						
						params.add(parametre);
						cnt++;
					}
					rs.close();
				}
			} catch (SQLException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e,
						"Pb à la lecture de la table de definition des configurations");
			}
		}
		GlobalLogger.logWithCode(LogLevel.debug,
				"table de definition des configurations chargée (" + cnt
						+ " lignes)", 0);

	}

	private void processCommand(Command cmd) {

		if (cmd.matchesAction("load_def_conf"))
			loadConfigDefinitions();

	}

	private void ensurePrerequiredTable() {
		String createConfigDef = "create table evvolia$locale_table_def_configuration"
				+ "(parametre VARCHAR(50),mdp VARCHAR(100));";

		if (!Database
				.tableExists("evvolia$locale_table_def_configuration")) {
			Database.execute(createConfigDef);
		}
	}

	
	private void handleUpdateEvent(Object sender, String action,
			Map<String, Object> params) {
		if(sender==updateManager&&action.equals("GMAJ_VERSION_RECEIVED")){
			String version=(String)params.get("PARAM_ID_CONFIG");
			if("table_def_conf".equalsIgnoreCase(version)){
				scheduleLoad();
			}
		}
				
			
	}
	
	@Override
	public void onEvent(Object sender, String action, Map<String, Object> params) {
		if (sender == updateManager)
			handleUpdateEvent(sender, action, params);
		

	}

	@Override
	protected void onTick() {
	}

	@Override
	protected void onCommand(Command command) {
		processCommand(command);
	}

	@Override
	protected void onStop() {
	}

	private void scheduleLoad() {
		postCommand(new Command("load_def_conf"));
	}

	@Override
	protected boolean onStart() {
		updateManager=(UpdateManager) getModule("gestionmaj");
		updateManager.addListener(this);

		// The table has to exist before the first load is queued, or the select run by that load
		// would fail.
		ensurePrerequiredTable();
		
		scheduleLoad();
		return true;
	}

	

	/**
	 * Returns the stored set itself, or null when mdp had no rows in the last load.
	 */
	public Set<String> getParameters(String mdp){
		synchronized (configParams) {
			return configParams.get(mdp);
		}
			
	}
	
	public Set<String> getKeys(){
		synchronized (configParams) {
			return new HashSet<String>(configParams.keySet());
		}
		
	}

	

}
