/*
 * Applies the text typed into the rename dialog as the route's new name and saves the route. It
 * then writes the route back into its list slot and re-sorts, because a new name can move the
 * route when sorting by name.
 */
package app.route.list;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {
    final RouteItemMenuListener listener;
    final EditText text;

    RenameClickListener(RouteItemMenuListener listener, EditText text) {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        listener.route.setName(text.getText().toString());
        RouteListAdapter.getRouteManager(listener.adapter).updateRoute(listener.route);
        RouteListAdapter.getRoutes(listener.adapter).set(listener.position, listener.route);
        listener.adapter.sortRoutes();
        listener.adapter.notifyDataSetChanged();
    }
}
