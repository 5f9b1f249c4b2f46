package com.telnodor.sailfreegps;

/**
 * Self-reposting poll that sets the progress bar every second from the destination file's size. It
 * stops when copyInProgress is cleared or the file reaches the expected size.
 */
class CopyProgressPoller implements Runnable {
    final InfoActivity outer;

    CopyProgressPoller(InfoActivity activity) {
        outer = activity;
    }

    @Override
    public void run() {
        if (!outer.copyInProgress) return;
        long currentSize = outer.mbTilesFile.length();
        // For example, 25 MB copied of 100 MB gives 25. mbTilesFileSize is never -1 here because
        // the copy is skipped in that case.
        int progress = (int) (currentSize * 100 / outer.mbTilesFileSize);
        InfoActivity.getMainHandler(outer).post(() -> InfoActivity.getMbTilesProgressBar(outer).setProgress(progress));
        if (currentSize < outer.mbTilesFileSize) {
            InfoActivity.getMainHandler(outer).postDelayed(this, 1000); // repeat after 1 second
        } else {
            outer.copyInProgress = false;
        }
    }
}
