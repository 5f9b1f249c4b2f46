package app.route.list;

import android.content.DialogInterface;

/**
 * Handles the rename dialog being cancelled.
 */
class CancelListener implements DialogInterface.OnCancelListener {
    final RouteItemMenuListener listener;

    CancelListener(RouteItemMenuListener listener) {
        this.listener = listener;
    }

    // Cancelling the rename dialog leaves the route unchanged.
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
