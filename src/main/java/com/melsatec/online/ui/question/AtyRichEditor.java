/*
 * Abstract base for screens that edit rich text with inline images. The subclass supplies the
 * layout in inOnCreate, and the base then wires the editor and the add-image button. An image
 * comes either from the gallery or from the camera followed by a crop step. It is scaled, saved as
 * a new file in PHOTO_DIR and inserted into the editor by its path. The photo and crop file names
 * survive activity recreation through the saved state. generateContent and generateText turn the
 * edited items into an HTML body or a newline-separated string.
 */
package com.melsatec.online.ui.question;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.util.UploadImageTask.PackedEditData;
import com.melsatec.online.util.ImageFactory;
import com.melsatec.online.widget.RichTextEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AtyRichEditor extends BaseActivity {
    /**
     * The request codes tell apart the three replies handled in onActivityResult.
     */
    protected static final int REQUEST_CODE_CAPTURE_CAMERA = 1022;
    protected static final int REQUEST_CODE_PICK_IMAGE = 1023;
    protected static final int REQUEST_CODE_PIC_CROP = 1025;

    /**
     * Camera photos, crop output and scaled copies are all written into this directory.
     */
    protected static final File PHOTO_DIR = new File(
            Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    protected RichTextEditor mEditor;
    protected ImageView mImageView;

    /**
     * Set by openCamera before the camera starts and read when its reply arrives.
     */
    protected File mCurrentPhotoFile;// 照相机拍照得到的图片
    /**
     * Named by performCrop and read again in the crop-result branch.
     */
    protected File mScaledPhotoFile;// 要进行大小处理的图片文件

    /**
     * Called after saved state is restored and before the views are looked up, so it must set a
     * content view containing R.id.editor and R.id.add_image.
     */
    protected abstract void inOnCreate();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // the camera or crop app may outlive this screen; its files are named here again
            mCurrentPhotoFile = (File) savedInstanceState.getSerializable("mCurrentPhotoFile");
            mScaledPhotoFile = (File) savedInstanceState.getSerializable("mScaledPhotoFile");
        }
        inOnCreate();
        mEditor = (RichTextEditor) findViewById(R.id.editor);
        mImageView = (ImageView) findViewById(R.id.add_image);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items = {getResources().getString(R.string.camera),
                            getResources().getString(R.string.gallery)};
                AlertDialog.Builder builder = new AlertDialog.Builder(AtyRichEditor.this);
                builder.setTitle(R.string.add_picture);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen item is matched by its displayed text rather than by its
                        // index.
                        if (items[item].equals(getResources().getString(R.string.camera))) {
                            openCamera();
                        } else if (items[item].equals(getResources().getString(R.string.gallery))) {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setType("image/*");
                            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                        }
                    }
                });
                builder.show();
            }
        });
        // An empty hook that runs after mEditor and the image button are ready.
        afterSetEditor();
    }

    protected  void afterSetEditor() {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putSerializable("mCurrentPhotoFile", mCurrentPhotoFile);
        outState.putSerializable("mScaledPhotoFile", mScaledPhotoFile);
    }

    /**
     * Returns null for a null uri. For no scheme or a file scheme it returns the uri's own path.
     * For a content uri it tries the media DATA column, and if that gives nothing it copies the
     * content into the cache.
     */
    public String getRealFilePath(Uri uri) {
        String realPath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme == null)
                realPath = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                realPath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            realPath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
                if (realPath == null) {
                    // a document or cloud provider names no file: its bytes are copied to one
                    File copy = new File(getCacheDir(), "picked");
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[8192];
                        // The loop stops when read returns 0 or -1.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        realPath = copy.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return realPath;
    }

    /**
     * Names have one-second resolution; the "", "a" and "b" suffixes keep the camera, crop and
     * scaled files of one moment apart.
     */
    protected String timeString() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored entirely.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                Uri uri = data.getData();
                // The picked image is scaled with 768, saved under a new "b" file name and
                // inserted by that path, so the editor never points at the source file.
                Bitmap b = ImageFactory.getScaledBitmap(getRealFilePath(uri), 768);
                PHOTO_DIR.mkdirs();
                String path = PHOTO_DIR.getAbsolutePath() + "/" + timeString() + "b.jpg";
                ImageFactory.saveBitmap(path, b);
                mEditor.insertImage(path);
            } else if (requestCode == REQUEST_CODE_CAPTURE_CAMERA) {
                // The camera has written to mCurrentPhotoFile, which may have been restored in
                // onCreate; its provider uri is handed to the crop step.
                this.performCrop(photoUri(mCurrentPhotoFile));
            } else if (requestCode == REQUEST_CODE_PIC_CROP) {
                // Only a non-null reply is used; the cropped image is read from mScaledPhotoFile,
                // not from data.
                if (data != null) {
                    Bitmap b = ImageFactory.getScaledBitmap(mScaledPhotoFile.getAbsolutePath(), 768);
                    String path = PHOTO_DIR.getAbsolutePath() + "/" + timeString() + "b.jpg";
                    ImageFactory.saveBitmap(path, b);
                    mEditor.insertImage(path);
                }
            }
        }
    }

    /**
     * With return-data set to false and an "output" uri, the crop app writes to mScaledPhotoFile
     * instead of returning a bitmap. The grant flags let it read the source and write the output
     * through provider uris. If no app handles the crop action, a toast is shown and nothing is
     * inserted.
     */
    private void performCrop(Uri picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("return-data", false);
            mScaledPhotoFile = new File(PHOTO_DIR, timeString() + "a.jpg");
            cropIntent.putExtra("output",
                    photoUri(mScaledPhotoFile));
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cropIntent, REQUEST_CODE_PIC_CROP);
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * If no camera app exists, the exception is swallowed and nothing is shown.
     */
    protected void openCamera() {
        try {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
            mCurrentPhotoFile = new File(PHOTO_DIR, timeString() + ".jpg");// 给新照的照片文件命名
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera write the full photo to f, not a thumbnail in the reply.
     */
    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri(f));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** a file of PHOTO_DIR as the camera and crop apps may open it: through the app's file provider */
    static Uri photoUri(File f) {
        // The authority must match a FileProvider declared for this package with the ".files"
        // suffix, or getUriForFile throws.
        return FileProvider.getUriForFile(APP.context(), APP.context().getPackageName() + ".files", f);
    }

    /**
     * Null items are skipped, and an item counts as text when its bitmap is null. For example,
     * text "hi" followed by an image with returned path "x.jpg" gives <p>hi<br><img
     * src="/images/ueditor/x.jpg"/><br></p>.
     */
    protected String generateContent(List<PackedEditData> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>");
        for (PackedEditData p : list) {
            if (p == null)
                continue;
            else if (p.mData.bitmap == null) {
                sb.append(p.mData.inputStr).append("<br>");
                // This logs the whole buffer built so far after each item.
                Log.i("UploadImageTaskadd", sb.toString());
            } else {
                sb.append("<img src=\"/images/ueditor/").append(p.mReturnedImagePath)
                        .append("\"/>").append("<br>");
                Log.i("UploadImageTaskadd", sb.toString());
            }
        }
        sb.append("</p>");
        return sb.toString();
    }

    /**
     * Same walk as generateContent, but with no <p> wrapper and "\n" in place of <br>; images
     * still become img tags, so "hi" and "x.jpg" give "hi\n<img
     * src=\"/images/ueditor/x.jpg\"/>\n".
     */
    protected String generateText(List<PackedEditData> list) {
        StringBuilder sb = new StringBuilder();
        for (PackedEditData p : list) {
            if (p == null)
                continue;
            else if (p.mData.bitmap == null) {
                sb.append(p.mData.inputStr).append("\n");
                Log.i("UploadImageTaskadd", sb.toString());
            } else {
                sb.append("<img src=\"/images/ueditor/").append(p.mReturnedImagePath)
                        .append("\"/>").append("\n");
                Log.i("UploadImageTaskadd", sb.toString());
            }
        }
        return sb.toString();
    }
}
