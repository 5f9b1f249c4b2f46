/*
 * Lists the waypoints that match a text filter in a RecyclerView. Each row shows the waypoint's
 * icon, name and coordinates, and while navigating its distance and bearing from the current
 * position. reloadWaypoints refills the list from RouteDatabase and sorts it with
 * WaypointComparator, and bindWaypoint then draws one row and wires up its tap menu and checkbox.
 * The checked ids are kept in the NavigationManager instance rather than in the adapter. The row
 * menu sets or clears the go-to target, opens the editor through the activity's result launcher,
 * or deletes the waypoint after a confirm dialog.
 */
package daldetor;

import app.ads.CoordinateFormatter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.EditWaypointActivity;
import com.telnodor.sailfreegps.WaypointManagement.WaypointListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.MarkerIconCache;
import app.model.NavigationManager;
import app.model.Waypoint;

/**
 * Adapter over the shared `waypoints` list, filled by `reloadWaypoints` with `filter` and ordered
 * by `comparator`. Checking a row adds its id to `state.checkedWaypoints` and shows the two buttons;
 * they are hidden again when no id remains.
 */
public class WaypointListAdapter
    extends RecyclerView.Adapter
{
    /**
     * The caller's list object, mutated in place by clear, add, remove and sort, so the caller
     * sees every change made here.
     */
    private ArrayList waypoints;
    private Context context;
    private String filter;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    private WaypointListActivity activity;
    private CoordinateFormatter formatter= CoordinateFormatter.getInstance();
    private NavigationManager state;
    private AppSettings preferences;
    private RouteDatabase database;
    MarkerIconCache iconProvider;
    /**
     * Reused by each bind as the point to measure distance and bearing to; only its latitude and
     * longitude are ever set.
     */
    private Location targetLocation= new Location("");
    /**
     * Scratch point used only by WaypointComparator.getDistance, separate from the one
     * bindWaypoint fills.
     */
    private Location scratchLocation= new Location("");
    private WaypointComparator comparator= new WaypointComparator();
    /**
     * Starts as state.maxWaypoints minus database.countSpecialWaypoints(), e.g. 100 and 3 give 97,
     * and goes up by one on each confirmed delete.
     */
    public int freeSlots;
    /**
     * Set by onCreateViewHolder, so bindWaypoint's not-navigating branch and showItemMenu need at
     * least one holder created before they run.
     */
    private ViewGroup parent;
    private int maxNameLength;

    public WaypointListAdapter(
        ArrayList waypoints, Context context, String filter,
        ImageButton shareButton, ImageButton deleteButton, WaypointListActivity activity)
    {
        super();
        this.waypoints= waypoints;
        this.context= context;
        this.filter= filter;
        this.shareButton= shareButton;
        this.deleteButton= deleteButton;
        this.activity= activity;
        state= NavigationManager.getInstance(context);
        preferences= AppSettings.getInstance(context);
        database= RouteDatabase.getInstance(context);
        iconProvider= MarkerIconCache.getInstance(context);
        Resources resources= context.getResources();
        maxNameLength= resources.getInteger(R.integer.waypointEditNameMaxLength);
        // The database is opened only around the count and closed again straight after.
        database.openDatabase();
        freeSlots= state.maxWaypoints-database.countSpecialWaypoints();
        database.closeDatabase();
        return;
    }


    /**
     * The negated state_checked entry matches an unchecked box, so the tint is the distance color
     * when unchecked and the info color when checked, and the bottom divider always takes the info
     * color.
     */
    static void applyItemTheme(DaldeTorViewHolder holder, AppSettings preferences)
    {
        int[][] states= new int[][]
        {
            new int[] { -android.R.attr.state_checked },
            new int[] { android.R.attr.state_checked }
        };
        int[] colors= new int[]
        {
            preferences.getDistanceColor(), preferences.getInfoColor()
        };
        ColorStateList checkBoxColors= new ColorStateList(states, colors);
        holder.checkBox.setButtonTintList(checkBoxColors);
        holder.dividerBottom.setBackgroundColor(preferences.getInfoColor());
        return;
    }


    public void reloadWaypoints()
    {
        RouteDatabase database= RouteDatabase.getInstance(context);
        database.openDatabase();
        // Cleared before the query, so a null cursor leaves the list empty rather than stale.
        waypoints.clear();
        Cursor result= database.searchWaypoints(filter);
        if (result==null)
        {
            database.closeDatabase();
            return;
        }
        // The loop reads the current row before moving, so the cursor must already sit on its
        // first row when searchWaypoints returns it.
        while (!result.isAfterLast())
        {
            Waypoint waypoint= new Waypoint();
            database.loadWaypoint(result, waypoint);
            waypoints.add(waypoint);
            result.moveToNext();
        }
        result.close();
        database.closeDatabase();
        // The order depends on `state.sortWaypointsByName` and `state.navigating` at the moment of loading.
        Collections.sort(waypoints, comparator);
        return;
    }


    @Override
    public int getItemCount()
    {
        return waypoints.size();
    }


    public void bindWaypoint(DaldeTorViewHolder holder, final int position)
    {
        final Waypoint waypoint= (Waypoint)(waypoints.get(position));
        // The name is passed both as text and as padding sample, capped at the length from
        // waypointEditNameMaxLength.
        holder.nameView.setPaddedText(
            waypoint.getName(), waypoint.getName(), maxNameLength);
        holder.icon.setImageDrawable(iconProvider.getDrawable(waypoint));
        // selected/WPT icon
        if (waypoint.isSelected())
        {
            Drawable destination= ContextCompat.getDrawable
                (context, R.drawable.location_blue);
            holder.selectedIcon.setImageDrawable(destination);
            holder.selectedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.selectedIcon.setVisibility(View.GONE);
        }
        // coordinates
        String formatted= formatter.formatLatitude(
            waypoint.getLatLng().latitude, preferences.getCoordinateFormat());
        // The placeholder depends only on the coordinate format, so latitude and longitude get the
        // same one.
        String placeholder= formatter.getPlaceholder(preferences.getCoordinateFormat());
        holder.latitudeView.setTexts(formatted, placeholder);
        formatted= formatter.formatLongitude(
            waypoint.getLatLng().longitude, preferences.getCoordinateFormat());
        placeholder= formatter.getPlaceholder(preferences.getCoordinateFormat());
        holder.longitudeView.setTexts(formatted, placeholder);
        // distance
        if (state.navigating)
        {
            targetLocation.setLatitude(waypoint.getLatLng().latitude);
            targetLocation.setLongitude(waypoint.getLatLng().longitude);
            // bearingTo gives -180 to 180 degrees; adding 360 and taking the remainder maps it to
            // 0 to 359 after truncation, e.g. -90 becomes 270 and 45 becomes 405 % 360 = 45. This
            // branch needs state.currentPosition.location set while navigating.
            int degrees= (int)
                ((state.currentPosition.location.bearingTo(targetLocation)+360.0f)%360);
            String distance= preferences.formatDistanceWithUnit(
                state.currentPosition.location.distanceTo(targetLocation));
            distance+= "  /  "+degrees+" \u00b0";
            // A fixed widest-case sample with the current distance label and bearing 999, passed
            // alongside the real text.
            String placeholderDistance= "0.000 "+preferences.getDistanceLabel()+
                "  /  "+"999"+" \u00b0";
            holder.distanceView.setTexts(distance, placeholderDistance);
        }
        else
        {
            Resources resources= parent.getResources();
            String notAvailable= resources.getString(R.string.waypointItem_positionNotAvailable);
            holder.distanceView.setTexts(notAvailable, notAvailable);
        }
        // menu button
        holder.rootView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                showItemMenu(view, position, waypoint);
                return;
            }
        });
        // checkbox
        holder.checkBox.setOnCheckedChangeListener(null);
        // The listener was detached just above, so setting a recycled checkbox's state here does
        // not fire the previous row's listener and change checkedWaypoints.
        if (state.checkedWaypoints.contains(waypoint.getId()))
        {
            holder.checkBox.setChecked(true);
        }
        else
        {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton selection, boolean newState)
            {
                // The id is read from the list at the position captured at bind time, when the
                // click happens.
                Long id= ((Waypoint)(waypoints.get(position))).getId();
                if (newState)
                {
                    state.checkedWaypoints.add(id);
                    shareButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    state.checkedWaypoints.remove(id); // remove by object
                    // The buttons hide only once the last checked id is removed; unchecking one of
                    // several leaves them shown.
                    if (state.checkedWaypoints.size()==0)
                    {
                        shareButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                    }
                }
            }
        });
        applyItemTheme(holder, preferences);
        return;
    }


    @Override
    public DaldeTorViewHolder onCreateViewHolder(ViewGroup group, int type)
    {
        parent= group;
        LayoutInflater inflater= LayoutInflater.from(group.getContext());
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View listItem= inflater.inflate(R.layout.waypoint_list_item, group, false);
        DaldeTorViewHolder viewHolder= new DaldeTorViewHolder(listItem);
        return viewHolder;
    }


    public void setFilter(String filter)
    {
        this.filter= filter;
        return;
    }


    public void showItemMenu(final View anchor, final int position, final Waypoint waypoint)
    {
        PopupMenu popup= null;
        AppSettings.ColorMode mode= preferences.getColorMode();
        // Each color mode wraps the parent's context in its own menu style before the popup is
        // built.
        switch (mode)
        {
            case DAY:
            {
                popup= new PopupMenu
                    (new ContextThemeWrapper(parent.getContext(), R.style.style_menu_day), anchor, Gravity.NO_GRAVITY);
                break;
            }
            case NIGHT:
            {
                popup= new PopupMenu
                    (new ContextThemeWrapper(parent.getContext(), R.style.style_menu_night), anchor, Gravity.NO_GRAVITY);
                break;
            }
            case REVERSE:
            {
                popup= new PopupMenu
                    (new ContextThemeWrapper(parent.getContext(), R.style.style_menu_reverse), anchor, Gravity.NO_GRAVITY);
                break;
            }
            default:
            {
                break;
            }
        }
        popup.getMenuInflater().inflate(R.menu.waypoint_list_action, popup.getMenu());
        popup.setGravity(Gravity.RIGHT);
        // type 2 waypoints cannot be edited
        if (waypoint.getType()==2)
        {
            MenuItem editMenu= popup.getMenu().findItem(R.id.waypointMenuEdit);
            editMenu.setVisible(false);
        }
        else if (waypoint.isSelected())
        {
            MenuItem gotoMenu= popup.getMenu().findItem(R.id.waypointMenuGoTo);
            gotoMenu.setTitle(R.string.waypoint_stopWaypoint);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.waypointMenuGoTo:
                    {
                        // Go-to is only acted on when no route with an id is active; otherwise a
                        // toast asks to stop the route first.
                        if (!state.activeRoute.hasId())
                        {
                            // The current target is cleared first, so the option works as a
                            // toggle: an unselected waypoint becomes the new target, and a
                            // selected one is just unmarked.
                            state.clearGoto();
                            if (!waypoint.isSelected())
                            {
                                waypoint.setSelected(true);
                                state.gotoWaypoint.update(waypoint);
                                state.updateWaypointInDb(waypoint);
                                // notify row
                                ((Waypoint)(waypoints.get(position))).setSelected(true);
                                WaypointListAdapter.this.notifyItemChanged(position);
                            }
                            else
                            {
                                // notify row
                                ((Waypoint)(waypoints.get(position))).setSelected(false);
                                WaypointListAdapter.this.notifyItemChanged(position);
                            }
                            // For premium users, choosing go-to either way also closes the list
                            // activity.
                            if (state.isPremium())
                            {
                                activity.finish();
                            }
                        }
                        else
                        {
                            int duration= Toast.LENGTH_LONG;
                            Toast.makeText(anchor.getContext(), R.string.route_stopRouteFirst, duration).show();
                        }
                        break;
                    }
                    case R.id.waypointMenuEdit:
                    {
                        // Only type-1 waypoints get an editable name; the editor still opens for
                        // others, with the name fixed.
                        boolean editName= false;
                        if (waypoint.getType()==1)
                        {
                            editName= true;
                        }
                        Intent editIntent= new Intent(anchor.getContext(), EditWaypointActivity.class);
                        editIntent.putExtra("NAME", waypoint.getName());
                        editIntent.putExtra("EDIT_NAME", editName);
                        editIntent.putExtra("LAT", waypoint.getLatLng().latitude);
                        editIntent.putExtra("LONG", waypoint.getLatLng().longitude);
                        // The row position travels with the intent so the result can be matched
                        // back to this row.
                        editIntent.putExtra("LIST_POSITION", position);
                        editIntent.putExtra("EDIT_CODE", 7);
                        // The anchor's context must be the WaypointListActivity itself, or the
                        // cast fails.
                        WaypointListActivity parent= (WaypointListActivity)(anchor.getContext());
                        parent.editLauncher.launch(editIntent);
                        break;
                    }
                    case R.id.waypointMenuDelete:
                    {
                        AlertDialog.Builder alert= new AlertDialog.Builder(anchor.getContext());
                        alert.setMessage(R.string.waypoint_deleteWaypoint);
                        alert.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // remove the waypoint from the track points
                                if (state.checkedWaypoints.contains(waypoint.getId()))
                                {
                                    state.checkedWaypoints.remove(waypoint.getId());
                                    if (state.checkedWaypoints.size()==0)
                                    {
                                        shareButton.setVisibility(View.GONE);
                                        deleteButton.setVisibility(View.GONE);
                                    }
                                }
                                state.removeWaypoint(waypoint);
                                waypoints.remove(position);
                                freeSlots++;
                                // The reload refills the whole list from the database after the
                                // single removal above, and notifyDataSetChanged then redraws
                                // every row.
                                reloadWaypoints();
                                WaypointListAdapter.this.notifyDataSetChanged();
                                return;
                            }
                        });
                        alert.setNegativeButton(R.string.common_no, null);
                        alert.show();
                        break;
                    }
                }
                // This runs after every menu choice, including delete before its dialog is
                // answered, so the list is refetched and redrawn at once; returning false reports
                // the click as not consumed.
                reloadWaypoints();
                WaypointListAdapter.this.notifyDataSetChanged();
                return false;
            }
        });
        popup.show();
        return;
    }


    /**
     * Re-sorts the current list in place without querying the database, using the sort flags as
     * they stand now.
     */
    public void sortWaypoints()
    {
        Collections.sort(waypoints, comparator);
        return;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever creates DaldeTorViewHolder
        // instances.
        bindWaypoint((DaldeTorViewHolder)holder, position);
        return;
    }

    /**
     * Sorts by name when `state.sortWaypointsByName` is set, otherwise by distance from the current position.
     * When not navigating every distance is 0, and the stable `Collections.sort` keeps the
     * existing order.
     */
    public class WaypointComparator implements Comparator
    {
        /**
         * Returns metres from the current position while navigating, else 0.0 for every waypoint.
         */
        private double getDistance(Waypoint waypoint)
        {
            double distance= 0.0;
            if (state.navigating)
            {
                scratchLocation.setLatitude(waypoint.getLatLng().latitude);
                scratchLocation.setLongitude(waypoint.getLatLng().longitude);
                distance= state.currentPosition.location.distanceTo(scratchLocation);
            }
            return distance;
        }


        /**
         * Name order uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha"
         * because 'Z' (90) is less than 'a' (97). Distance order uses Double.compare, so nearer
         * waypoints come first.
         */
        public int compareWaypoints(Waypoint one, Waypoint two)
        {
            int result= 0;
            if (state.sortWaypointsByName)
            {
                // sort by name
                result= one.getName().compareTo(two.getName());
            }
            else
            {
                // sort by distance from the current position
                double distance1= getDistance(one);
                double distance2= getDistance(two);
                result= Double.compare(distance1, distance2);
            }
            return result;
        }


        @Override
        public int compare(Object one, Object two)
        {
            return compareWaypoints((Waypoint)one, (Waypoint)two);
        }
    }
}
