/*
 * Shows a note editor inside a dialog over this activity and returns the edited text to the caller
 * as an activity result. onCreate inflates the edit field, sizes it by screen diagonal and
 * orientation through handleEditDims, fills it from the OldNote extra and opens the dialog. Save,
 * back or a touch outside call saveNote, which sets RESULT_OK; Delete sets RESULT_CANCELED.
 * onConfigurationChanged sizes the field again when a configuration change reaches the running
 * activity.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.MRConstants;

public class MRNoteActivity extends Activity {
    EditText noteInput;
    MaterialDialog noteDialog;
    private String oldNote;

    /**
     * The diagonal is in inches, pixels divided by dots per inch. It is computed again because the
     * orientation may have changed, which selects a different line count in handleEditDims.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double x = metrics.widthPixels * metrics.widthPixels;
        double y = metrics.heightPixels * metrics.heightPixels;
        double screenDiagonal = Math.sqrt(x + y) / metrics.densityDpi;
        handleEditDims(noteInput, screenDiagonal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get intent and previous note.
        final Intent intent = getIntent();
        // The caller must supply this extra; an empty string opens a blank editor.
        oldNote =  intent.getStringExtra("OldNote");

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.edit_text, null);
        noteInput = (EditText) v;

        // Example: 1080 by 1920 pixels at 480 dpi gives sqrt(1166400 + 3686400) / 480, about 4.59
        // inches, the band that gets 8 portrait or 2 landscape lines.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double x = metrics.widthPixels * metrics.widthPixels;
        double y = metrics.heightPixels * metrics.heightPixels;
        double screenDiagonal = Math.sqrt(x + y) / metrics.densityDpi;

        // handleEditDims replaces this minimum for any diagonal that falls inside one of its
        // bands.
        noteInput.setMinLines(MRConstants.NOTE_EDIT_TEXT_MIN_LINES);
        handleEditDims(noteInput, screenDiagonal);

        noteInput.setMovementMethod(new ScrollingMovementMethod());

        if(!oldNote.equals("")) {
            noteInput.setText(oldNote);
            // Puts the cursor after the last character, so typing continues the existing note.
            noteInput.setSelection(oldNote.length());
        }

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(R.string.note_title);
            dialogBuilder.customView(v,true);
            dialogBuilder.positiveText(R.string.button_save);
            dialogBuilder.negativeText(R.string.button_delete);
            dialogBuilder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    saveNote();
                    finish();
                    super.onPositive(dialog);
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    super.onNegative(dialog);
                }
            });
        this.noteDialog =  dialogBuilder.build();
        this.noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Cancelling through back or a touch outside the dialog saves the note, just as Save does.
        // Delete cancels the dialog too, after it has set its result and finished: that stays.
        this.noteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // isFinishing is already true when Delete caused the cancel, so this guard keeps
                // saveNote from replacing the RESULT_CANCELED that Delete set.
                if (isFinishing()) return;
                saveNote();
                finish();
            }
        });
        this.noteDialog.show();

        // Together with the cancel listener above, a touch outside the dialog saves the note and
        // finishes.
        this.noteDialog.setCanceledOnTouchOutside(true);
        noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Bands by diagonal in inches: above 9 gives 18 portrait or 6 landscape lines, 6.77 to 9 gives
     * 14 or 3, 4.35 to 6.77 gives 8 or 2, and below 4.35 gives 5 or 2. Min and max are set equal,
     * so the field keeps a fixed height. A diagonal of exactly 4.35, 6.77 or 9.0 matches no band
     * and leaves the lines as they were.
     */
    private void handleEditDims(EditText edit, double screenDiagonal){
        if (screenDiagonal > 6.77 && screenDiagonal < 9.0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                edit.setMaxLines(3);
                edit.setMinLines(3);
            }else{
                //this is portrait mode
                edit.setMaxLines(14);
                edit.setMinLines(14);
            }
        }else if(screenDiagonal>9.0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                edit.setMaxLines(6);
                edit.setMinLines(6);
            }else{
                //this is portrait mode
                edit.setMaxLines(18);
                edit.setMinLines(18);
            }
        }else if(screenDiagonal<6.77 && screenDiagonal>4.35){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                edit.setMaxLines(2);
                edit.setMinLines(2);
            }else{
                //this is portrait mode
                edit.setMaxLines(8);
                edit.setMinLines(8);
            }
        }else if(screenDiagonal<4.35){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                edit.setMaxLines(2);
                edit.setMinLines(2);
            }else{
                //this is portrait mode
                edit.setMaxLines(5);
                edit.setMinLines(5);
            }
        }
    }

    private void saveNote(){
        // Intent for sending data back
        Intent intent = new Intent();
        // Add note text.
        Uri noteData = Uri.parse(noteInput.getText().toString());
        intent.setData(noteData);
        intent.putExtra("OldNote",oldNote);
        setResult(RESULT_OK, intent);
    }
}
