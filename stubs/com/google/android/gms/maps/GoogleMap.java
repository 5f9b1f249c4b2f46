// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps): the real map needs the Play
// services maps module and renderer, which can't be had under Robolectric, so no map runs here.
// This one draws nothing: it keeps what the app adds, its camera, map type, style and listeners,
// so that the app's map code runs and its results can be read. Nothing moves by itself: the host
// side at the end (clickMarker, the drag methods, longClickMap, moveCameraByGesture,
// finishCameraMove, closeInfoWindow) does what a user would, and calls the app's listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * No main-thread check here; the SDK's map throws when called from another thread.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * Fixed limits; the SDK's zoom range varies with map type and location.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map centre the marker and open its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Gives the view of a marker's info window: the whole window, or else only its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MapStyleOptions mapStyle;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;

    /** A map shown in mapView, whose size and density the camera and projection use. */
    public GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, line, polygon, circle and tile overlay. */
    public final void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** A snapshot: it does not follow later camera moves. */
    public final Projection getProjection() {
        return new Projection(camera, mapView.getWidth(), mapView.getHeight(), density());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.apply(camera, mapView.getWidth(), mapView.getHeight(), density());
        // Unlike the SDK, a programmatic move here calls no camera listeners; only
        // moveCameraByGesture and finishCameraMove do.
        camera = CameraPosition.fromLatLngZoom(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Applies the style when its JSON parses (an array of styles) or when it is null (no style). */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // No permission check; the SDK throws SecurityException without a location permission.
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    // ---- Host side: what the map holds, and what a user does on it ----

    /** The markers on the map, in the order added (live: Marker.remove takes one out). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The lines on the map, in the order added (live: Polyline.remove takes one out). */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    /** The tile overlays on the map, in the order added (live: TileOverlay.remove takes one out). */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    /** The style last applied, or null. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return markers.contains(infoWindowMarker) ? infoWindowMarker : null;
    }

    /** The view the info window adapter gave for the open info window, or null. */
    public View getInfoWindowView() {
        return getInfoWindowMarker() != null ? infoWindowView : null;
    }

    /**
     * The map's side of Marker.showInfoWindow: closes another open info window, then opens (or
     * refreshes) this marker's, asking the info window adapter for its view.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        Marker open = getInfoWindowMarker();
        if (open != null && open != marker) {
            closeInfoWindow();
        }
        infoWindowMarker = marker;
        infoWindowView = null;
        if (infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) {
                // When this is null too, the SDK shows its default window; here the view stays
                // null.
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    /** Closes the open info window, as a tap on the map does, and tells the close listener. */
    public void closeInfoWindow() {
        Marker open = getInfoWindowMarker();
        infoWindowMarker = null;
        infoWindowView = null;
        if (open != null && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(open);
        }
    }

    /**
     * A tap on a marker: the click listener first; unless it returns true, the camera centres on the
     * marker and its info window opens.
     */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        camera = CameraPosition.fromLatLngZoom(marker.getPosition(), camera.zoom);
        marker.showInfoWindow();
    }

    /** A long press that picks up a draggable marker on the map; other markers don't move. */
    public void startMarkerDrag(Marker marker) {
        if (canDrag(marker) && onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
    }

    /** Moves a dragged marker to position. */
    public void dragMarker(Marker marker, LatLng position) {
        if (canDrag(marker)) {
            marker.setPosition(position);
            if (onMarkerDragListener != null) {
                onMarkerDragListener.onMarkerDrag(marker);
            }
        }
    }

    /** Drops a dragged marker where it is. */
    public void endMarkerDrag(Marker marker) {
        if (canDrag(marker) && onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    private boolean canDrag(Marker marker) {
        return marker.isDraggable() && markers.contains(marker);
    }

    public void longClickMap(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** A pan or pinch: moves the camera and tells the move listener. */
    public void moveCameraByGesture(CameraUpdate update) {
        moveCamera(update);
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** The camera has come to rest: tells the idle listener. */
    public void finishCameraMove() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }
}
