package app.route.list;

import android.content.DialogInterface;

/**
 * Handles the rename dialog's cancel button.
 */
class DismissClickListener implements DialogInterface.OnClickListener {
    final RouteItemMenuListener listener;

    DismissClickListener(RouteItemMenuListener listener) {
        this.listener = listener;
    }

    // The cancel button only closes the rename dialog.
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
