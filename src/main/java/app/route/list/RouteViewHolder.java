/*
 * Holds the views of one route row, looking each up by id once when the row is inflated so
 * RouteListAdapter can fill them on every bind. The constructor also sets text alignment: the
 * route name to the left, and the length and distance to the right.
 */
package app.route.list;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.Graph.FredGenericGraph;
import com.telnodor.sailfreegps.R;

public class RouteViewHolder extends RecyclerView.ViewHolder {
    public View rowView;
    public FredGenericGraph routeNameText;
    public FredGenericGraph routeFirstLastText;
    public ImageView iconView;
    public ImageView selectedIconView;
    public FredGenericGraph lengthText;
    public CheckBox checkBox;
    public FredGenericGraph distanceText;
    public View dividerView;

    public RouteViewHolder(View rowView) {
        super(rowView);
        this.rowView = rowView;
        routeNameText = rowView.findViewById(R.id.routeImportName);
        routeFirstLastText = rowView.findViewById(R.id.routeItemFirstLast);
        iconView = rowView.findViewById(R.id.routeItemIcon);
        selectedIconView = rowView.findViewById(R.id.routeItemIconSelected);
        checkBox = rowView.findViewById(R.id.routeItemCheckBox);
        this.lengthText = rowView.findViewById(R.id.routeItemlength);
        this.distanceText = rowView.findViewById(R.id.routeItemDistance);
        dividerView = rowView.findViewById(R.id.routeImportDividerBottom);

        routeNameText.setDefaultAlign(Paint.Align.LEFT);
        // The name and first...last texts get "W" as their padding string; the length and distance
        // texts do not.
        routeNameText.setPaddingString("W");
        routeFirstLastText.setPaddingString("W");
        lengthText.setDefaultAlign(Paint.Align.RIGHT);
        distanceText.setDefaultAlign(Paint.Align.RIGHT);
    }
}
