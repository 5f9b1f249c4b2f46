/*
 * Feeds route rows to a RecyclerView. reloadRoutes fills the shared routes list from a filtered
 * database search and sorts it with RouteComparator. bindRouteItem draws each row's name,
 * selection icon, distance and heading to the first waypoint, length and first...last waypoint
 * names. Tapping a row opens a themed popup menu handled by RouteItemMenuListener, and each row's
 * checkbox adds or removes the route id in checkedRoutes while showing or hiding the share and
 * delete buttons. parentView must be set by onCreateViewHolder before binding or menus use it.
 */
package app.route.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.RouteManagement.RouteListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Route;
import app.model.Waypoint;

/**
 * Adapter over a raw list of Route objects kept in RouteComparator order. Its checkboxes also
 * drive the share and delete buttons through the set of checked route ids in checkedRoutes.
 */
public class RouteListAdapter extends RecyclerView.Adapter<RouteViewHolder> {
    private final ArrayList routes;
    private final Context context;
    /**
     * Remaining route capacity, computed as maxRoutes minus the routes stored when the adapter was
     * built. For example, a limit of 20 with 5 stored gives 15. Deleting a route increments it.
     */
    public int freeSlots;
    /**
     * bindRouteItem reuses this object for each row's first waypoint. The comparator writes to
     * targetLocation, a separate object, so sorting and binding do not overwrite each other's
     * coordinates.
     */
    private final Location scratchLocation = new Location("");
    private final Location targetLocation = new Location("");
    private final NavigationManager routeManager;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private RouteListActivity activity;
    private final AppSettings settings;
    private String filter;
    private RouteDatabase database;
    /**
     * Read from a resource and passed as the third argument of setPaddedText for route names.
     */
    private int nameMaxLength;
    private RouteComparator comparator = new RouteComparator();
    private ViewGroup parentView;

    public RouteListAdapter(ArrayList routes, Context context, String filter, ImageButton shareButton,
                            ImageButton deleteButton, RouteListActivity activity) {
        this.routes = routes;
        this.context = context;
        this.filter = filter;
        this.shareButton = shareButton;
        this.deleteButton = deleteButton;
        this.activity = activity;

        routeManager = NavigationManager.getInstance(context);
        settings = AppSettings.getInstance(context);

        database = RouteDatabase.getInstance(context);
        nameMaxLength = context.getResources().getInteger(R.integer.waypointEditNameMaxLength);
        database.openDatabase();
        freeSlots = routeManager.maxRoutes - database.countRoutes();
        database.closeDatabase();
    }

    /**
     * These static accessors let the listener classes in this package reach the adapter's private
     * fields.
     */
    static RouteListActivity getActivity(RouteListAdapter adapter) {
        return adapter.activity;
    }

    static ImageButton getDeleteButton(RouteListAdapter adapter) {
        return adapter.deleteButton;
    }

    static NavigationManager getRouteManager(RouteListAdapter adapter) {
        return adapter.routeManager;
    }

    static Location getTargetLocation(RouteListAdapter adapter) {
        return adapter.targetLocation;
    }

    static ArrayList getRoutes(RouteListAdapter adapter) {
        return adapter.routes;
    }

    static ImageButton getShareButton(RouteListAdapter adapter) {
        return adapter.shareButton;
    }

