package daldetor;

import app.ads.CoordinateFormatter;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.model.AppSettings;
import app.model.ImportItem;
import app.model.MarkerIconCache;
import app.model.NavigationManager;
import app.model.Waypoint;

/**
 * Adapter over the import rows of DaldeTorActivity: each `ImportItem` is a parsed waypoint or a
 * parsed route, shown in the waypoint row layout. Checking a row adds the waypoint id or the route
 * id to `state.checkedImports`, which the import button reads; the button is shown while any id is
 * checked and hidden when none is.
 */
public class DaldeTorAdapter
    extends RecyclerView.Adapter
{
    /**
     * Holds ImportItem objects. sortItems removes filtered-out rows from this very list, so they
     * are gone for good.
     */
    private ArrayList items;
    private Context context;
    private String filter;
    private Button importButton;
    private CoordinateFormatter formatter= CoordinateFormatter.getInstance();
    private NavigationManager state;
    private AppSettings preferences;
    MarkerIconCache iconProvider;
    /**
     * Reused for every bind to avoid allocating a Location per row.
     */
    private Location targetLocation= new Location("");
    private ItemComparator comparator= new ItemComparator();
    private int maxNameLength;

    public DaldeTorAdapter(ArrayList items, Context context, String filter, Button importButton)
    {
        super();
        this.items= items;
        this.context= context;
        this.filter= filter;
        this.importButton= importButton;
        state= NavigationManager.getInstance(context);
        preferences= AppSettings.getInstance(context);
        iconProvider= MarkerIconCache.getInstance(context);
        maxNameLength= context.getResources().getInteger(R.integer.waypointEditNameMaxLength);
        // Matches the button to any selection that already exists when the list opens.
        showImportButton();
        return;
    }


    private void showImportButton()
    {
        // Visible exactly while at least one id is checked.
        importButton.setVisibility(state.checkedImports.isEmpty() ? View.GONE : View.VISIBLE);
        return;
    }


    private static String getName(ImportItem item)
    {
        return item.isWaypoint ? item.waypoint.getName() : item.route.name;
    }


    private static long getId(ImportItem item)
    {
        // Waypoint ids and route ids both go into the one checkedImports set.
        return item.isWaypoint ? item.waypoint.getId() : item.route.id;
    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }


    /**
     * Fills one row. A route row shows the position of its first point; distance and bearing are
     * shown only while navigating.
     */
    public void bindItem(DaldeTorViewHolder holder, final int position)
    {
        final ImportItem item= (ImportItem)(items.get(position));
        Resources resources= context.getResources();
        String name= getName(item);
        holder.nameView.setPaddedText(name, name, maxNameLength);
        // The point whose position is shown: the waypoint itself, or the first point of the route
        Waypoint shown= null;
        if (item.isWaypoint)
        {
            shown= item.waypoint;
            holder.icon.setImageDrawable(iconProvider.getDrawable(item.waypoint));
        }
        else
        {
            // An empty route leaves "shown" null, so the row gets blank coordinates and the
            // empty-route text.
            if (item.route.waypoints.size()>0)
            {
                shown= item.route.waypoints.get(0);
            }
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.location_route));
        }
        // nothing is selected yet in a file
        holder.selectedIcon.setVisibility(View.GONE);
        // coordinates
        String placeholder= formatter.getPlaceholder(preferences.getCoordinateFormat());
        if (shown!=null)
        {
            holder.latitudeView.setTexts(formatter.formatLatitude(
                shown.getLatLng().latitude, preferences.getCoordinateFormat()), placeholder);
            holder.longitudeView.setTexts(formatter.formatLongitude(
                shown.getLatLng().longitude, preferences.getCoordinateFormat()), placeholder);
        }
        else
        {
            holder.latitudeView.setTexts("", placeholder);
            holder.longitudeView.setTexts("", placeholder);
        }
        // distance
        if (shown==null)
        {
            String empty= resources.getString(R.string.route_emptyRoute);
            holder.distanceView.setTexts(empty, empty);
        }
        else if (state.navigating)
        {
            targetLocation.setLatitude(shown.getLatLng().latitude);
            targetLocation.setLongitude(shown.getLatLng().longitude);
            // `bearingTo` gives -180..180 degrees; adding 360 and taking the remainder maps this
            // to 0..360.
            int degrees= (int)
                ((state.currentPosition.location.bearingTo(targetLocation)+360.0f)%360);
            String distance= preferences.formatDistanceWithUnit(
                state.currentPosition.location.distanceTo(targetLocation));
            distance+= "  /  "+degrees+" \u00b0";
            // A fixed sample of the same shape: three decimals, the unit, and a three-digit
            // bearing.
            String placeholderDistance= "0.000 "+preferences.getDistanceLabel()+
                "  /  "+"999"+" \u00b0";
            holder.distanceView.setTexts(distance, placeholderDistance);
        }
        else
        {
            String notAvailable= resources.getString(R.string.waypointItem_positionNotAvailable);
            holder.distanceView.setTexts(notAvailable, notAvailable);
        }
        // checkbox
        final Long id= getId(item);
        // Detached before setChecked. Restoring a recycled row's state would otherwise fire the
        // previous row's listener and add or remove the wrong id.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(state.checkedImports.contains(id));
        holder.checkBox.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton selection, boolean newState)
            {
                if (newState)
                {
                    state.checkedImports.add(id);
                }
                else
                {
                    state.checkedImports.remove(id);
                }
                showImportButton();
            }
        });
        // The selection may have been emptied by an import, which redraws every row.
        showImportButton();
        WaypointListAdapter.applyItemTheme(holder, preferences);
        return;
    }


    @Override
    public DaldeTorViewHolder onCreateViewHolder(ViewGroup group, int type)
    {
        LayoutInflater inflater= LayoutInflater.from(group.getContext());
        View listItem= inflater.inflate(R.layout.waypoint_list_item, group, false);
        DaldeTorViewHolder viewHolder= new DaldeTorViewHolder(listItem);
        return viewHolder;
    }


    /**
     * Drops the rows whose name does not contain the filter (ignoring case, like the LIKE search
     * of the waypoint list), then orders the rest: waypoints before routes, each by name.
     */
    public void sortItems()
    {
        // Locale.ROOT keeps the lowercasing independent of the device language, for example the
        // Turkish dotted i.
        String pattern= filter.toLowerCase(Locale.ROOT);
        // Walks backwards, so removing an item does not shift the indices still to visit.
        for (int i= items.size()-1; i>=0; i--)
        {
            if (!getName((ImportItem)(items.get(i))).toLowerCase(Locale.ROOT).contains(pattern))
            {
                items.remove(i);
            }
        }
        Collections.sort(items, comparator);
        notifyDataSetChanged();
        return;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((DaldeTorViewHolder)holder, position);
        return;
    }

    /**
     * Waypoints come before routes. Within each kind, names compare case-sensitively, so "Zeta"
     * sorts before "alpha".
     */
    public class ItemComparator implements Comparator
    {
        @Override
        public int compare(Object one, Object two)
        {
            ImportItem first= (ImportItem)one;
            ImportItem second= (ImportItem)two;
            if (first.isWaypoint!=second.isWaypoint)
            {
                return first.isWaypoint ? -1 : 1;
            }
            return getName(first).compareTo(getName(second));
        }
    }
}
