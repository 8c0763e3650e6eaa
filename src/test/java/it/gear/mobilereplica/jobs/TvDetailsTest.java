/*
 * Walks the TV details flow end to end. The test waits for a browse card, clicks it, builds the
 * details activity from the started intent, and triggers its actions by their visible labels. The
 * PDFController record for guide_2026 is the shared state: once the download finishes it exists
 * and has a hash, and after the confirmed delete it is gone. The delete confirmation is a separate
 * DialogActivity, whose guided step is answered directly.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepFragment;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.tv.activities.DialogActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A card of the browse rows opens the issue's details, whose Download action downloads it and whose
 * Delete action, once confirmed in the guided dialog, deletes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class TvDetailsTest {
    /**
     * Depth-first search that returns the first view with the given id in pre-order, v itself
     * included, or null if none matches. Children are visited in index order, so when the id
     * repeats (each card has its own main_image), the earliest one in the tree wins.
     */
    static View find(View v, int id) {
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void detailsDownloadStoresTheIssueAndConfirmedDeleteRemovesIt() throws Exception {
        TVMainActivity main = AppTestSupport.tvBrowse();
        View root = main.getWindow().getDecorView();
        // Cards are added only after the catalogue loads, so the test waits until at least one
        // card image exists.
        assertTrue(AppTestSupport.until(() -> find(root, androidx.leanback.R.id.main_image) != null, 30));
        // The image itself is not clickable, so the loop climbs parents to reach the card view
        // that handles the click; if no ancestor is clickable, the climb passes the decor view and
        // the cast fails.
        View card = find(root, androidx.leanback.R.id.main_image);
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        // The click starts the details activity synchronously, so the intent is read without
        // waiting.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(TVDetailViewActivity.class.getName(), details.getComponent().getClassName());

        TVDetailViewActivity detail = Robolectric.buildActivity(TVDetailViewActivity.class, details).setup().get();
        View detailRoot = detail.getWindow().getDecorView();
        // The action buttons appear only after the details load; they are found by their localized
        // label, not by an id.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(detailRoot, detail.getString(R.string.download)) != null, 30));
        AppTestSupport.byText(detailRoot, detail.getString(R.string.download)).performClick();
        // The download counts as done once a stored record exists under the issue id; the next
        // line checks that the record has a hash.
        assertTrue(AppTestSupport.until(() -> PDFController.getInstance().getIssueInfo(detail, "guide_2026") != null, 30));
        assertNotNull(PDFController.getInstance().getIssueInfo(detail, "guide_2026").getLastIssueHash());

        // The Delete action becomes available only after the download, so it is awaited
        // separately.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(detailRoot, detail.getString(R.string.button_delete)) != null, 30));
        AppTestSupport.byText(detailRoot, detail.getString(R.string.button_delete)).performClick();
        Intent confirm = shadowOf(detail).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), confirm.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, confirm).setup().get();
        GuidedStepFragment step = GuidedStepFragment.getCurrentGuidedStepFragment(dialog.getFragmentManager());
        // Action 0 is taken as the confirming choice; the deletion then completes in the
        // background, so the removal of the record is polled.
        step.onGuidedActionClicked(step.getActions().get(0));
        assertTrue(AppTestSupport.until(() -> PDFController.getInstance().getIssueInfo(detail, "guide_2026") == null, 30));
    }
}
