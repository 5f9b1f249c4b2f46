/*
 * Handles the confirm button of the delete-route dialog: it unchecks the route, deletes it through
 * the navigation manager, drops its row and refreshes the list. The adapter, route and position
 * all come from the RouteItemMenuListener that opened the dialog.
 */
package app.route.list;

import android.content.DialogInterface;
import android.view.View;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final RouteItemMenuListener listener;

    DeleteClickListener(RouteItemMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The route's id is removed from the checked set first. If that leaves the set empty, the
        // share and delete buttons are hidden.
        if (RouteListAdapter.getRouteManager(listener.adapter).checkedRoutes.contains(listener.route.getId())) {
            RouteListAdapter.getRouteManager(listener.adapter).checkedRoutes.remove(listener.route.getId());
            if (RouteListAdapter.getRouteManager(listener.adapter).checkedRoutes.size() == 0) {
                RouteListAdapter.getShareButton(listener.adapter).setVisibility(View.GONE);
                RouteListAdapter.getDeleteButton(listener.adapter).setVisibility(View.GONE);
            }
        }
        RouteListAdapter.getRouteManager(listener.adapter).deleteRouteById(listener.route.getId());
        RouteListAdapter.getRoutes(listener.adapter).remove(listener.position);
        // Deleting a stored route frees one slot of the count taken in the adapter's constructor.
        // reloadRoutes then clears the list and refills it from the database, so the list ends up
        // matching storage.
        listener.adapter.freeSlots++;
        listener.adapter.reloadRoutes();
        listener.adapter.notifyDataSetChanged();
    }
}
