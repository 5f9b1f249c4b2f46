/*
 * Reacts to the popup menu opened on one route row, using the adapter, row view, route and list
 * position it was built with. The select items call activateRoute with true (select) or false
 * (select reverse), or stop the route if it is already selected in that direction. The edit and
 * delete items open dialogs whose button listeners receive this object and read those four fields.
 * After any item, the list is reloaded from the database and redrawn.
 */
package app.route.list;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;

import com.telnodor.sailfreegps.R;

import app.model.Route;

class RouteItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    final RouteListAdapter adapter;
    final View view;
    final Route route;
    final int position;

    RouteItemMenuListener(RouteListAdapter adapter, View view, Route route, int position) {
        this.adapter = adapter;
        this.view = view;
        this.route = route;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.routeMenuDelete) {
            if (itemId != R.id.routeMenuEdit) {
                switch (itemId) {
                    case R.id.routeMenuSelect: {
                        // Choosing the direction the route is already selected in only calls
                        // stopActiveRoute, without reactivating the route.
                        if (route.isSelected() && !route.isReverse()) {
                            RouteListAdapter.getRouteManager(adapter).stopActiveRoute();
                        } else {
                            // Any currently active route goes through stopActiveRoute before
                            // another route is activated.
                            if (RouteListAdapter.getRouteManager(adapter).activeRoute.hasId()) {
                                RouteListAdapter.getRouteManager(adapter).stopActiveRoute();
                            }
                            RouteListAdapter.getRouteManager(adapter).activateRoute(route, true);
                            // With isPremium set, activating a route also closes the list
                            // activity. Otherwise the list stays open and only this row is
                            // refreshed.
                            if (RouteListAdapter.getRouteManager(adapter).isPremium()) {
                                RouteListAdapter.getActivity(adapter).finish();
                            }
                        }
                        adapter.notifyItemChanged(position);
                        break;
                    }
                    // Mirror of the select case: the route is stopped only when it is selected in
                    // reverse, and otherwise it is activated with false instead of true.
                    case R.id.routeMenuSelectReverse: {
                        if (route.isSelected() && route.isReverse()) {
                            RouteListAdapter.getRouteManager(adapter).stopActiveRoute();
                        } else {
                            if (RouteListAdapter.getRouteManager(adapter).activeRoute.hasId()) {
                                RouteListAdapter.getRouteManager(adapter).stopActiveRoute();
                            }
                            RouteListAdapter.getRouteManager(adapter).activateRoute(route, false);
                            if (RouteListAdapter.getRouteManager(adapter).isPremium()) {
                                RouteListAdapter.getActivity(adapter).finish();
                            }
                        }
                        adapter.notifyItemChanged(position);
                        break;
                    }
                }
            } else {
                // The field is prefilled with the current name and kept to one line.
                // RenameClickListener holds a reference to it so the confirm button reads whatever
                // text the user ended with.
                final EditText editText = new EditText(view.getContext());
                editText.setSingleLine();
                editText.setText(route.getName());
                new AlertDialog.Builder(view.getContext()).setMessage(
                        R.string.route_createRouteName)
                        .setView(editText)
                        .setPositiveButton(R.string.common_yes, new RenameClickListener(this, editText))
                        .setNegativeButton(R.string.common_cancel, new DismissClickListener(this))
                        .setOnCancelListener(new CancelListener(this))
                        .show();
            }
        } else {
            // Declining passes a null listener, so the dialog just closes and nothing is deleted.
            new AlertDialog.Builder(view.getContext())
                    .setMessage(R.string.route_removeQuestion)
                    .setPositiveButton(R.string.common_yes, new DeleteClickListener(this))
                    .setNegativeButton(R.string.common_no, null)
                    .show();
        }
        // These run right after the menu item, before any dialog is answered. The rename and
        // delete confirm listeners refresh the list again once their button is pressed.
        adapter.reloadRoutes();
        adapter.notifyDataSetChanged();
        // Returning false reports the menu click to PopupMenu as not consumed.
        return false;
    }
}
