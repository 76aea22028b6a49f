/*
 * Draws coloured horizontal bars for the markers listed under the current position's number,
 * limited to the PK window the WindowAllocator shows, and turns taps near those bars into a dialog
 * item list. Marker lists arrive with ACTION_BOUCLES_CPT, keyed by point number, and the position
 * arrives with ACTION_NEW_POSITION. Either event rebuilds selectedMarkers through
 * updateSelectedMarkers, and both draw and click handling read that list. The bar colour follows
 * the marker's seuil: 0 green, 1 orange, 2 red, anything else white.
 */
package app.torlania;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.layer.BitmapLayer;
import app.layer.Layer;
import app.mission.PkConverter;

import fr.evvolia.king.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SynopticLinkLayer extends Layer {
	
    /**
     * Replaced wholesale by each ACTION_BOUCLES_CPT event, and locked while one list is read in
     * updateSelectedMarkers.
     */
    private Map<Integer, List<BoucleDecoder.BoucleDef>> markersByPoint = new TreeMap<>();
    /**
     * Rebuilt on each position or marker-list event and kept sorted by BoucleDef's own ordering.
     */
    private final List<BoucleDecoder.BoucleDef> selectedMarkers = new ArrayList<>();
	private TorlaniaPosition position;
	private Drawable redDrawable,orangeDrawable,greenDrawable;
	private int redColor,orangeColor,greenColor;

	@Override
	protected void configure(Map<String, Object> config) {
		
		redColor = context.getResources().getColor(R.color.material_red);
		orangeColor = context.getResources().getColor(R.color.material_orange);
		greenColor = context.getResources().getColor(R.color.material_green);
		
		redDrawable = new ColorDrawable(redColor);
		orangeDrawable = new ColorDrawable(orangeColor);
		greenDrawable = new ColorDrawable(greenColor);
		
		// These alpha values only affect the dialog icons; draw uses the int colours.
		redDrawable.setAlpha(191);
		orangeDrawable.setAlpha(191);
		greenDrawable.setAlpha(191);
	}

	@Override
	public void rebuild() {
	
	}
	

	private Drawable drawableForType(int type) {
		Drawable d;
        switch(type) {
        case 0: d = greenDrawable; break;
        case 1: d = orangeDrawable; break;
        case 2: d = redDrawable; break;
        // An unknown seuil gets a new white drawable on each call instead of a shared one.
        default: d = new ColorDrawable(Color.WHITE); break;
        }
        return(d);
	}
	
	
	private int colorForType(int type) {
		int color = Color.WHITE;
        switch(type) {
        case 0: color = greenColor; break;
        case 1: color = orangeColor; break;
        case 2: color = redColor; break;
        }
        return(color);
	}
	   
    @Override
    public void handleEvent(String actionId, Map<String, Object> data) {
    	boolean needRepaint = false;
    	
    	if(actionId.equals("ACTION_NEW_POSITION")) {
    		this.position = (TorlaniaPosition) data.get("ACTION_PARAM_POSITION");
    		// A missing or invalid position empties the selection, so the next draw shows no links.
    		if(this.position == null || !this.position.isValid()) {
            	this.selectedMarkers.clear();
    		} else {
    			this.updateSelectedMarkers(position.getNumber(), (byte) position.getSens());
    		}
    		needRepaint = true;

    	}else if(actionId.equals("ACTION_BOUCLES_CPT")) { 
    		this.markersByPoint = (Map<Integer, List<BoucleDecoder.BoucleDef>>) data.get("ACTION_BOUCLES_CPT_PARAM_LIST");
            // The list is stored even before any position arrives; the selection is computed once
            // both are known.
            if(this.position == null) return;
            this.updateSelectedMarkers(position.getNumber(), (byte) position.getSens());
    		needRepaint = true;
    	}else if(actionId.equals("ACTION_ON_CLICK")) {
    		int clickX = (Integer) data.get("ACTION_ON_CLICK_PARAM_X");
            int clickY = (Integer) data.get("ACTION_ON_CLICK_PARAM_Y");
            WindowAllocator allocator = (WindowAllocator) this.sizeSource;
            // The tap side decides which markers qualify: right of the middle edge takes those
            // whose sens equals allocator.kind, and the left side takes the rest.
            boolean isRight = clickX > allocator.getMidEdge(0);
            List<BoucleDecoder.BoucleDef> possibleLinkedBornes = new ArrayList<>();
            
            for(BoucleDecoder.BoucleDef marker : this.selectedMarkers) {
                int slot = allocator.computeSlot(marker.getPk(), (byte) marker.getSens());
                // Only markers within a third of the layer width, measured vertically from the
                // tap, count; a 300 px wide layer gives a 100 px tolerance.
                if(Math.abs(clickY - slot) > this.sizeSource.getWidth()/3) continue;
                if(isRight ? marker.getSens() == allocator.kind : marker.getSens() != allocator.kind)
                    possibleLinkedBornes.add(marker);
            }
            
            int markerCount = possibleLinkedBornes.size();
            ItemList items = new ItemList(allocator.kind);
            BoucleDecoder.BoucleDef marker;
            for(int i = 0; i<markerCount; i++) {
                marker = possibleLinkedBornes.get(i);
                items.add(marker.getPk(), drawableForType(marker.getSeuil()), marker.getLabel(), "");
            }
            // Fired even when no marker is near, so the dialog list may be empty.
            this.fireEvent("ACTION_SHOW_SYN_DIALOG", "ACTION_SHOW_SYN_DIALOG_PARAM_DATA", items);
            needRepaint = false;
    	}
    	
    	if(needRepaint)
    		this.redraw();
    }
    
    private void updateSelectedMarkers(int pkNumber, byte sens) {
        WindowAllocator allocator = (WindowAllocator) this.sizeSource;
        this.selectedMarkers.clear();
        // Sens 0 leaves the selection empty, in line with the marker layer, which draws nothing
        // for sens 0.
        if(sens == 0) return;
        
        Integer[] startPk = allocator.getPrimaryRange();
        Integer[] endPk = allocator.getSecondaryRange();
        
        // Swapping ensures startPk is not after endPk, so the inclusive range test below works
        // whichever way the window runs.
        if(PkConverter.comparePk(startPk, endPk) > 0) {
            Integer[] t = startPk;
            startPk = endPk;
            endPk = t;
        }
        
        	
        if(!this.markersByPoint.containsKey(pkNumber)) return;
        List<BoucleDecoder.BoucleDef> markers;
        
        synchronized (this.markersByPoint) {
        	markers = this.markersByPoint.get(pkNumber);
		}
        for(BoucleDecoder.BoucleDef marker : markers) {
            if(PkConverter.comparePk(marker.getPk(), startPk) >= 0 && PkConverter.comparePk(marker.getPk(), endPk) <= 0) {
                this.selectedMarkers.add(marker);
                // The selection is re-sorted after each addition, so it stays ordered.
                Collections.sort(this.selectedMarkers);
            }
            // This early stop relies on each list being in ascending PK order.
            if(PkConverter.comparePk(marker.getPk(), endPk) > 0) break;
        }
    }
    @Override
    protected void draw(BitmapLayer bitmapLayer) {
        WindowAllocator allocator = (WindowAllocator) this.sizeSource;
        
        for(BoucleDecoder.BoucleDef marker : this.selectedMarkers) {
            float slot = allocator.computeSlot(marker.getPk(), (byte) marker.getSens());
            float start, end;
            // A bar for a marker whose sens matches allocator.kind runs from pickEdge(0, false) to
            // 4 px short of the estimated edge at its slot. Other bars start 4 px past pickEdge(0,
            // true) and end at estimateHigh.
            if(allocator.kind == (byte) marker.getSens()) {
                start = allocator.pickEdge(0, false);
                end = (float) allocator.estimateWithOffset((int) slot, 0, 0, -4);
            } else {
                start = allocator.pickEdge(0, true)+4;
                end = allocator.estimateHigh((int) slot, 0, 0);
            }
            Paint paint = new Paint();
            paint.setColor(this.colorForType(marker.getSeuil()));
            paint.setStrokeWidth(12f);
            // A 12 px stroke centred 6 px above the slot puts the bar's lower edge on the slot
            // line; for slot 200 it covers y 188 to 200.
            bitmapLayer.getCanvas().drawLine(start, slot-6f, end, slot-6f, paint);
        }
    }
}
