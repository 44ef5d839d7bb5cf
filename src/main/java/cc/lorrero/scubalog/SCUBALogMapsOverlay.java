/*
 * Holds the markers for one map overlay and shows a dialog with a marker's title and snippet when
 * it is tapped. addOverlayItem appends to the list and calls populate, which makes the base class
 * read the items back through size and createItem.
 */
package cc.lorrero.scubalog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

class SCUBALogMapsOverlay extends ItemizedOverlay<OverlayItem> {
	 
    private ArrayList<OverlayItem> overlayPoints = new ArrayList<OverlayItem>();
    private Context myContext = null;
 	
    /**
     * The context is kept so that onTap can build its dialog.
     */
    public SCUBALogMapsOverlay(Context context, Drawable defaultMarker) {
        super(defaultMarker);
        myContext = context;
	}

	public SCUBALogMapsOverlay(Drawable defaultMarker) {
	  super(defaultMarker);
	}
	
    public void addOverlayItem(OverlayItem overlay) {
    	overlayPoints.add(overlay);
    	// populate runs after every add so the base class re-reads the item count and items;
    	// without it a new marker would not be drawn.
    	this.populate();
    }
    
    @Override
    protected OverlayItem createItem(int i) {
      return overlayPoints.get(i);
    }

    @Override
    protected boolean onTap(int index) {
      // The tapped index is a position in overlayPoints, the same one createItem returns, so the
      // dialog shows that marker's title and snippet.
      OverlayItem item = overlayPoints.get(index);
      AlertDialog.Builder dialog = new AlertDialog.Builder(myContext);
      dialog.setTitle(item.getTitle());
	  dialog.setMessage(item.getSnippet());
	  dialog.show();
	  return true;
	}
    
    @Override
    public int size() {
    	return overlayPoints.size();
    }
                 
}
