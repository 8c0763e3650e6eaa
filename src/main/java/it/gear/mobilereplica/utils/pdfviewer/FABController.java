/*
 * Drives the reader's floating buttons in one of two layouts chosen by a resource flag: a
 * FloatingActionsMenu with items, or standalone buttons with labels. Three id arrays share their
 * index positions: 0 bookmarks, 1 note, 2 add video, 3 play video, 4 delete video. initFab sets
 * which buttons show, then calls updateActionMenu for the page-dependent colours. A ReaderListener
 * must be set through setsReaderListener before updateActionMenu does anything, because the
 * current page comes only from it.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.PDFController;

import java.io.File;

/**
 * The state of the reader's floating buttons (the action menu, or the standalone buttons with their labels):
 * which ones show, their colours for the current page (bookmarked, with a note, with a video), their alpha.
 */
final class FABController {

    /**
     * getReaderCurrentPage is read as zero-based: bookmarks and notes are looked up with page + 1,
     * while the video file name uses the page as given.
     */
    interface ReaderListener {
        int getReaderCurrentPage();

        void ignoreLongPressEvent();
    }

    /**
     * Static, so one listener serves all calls; the last one set wins.
     */
    private static ReaderListener sReaderListener;

    /**
     * The three arrays must keep the same order and length, since button, initFab and updateAlpha
     * index them together.
     */
    private static final int[] MENU_IDS = {R.id.action_bookmarks, R.id.action_note, R.id.action_add_video, R.id.action_play_video, R.id.action_delete_video};
    private static final int[] FAB_IDS = {R.id.bookmarks_fab, R.id.note_fab, R.id.add_video_fab, R.id.play_video_fab, R.id.delete_video_fab};
    private static final int[] LABEL_IDS = {R.id.bookmarks_fab_label, R.id.note_fab_label, R.id.add_video_fab_label, R.id.play_video_fab_label, R.id.delete_video_fab_label};

    private FABController() {
    }

    static void setsReaderListener(ReaderListener listener) {
        sReaderListener = listener;
    }

    private static boolean menuMode(Context context) {
        return context.getResources().getBoolean(R.bool.reader_fab_menu_support);
    }

    private static boolean videoEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enable_page_video_attachment) && DeviceStatController.isIndustrialDevice(context);
    }

    /**
     * Returns the view of the current layout for that index; it may be null when the layout lacks
     * it.
     */
    private static View button(Context context, RelativeLayout root, int index) {
        return root.findViewById(menuMode(context) ? MENU_IDS[index] : FAB_IDS[index]);
    }

    /** Shows the menu or the standalone buttons, the video buttons only when page videos are on, and their state. */
    static void initFab(Context context, RelativeLayout root, String pdfFileName) {
        boolean menu = menuMode(context);
        View actionMenu = root.findViewById(R.id.floating_btn_actions);
        if (actionMenu != null) actionMenu.setVisibility(menu ? View.VISIBLE : View.GONE);
        for (int i = 0; i < FAB_IDS.length; i++) {
            // Bookmarks and note (indices 0 and 1) always show; the three video buttons need both
            // the resource flag and an industrial device.
            boolean shown = i < 2 || videoEnabled(context);
            View fab = root.findViewById(FAB_IDS[i]), label = root.findViewById(LABEL_IDS[i]), item = root.findViewById(MENU_IDS[i]);
            if (fab != null) fab.setVisibility(!menu && shown ? View.VISIBLE : View.GONE);
            if (label != null) label.setVisibility(!menu && shown ? View.VISIBLE : View.GONE);
            if (item != null) item.setVisibility(menu && shown ? View.VISIBLE : View.GONE);
        }
        // Mode 2 also collapses the menu, so the reader starts with it closed.
        updateActionMenu(context, root, pdfFileName, 2);
    }

    /**
     * Colours the buttons for the current page (red when it is bookmarked or has a note), shows play and delete
     * only when the page has a video, and closes the menu (mode 0 before leaving the reader, 2 after an action).
     */
    static void updateActionMenu(Context context, RelativeLayout root, String pdfFileName, int mode) {
        // Without a listener no colours or video visibility are updated; what initFab set stays.
        if (sReaderListener == null) return;
        int page = sReaderListener.getReaderCurrentPage();
        PDFController controller = PDFController.getInstance();
        int normal = ContextCompat.getColor(context, R.color.floating_btn_bg), marked = ContextCompat.getColor(context, R.color.red);
        color(button(context, root, 0), controller.doesBookmarkExists(context, pdfFileName, page + 1) ? marked : normal);
        color(button(context, root, 1), controller.getPageNote(context, pdfFileName, page + 1).isEmpty() ? normal : marked);
        if (videoEnabled(context)) {
            // Example: for "issue.pdf" on page 3 the file looked for is the media path plus
            // "issue_3.mp4"; replace strips every ".pdf" in the name.
            boolean hasVideo = new File(controller.getDocumentMediaPath(context, pdfFileName) + pdfFileName.replace(".pdf", "") + "_" + page + ".mp4").exists();
            // Only play and delete (3 and 4) follow the page's video; add video keeps the
            // visibility initFab gave it.
            for (int i = 3; i < 5; i++) {
                View b = button(context, root, i);
                if (b != null) b.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
            }
        }
        FloatingActionsMenu menu = (FloatingActionsMenu) root.findViewById(R.id.floating_btn_actions);
        // Any other mode leaves the menu open or closed as it was.
        if (menu != null && (mode == 0 || mode == 2)) menu.collapse();
    }

    private static void color(View button, int color) {
        // Only FloatingActionButton views take the colour; any other view found keeps its own.
        if (button instanceof FloatingActionButton) ((FloatingActionButton) button).setColorNormal(color);
    }

    static boolean isActionMenuShown(Context context, RelativeLayout root) {
        FloatingActionsMenu menu = (FloatingActionsMenu) root.findViewById(R.id.floating_btn_actions);
        return menu != null && menu.isExpanded();
    }

    /**
     * Labels fade along with their buttons; menu items follow the menu's alpha, since a view's
     * alpha applies to its children.
     */
    static void updateAlpha(Context context, RelativeLayout root, float alpha) {
        View menu = root.findViewById(R.id.floating_btn_actions);
        if (menu != null) menu.setAlpha(alpha);
        for (int i = 0; i < FAB_IDS.length; i++) {
            View fab = root.findViewById(FAB_IDS[i]), label = root.findViewById(LABEL_IDS[i]);
            if (fab != null) fab.setAlpha(alpha);
            if (label != null) label.setAlpha(alpha);
        }
    }

    /**
     * Only the menu and the standalone buttons are raised; labels keep their place in the drawing
     * order.
     */
    static void bringToFront(Context context, RelativeLayout root) {
        View menu = root.findViewById(R.id.floating_btn_actions);
        if (menu != null) menu.bringToFront();
        for (int id : FAB_IDS) {
            View fab = root.findViewById(id);
            if (fab != null) fab.bringToFront();
        }
    }
}
