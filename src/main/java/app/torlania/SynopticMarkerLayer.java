/*
 * Draws a triangle for the current position when the TORLANIA_MARQUEUR_MA_POSITION setting is
 * non-zero, plus a numbered label for each whole PK value in the visible range. Position and
 * scroll mode arrive as events, and each one triggers a redraw. The setting is read in configure
 * and re-read by a registered config listener. rebuild takes colours, font and text size from
 * ThemeManager. Nothing is drawn without a valid position whose sens is non-zero.
 */
package app.torlania;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.layer.BitmapLayer;
import app.layer.Layer;
import app.mission.PkConverter;
import app.text.CommonUtils;

import framework.affichage.desktop.ThemeManager;

import java.util.Map;

public class SynopticMarkerLayer extends Layer {
	
	private float textSize = 24f;
	private Integer colorNormal, colorScroll;
	private Typeface font;
	private TorlaniaPosition position;
	private boolean scrollMode = false;
	private boolean showMyPosition = false;
	
	private String formatNumber(double number) {
        // Prints no decimals, so 12.0 becomes "12".
        return String.format("%1$01.0f", number);
    }
	
	@Override
	protected void configure(Map<String, Object> config) {
		ConfigStore.registerListener(context, new ConfigListener() {
			@Override
			public void onChanged(String key) {
				if(key.equals("TORLANIA_MARQUEUR_MA_POSITION"))
					refreshShowMyPosition();
			}
		});
		refreshShowMyPosition();
	}
	
	private void refreshShowMyPosition() {
		// Any non-zero value turns the marker on; a missing key defaults to 0, which means off.
		this.showMyPosition = ConfigStore.getInt("TORLANIA_MARQUEUR_MA_POSITION", 0) != 0;
	}
	
	@Override
	public void rebuild() {
		colorNormal = ThemeManager.getColor("color_position");
		colorScroll = ThemeManager.getColor("color_position_in_scroll_mode");
		ContextWrapper context = this.context;
		// Without a context the font and text size keep their previous values.
		if(context != null) {
			font = Typeface.createFromAsset(context.getAssets(), ThemeManager.getString("font_familly_default"));
			textSize = CommonUtils.dpToPx(this.context, ThemeManager.getInt("font_size_borne_text"));
		}
	}

	@Override
	public void handleEvent(String actionId, Map<String, Object> data) {
		if(actionId.equals("ACTION_NEW_POSITION")) {
			this.position = (TorlaniaPosition) data.get("ACTION_PARAM_POSITION");
		} else if(actionId.equals("ACTION_SCROLL_MODE")) {
			this.scrollMode = (Boolean) data.get("ACTION_SCROLL_MODE_PARAM_ACTIVATED");
		} else {
			return;
		}
		redraw();
	}
	
	@Override
	protected void onBufferCreated(BitmapLayer bitmap) {
		super.onBufferCreated(bitmap);
	}
	
