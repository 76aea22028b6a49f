/*
 * Paints the road background of the synoptic from the allocator's geometry: a trapezoid
 * carriageway with a vertical gradient, the TPC strip between edges 1 and 0, border lines,
 * optional dashed horizontal grid lines, the current position line, and distance labels at the top
 * and bottom. configure reads the grid step and registers a config listener that updates the step
 * and redraws. rebuild loads colours, font and text size from the theme. The scroll mode event
 * only switches the colour of the position line.
 */
package app.lorvizo;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.torlania.WindowAllocator;
import app.text.CommonUtils;

import framework.affichage.desktop.ThemeManager;

import java.util.Map;

public class SynopticRuler extends Layer
{
	private boolean scrollMode = false;
	private Integer roadBottomColor; // couleur du fond
	private Integer roadTopColor; // couleur du fond
	private Integer positionColor; // couleur du curseur position pk courant
	private Integer positionScrollColor; // couleur du curseur position pk courant
	private Integer tpcRightColor; // couleur de fond
	private Integer tpcLeftColor; // couleur de fond
	private Integer highwayBorderColor;
	private Integer pkTextBackgroundColor;
	private Integer gridColor;
	/**
	 * Default used until rebuild runs with a context; after that it is the theme legend size
	 * converted from dp to pixels.
	 */
	private float textSize = 30; // taille de la police
	private Typeface typeface;
	//-- real mesure entre 2 ligne de quadrillage
	private double gridStep = -1;


	@Override
	protected void configure(Map<String, Object> params)
	{
		ConfigStore.registerListener(context,new ConfigListener()
		{
			@Override public void onChanged(String key)
			{
				// Only the grid size key is handled; any other config change is ignored.
				if(key.equals("torlania_taille_quadrillage"))
				{
					// on la recupere en metre
					gridStep=(double)ConfigStore.getInt("torlania_taille_quadrillage",0)/1000.0;
					redraw();
				}
			}
		} );
		// on la recupere en metre
		gridStep=(double)ConfigStore.getInt("torlania_taille_quadrillage",0)/1000.0;
	}

	@Override public void rebuild()
	{
		roadBottomColor     = ThemeManager.getColor ( "color_chaussee_bas");
		roadTopColor        = ThemeManager.getColor ( "color_chaussee_haut");
		positionColor       = ThemeManager.getColor ( "color_position");
		positionScrollColor = ThemeManager.getColor ( "color_position_in_scroll_mode");
		tpcRightColor       = ThemeManager.getColor ( "color_tpc_right");
		tpcLeftColor        = ThemeManager.getColor ( "color_tpc_left");
		highwayBorderColor  = ThemeManager.getColor ( "color_bord_autoroute");
		pkTextBackgroundColor = ThemeManager.getColor("color_fond_texte_legende_pk");
		gridColor            = ThemeManager.getColor ("color_torlania_quadrillage");
		// Without a context the typeface stays unset and the text size keeps its previous value;
		// draw checks the typeface for null.
		if (context != null)
		{
			String font= ThemeManager.getString("font_familly_default");
			typeface = Typeface.createFromAsset(context.getAssets(), font);
			textSize        =CommonUtils.dpToPx(context, ThemeManager.getInt("font_size_legend_text"));
		}
	}

	@Override public void handleEvent(String eventCode,Map<String,Object> params)
	{
		if(eventCode.equals("ACTION_NEW_POSITION"))
		{
			// rien a faire sur une nouvelle position
		}
		else if(eventCode.equals("ACTION_SCROLL_MODE"))
		{
			// The flag only changes the colour of the position line on the next draw.
			scrollMode = (Boolean)params.get("ACTION_SCROLL_MODE_PARAM_ACTIVATED");
			redraw();
		}
	}

