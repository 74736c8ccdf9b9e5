package com.melsatec.online.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.melsatec.online.widget.RichTextEditor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the pictures of an editor's content (as JPEG, multipart part "upfile", to a ueditor-style
 * endpoint that answers {"state":"SUCCESS","url":"<name>"}) and then calls the listener once, on
 * this thread, with the content in editor order: text items as they are, pictures with their
 * returned path, or null where an upload failed.
 */
public class UploadImageTask extends Thread {
    private static final String TAG = "UploadImageTask";
    private static final String DEFAULT_URL = "http://www.school.example/ueditor/ue?action=uploadImage";
    private static final OkHttpClient client = new OkHttpClient();

    private final List<RichTextEditor.EditData> data;
    private final String uploadUrl;
    private final boolean absolute;
    private final OnCompleteListener listener;

    /**
     * uploads to the question server; a returned path is relative to /images/ueditor/
     */
    public UploadImageTask(List<RichTextEditor.EditData> data, OnCompleteListener l) {
        this(data, DEFAULT_URL, false, l);
    }

    /**
     * uploads to uploadUrl; a returned path is the picture's full URL on that server
     */
    public UploadImageTask(List<RichTextEditor.EditData> data, String uploadUrl, OnCompleteListener l) {
        this(data, uploadUrl, true, l);
    }

    private UploadImageTask(List<RichTextEditor.EditData> data, String uploadUrl, boolean absolute,
                            OnCompleteListener l) {
        this.data = data;
        this.uploadUrl = uploadUrl;
        this.absolute = absolute;
        this.listener = l;
    }

    @Override
    public void run() {
        List<PackedEditData> list = new ArrayList<>();
        for (RichTextEditor.EditData d : data) {
            if (d.bitmap == null) {
                list.add(new PackedEditData(d, null));
                continue;
            }
            try {
                String path = upload(d.bitmap);
                if (absolute) {
                    HttpUrl url = HttpUrl.get(uploadUrl);
                    path = url.scheme() + "://" + url.host() + "/images/ueditor/" + path;
                }
                list.add(new PackedEditData(d, path));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "upload failed", e);
                list.add(null);
            }
        }
        listener.onCompleted(list);
    }

    private String upload(Bitmap bitmap) throws IOException, JSONException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("upfile", System.currentTimeMillis() + ".jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                .build();
        Request request = new Request.Builder().url(uploadUrl).post(body).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            JSONObject reply = new JSONObject(response.body().string());
            if (!"SUCCESS".equals(reply.optString("state"))) {
                throw new IOException(reply.optString("state"));
            }
            return reply.getString("url");
        }
    }

    public interface OnCompleteListener {
        void onCompleted(List<PackedEditData> list);
    }

    /**
     * an editor item with the path its picture got on the server
     */
    public static class PackedEditData {
        public RichTextEditor.EditData mData;
        public String mReturnedImagePath;

        PackedEditData(RichTextEditor.EditData data, String returnedImagePath) {
            mData = data;
            mReturnedImagePath = returnedImagePath;
        }
    }
}
