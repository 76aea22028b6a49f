/*
 * Paints the road background on every redraw. It draws a trapezoid with a vertical gradient, with
 * a wider shoulder trapezoid behind it when the allocator hasFraction, then a middle band with a
 * horizontal gradient, edge lines, one dashed lane line and an optional horizontal grid. It ends
 * with the position line and the +beta and -alpha metre labels. configure reads the grid settings
 * from ConfigStore and listens for changes to the grid size; rebuild loads colours, font and text
 * size from ThemeManager. draw unboxes the Integer colour fields, so rebuild must have run before
 * it.
 */
package app.torlania;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.config3.ConfigStore;
import app.config3.ConfigListener;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.text.CommonUtils;
import framework.affichage.desktop.ThemeManager;

import java.util.Map;

/**
 * Couche de tracé de la route / chaussée. Les chaussées sont tracées avec un effet de dégradé,
 * une bande d'arrêt d'urgence (bau) est tracée en plus quand l'échelle en comporte une.
 */
public class RoadBackgroundLayer extends Layer {

    // Couleurs de la chaussée
    private Integer colorRoadLow;
    private Integer colorRoadHigh;
    private Integer colorRoadLowBau;
    private Integer colorRoadHighBau;
    // Couleurs de la position topcar
    private Integer colorPosition;
    private Integer colorPositionScroll;
    private Integer colorTpcRight;
    private Integer colorTpcLeft;
    // Bordures autoroute
    private Integer colorBorderMotorway;
    private Integer colorLegendBg;
    private Integer colorGrid;
    private Typeface typeface;
    private boolean scrollMode = false;
    private float textSize = 30;
    private boolean showGrid;
    /**
     * The configured value is divided by 1000: 500 gives 0.5, and a value of 0 or below disables
     * the grid in draw.
     */
    private double gridStep = -1;    // Pas du quadrillage, -1 si pas de quadrillage

    // =====================================================================================================
    // Callbacks de rafraichissement
    // =====================================================================================================
    @Override
    protected void configure(Map<String, Object> parameters) {
        ConfigStore.registerListener(context, new ConfigListener() {
            @Override
            public void onChanged(final String code) {
                if (code.equals("torlania_taille_quadrillage")) {
                    // Only the grid size is watched; the lane-line flag is read once below and
                    // keeps its value until configure runs again.
                    gridStep = ConfigStore.getInt("torlania_taille_quadrillage", 0) / 1000d;
                    redraw();
                }
            }
        });
        gridStep = ConfigStore.getInt("torlania_taille_quadrillage", 0) / 1000d;
        showGrid = ConfigStore.getBoolean("torlania_trace_chaussee", true);
    }

    @Override
    public void rebuild() {
        colorRoadLow = ThemeManager.getColor("color_chaussee_bas");
        colorRoadHigh = ThemeManager.getColor("color_chaussee_haut");
        colorRoadLowBau = ThemeManager.getColor("color_chaussee_bas_bau");
        colorRoadHighBau = ThemeManager.getColor("color_chaussee_haut_bau");
        colorPosition = ThemeManager.getColor("color_position");
        colorPositionScroll = ThemeManager.getColor("color_position_in_scroll_mode");
        colorTpcRight = ThemeManager.getColor("color_tpc_right");
        colorTpcLeft = ThemeManager.getColor("color_tpc_left");
        colorBorderMotorway = ThemeManager.getColor("color_bord_autoroute");
        colorLegendBg = ThemeManager.getColor("color_fond_texte_legende_pk");
        colorGrid = ThemeManager.getColor("color_torlania_quadrillage");
        // Without a context no typeface is set and the text keeps its default size of 30.
        if (context != null) {
            typeface = Typeface.createFromAsset(context.getAssets(), ThemeManager.getString("font_familly_default"));
            textSize = CommonUtils.dpToPx(context, ThemeManager.getInt("font_size_legend_text"));
        }

    }
    @Override
    public void handleEvent(String event, Map<String, Object> parameters) {
        // Position updates need no action here; only the scroll mode changes what this layer
        // draws.
        if (event.equals("ACTION_NEW_POSITION")) {
        } else if (event.equals("ACTION_SCROLL_MODE")) {
            // Unboxing the flag throws if the parameter is missing from the map.
            scrollMode = (boolean) parameters.get("ACTION_SCROLL_MODE_PARAM_ACTIVATED");
            redraw();
        }
    }