	@Override protected void draw(BitmapLayer bitLayer)
	{
		Paint paint;
		WindowAllocator allocator=(WindowAllocator)sizeSource;
		// Road corners: high estimates at y 0 and at full height on one side, low estimates on the
		// other, joined in the order p1, p2, p3, p4.
		Point p1= new Point(allocator.estimateHigh(0,0,0),0);
		Point p2= new Point(allocator.estimateHigh(allocator.getHeight(),0,0),allocator.getHeight());
		Point p3= new Point(allocator.estimateLow(allocator.getHeight(),0,0),allocator.getHeight());
		Point p4= new Point(allocator.estimateLow(0,0,0),0);

		paint= new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// Vertical gradient from roadTopColor at the top to roadBottomColor at the bottom.
		paint.setShader(new LinearGradient(0,0,0,allocator.getHeight(), roadTopColor, roadBottomColor, Shader.TileMode.CLAMP));
		Path fillPath = new Path();
		fillPath.moveTo(p1.x, p1.y);
		fillPath.lineTo(p2.x, p2.y);
		fillPath.lineTo(p3.x, p3.y);
		fillPath.lineTo(p4.x, p4.y);
		fillPath.lineTo(p1.x, p1.y);
		bitLayer.getCanvas().drawPath(fillPath, paint);

//draw TPC
		paint.setShader(new LinearGradient(allocator.pickEdge(1,true), 0, allocator.pickEdge(1,false),0, tpcLeftColor, tpcRightColor, Shader.TileMode.MIRROR));
		// The TPC quad runs from edge 1 at the top to edge 0 at the bottom and is shaded
		// horizontally across its width.
		fillPath = new Path();
		fillPath.moveTo(allocator.pickEdge(1,true), 0);
		fillPath.lineTo(allocator.pickEdge(1,false), 0);
		fillPath.lineTo(allocator.pickEdge(0,false), allocator.getHeight());
		fillPath.lineTo(allocator.pickEdge(0,true), allocator.getHeight());
		bitLayer.getCanvas().drawPath(fillPath, paint);
//draw outline
		paint.setShader(null);
		paint.setColor( highwayBorderColor);
		// The p4-p3 border and the TPC line through the false edges are 10 pixels wide; the p1-p2
		// border and the line through the true edges are 5.
		paint.setStrokeWidth(10);
		bitLayer.getCanvas().drawLine(p4.x, p4.y, p3.x, p3.y, paint);
		bitLayer.getCanvas().drawLine(allocator.pickEdge(1,false), 0, allocator.pickEdge(0,false), allocator.getHeight(), paint);
		paint.setStrokeWidth(5);
		bitLayer.getCanvas().drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		bitLayer.getCanvas().drawLine(allocator.pickEdge(1,true), 0, allocator.pickEdge(0,true), allocator.getHeight(), paint);


		// draw horizontal grid lines
		if (gridStep > 0)
		{
			Paint gridPaint = new Paint();
			gridPaint.setColor(gridColor);
			applyStrokeStyle(gridPaint, 3f, Paint.Cap.BUTT, Paint.Join.MITER, 1f, new float[]{20, 20});

			// meterH is the distance shown across the window and pasEnPixel is the number of grid
			// steps in it; the pixel range divided by that count gives the spacing, e.g. alpha
			// 0.3, beta 0.7 and step 0.1 over 800 pixels give 10 steps and a line every 80 pixels.
			double meterH = Math.abs(allocator.getBeta()) + Math.abs(allocator.getAlpha());
			double pasEnPixel = meterH / gridStep;
			int fullRangeHight = allocator.getHighBound() - allocator.getLowBound();
			int yLimit;
			int pasBetweenLine = (int) Math.round(fullRangeHight / pasEnPixel);
			int target = allocator.computeTarget();

			//--lines above the position
			yLimit = allocator.getLowBound() + 10;
			int y =target;
			// Steps up from the target and stops 10 pixels short of the low bound; the spacing
			// check prevents an endless loop when the spacing rounds to 0.
			while (pasBetweenLine > 0 && y > yLimit)
			{
				y = y - pasBetweenLine;

				if (y > yLimit)
				{
					bitLayer.getCanvas().drawLine(0, y, allocator.getWidth(), y, gridPaint);
				}
			}
			//--lines below the position
			yLimit = allocator.getHighBound() - 10;
			// Then steps down from the target, stopping 10 pixels short of the high bound.
			y =allocator.computeTarget();
			while (pasBetweenLine > 0 && y < yLimit)
			{
				y = y + pasBetweenLine;

				if (y < yLimit)
				{
					bitLayer.getCanvas().drawLine(0, y, allocator.getWidth(), y, gridPaint);
				}
			}
		}
		//draw position
		paint = new Paint();
		if(typeface!=null)
		{
			paint.setTypeface(typeface);
		}
		paint.setColor( scrollMode ? positionScrollColor : positionColor);

		paint.setStrokeWidth(6);
		// The 6-pixel position line is centred 3 pixels above the target.
		int y = allocator.computeTarget()-3;

		bitLayer.getCanvas().drawLine(0 , y, allocator.getWidth(), y, paint);
//----------draw PK
		Rect bounds = new Rect();
		paint.setTextSize(textSize);
		
		// The top label is beta in thousandths, e.g. 0.7 gives "+700m"; its baseline sits at the
		// text height so it shows at the top-left.
		String text= "+"+(int)(allocator.getBeta()*1000)+"m";
		paint.getTextBounds(text, 0, text.length()-1, bounds);
		int height = bounds.height();
		int width = bounds.width();

		paint.setColor(Color.argb(80,255,255,255));
		paint.setColor(pkTextBackgroundColor);
		bitLayer.getCanvas().drawText(text, 5, height, paint);

		// The bottom label uses alpha the same way, e.g. 0.3 gives "-300m"; its baseline sits 5
		// pixels above the bottom.
		text= "-"+(int)(allocator.getAlpha()*1000)+"m";
		paint.getTextBounds(text, 0, text.length()-1, bounds);
		width = bounds.width();
		height=allocator.getHeight()-5;

		paint.setColor(Color.argb(80,255,255,255));
		paint.setColor(pkTextBackgroundColor);
		bitLayer.getCanvas().drawText(text, 5, height, paint);
	}
}
