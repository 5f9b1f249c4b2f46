/*
 * Polls an .mbtiles copy once a second on the main thread, setting the progress bar from the
 * copied file's length and rescheduling itself until that length reaches the expected size.
 */
package com.telnodor.sailfreegps;

class CopyProgressPoller implements Runnable {
    final InfoActivity activity;

    CopyProgressPoller(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.copyInProgress) return;
        long currentSize = activity.mbTilesFile.length();
        // For example, 512 of 2048 bytes gives 25.
        int progress = (int) (currentSize * 100 / activity.mbTilesFileSize);
        InfoActivity.getMainHandler(activity).post(() -> InfoActivity.getMbTilesProgressBar(activity).setProgress(progress));
        if (currentSize < activity.mbTilesFileSize) {
            InfoActivity.getMainHandler(activity).postDelayed(this, 1000); // repeat after 1 second
        } else {
            activity.copyInProgress = false;
        }
    }
}