    @Override
    protected void draw(BitmapLayer buffer) {
        WindowAllocator alloc = (WindowAllocator) sizeSource;
        // Corners of the road trapezoid: u and v lie on the high edge at the top and bottom, w and
        // x on the low edge at the bottom and top.
        Point pu = new Point(alloc.estimateHigh(0,0,0), 0);
        Point pv = new Point(alloc.estimateHigh(alloc.getHeight(), 0, 0), alloc.getHeight());
        Point pw = new Point(alloc.estimateLow(alloc.getHeight(), 0,0), alloc.getHeight());
        Point px = new Point(alloc.estimateLow(0,0,0),0);
        Point pu2 = null, pv2 = null, pw2 = null, px2 = null;
        // The shoulder corners use -1 instead of 0 as the second allocator argument.
        if (alloc.hasFraction()) {
            pu2 = new Point(alloc.estimateHigh(0, -1, 0), 0);
            pv2 = new Point(alloc.estimateHigh(alloc.getHeight(), -1, 0), alloc.getHeight());
            pw2 = new Point(alloc.estimateLow(alloc.getHeight(), -1, 0), alloc.getHeight());
            px2 = new Point(alloc.estimateLow(0, -1, 0), 0);
        }

        // Traçage des bords de chaussée, on trace 2 trapèzes joints par le dessous
        Paint mPaintRoad = new Paint();
        mPaintRoad.setFlags(Paint.ANTI_ALIAS_FLAG);
        if (alloc.hasFraction()) {
            // Vertical gradient from the high colour at the top to the low colour at the bottom,
            // clamped beyond the layer height.
            mPaintRoad.setShader(new LinearGradient(0, 0, 0, alloc.getHeight(), colorRoadHighBau, colorRoadLowBau, Shader.TileMode.CLAMP));
            Path roadPathBau = new Path();
            // The shoulder path takes x from the shoulder corners and y from the road corners,
            // which are the same 0 and height values.
            roadPathBau.moveTo(pu2.x, pu.y);
            roadPathBau.lineTo(pv2.x, pv.y);
            roadPathBau.lineTo(pw2.x, pw.y);
            roadPathBau.lineTo(px2.x, px.y);
            roadPathBau.lineTo(pu2.x, pu.y);
            buffer.getCanvas().drawPath(roadPathBau, mPaintRoad);
        }
        mPaintRoad.setShader(new LinearGradient(0, 0, 0, alloc.getHeight(), colorRoadHigh, colorRoadLow, Shader.TileMode.CLAMP));
        Path roadPath = new Path();
        roadPath.moveTo(pu.x, pu.y);
        roadPath.lineTo(pv.x, pv.y);
        roadPath.lineTo(pw.x, pw.y);
        roadPath.lineTo(px.x, px.y);
        roadPath.lineTo(pu.x, pu.y);
        buffer.getCanvas().drawPath(roadPath, mPaintRoad);

        // Horizontal gradient between the two pickEdge(1, …) positions, mirrored outside them.
        mPaintRoad.setShader(new LinearGradient(alloc.pickEdge(1, true), 0, alloc.pickEdge(1, false), 0, colorTpcLeft, colorTpcRight, Shader.TileMode.MIRROR));
        Path wayPath = new Path();
        wayPath.moveTo(alloc.pickEdge(1, true), 0);
        wayPath.lineTo(alloc.pickEdge(1, false), 0);
        wayPath.lineTo(alloc.pickEdge(0, false), alloc.getHeight());
        wayPath.lineTo(alloc.pickEdge(0, true), alloc.getHeight());
        buffer.getCanvas().drawPath(wayPath, mPaintRoad);

        // With a shoulder the road edges become white 5 px dashes (100 on, 15 off) and the
        // shoulder edges take the border colour. Without one, penChaussee is the same object as
        // mPaintRoad, so the shader, colour and width changes below apply to it too.
        Paint penChaussee;
        if (alloc.hasFraction()) {
            penChaussee = new Paint();
            penChaussee.setFlags(Paint.ANTI_ALIAS_FLAG);
            penChaussee.setColor(Color.WHITE);
            Layer.applyStrokeStyle(penChaussee, 5, Paint.Cap.BUTT, Paint.Join.MITER, 1, new float[] {100,15});
        } else penChaussee = mPaintRoad;
        mPaintRoad.setShader(null);
        mPaintRoad.setColor(colorBorderMotorway);
        Layer.applyFillStyle(mPaintRoad, 10);
        // The pickEdge(…, false) side and its neighbouring edges are drawn 10 px wide; after the
        // width changes to 5, the pickEdge(…, true) side is drawn.
        buffer.getCanvas().drawLine(alloc.pickEdge(1, false), 0, alloc.pickEdge(0, false), alloc.getHeight(), mPaintRoad);
        buffer.getCanvas().drawLine(px.x, px.y, pw.x, pw.y, penChaussee);
        if (alloc.hasFraction()) buffer.getCanvas().drawLine(px2.x, px2.y, pw2.x, pw2.y, mPaintRoad);
        Layer.applyFillStyle(mPaintRoad, 5);
        buffer.getCanvas().drawLine(alloc.pickEdge(1, true), 0, alloc.pickEdge(0, true), alloc.getHeight(), mPaintRoad);
        buffer.getCanvas().drawLine(pu.x, pu.y, pv.x, pv.y, penChaussee);
        if (alloc.hasFraction()) buffer.getCanvas().drawLine(pu2.x, pu2.y, pv2.x, pv2.y, mPaintRoad);

        if (showGrid) {
            mPaintRoad.setColor(Color.WHITE);
            Layer.applyStrokeStyle(mPaintRoad, 6, Paint.Cap.BUTT, Paint.Join.MITER, 1, new float[]{60, 15});
            // The loop runs once, with i = 1, drawing one dashed white line through the
            // allocator's estimateLow(…, 1, 2) positions.
            for (int i = 1; i < 2; i++) {
                buffer.getCanvas().drawLine(alloc.estimateLow(0, i, 2), 0, alloc.estimateLow(alloc.getHeight(), i, 2), alloc.getHeight(), mPaintRoad);
            }
        }

        if (gridStep > 0) {
            Paint gridPaint = new Paint();
            gridPaint.setColor(colorGrid);
            Layer.applyStrokeStyle(gridPaint, 3, Paint.Cap.BUTT, Paint.Join.MITER, 1, new float[]{20,20});
            // Worked example: alpha -0.3 and beta 0.5 give gX 0.8; with gridStep 0.1 that is 8
            // intervals, and bounds 100 and 900 give largY 800 and a step of 100 px.
            double gX = Math.abs(alloc.getBeta()) + Math.abs(alloc.getAlpha());
            double gYRef = gX / gridStep; // nombre de points au total
            double largY = alloc.getHighBound() - alloc.getLowBound();
            int step = (int) Math.round(largY / gYRef);

            // Un pas nul ou négatif ne ferait jamais sortir des boucles
            if (step > 0) {
                int y0 = alloc.computeTarget();
                int lim = alloc.getLowBound()+10;
                // Each bound is tested after stepping, so no grid line is drawn on the target line
                // itself or within 10 px of either bound.
                while (y0 > lim) {
                    y0 -= step;
                    if (y0 > lim) buffer.getCanvas().drawLine(0, y0, alloc.getWidth(), y0, gridPaint);
                }

                y0 = alloc.computeTarget();
                lim = alloc.getHighBound()-10;
                while (y0 < lim) {
                    y0 += step;
                    if (y0 < lim) buffer.getCanvas().drawLine(0, y0, alloc.getWidth(), y0, gridPaint);
                }
            }
        }
        // Tracé de la position TOPCAR

        Paint p = new Paint();
        if (typeface != null) p.setTypeface(typeface);
        p.setColor(scrollMode ? colorPositionScroll : colorPosition);
        p.setStrokeWidth(6);
        // A 6 px stroke centred 3 px above the target spans the 6 px just above it.
        int y0 = alloc.computeTarget()-3;
        buffer.getCanvas().drawLine(0, y0, alloc.getWidth(), y0, p);
        Rect textRect = new Rect();
        p.setTextSize(textSize);
        // beta is scaled by 1000 and truncated: 0.25 gives "+250m".
        String textFormat = "+" + (int) (alloc.beta * 1000) + "m";
        p.getTextBounds(textFormat, 0, textFormat.length()-1, textRect);
        int tx = textRect.height();
        int ty = textRect.width();
        p.setColor(Color.argb(80, 255, 255, 255));
        p.setColor(colorLegendBg);
        // The baseline sits at the measured text height, so the label touches the top of the layer
        // at x = 5.
        buffer.getCanvas().drawText(textFormat, 5, tx, p);

        textFormat = "-" + (int) (alloc.alpha * 1000) + "m";
        p.getTextBounds(textFormat, 0, textFormat.length()-1, textRect);
        ty = textRect.width();
        // The lower label uses a baseline 5 px above the layer's bottom edge.
        tx = alloc.getHeight()-5;
        p.setColor(Color.argb(80, 255, 255, 255));
        p.setColor(colorLegendBg);
        buffer.getCanvas().drawText(textFormat, 5, tx, p);
    }
}
