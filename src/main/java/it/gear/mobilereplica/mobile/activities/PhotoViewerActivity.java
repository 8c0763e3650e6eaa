package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import it.gear.mobilereplica.utils.DataHolder;

/**
 * Shows a document's image full screen (DataHolder.mMediaBitmap); a tap closes it. A reserved document's image
 * can't be captured.
 */
public class PhotoViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("Reserved", false)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (DataHolder.mMediaBitmap != null && !DataHolder.mMediaBitmap.isRecycled()) {
            image.setImageBitmap(DataHolder.mMediaBitmap.copy(DataHolder.mMediaBitmap.getConfig(), false));
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(image);
    }
}
