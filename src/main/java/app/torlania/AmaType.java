/*
 * Loads AMA type records from the local database into a map supplied by the caller, keyed by type
 * id. For each record it decodes a selected and an idle icon bitmap from the ama/ folder under the
 * cache directory. getIcone then picks one of the two icons for an AmaDef, depending on whether
 * the AMA's direction matches the synoptic's. getIcone can only find types after loadTypes has
 * filled the same map, and it returns null for an unknown type id.
 */
package app.torlania;

import android.content.Context;
import android.graphics.Bitmap;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import fr.evvolia.king.AppLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class AmaType {
	
	private int typeId;
	private Bitmap iconeSelected;
	private Bitmap iconeIdle;
	
	@SuppressWarnings("unused")
	private String description;
	private int familleId;
	private String typeName = "";
	
	/**
	 * Clears the map first, so a SQLException part way through leaves only the rows read so far.
	 * Rows with familleid -1 are excluded. The info log with the count runs even after an error.
	 */
	public static void loadTypes(Context context, Map<Integer, AmaType> types) {

		int cpt = 0;
		try {
			
			types.clear();
			StringBuilder q = new StringBuilder();
			
			q.append("select * from evvolia$locale_table_type_ama ");
			q.append("where familleid<>-1");
			
			ResultSet r = Database.query(q.toString());
			
			// A null result set loads nothing, and a count of 0 is logged.
			if(r != null) {

				while (r.next()) {
					AmaType t = new AmaType();
					t.typeId = r.getInt("typeid");
					t.typeName = r.getString("typename");
					loadIcone(context, t, true, r.getString("iconesc"));
					loadIcone(context, t, false, r.getString("iconesi"));
					t.description = r.getString("description");
					t.familleId = r.getInt("familleid");
					types.put(t.typeId, t);
					cpt++;
				}

				r.close();
			}
		}
		catch (SQLException e) {
			AppLogger.logExceptionInfo(LogLevel.erreur, AmaType.class
					.getName(), e, "Pb à la lecture de la table de Type Ama");
		}
		GlobalLogger.logWithCode(LogLevel.info,
				"Table Type Ama chargée (" + cpt + " types)", 0);

	}
	
	/**
	 * Example: sens 1 with sensSynop 1 gives iconeSelected, while sens 2 gives iconeIdle. Both
	 * cases return null when the type id is absent from the map.
	 */
	public static Bitmap getIcone(Map<Integer, AmaType> types, AmaDef amaInfo, byte sensSynop) {

		if (amaInfo.getSens() == sensSynop) {

			if (types.containsKey(amaInfo.getIdType()))
				return types.get(amaInfo.getIdType()).iconeSelected;
		}
		else {
			
			if (types.containsKey(amaInfo.getIdType()))
				return types.get(amaInfo.getIdType()).iconeIdle;
		}

		return null;
	}

	/**
	 * The path is AppConfig.cacheDirectory + "ama/" + the file name from the row.
	 */
	private static void loadIcone(Context context, AmaType t, boolean selected, String nomFichier) {
		if (selected)
			t.iconeSelected = CommonUtils.decodeScaledBitmap(context, AppConfig.cacheDirectory + "ama/" + nomFichier);
		else
			t.iconeIdle = CommonUtils.decodeScaledBitmap(context, AppConfig.cacheDirectory + "ama/" + nomFichier);
	}

	public int getFamilleId()
	{
		return familleId;
	}
}
