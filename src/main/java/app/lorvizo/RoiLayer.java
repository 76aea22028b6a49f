/*
 * Draws the IMPLUVIUM-type ROI zones of the current reference onto the synoptic, and answers
 * clicks on them with their associated AMA entries. configure loads AMA types, AMA rows and ROI
 * rows from the local database into maps. A new position event narrows the ROI zones of that
 * position's number to those overlapping the allocator's visible range, and draw turns each one
 * into a filled polygon with a metre label. draw also rebuilds the list of drawn zones; the click
 * handler reads that list under the same lock to collect the AMAs linked to the zones under the
 * point, then fires a dialog event.
 */
package app.lorvizo;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import app.cache2.Database;
import app.cache2.GlobalLogger;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.layer.SortedDrawItem;
import app.log.LogListener;
import app.mission.PkConverter;
import app.torlania.AmaDef;
import app.torlania.AmaType;
import app.torlania.ItemList;
import app.torlania.TorlaniaPosition;
import app.torlania.WindowAllocator;
import app.text.ColorUtils;
import app.text.CommonUtils;

import fr.evvolia.king.AppLogger;

import framework.affichage.desktop.ThemeManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * On trace les RÔI de type IMPLUVIUM
 */
public class RoiLayer extends Layer
{
	private String fontFamily;
	/**
	 * Text size for PK labels; each rebuild replaces it with the theme value.
	 */
	private int fontSizeFlu = 10;

	private float scale = 1.0f;

	private float ratio = 0.2f;

	/**
	 * Number of ROI rows kept by the last loadRoiZones, used only in the load log line.
	 */
	private int roiCount = 0;
	private boolean scrollMode = false;
	//-- la position de reference courante
	private TorlaniaPosition currentPosition;
	/**
	 * ROI zones grouped by ROI number, each list sorted by start PK; updateVisibleZones picks the
	 * list whose key equals the current position's number.
	 */
	private final Map<Integer, List<RoiZone>> roiZonesById = new LinkedHashMap<>();
	/**
	 * Zones of the current position that overlap the visible range; updateVisibleZones rewrites it
	 * and draw walks it.
	 */
	private final List<RoiZone> visibleZones = new ArrayList<>();
	/**
	 * Screen rectangles of the zones drawn in the last pass, each carrying its RoiZone as payload;
	 * guarded by its own monitor because draw replaces it while the click handler reads it.
	 */
	private final List<SortedDrawItem> hitZones = new ArrayList<>();
	private final Map<Integer, AmaType> amaTypes = new TreeMap<>();
	/**
	 * A repeated id_ama keeps the row read last.
	 */
	private final Map<String, AmaDef> amaZones = new TreeMap<>(); //-- ama zones
	private Typeface typeface;

//==========================================================================================================
// DATA
//==========================================================================================================

	//=========================================================================
	// Une zone ROI entre un PK de debut et un PK de fin
	//=========================================================================
	private class RoiZone implements Comparable<RoiZone>
	{
		public		String			description;
		public		byte			direction;
		public		int				color;
		/**
		 * Start and end PKs as {km, m}; loadRoiZones swaps them when needed, so startPk never
		 * sorts after endPk.
		 */
		public		Integer[]		startPk		= null;
		public		Integer[]		endPk		= null;
		public		int				roiNumber;
		/**
		 * Low byte of the extras column, 0 when it does not parse.
		 */
		public		byte			flags;
		/**
		 * AMA ids split from the ama_associated column and matched against amaZones keys on click.
		 */
		private	final	List<String>	associatedAmaIds = new ArrayList<>();

		@Override
		public int compareTo(RoiZone other)
		{
			// Orders zones by start PK, so each per-number list in roiZonesById is ascending after
			// loading.
			return PkConverter.comparePk(startPk, other.startPk);
		}

		public void parseAssociatedAmas(String list)
		{

			// Cleared first, so a null or empty list leaves no ids from an earlier call.
			associatedAmaIds.clear();

			if ((list!=null)&& !list.isEmpty())
			{
				String[] split = list.split(";");
				for (String ama : split)
				{
					// Empty segments are dropped, so "A1;;B2;" yields A1 and B2.
					if (!ama.equals("")) associatedAmaIds.add(ama);
				}
			}
		}
	}


