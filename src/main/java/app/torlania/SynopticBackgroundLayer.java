/*
 * Covers the whole layer with a translucent dark grey whenever the latest position event has no
 * valid position, and draws nothing otherwise. handleEvent maps each position update to one of two
 * states, and setState redraws only on a change. draw sizes the rectangle from the WindowAllocator
 * size source.
 */
package app.torlania;

import android.graphics.Color;
import android.graphics.Paint;

import app.layer.BitmapLayer;
import app.layer.Layer;

import java.util.Map;

/*
 *  On affiche seulement si aucune PK n'est définie !
 */
public class SynopticBackgroundLayer extends Layer {
	
	/**
	 * Alpha 192 of 255 makes the shade about three quarters opaque.
	 */
	private final int shadeColor = Color.argb(192, 32, 32, 32);
	private final int unsetState;
	private final int shownState;
	private int currentState;
	
	public SynopticBackgroundLayer() {
		super();
		unsetState = -1;
		shownState = 0;
		// Starting unset means nothing is shaded until the first position event.
		currentState = unsetState;
	}

	@Override
	protected void configure(Map<String, Object> config) {
		
	}

	@Override
	public void rebuild() {
		
	}
	
	private void setState(int state) {
		// Skipping unchanged states avoids a repaint on every position update.
		if(state == this.currentState) return;
		this.currentState = state;
		this.redraw();
	}

	@Override
	public void handleEvent(String actionId, Map<String, Object> data) {
		if(actionId.equals("ACTION_NEW_POSITION")) {
			TorlaniaPosition position = (TorlaniaPosition) data.get("ACTION_PARAM_POSITION");
			setState(position != null && position.isValid() ? unsetState : shownState);
		}
	}
	
	@Override
	protected void draw(BitmapLayer bitmapLayer) {
		if(this.currentState == shownState) {
			WindowAllocator edgeSource = (WindowAllocator) this.sizeSource;
			Paint p = new Paint();
			p.setFlags(Paint.ANTI_ALIAS_FLAG);
			p.setColor(shadeColor);
			bitmapLayer.getCanvas().drawRect(0f, 0f, edgeSource.getWidth(), edgeSource.getHeight(), p);
		}
	}

}
