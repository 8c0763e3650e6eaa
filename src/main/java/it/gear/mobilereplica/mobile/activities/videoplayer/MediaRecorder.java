/*
 * Records or plays a video file whose path comes from the OUTPUT_FILE_NAME extra. In record mode
 * onCreate hands a FileProvider content URI for that file to the system camera app and waits for
 * onActivityResult, which reports RESULT_OK only when the camera succeeded and the file is on
 * disk. In play mode the same file is shown in a VideoView with standard controls. mOutput is the
 * state the two callbacks share, so it must be set in onCreate before any result arrives.
 */
package it.gear.mobilereplica.mobile.activities.videoplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * A page's video: MEDIA_MODE 0 records it with the device's camera into OUTPUT_FILE_NAME (RESULT_OK once saved),
 * 1 plays the one recorded.
 */
public class MediaRecorder extends Activity {
    private static final int RECORD_REQUEST = 1;
    private File mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing OUTPUT_FILE_NAME extra gives null here, and the File constructor throws.
        mOutput = new File(getIntent().getStringExtra("OUTPUT_FILE_NAME"));
        if (getIntent().getIntExtra("MEDIA_MODE", 0) == 0) {
            // The camera app writes into this directory, so it is created first if absent.
            mOutput.getParentFile().mkdirs();
            // The authority must match a FileProvider declared for this package as packageName +
            // ".provider", or no URI is returned.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mOutput);
            // The write-permission flag lets the camera app write to our content URI without
            // holding any storage permission.
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivityForResult(capture, RECORD_REQUEST);
            } catch (ActivityNotFoundException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            VideoView video = new VideoView(this);
            video.setMediaController(new MediaController(this));
            video.setVideoURI(Uri.fromFile(mOutput));
            setContentView(video);
            video.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both conditions are needed: a camera can report OK without writing the file, and a
        // cancelled capture can leave an old file behind.
        setResult(resultCode == RESULT_OK && mOutput.exists() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
