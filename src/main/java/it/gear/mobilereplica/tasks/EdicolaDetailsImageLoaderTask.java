/*
 * Downloads issue cover images in the background for one of two grid adapters and hands each
 * bitmap to the adapter as it arrives. The constructor used sets the mode. One takes a flat URL
 * array for EdicolaMasterGridFragment's adapter. The other takes nested rows of URLs for
 * EdicolaFragment's adapter, and turns a flat start index into a row and column. Each run splits a
 * window of at most threshold slots between two DownloadHalfOddEven workers by parity, skipping
 * URLs that contain NoLoad. After both finish, onPostExecute removes the task from its adapter and
 * asks the adapter for the next batch.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.EdicolaMasterGridFragment;

import java.util.Vector;

public class EdicolaDetailsImageLoaderTask extends AsyncTask<Void, Void, Void> {

    private EdicolaFragment.ImageAdapter adapterEdicola;
    private EdicolaMasterGridFragment.ImageAdapter adapterToUpdate;
    private String[] imagesUrls; // =>2LV
    private String[] hash2Lv; // =>2LV
    private Vector<Vector<String>> imagesUrls1Lv; // =>1LV
    private Vector<Vector<String>> hash1Lv; // =>1LV
    /**
     * threshold caps how many slots each worker walks. downloadStartIndexI and downloadStartIndexJ
     * hold the start row and column for nested mode and stay 0 when the start index is 0.
     */
    private int threshold, downloadStartIndex, downloadStartIndexI,
            downloadStartIndexJ;
    private Context context;

    public EdicolaDetailsImageLoaderTask(Context context, int treshold,
                                         Vector<Vector<String>> imagesUrls, Vector<Vector<String>> hash,
                                         EdicolaFragment.ImageAdapter adapter, int downloadStartIndex) {
        super();
        this.threshold = treshold;
        this.context = context;
        this.imagesUrls1Lv = imagesUrls;
        this.hash1Lv = hash;
        this.adapterEdicola = adapter;
        this.downloadStartIndex = downloadStartIndex;
        // Index 0 already maps to row 0, column 0, which are the default values, so the lookup is
        // skipped.
        if (this.downloadStartIndex != 0) {
            int[] indexes = getTwoIndexFromPosition(this.downloadStartIndex);
            downloadStartIndexI = indexes[0];
            downloadStartIndexJ = indexes[1];
        }
    }

    /**
     * Background download of the second level covers
     *
     * @param imagesUrls
     * @param downloadStartIndex : index of the url list starting from which updating data.
     */
    public EdicolaDetailsImageLoaderTask(Context context, int treshold,
                                         String[] imagesUrls, String[] hash,
                                         EdicolaMasterGridFragment.ImageAdapter adapter, int downloadStartIndex) {
        super();
        this.threshold = treshold;
        this.context = context;
        this.imagesUrls = imagesUrls;
        this.hash2Lv = hash;
        this.adapterToUpdate = adapter;
        this.downloadStartIndex = downloadStartIndex;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // Odd positions load on a new thread and even positions on this background thread via
            // run(). doInBackground waits for the odd thread, so onPostExecute runs after it ends.
            if (adapterToUpdate != null) {
                DownloadHalfOddEven oddHalf = new DownloadHalfOddEven(downloadStartIndex, true);
                oddHalf.start();
                new DownloadHalfOddEven(downloadStartIndex, false).run();
                oddHalf.join();

            } else if (adapterEdicola != null) {
                // Nested mode passes the start row and column, but run() recomputes the column for
                // each row from downloadStartIndexJ.
                DownloadHalfOddEven oddHalf = new DownloadHalfOddEven(downloadStartIndexI,
                        downloadStartIndexJ, true);
                oddHalf.start();
                new DownloadHalfOddEven(downloadStartIndexI, downloadStartIndexJ,
                        false).run();
                oddHalf.join();
            }

        } catch (Exception e) {
            // Any exception, including InterruptedException from join, ends the work silently, and
            // onPostExecute still runs.
            e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // A flat batch is followed by another only when the start index is non-zero, and that
        // batch receives the same start index this task used.
        if (adapterToUpdate != null) {
            adapterToUpdate.removeDownloadTask(this);
            if (downloadStartIndex != 0)
                adapterToUpdate.startNewDownloadTask(downloadStartIndex);
        }
        if (adapterEdicola != null) {
            adapterEdicola.removeDownloadTask(this);
            // The next nested batch begins threshold slots further on; for example, threshold 10
            // from start 20 gives 30.
            adapterEdicola.startNewCoverLazyDownloadTask(threshold
                    + downloadStartIndex);
        }
    }

    /**
     * Maps a flat index onto nested rows by counting slots row by row. With row sizes 3 and 2,
     * index 4 passes the three slots of row 0 and stops at row 1, column 1, returning [1, 1]. An
     * index past the last slot, or null rows, returns [0, 0].
     */
    private int[] getTwoIndexFromPosition(int index) {
        int count = 0;
        int[] indexing = new int[2];

        for (int i = 0; imagesUrls1Lv != null && i < imagesUrls1Lv.size(); i++) {
            for (int j = 0; j < imagesUrls1Lv.get(i).size(); j++) {
                if (count == index) {
                    indexing[0] = i;
                    indexing[1] = j;
                    return indexing;
                } else {
                    count++;
                }
            }
        }
        return indexing;
    }

    /**
     * One half of a batch: downloadOdd selects odd positions, otherwise even ones. An instance
     * either runs on its own thread or is called directly through run() on the task's thread. In
     * both cases it reads the outer task's fields and isCancelled().
     */
    public class DownloadHalfOddEven extends Thread {

        private boolean downloadOdd;
        private int startIndex, indexI, indexJ;

        DownloadHalfOddEven(int startIndex, boolean downloadOdd) {
            this.startIndex = startIndex;
            this.downloadOdd = downloadOdd;
        }

        DownloadHalfOddEven(int indexI, int indexJ, boolean downloadOdd) {
            this.indexI = indexI;
            this.indexJ = indexJ;
            this.downloadOdd = downloadOdd;
        }

        @Override
        public void run() {

            try {

                if (adapterEdicola != null) {

                    // count grows for every slot visited, skipped ones included, so both workers
                    // cover the same window of threshold slots and split it by parity.
                    int count = 0;
                    boolean isFirstTime = true;

                    for (int i = indexI; imagesUrls1Lv != null
                            && i < imagesUrls1Lv.size() && count < threshold; i++) {

                        // Only the first row visited starts at downloadStartIndexJ, and later rows
                        // start at column 0. With a single row, the first-row rule is the only one
                        // that applies.
                        if (imagesUrls1Lv.size() == 1) {
                            indexJ = downloadStartIndexJ;
                        } else {
                            indexJ = (isFirstTime ? downloadStartIndexJ : 0);
                        }

                        for (int j = indexJ; imagesUrls1Lv.get(i) != null
                                && j < imagesUrls1Lv.get(i).size()
                                && count < threshold; j++) {

                            // Cancellation is checked before each slot, so a cancelled task stops
                            // at the next slot rather than finishing its window.
                            if (isCancelled()) {
                                return;
                            } else {

                                // In nested mode, parity comes from the column j rather than the
                                // flat position. URLs containing NoLoad are skipped but still
                                // counted.
                                if (!imagesUrls1Lv.get(i).get(j).contains("NoLoad")
                                        && ((downloadOdd && ((j & 1) != 0)) || (!downloadOdd && ((j & 1) == 0)))) {

                                    if (adapterEdicola != null) {
                                        adapterEdicola
                                                .handleImageDownloaded(
                                                        i,
                                                        j,
                                                        MobileReplicaController
                                                                .getNewInstance()
                                                                .downloadIssueCover(
                                                                        context,
                                                                        imagesUrls1Lv
                                                                                .get(i)
                                                                                .get(j),
                                                                        hash1Lv.get(i)
                                                                                .get(j)),
                                                        imagesUrls1Lv.get(i).get(
                                                                j));
                                    }

                                }

                            }

                            count++;
                        }
                        isFirstTime = false;
                    }

                } else {

                    int count = 0;

                    for (int i = startIndex; imagesUrls != null
                            && i < imagesUrls.length && count < threshold; i++) {

                        if (isCancelled()) {
                            return;
                        } else {

                            // In flat mode, parity uses the array index i. Each URL is paired with
                            // the hash at the same index in hash2Lv, so both arrays must cover the
                            // range walked.
                            if (!imagesUrls[i].contains("NoLoad")
                                    && ((downloadOdd && ((i & 1) != 0)) || (!downloadOdd && ((i & 1) == 0)))) {

                                if (adapterToUpdate != null) {
                                    adapterToUpdate
                                            .handleImageDownloaded(
                                                    i,
                                                    MobileReplicaController
                                                            .getNewInstance()
                                                            .downloadIssueCover(
                                                                    context,
                                                                    imagesUrls[i],
                                                                    hash2Lv[i]),
                                                    imagesUrls[i]);
                                }
                            }

                        }

                        count++;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
