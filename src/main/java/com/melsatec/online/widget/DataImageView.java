package com.melsatec.online.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that keeps the URL of the picture it shows.
 */
public class DataImageView extends ImageView {

    private String mUrl;

    public DataImageView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
