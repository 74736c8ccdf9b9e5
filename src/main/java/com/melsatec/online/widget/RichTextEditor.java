package com.melsatec.online.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * An editor of text and pictures: a scrolling list of text fields with a picture between each
 * two. A picture goes in at the cursor and splits the text there.
 */
public class RichTextEditor extends ScrollView {

    private final LinearLayout mContainer;

    /**
     * the text field that had the focus last: pictures go in there
     */
    private EditText mLastFocused;

    private final OnFocusChangeListener mFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mLastFocused = (EditText) v;
            }
        }
    };

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLastFocused = createEditText("");
        mContainer.addView(mLastFocused);
    }

    /**
     * the content in order: texts (empty ones left out) and pictures
     */
    public List<EditData> buildEditData() {
        List<EditData> list = new ArrayList<>();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            EditData data = new EditData();
            if (child instanceof EditText) {
                data.inputStr = ((EditText) child).getText().toString();
                if (data.inputStr.isEmpty()) {
                    continue;
                }
            } else {
                data.bitmap = ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap();
            }
            list.add(data);
        }
        return list;
    }

    /**
     * puts text into the first text field (a draft to go on with)
     */
    public void setText(String text) {
        ((EditText) mContainer.getChildAt(0)).setText(text);
    }

    /**
     * inserts the picture in a local file at the cursor of the last focused text field; the text
     * after the cursor moves to a new field below the picture, which takes the focus
     *
     * @param path path of a JPEG file
     */
    public void insertImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        EditText et = mLastFocused;
        Editable text = et.getText();
        int cursor = et.getSelectionStart();
        if (cursor < 0) {
            cursor = text.length();
        }
        String after = text.subSequence(cursor, text.length()).toString();
        text.delete(cursor, text.length());

        ImageView iv = new ImageView(getContext());
        iv.setAdjustViewBounds(true);
        iv.setImageBitmap(bitmap);
        int index = mContainer.indexOfChild(et);
        mContainer.addView(iv, index + 1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        EditText next = createEditText(after);
        mContainer.addView(next, index + 2);
        next.requestFocus();
        next.setSelection(0);
        mLastFocused = next;
    }

    private EditText createEditText(String text) {
        EditText et = new EditText(getContext());
        et.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        et.setText(text);
        et.setOnFocusChangeListener(mFocusListener);
        return et;
    }

    /**
     * one item of the content: a text in inputStr (bitmap null), or a picture in bitmap
     */
    public static class EditData {
        public String inputStr;
        public Bitmap bitmap;
    }
}
