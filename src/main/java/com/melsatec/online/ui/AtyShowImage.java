/*
 * Full-screen image viewer. onCreate reads the "url" extra and finds the ImageView, and onResume
 * loads the image through PicassoUtil every time the activity returns to the foreground. A tap
 * anywhere on the content view closes it, and zero animation ids turn off the exit transition.
 */
package com.melsatec.online.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.melsatec.online.R;
import com.melsatec.online.util.PicassoUtil;

public class AtyShowImage extends BaseActivity {
    private static final String TAG = "AtyShowImage";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aty_show_image);
        mUrl = getIntent().getStringExtra("url");
        mImageView = (ImageView) findViewById(R.id.show_image);
    }

    private ImageView mImageView;
    String mUrl;

    @Override
    protected void onResume() {
        super.onResume();
        PicassoUtil.load(mImageView, mUrl);
        findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);

            }
        });
    }

    @Override
    public String tag() {
        return TAG;
    }
}