	@Override
	protected void draw(BitmapLayer bitmapLayer) {
		
		if(this.position == null || !position.isValid() || this.position.getSens() == 0)
			return;
		
		WindowAllocator edgeSource = (WindowAllocator) this.sizeSource;
		
		if(this.showMyPosition && this.position.getKey() > 0) {
			Paint paint = new Paint();
			paint.setColor(scrollMode ? colorScroll : colorNormal);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			
			// The triangle points up, with its apex 38 px above its base, its base 36 px wide, and
			// its base 6 px above computeTarget.
			int axisSize = 20, margin = 6;
			int y = edgeSource.computeTarget() - margin;
			int leftEdge = edgeSource.pickEdge(0, true);
			int rightEdge = edgeSource.pickEdge(0, false);
			int innerLow = edgeSource.estimateLow(y, 1, 2);
			// Five candidate x positions are built. Slots 0 and 4 are the estimated high and low
			// edges at y. Slot 1 is the midpoint of the left edge and slot 0, slot 2 is the
			// midpoint of the right edge and innerLow, and slot 3 is the midpoint of slot 4 and
			// innerLow. For example, a left edge at 0 and slot 0 at 100 give slot 1 at 50.
			int[] mEdges = new int[5];
			mEdges[4] = edgeSource.estimateLow(y, 0, 0);
			mEdges[0] = edgeSource.estimateHigh(y, 0, 0);
			mEdges[1] = (leftEdge+mEdges[0])/2;
			mEdges[2] = (rightEdge+innerLow)/2;
			mEdges[3] = (mEdges[4]+innerLow)/2;
			int x = -1;
			
			// Inverted positions, or a sens other than 1 or 2, leave x at -1, so no triangle is
			// drawn.
			if(this.position.getSens() == 1 && !this.position.isInverted()) {
				if(this.position.getKey() == 1) {
					switch(this.position.getEnd()) {
					case 0: x = mEdges[4]; break;
					case 1: x = mEdges[3]; break;
					case 2: x = mEdges[2]; break;
					}
					
				} else {
					x = this.position.getEnd() != 0 ? mEdges[1] : mEdges[0];
				}
			} else if(this.position.getSens() == 2 && !this.position.isInverted()) {
				if(this.position.getKey() == 1) {
					x = this.position.getEnd() != 0 ? mEdges[1] : mEdges[0];
				} else {
					switch(this.position.getEnd()) {
					case 0: x = mEdges[4]; break;
					case 1: x = mEdges[3]; break;
					case 2: x = mEdges[2]; break;
					}
				}
			}
			
			if(x != -1) {
				Path p = new Path();
				p.setFillType(Path.FillType.EVEN_ODD);
				p.moveTo(x-axisSize+2, y);
				p.lineTo(x, y-2*axisSize+2);
				p.lineTo(x+axisSize-2, y);
				p.close();
				bitmapLayer.getCanvas().drawPath(p, paint);
			}
		}
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTextSize(this.textSize);
		
		Rect charBounds = new Rect();
		// The height of "1" serves as the line height for every label box.
		paint.getTextBounds("1", 0, 1, charBounds);
		
		
		Integer[] startRange = edgeSource.getPrimaryRange();
		Integer[] endRange = edgeSource.getSecondaryRange();
		
		if(startRange == null || endRange == null) return;
		
		paint.setTypeface(this.font);
		
		if(PkConverter.comparePk(startRange, endRange) > 0) {
			Integer[] t = startRange;
			startRange = endRange;
			endRange = t;
		}

		startRange[0] += 1;
        // Labels start at the first whole value after the lower bound, so a range from 12 to 15
        // labels 13, 14 and 15.
        for(int i = startRange[0]; i<=endRange[0]; i++) {
            int slot = edgeSource.computeSlot(new Integer[]{i, 0}, edgeSource.kind);
            String str = this.formatNumber(i);

            int texWidth = (int) paint.measureText(str);
	        int x = edgeSource.getMidEdge(1), y = slot, k = 3, padding = 14;
            int cY = y-charBounds.height()-padding;
            float radius = 8;
            
            paint.setColor(Color.RED);
            // With a text height of 20 and a slot at 400, cY is 366. The red rounded header spans
            // 346 to 376 and overlaps the white box, which spans 366 to 400, by 10 px. The text
            // baseline sits at 391.
            bitmapLayer.getCanvas().drawRoundRect(new RectF(x-k-texWidth/2, cY-charBounds.height(), x-texWidth/2+texWidth+k, cY+10), radius, radius, paint);
            paint.setColor(Color.WHITE);
            bitmapLayer.getCanvas().drawRoundRect(new RectF(x-k-texWidth/2, cY, x-texWidth/2+texWidth+k, y), 0f, 0f, paint);
            paint.setColor(Color.BLACK);
            bitmapLayer.getCanvas().drawText(str, edgeSource.getMidEdge(1)-texWidth/2, y-9, paint);
        }
	}
}
