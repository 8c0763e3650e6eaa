/*
 * Shows the open issue's bookmarks and notes as a list inside an AlertDialog whose host Activity
 * has no content of its own. onCreate reads the front-cover count from DataHolder and builds
 * RowData snapshots from the controller's attachments. It then hands those rows to ListAdapter,
 * which binds page label, bookmark, note, video and thumbnail views. Every row tap or button tap
 * goes through the same close sequence: report a page and an action code (0 go to page, 1 note, 2
 * video) to the PDFController's bookmarks-notes callback, dismiss the dialog, finish the activity.
 * Cancelling the dialog also finishes the activity, so the host closes together with the dialog.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.List;
import java.util.Vector;

public class BookmarksNotesDialog extends Activity {

    /**
     * The controller's list as read in prepareScreenContent; it is only used there to build
     * listData.
     */
    private Vector<PageAttachments> mAttachments;
    /**
     * Rows backing the adapter, one per attachment, in the controller's order.
     */
    private Vector<RowData> listData;
    /**
     * Number of leading pages labelled as covers; getView uses it to turn page numbers into
     * labels.
     */
    private int mFrontCovers;
    /**
     * Kept as a field so the click handlers can dismiss it before finishing; null until the
     * builder creates it below.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Read before any row is bound, because getView depends on it to compute page labels.
        mFrontCovers = DataHolder.mIssueToView.getFrontCoverCount();
        // listData must exist before the adapter below is constructed with it.
        prepareScreenContent();

        try {

            ListView listView = new ListView(this);
            // Transparent, accent colour, transparent: the 2 px divider fades out towards both
            // ends.
            int[] colors = {0, ContextCompat.getColor(this, R.color.ceruleo), 0};
            listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
            listView.setDividerHeight(2);
            listView.setAdapter(new ListAdapter(this, R.layout.bookmarks_note_list_item, R.id.list_page_info, listData));
            // ArrayAdapter filters on RowData.toString, which is the row index followed by the
            // note text.
            listView.setTextFilterEnabled(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item comes from the adapter at the clicked position, so after filtering
                    // it is the visible row rather than listData at that index.
                    RowData data = (RowData) ((ListView) parent).getAdapter().getItem(position);
                    // Action 0 is the same code the thumbnail and bookmark icon send, meaning go
                    // to the page.
                    PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(data.mPage, 0);
                    if (dialog != null)
                        dialog.dismiss();
                    finish();
                }
            });

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(listView);

            // Back press or a touch outside cancels the dialog; finishing here keeps the empty
            // host activity from staying on screen.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            dialog = dialogBuilder.create();

            // getWindow can return null, so the placement is applied only when a window exists.
            if(null != dialog.getWindow()) {
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // Anchors the dialog at the top end corner, offset 100 pixels down.
                params.gravity = Gravity.TOP | Gravity.END;
                params.y = 100;
                dialog.getWindow().setAttributes(params);
            }

            // Outside touches cancel the dialog, which triggers the cancel listener and finishes
            // the activity.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
        }
        catch(Exception e) {
            // A failure during setup is only logged; the activity is not finished on this path.
            e.printStackTrace();
        }
    }

    /**
     * Copies the controller's attachments into rows in the same order, using index i as the id.
     * The click handlers in getView use the page stored in each row, so they keep working when the
     * list is filtered.
     */
    private void prepareScreenContent() {

        mAttachments = PDFController.getInstance().getNotesBookmarks();
        listData = new Vector<>();

        /**
         * Process data
         */
        for (int i = 0; i < mAttachments.size(); i++) {
            // The id is the list index i; the other fields are stored as the attachment returns
            // them.
            RowData rData = new RowData(i,mAttachments.get(i).getPageNum(),mAttachments.get(i).getNote(),
                                        mAttachments.get(i).getThumbnail(),mAttachments.get(i).isBookmarked(),
                                        mAttachments.get(i).getVideoState());
            listData.add(rData);
        }
    }

    /**
     * Display snapshot of one attachment; page is 1-based, as the label computation in getView
     * shows.
     */
    private class RowData {

        int mId;
        int mPage;
        String mDetail;
        byte[] mImage;
        boolean mBookmarked;
        int mVideoState;

        RowData(int id, int page, String detail, byte[] image, boolean bookmarked, int videoState) {
            mId = id;
            mPage = page;
            mDetail = detail;
            mImage = image;
            mBookmarked = bookmarked;
            mVideoState = videoState;
        }

        @Override
        public String toString() {
            // Used as the filter text; for example id 3 with note "intro" gives "3 intro", and a
            // null note gives "3 null".
            return mId + " " + mDetail;
        }
    }

    private class ListAdapter extends ArrayAdapter<RowData> {

        /**
         * Used for colour lookups while binding rows.
         */
        private Context mContext;

        ListAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        @NonNull
        @SuppressLint({"InflateParams", "StringFormatInvalid"})
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // getItem reads the adapter's current, possibly filtered, list.
            final RowData data = getItem(position);
            ViewHolder holder;

            // A new row is inflated and given a ViewHolder through its tag; recycled rows reuse
            // the stored holder.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) BookmarksNotesDialog.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, hence the InflateParams suppression.
                convertView = inflater.inflate(R.layout.bookmarks_note_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // this is page info
            TextView listPageInfo = holder.getPageInfo();
            listPageInfo.setTextColor(ContextCompat.getColor(mContext, R.color.ceruleo));
            if(data != null) {
                // Pages whose zero-based index is below mFrontCovers get the cover label. With
                // mFrontCovers 2, pages 1 and 2 read as cover and page 3 reads as page 1.
                String pageIndicator = data.mPage-1 < mFrontCovers ? getString(R.string.cover) :
                        getString(R.string.text_page, data.mPage - mFrontCovers);
                listPageInfo.setText(pageIndicator);

                // this is bookmark status
                ImageView listBookmarkBtn;
                // The listener below is attached in both branches, but a GONE view is not shown
                // and takes no touches.
                if (data.mBookmarked) {
                    listBookmarkBtn = holder.getBookmarkBtn(data);
                    listBookmarkBtn.setVisibility(View.VISIBLE);
                } else {
                    listBookmarkBtn = holder.getBookmarkBtn(data);
                    listBookmarkBtn.setVisibility(View.GONE);
                }
                listBookmarkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The page comes from the row's own data, so it matches the row when
                        // filtered.
                        handleButtonsAction(data.mPage, 0);
                    }
                });

                // this is the note content
                TextView listNote = holder.getNote();
                listNote.setTextColor(ContextCompat.getColor(mContext, R.color.ceruleo_transparent));
                listNote.setText(data.mDetail);

                // this is note status
                ImageView listNoteBtn;
                // A null note hides both the button and its RelativeLayout parent; the cast
                // requires the layout to nest the button directly in a RelativeLayout.
                if (data.mDetail != null) {
                    listNoteBtn = holder.getNoteBtn(data);
                    listNoteBtn.setVisibility(View.VISIBLE);
                    ((RelativeLayout) listNoteBtn.getParent()).setVisibility(View.VISIBLE);
                } else {
                    listNoteBtn = holder.getNoteBtn(data);
                    listNoteBtn.setVisibility(View.GONE);
                    RelativeLayout param = (RelativeLayout) listNoteBtn.getParent();
                    param.setVisibility(View.GONE);
                }
                listNoteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonsAction(data.mPage, 1);
                    }
                });

                // this is video status
                ImageView listVideoBtn = holder.getVideoBtn(data);
                // Only state 1 shows the video icon; every other value hides it.
                listVideoBtn.setVisibility(data.mVideoState == 1 ? View.VISIBLE : View.GONE);
                listVideoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonsAction(data.mPage, 2);
                    }
                });

                // this is thumbnail
                ImageView thumbnailImg = holder.getImage(data);
                // Reads mImage.length, so each row needs a non-null thumbnail array.
                thumbnailImg.setImageBitmap(BitmapFactory.decodeByteArray(data.mImage, 0, data.mImage.length));

                // in case of click on thumbnail go to page
                thumbnailImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonsAction(data.mPage, 0);
                    }
                });
            }
            // When data is null, the row is returned with whatever a recycled view last showed.
            return convertView;
        }

        /**
         * Forwards the action code to the controller callback, then runs the same
         * dismiss-and-finish sequence as a row click.
         */
        private void handleButtonsAction(int pageNum, int action) {
            PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(pageNum, action);
            if(dialog != null)
                dialog.dismiss();
            finish();
        }

        /**
         * Looks up each child view on the first getter call and caches it, so later binds of the
         * same row view skip findViewById.
         */
        private class ViewHolder {
            private View mRow;
            private TextView pageInfo = null;
            private TextView note = null;
            private ImageView bookmarkBtn = null;
            private ImageView noteBtn = null;
            private ImageView videoBtn = null;
            private ImageView thumbnail = null;

            ViewHolder(View row) {
                mRow = row;
            }

            TextView getPageInfo(){
                if(pageInfo == null) {
                    pageInfo = mRow.findViewById(R.id.list_page_info);
                }
                return pageInfo;
            }

            ImageView getBookmarkBtn(RowData data){
                if(bookmarkBtn == null) {
                    bookmarkBtn = mRow.findViewById(R.id.list_bookmark_btn);
                    bookmarkBtn.setTag(data);
                }
                return bookmarkBtn;
            }

            ImageView getNoteBtn(RowData data){
                if(noteBtn == null) {
                    noteBtn = mRow.findViewById(R.id.list_note_btn);
                    noteBtn.setTag(data);
                }
                return noteBtn;
            }

            ImageView getVideoBtn(RowData data){
                if(videoBtn == null) {
                    videoBtn = mRow.findViewById(R.id.list_video_btn);
                    videoBtn.setTag(data);
                }
                return videoBtn;
            }

            public TextView getNote(){
                if(note == null) {
                    note = mRow.findViewById(R.id.list_note);
                }
                return note;
            }

            ImageView getImage(RowData data){
                if(thumbnail == null) {
                    thumbnail = mRow.findViewById(R.id.list_thumbnail);
                    thumbnail.setTag(data);
                }
                return thumbnail;
            }
        }
    }
}