	//==========================================================================================================
	// METHOD
	//==========================================================================================================
	//----------------------------------------------------------------------------------------------------------
	//updateVisibleZones
	//----------------------------------------------------------------------------------------------------------
	private void updateVisibleZones()
	{
		WindowAllocator allocator=(WindowAllocator)sizeSource;
		visibleZones.clear();
		// With no position or a position direction of 0 the visible list stays empty and draw
		// shows nothing.
		if (currentPosition == null || currentPosition.getSens() == 0) return;

		//les bornes a afficher
		Integer[] bas = allocator.getPrimaryRange();
		Integer[] haut = allocator.getSecondaryRange();

		// The allocator's two bounds may come in either order; swapping makes bas the lower PK so
		// the overlap test below holds.
		if (PkConverter.comparePk(bas, haut) > 0)
		{
			Integer[] di = bas;
			bas = haut;
			haut = di;
		}

		if (roiZonesById.containsKey(currentPosition.getNumber()))
		{
			List<RoiZone> roiZones;
			synchronized (roiZonesById)
			{
				roiZones = roiZonesById.get(currentPosition.getNumber());
			}
			for (RoiZone roi : roiZones)
			{
				// Keeps any zone overlapping [bas, haut]: for a range of 12+000 to 12+800, a zone
				// from 11+900 to 12+100 passes because its end is past bas and its start is before
				// haut, while a zone ending at 11+950 is left out.
				if ((PkConverter.comparePk(roi.endPk, bas) >= 0)&& (PkConverter.comparePk(roi.startPk, haut) <= 0))
				{
					visibleZones.add(roi);
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//loadAmaZones
	//----------------------------------------------------------------------------------------------------------
	private void loadAmaZones()
	{
		try
		{
			amaZones.clear();
			String	query = "select * from evvolia$locale_table_ama where id_ama is not null and id_ama<>'' ";
			ResultSet rs = Database.query(query);
			if (rs!=null)
			{
				while (rs.next())
				{
					//check if graphical display is set
					int flags = rs.getInt("affichage"); if (rs.wasNull())flags = 1;
					if (!hasDisplayFlag(flags)) continue;

					String id = rs.getString("id_ama");
					String shortLabel = rs.getString("description");
					int typeAmaId = rs.getInt("typeid");
					String longLabel = rs.getString("fichier_doc");
					String associatedModule = rs.getString("ama_associated");
					// The AMA is placed at its start PK, built as {km, m}.
					AmaDef ama = new AmaDef(new Integer[]{rs.getInt("pr_debut_km"),rs.getInt("pr_debut_m")});
					//id est l'uid de la ama
					ama.setIdType(typeAmaId);
					ama.setSens(rs.getInt("sens"));
					ama.setShortName(shortLabel);
					ama.setLongName(longLabel);
					// The id is also stored as the note, so the definition carries its own key.
					ama.setNote(id);
					ama.setModules(associatedModule);
					amaZones.put(id, ama);
				}//endwhile
				rs.close();
			}
		} catch (SQLException e)
		{
			AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table Ama");
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//loadRoiZones
	//----------------------------------------------------------------------------------------------------------
	private void loadRoiZones()
	{
		// Cleared before the query, so a failed query leaves no ROI zones.
		roiZonesById.clear();
		try
		{
			roiCount = 0;
			// Reads only ROI rows whose type is IMPLUVIUM; the left join supplies the colour from
			// the ROI type table.
			String query = "select t.couleur, r.num_auto, r.sens, r.pr_debut_km, " +
					"r.pr_debut_m, r.pr_fin_km, r.pr_fin_m, r.description, r.extras, r.ama_associated  from evvolia$locale_table_roi as r  " +
					"left join " +
					"evvolia$locale_table_type_roi as t on t.typeid=r.typeid " +
					"where typename="+Database.toSqlString("IMPLUVIUM",20);


			ResultSet rs = Database.query(query);
			if (rs!=null)
			{
				while(rs.next())
				{
					RoiZone roi = new RoiZone();
					// Color.TRANSPARENT is the fallback passed for a colour that cannot be parsed.
					roi.color = ColorUtils.parseColorOr(rs.getString("couleur"), Color.TRANSPARENT);
					roi.roiNumber = rs.getInt("num_auto");
					roi.direction = (byte)rs.getInt("sens");
					roi.startPk = new Integer[]{rs.getInt("pr_debut_km"), rs.getInt("pr_debut_m")};
					roi.endPk = new Integer[]{rs.getInt("pr_fin_km"), rs.getInt("pr_fin_m")};
					roi.description = rs.getString("description");
					roi.flags = (byte)CommonUtils.parseIntOrDefault(rs.getString("extras"), 0);

					roi.parseAssociatedAmas(rs.getString("ama_associated"));

					// Only directions 0, 1 and 2 are kept; draw gives 0 its own shape and compares
					// the other values with the position's direction.
					if ((roi.direction >= 0) && (roi.direction < 3))
					{
						// A zone given backwards is swapped, e.g. 14+200 to 13+900 becomes 13+900
						// to 14+200, so the overlap test and sorting can rely on startPk not
						// exceeding endPk.
						if (PkConverter.comparePk(roi.startPk, roi.endPk) > 0)
						{
							//--inverse
							Integer[] di = roi.startPk;
							roi.startPk = roi.endPk;
							roi.endPk = di;
						}
						List<RoiZone> items;
						if (!roiZonesById.containsKey(roi.roiNumber))
						{
							items = new ArrayList<>();
							roiZonesById.put(roi.roiNumber, items);
						} else items = roiZonesById.get(roi.roiNumber);

						items.add(roi);
						roiCount++;
					}
				}//endwhile(rs.next())

				// Each group is sorted by start PK only once all rows have been read.
				for (List<RoiZone> items : roiZonesById.values())
				{
					Collections.sort(items);
				}

				rs.close();
			}
		} catch (SQLException e)
		{
			AppLogger.logExceptionInfo(LogListener.LogLevel.erreur, getClass().getName(), e, "Pb à la lecture de la table ROI");
		}
		// Logged even after an SQL error, and then it reports only the zones kept before the
		// failure.
		GlobalLogger.logWithCode(LogListener.LogLevel.info, "Table ROI chargée (" + roiCount + " zones)",0);
	}

	//----------------------------------------------------------------------------------------------------------
	//formatPk
	//----------------------------------------------------------------------------------------------------------
	private String formatPk(Integer[] pk)
	{
		// Prints only the metre part, signed and zero-padded to three digits: {12, 45} gives
		// "+045".
		String format = "+%1$03d";
		return String.format(format, pk[1]);
	}

	//----------------------------------------------------------------------------------------------------------
	//hasDisplayFlag
	//----------------------------------------------------------------------------------------------------------
	private boolean hasDisplayFlag(int flags)
	{
		// Bit 2 marks an AMA for graphical display: 3 and 2 pass, 1 and 4 fail.
		return (flags & 2) == 2;
	}


	//----------------------------------------------------------------------------------------------------------
	//configure
	//----------------------------------------------------------------------------------------------------------
	@Override protected void configure(Map<String,Object> params)
	{
		// The AMA types and AMA zones are loaded before the ROI zones; the click handler needs the
		// types to build icons.
		AmaType.loadTypes(context,amaTypes);
		loadAmaZones();

		loadRoiZones();
	}


	//----------------------------------------------------------------------------------------------------------
	//rebuild
	//----------------------------------------------------------------------------------------------------------
	@Override public void rebuild()
	{
		// The typeface is loaded from the asset file named by the theme's default font family.
		fontSizeFlu = ThemeManager.getInt("font_size_flu_text");
		fontFamily = ThemeManager.getString("font_familly_default");
		typeface   = Typeface.createFromAsset(context.getAssets(), fontFamily);

	}

	//----------------------------------------------------------------------------------------------------------
	//handleEvent
	//----------------------------------------------------------------------------------------------------------
	@Override public void handleEvent(String eventCode,Map<String,Object> params)
	{
		if (eventCode.equals("ACTION_NEW_POSITION"))
		{
			// The visible zones are recomputed before the redraw, so draw uses the new position's
			// range.
			currentPosition =(TorlaniaPosition) params.get("ACTION_PARAM_POSITION");
			updateVisibleZones();
			redraw();
		}
		else if (eventCode.equals("ACTION_SCROLL_MODE"))
		{
			scrollMode = (Boolean)params.get("ACTION_SCROLL_MODE_PARAM_ACTIVATED");
			redraw();
		}
		else if(eventCode.equals("ACTION_RELOAD_ROI"))
		{
			// The reload events refresh data without redrawing; visible zones keep the old objects
			// until the next position event.
			loadRoiZones(); return;
		}
		else if(eventCode.equals("ACTION_RELOAD_TYPE_AMA"))
		{
			AmaType.loadTypes(context,amaTypes); return;
		}
		else if(eventCode.equals("ACTION_RELOAD_AMA"))
		{
			loadAmaZones(); return;
		}
		else if(eventCode.equals("ACTION_ON_CLICK"))
		{
			int x = (Integer) params.get("ACTION_ON_CLICK_PARAM_X");
			int y = (Integer) params.get("ACTION_ON_CLICK_PARAM_Y");

			// The list is built for the allocator's kind and is fired even when no zone lies under
			// the click.
			ItemList items = new ItemList(((WindowAllocator)sizeSource).getKind());
			// Each drawn zone under the click lists its associated AMAs; ids with no loaded AMA
			// are skipped.
			synchronized (hitZones)
			{
				for (SortedDrawItem hit : hitZones)
				{
					if (!hit.contains(x, y)) continue;
					for (String id : ((RoiZone) hit.getPayload()).associatedAmaIds)
					{
						AmaDef ama = amaZones.get(id);
						if (ama != null)
							items.add(ama.getPrDebut(), new BitmapDrawable(context.getResources(), AmaType.getIcone(amaTypes, ama, (byte) ama.getSens())), ama.getShortName(), ama.getLongName());
					}
				}
			}
			fireEvent("ACTION_SHOW_SYN_DIALOG","ACTION_SHOW_SYN_DIALOG_PARAM_DATA",  items);
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//onBufferCreated
	//----------------------------------------------------------------------------------------------------------
	@Override protected void onBufferCreated(BitmapLayer bitLayer)
	{
		super.onBufferCreated(bitLayer);
	}

	//----------------------------------------------------------------------------------------------------------
	//draw
	//----------------------------------------------------------------------------------------------------------
	@Override protected void draw(BitmapLayer bitLayer)
	{
		WindowAllocator allocator=(WindowAllocator)sizeSource;
		// A paint is created for this pass and removed in finally, even if drawing throws.
		Integer paintId = bitLayer.createPaint();
		// Hit rectangles are gathered locally and swapped into hitZones only at the end, so a
		// click never sees a half-built list.
		List<SortedDrawItem> items = new ArrayList<>();

		try
		{
			bitLayer.setHighQuality(true, paintId);

			bitLayer.setTypeface(typeface, paintId);

			// Matches updateVisibleZones: with no position or direction 0, nothing is drawn and
			// the hit list ends up empty.
			if (currentPosition!=null && (currentPosition.getSens() != 0))
			{
				for (RoiZone roi : visibleZones)
				{


					// Screen y of the zone's start and end PKs for the allocator's kind.
					int yTopPk = allocator.computeSlot(roi.startPk,allocator.getKind());
					int yBotPk = allocator.computeSlot(roi.endPk,allocator.getKind());

					bitLayer.setSolidColor(roi.color, paintId);

					//--Clip to visible area
					int yTop = yTopPk;
					// ligne de base du texte, desactivee si le debut est hors de la zone visible
					int yBaseLineDir = yTop;
					// A start past the high bound is clamped to it so the polygon stays on screen,
					// and the Integer.MIN_VALUE sentinel suppresses the label.
					if (yTop > allocator.getHighBound())
					{
						yTop = allocator.getHighBound();
						yBaseLineDir = Integer.MIN_VALUE;
					}

					int yBot = yBotPk;
					// Both branches give max(yBot, low bound), so the end never goes past the low
					// bound.
					if (yBot < allocator.getLowBound()) yBot = allocator.getLowBound();
					else yBot = Math.max(yBot, allocator.getLowBound());

					Path path = new Path();
					// Direction 0 runs from edge 0 at the start to edge 1 at the end, inset by one
					// or two pixels.
					if (roi.direction == 0)
					{
						Integer x1 = allocator.pickEdge(0,true)+1;
						path.moveTo(x1, yTop);
						Integer x2 = allocator.pickEdge(0,false)-2;
						path.lineTo(x2, yTop);

						Integer x3 = allocator.pickEdge(1,false)-2;
						path.lineTo(x3, yBot);
						Integer x4 = allocator.pickEdge(1,true)+1;
						path.lineTo(x4, yBot);
						// The label x is the midpoint of the top edge, e.g. x1 = 101 and x2 = 299
						// give 200.
						int x = x1 + (x2 -x1) / 2;

						// The hit rectangle spans x1 to x3 horizontally and yTop to yBot
						// vertically.
						items.add(new SortedDrawItem(x1, x3,yTop, yBot, roi));

						bitLayer.drawPath(path, paintId);

						// The top and bottom edges are stroked in black over the fill.
						bitLayer.setSolidColor(Color.BLACK, paintId);
						bitLayer.drawLine(x1, yTop, x2, yTop, paintId);
						bitLayer.drawLine(x4, yBot, x3, yBot, paintId);

						bitLayer.setTextSize(fontSizeFlu,paintId);
						bitLayer.setSolidColor(Color.BLACK, paintId);

						if (yBaseLineDir > Integer.MIN_VALUE)
						{
							String text = formatPk(roi.startPk);
							bitLayer.drawText(x + bitLayer.getAlignedTextX(text,3, paintId),yBaseLineDir + bitLayer.getTextBaseline(text,1, paintId),text, paintId);
						}
					}
					else if (roi.direction == currentPosition.getSens())
					{
						// Zones in the position's direction stop 2 pixels short of the allocator's
						// low estimate at each y.
						Integer x1 = allocator.pickEdge(0,false)+3;
						path.moveTo(x1, yTop);
						Integer x2 = allocator.estimateLow(yTop, 0, 1) - 2;
						path.lineTo(x2, yTop);
						Integer x3 = allocator.estimateLow(yBot, 0, 1) -2 ;
						path.lineTo(x3, yBot);
						Integer x4 = allocator.pickEdge(1,false)+3;;
						path.lineTo(x4, yBot);

						int x = x1 + (x2 -x1) / 2;
						items.add(new SortedDrawItem(x1, x3,yTop, yBot, roi));

						bitLayer.drawPath(path, paintId);

						bitLayer.setSolidColor(Color.BLACK, paintId);
						bitLayer.drawLine(x1, yTop, x2, yTop, paintId);
						bitLayer.drawLine(x4, yBot, x3, yBot, paintId);

						bitLayer.setTextSize(fontSizeFlu,paintId);
						bitLayer.setSolidColor(Color.BLACK, paintId);

						if (yBaseLineDir > Integer.MIN_VALUE)
						{
							String text = formatPk(roi.startPk);
							bitLayer.drawText(x + bitLayer.getAlignedTextX(text,3, paintId),yBaseLineDir + bitLayer.getTextBaseline(text,1, paintId),text, paintId);
						}
					}
					else
					{
						// Zones in the other direction run between the high estimate at each y and
						// the true edges minus one pixel, so their hit rectangle starts at x2
						// instead of x1.
						Integer x1 = allocator.pickEdge(0,true)-1;
						path.moveTo(x1, yTop);
						Integer x2 = allocator.estimateHigh(yTop,0,1);
						path.lineTo(x2, yTop);
						Integer x3 = allocator.estimateHigh(yBot,0,1);
						path.lineTo(x3, yBot);
						Integer x4 = allocator.pickEdge(1,true)-1;;
						path.lineTo(x4, yBot);

						// The label x is the midpoint of the top edge, measured from x2.
						int x = x2 + (x1 - x2) / 2;

						items.add(new SortedDrawItem(x2, x4,yTop, yBot, roi));

						bitLayer.drawPath(path, paintId);


						bitLayer.setSolidColor(Color.BLACK, paintId);
						bitLayer.drawLine(x2, yTop, x1, yTop, paintId);
						bitLayer.drawLine(x3, yBot, x4, yBot, paintId);

						bitLayer.setTextSize(fontSizeFlu,paintId);
						bitLayer.setSolidColor(Color.BLACK, paintId);

						if (yBaseLineDir > Integer.MIN_VALUE)
						{
							String text = formatPk(roi.startPk);
							bitLayer.drawText(x + bitLayer.getAlignedTextX(text,3, paintId),
											  yBaseLineDir + bitLayer.getTextBaseline(text,1, paintId),
												text, paintId);
						}
					}
				}//for
			}
			// Replaced under the same lock that the click handler holds while iterating.
			synchronized (hitZones)
			{
				hitZones.clear();
				hitZones.addAll(items);
			}
		}
		finally
		{
			bitLayer.removePaint(paintId);
		}
	}
}
