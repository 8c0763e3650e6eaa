/*
 * Runs in the background over every stored issue and asks PDFController for a fresh signature for
 * each shop-only or reserved issue that has a SKU. Default shared preferences hold two values per
 * SKU: the end time under the SKU itself and a margin under the SKU plus "half". The three values
 * returned by the renewal are saved both on the issue and in those preferences, so the next run
 * measures against the new end time.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;

/**
 * Renews the signature of every stored shop-only or reserved issue whose signature has expired or is within
 * its margin, as opening the issue would (CheckIssueVersionTask).
 */
public final class UpdateIssuesSignature extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... params) {
        Context context = params[0];
        Issue[] issues = PDFController.getInstance().getAllIssues(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null issue array ends the loop at once.
        for (int i = 0; issues != null && i < issues.length; i++) {
            Issue issue = issues[i];
            if (!(issue.isOnlyShop() || issue.isReserved()) || issue.getSku() == null) continue;
            // A missing entry counts as 0, which forces a renewal.
            long end = Long.parseLong(prefs.getString(issue.getSku(), "0"));
            long half = Long.parseLong(prefs.getString(issue.getSku() + "half", "0"));
            // Skips the issue only when the end time is set and more than the margin remains, e.g.
            // an end 10 minutes away with a 5-minute margin is skipped, while one 3 minutes away
            // is renewed.
            if (end != 0 && end - System.currentTimeMillis() > half) continue;
            String[] signature = PDFController.getInstance().updateIssueSignature(context, issue.getSku());
            // A failed renewal leaves the issue and its stored times unchanged, so the next run
            // tries again.
            if (signature == null) continue;
            issue.setSignature(signature[0]);
            issue.setAsyncKeyData(Long.parseLong(signature[1]));
            PDFController.getInstance().updateIssue(context, issue);
            // commit writes the values synchronously, which is acceptable here because this runs
            // off the main thread.
            prefs.edit().putString(issue.getSku(), signature[1]).putString(issue.getSku() + "half", signature[2]).commit();
        }
        return null;
    }
}