    private void applyThemeColors(RouteViewHolder viewHolder) {
        // The first state spec, with negated state_checked, matches unchecked boxes and gets the
        // distance color. Checked boxes get the info color, which the divider also uses.
        ColorStateList states = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        settings.getDistanceColor(), settings.getInfoColor()
                }
        );
        viewHolder.checkBox.setButtonTintList(states);
        viewHolder.dividerView.setBackgroundColor(settings.getInfoColor());
    }

    public void reloadRoutes() {
        RouteDatabase database = RouteDatabase.getInstance(context);
        database.openDatabase();
        // The list is cleared before the query runs, so a null cursor leaves it empty rather than
        // stale.
        routes.clear();
        Cursor cursor = database.searchRoutes(filter);
        if (cursor == null) {
            database.closeDatabase();
            return;
        }
        // Rows are read from the cursor's current position onward, with no moveToFirst call, and
        // each row is loaded into a fresh Route.
        while (!cursor.isAfterLast()) {
            Route route = new Route();
            database.loadRoute(cursor, route);
            routes.add(route);
            cursor.moveToNext();
        }
        cursor.close();
        database.closeDatabase();
        // The sort uses sortRoutesByName, navigating and the current position as they are at
        // reload time.
        Collections.sort(routes, comparator);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public void bindRouteItem(RouteViewHolder holder, final int position) {
        // These are the defaults for when waypoints are not loaded. firstName stays "???" unless
        // navigating is set and the first waypoint loads, and lastName stays empty unless the last
        // waypoint loads.
        String firstName = "???";
        String lastName = "";
        final Route route = (Route) routes.get(position);
        holder.routeNameText.setPaddedText(route.getName(), route.getName(), nameMaxLength);
        holder.iconView.setVisibility(View.GONE);
        if (route.isSelected()) {
            holder.selectedIconView.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.location_route_selected));
            holder.selectedIconView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIconView.setVisibility(View.GONE);
        }
        if (routeManager.navigating) {
            if (route.getWaypointIds().size() > 0) {
                try {
                    Waypoint firstWaypoint = routeManager.loadWaypoint((Long) route.getWaypointIds().get(0));
                    scratchLocation.setLatitude(firstWaypoint.getLatLng().latitude);
                    scratchLocation.setLongitude(firstWaypoint.getLatLng().longitude);
                    // bearingTo yields -180 to 180 degrees; adding 360 and taking the remainder
                    // maps that into 0 to 360. For example, -90.5 becomes 269.5 and then 269 after
                    // the int cast, and 45 stays 45.
                    int heading = (int) ((routeManager.currentPosition.location.bearingTo(scratchLocation) + 360) % 360);
                    holder.distanceText.setTexts(
                            settings.formatDistanceWithUnit(routeManager.currentPosition.location.distanceTo(scratchLocation)) +
                                    "  /  " + heading + " °",
                            "0.000 " + settings.getDistanceLabel() + "  /  999 °"
                    );
                    firstName = firstWaypoint.getName();
                } catch (Exception exception) {
                }
            } else {
                // With no waypoints there is nothing to measure to, so the empty-route text takes
                // the place of distance and heading.
                holder.distanceText.setTexts(parentView.getResources().getString(R.string.route_emptyRoute),
                        parentView.getResources().getString(R.string.route_emptyRoute));
            }
        } else {
            holder.distanceText.setTexts(
                    parentView.getResources().getString(R.string.waypointItem_positionNotAvailable),
                    parentView.getResources().getString(R.string.waypointItem_positionNotAvailable)
            );
        }
        // Length is computed whether or not navigating is set. The last waypoint's name is only
        // looked up when the route has at least two waypoints.
        float length = route.computeDistance(0, true, context);
        if (route.getWaypointIds().size() >= 2) {
            try {
                Waypoint lastWaypoint =
                        routeManager.loadWaypoint((Long) route.getWaypointIds().get(route.getWaypointIds().size() - 1));
                lastName = lastWaypoint.getName();
            } catch (Exception exception) {
            }
        }
        holder.lengthText.setText(settings.formatDistanceWithUnit(length));
        if (route.getWaypointIds().size() > 1) {
            // For waypoints named Start and End this gives Start...End. A one-waypoint route shows
            // only the first name, and a failed last lookup gives Start... with nothing after it.
            firstName += "..." + lastName;
        }
        holder.routeFirstLastText.setTexts(firstName, firstName);
        // The listener captures this bind's position and route. Each rebind of the holder replaces
        // it with a new listener.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu(v, position, route);
            }
        });
        // The old listener is removed before setChecked. Otherwise restoring a recycled row's
        // state would fire the previous row's listener and change checkedRoutes.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (routeManager.checkedRoutes.contains(route.getId())) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The id is read from the list when the box changes, using the position captured
                // at bind time.
                Long routeId = ((Route) routes.get(position)).getId();
                if (isChecked) {
                    routeManager.checkedRoutes.add(routeId);
                    // Any check shows both buttons. They are hidden again only when removing an id
                    // leaves checkedRoutes empty.
                    shareButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    routeManager.checkedRoutes.remove(routeId);
                    if (routeManager.checkedRoutes.size() == 0) {
                        shareButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Colors are reapplied on every bind, so a recycled row follows the current settings.
        applyThemeColors(holder);
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Kept for its resources in bindRouteItem and its context in showItemMenu. Each newly
        // created holder overwrites it.
        parentView = viewGroup;
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.route_list_item, viewGroup, false);
        return new RouteViewHolder(view);
    }

    /**
     * Only stores the pattern; it takes effect at the next reloadRoutes.
     */
    public void setFilter(String pattern) {
        filter = pattern;
    }

    public void showItemMenu(View v, int position, Route route) {
        PopupMenu popupMenu = null;
        // The menu theme follows the color mode: day, night and reverse each wrap the parent
        // context in their own style.
        switch (settings.getColorMode()) {
            case DAY:
                popupMenu = new PopupMenu(new ContextThemeWrapper(parentView.getContext(), R.style.style_menu_day),
                        v, 0);
                break;
            case NIGHT:
                popupMenu = new PopupMenu(new ContextThemeWrapper(parentView.getContext(), R.style.style_menu_night),
                        v, 0);
                break;
            case REVERSE:
                popupMenu = new PopupMenu(new ContextThemeWrapper(parentView.getContext(), R.style.style_menu_reverse),
                        v, 0);
                break;
        }
        popupMenu.getMenuInflater().inflate(R.menu.route_list_action, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.RIGHT);
        // Only the item for the direction the route is selected in is retitled with the stop
        // label. This matches the stop-instead-of-activate branches in RouteItemMenuListener.
        if (!route.isReverse()) {
            if (route.isSelected()) {
                popupMenu.getMenu().findItem(R.id.routeMenuSelect).setTitle(R.string.route_stopRouteLabel);
            }
        } else if (route.isSelected()) {
            popupMenu.getMenu().findItem(R.id.routeMenuSelectReverse).setTitle(R.string.route_stopRouteLabel);
        }
        popupMenu.setOnMenuItemClickListener(new RouteItemMenuListener(this, v, route, position));
        popupMenu.show();
    }

    /**
     * Re-sorts in place without touching the database; RenameClickListener calls it after changing
     * a name.
     */
    public void sortRoutes() {
        Collections.sort(routes, comparator);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder viewHolder, int position) {
        bindRouteItem(viewHolder, position);
    }

    public class RouteComparator
            implements Comparator {

        // Routes whose first waypoint cannot be resolved sort behind the others.
        private double getSortDistance(Route route) {
            // When navigating is not set, every route scores 0. Collections.sort is stable, so
            // rows then keep the order they were loaded in.
            if (routeManager.navigating) {
                if (route.getWaypointIds().size() > 0) {
                    try {
                        Waypoint firstWaypoint = routeManager.loadWaypoint((Long) route.getWaypointIds().get(0));
                        targetLocation.setLatitude(firstWaypoint.getLatLng().latitude);
                        targetLocation.setLongitude(firstWaypoint.getLatLng().longitude);
                        // Distance in metres from the current position to the first waypoint.
                        return (double) routeManager.currentPosition.location.distanceTo(targetLocation);
                    } catch (Exception exception) {
                        return 500000;
                    }
                } else {
                    // Empty routes share the 500000 value, so they tie with unresolvable routes
                    // and keep their relative order.
                    return 500000;
                }
            } else {
                return 0;
            }
        }

        public int compareRoutes(Route route1, Route route2) {
            // While sortRoutesByName is set, routes sort by name instead of distance.
            if (!routeManager.sortRoutesByName) {
                return Double.compare(getSortDistance(route1), getSortDistance(route2));
            } else {
                // String.compareTo orders by character code and is case-sensitive, so "Zulu" sorts
                // before "alpha".
                return route1.getName().compareTo(route2.getName());
            }
        }

        @Override
        public int compare(Object first, Object second) {
            // The raw Comparator receives list elements as Object, so every element of routes must
            // be a Route or the cast throws ClassCastException.
            return compareRoutes((Route) first, (Route) second);
        }
    }
}
