/*
 * Sends form fields and files to a server as one multipart POST on a background thread, then hands
 * the response text back on the UI thread. The constructor checks connectivity first: if it is up,
 * it stores the listener and starts an UploadTask with the map's "url" entry, otherwise it shows a
 * no-internet toast and no request or callback happens. The task removes "url" from the shared
 * params map and turns each remaining entry into one part. Seven file field names become file
 * parts and every other key becomes a UTF-8 text part. The listener gets the response body, or
 * null on failure, together with the tag.
 */
package com.zendevan.drivrrpartner.network;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.taxiecaudor.driver.R;

import java.io.File;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MultipartUploader {

    /**
     * Holds the caller's map by reference; it must contain "url", and the task removes that entry,
     * so the caller's map changes too.
     */
    private Map<String, String> params;
    /**
     * Only assigned when the network check passes, so an offline call never reaches the callback.
     */
    private UploadCallback listener;
    private Activity activity;
    private UploadTask task;
    /**
     * Created fresh for each request in postMultipart and shut down in its finally block.
     */
    private HttpClient httpClient;
    /**
     * Passed back unchanged to the listener so one callback can tell several uploads apart.
     */
    private int tag;

    public MultipartUploader(Activity activity, Map<String, String> params, int tag, UploadCallback listener) {
        this.params = params;
        this.tag = tag;
        this.activity = activity;
        if (AppUtils.isNetworkConnected(activity)) {
            this.listener = listener;
            // The URL becomes the task's only argument, read back as s[0] in postMultipart.
            task = (UploadTask) new UploadTask().execute(params.get("url"));

        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.toast_no_internet), activity);
        }
    }

    /**
     * doInBackground runs the blocking request off the UI thread, and onPostExecute delivers the
     * result on the UI thread.
     */
    class UploadTask extends AsyncTask<String, Void, String> {

        /**
         * Returns the response body, or null if building or sending the request throws, including
         * an OutOfMemoryError.
         */
        protected String postMultipart(String... s) {

            // Removing the URL keeps it from being sent as a text part; it was already read by the
            // constructor.
            params.remove("url");
            String responseString = null;

            try {
                HttpPost post = new HttpPost(s[0]);
                httpClient = new DefaultHttpClient();

                // The connect timeout is 40000 ms (40 s); no read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 40000);

                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                // For example, {"name":"A","picture":"/sdcard/x.jpg"} yields a text part name=A
                // and a file part named picture with file name x.jpg; key matching ignores case,
                // so "Picture" also counts as a file field.
                for (String multipartParam : params.keySet()) {
                    if (multipartParam.equalsIgnoreCase("picture")) {
                        // A null path adds no part at all, so the server never sees that field.
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            // The part's file name is the last segment of the path, taken from
                            // File.getName.
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("image")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("carpicture")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("license_file")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("registration_file")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("insurance_file")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else if (multipartParam.equalsIgnoreCase("additional1")) {
                        if (params.get(multipartParam) != null) {
                            File file = new File(params.get(multipartParam));
                            ContentType type = ContentType.MULTIPART_FORM_DATA;
                            String fileName = file.getName();
                            entityBuilder.addBinaryBody(multipartParam, file, type, fileName);
                        }
                    } else {
                        // Any key that is not one of the file field names is sent as plain text
                        // with UTF-8 charset.
                        entityBuilder.addTextBody(multipartParam, params.get(multipartParam), ContentType.create("text/plain", MIME.UTF8_CHARSET));
                    }
                    // Logs the whole map once per key, so a map of n entries writes n log lines.
                    Logger.logInfo("MultiPartRequester", multipartParam + "---->" + params);
                }

                post.setEntity(entityBuilder.build());
                // On low-memory devices, try to free memory before sending the request
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                // The memory class is the per-app heap limit in megabytes; below 25 a garbage
                // collection is requested before the upload.
                int MemSize = activityManager.getMemoryClass();
                if (MemSize < 25) {
                    System.gc();
                }
                HttpResponse response = httpClient.execute(post);
                // The body is decoded as UTF-8 whatever the status code, so error pages are
                // returned to the listener like success bodies.
                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (OutOfMemoryError e) {
                // The error is absorbed here, so responseString stays null and the listener gets
                // null.
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (httpClient != null) {
                    // Runs on success and failure alike, releasing the client's connections.
                    httpClient.getConnectionManager().shutdown();
                }

            }
            return responseString;
        }

        /**
         * Without a listener the result is dropped; otherwise it goes out with the tag from the
         * constructor.
         */
        protected void deliverResult(String result) {
            if (listener != null) {
                listener.onComplete(result, tag);
            }
        }

        @Override
        protected String doInBackground(String... param) {
            return postMultipart(param);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }
    }
}
