/*
 * Shows one image, named by the "url" intent extra, and closes with no exit animation when the
 * content view is tapped.
 */
package com.melsatec.online.ui.aty;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.melsatec.online.R;
import com.melsatec.online.util.ImageFactory;

public class AtyShowImage extends AppCompatActivity {
    String mUrl;
    private ImageView mImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_show_image);
        mUrl = getIntent().getStringExtra("url");
        mImageView = (ImageView) findViewById(R.id.show_image);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading happens in onResume, so the image is requested again each time the screen
        // returns to the foreground.
        ImageFactory.showImage(mImageView, mUrl);
        findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Zero animations make the screen vanish at once instead of playing the default
                // exit transition.
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
