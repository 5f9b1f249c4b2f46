package app.attributes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

import app.ads.CoordinateFormatter;
import app.model.AppSettings;
import app.model.Waypoint;

/**
 * Info window of the map page's markers: the name of the waypoint in the marker's tag and the
 * marker's position in the chosen coordinate format; the anchor (type 5) adds its alarm radius.
 * The text is built on each call, so a marker shown again while dragged tells where it is.
 */
public class AnchorSettings implements GoogleMap.InfoWindowAdapter {

    private final Context context;

    public AnchorSettings(Context context) {
        this.context = context;
    }

    /**
     * Null keeps the map's own window frame around getInfoContents.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Markers without a Waypoint tag return null, which leaves the map its default contents.
        if (!(marker.getTag() instanceof Waypoint)) {
            return null;
        }
        Waypoint waypoint = (Waypoint) marker.getTag();
        AppSettings settings = AppSettings.getInstance(context);
        CoordinateFormatter formatter = CoordinateFormatter.getInstance();
        // Reads the marker's position, not the waypoint's, so a dragged marker shows where it now
        // stands.
        String text = waypoint.getName()
                + "\n" + formatter.formatLatitude(marker.getPosition().latitude, settings.getCoordinateFormat())
                + "\n" + formatter.formatLongitude(marker.getPosition().longitude, settings.getCoordinateFormat());
        // Only the anchor adds its radius, a whole number of metres such as "30m".
        if (waypoint.getType() == 5) {
            text = text + "\n" + String.format(Locale.US, "%dm", settings.getAnchorRadius());
        }
        // The map draws the window white, whatever the app's day or night theme.
        TextView view = new TextView(context);
        // Black text stays readable on the map's white window in either theme.
        view.setTextColor(Color.BLACK);
        view.setText(text);
        return view;
    }
}
