package daldetor;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.Graph.FredGenericGraph;
import com.telnodor.sailfreegps.R;

/**
 * Holds the views of one waypoint row (R.layout.waypoint_list_item), used by the waypoint list
 * and by the import list. The text fields are FredGenericGraph views, like the route rows.
 */
public class DaldeTorViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public FredGenericGraph nameView;
    public ImageView icon;
    /**
     * The import list always hides this icon.
     */
    public ImageView selectedIcon;
    public FredGenericGraph latitudeView;
    public FredGenericGraph longitudeView;
    public FredGenericGraph distanceView;
    public CheckBox checkBox;
    public View dividerBottom;

    /**
     * Every id below must be present in the row layout. A missing one is null, and the alignment
     * calls below would throw.
     */
    public DaldeTorViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        nameView = rootView.findViewById(R.id.waypointItemName);
        icon = rootView.findViewById(R.id.waypointItemIcon);
        selectedIcon = rootView.findViewById(R.id.waypointItemIconSelected);
        latitudeView = rootView.findViewById(R.id.waypointItemLatitude);
        longitudeView = rootView.findViewById(R.id.waypointItemLongitude);
        distanceView = rootView.findViewById(R.id.waypointItemDistance);
        checkBox = rootView.findViewById(R.id.waypointItemCheckBox);
        dividerBottom = rootView.findViewById(R.id.waypointItemDividerBottom);

        // Name and distance sit in the left column and are left-aligned; the coordinates sit in
        // the right column and are right-aligned, so the numbers line up at the row's end.
        nameView.setDefaultAlign(Paint.Align.LEFT);
        distanceView.setDefaultAlign(Paint.Align.LEFT);
        latitudeView.setDefaultAlign(Paint.Align.RIGHT);
        longitudeView.setDefaultAlign(Paint.Align.RIGHT);
    }
}
