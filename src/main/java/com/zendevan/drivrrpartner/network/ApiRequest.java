package com.zendevan.drivrrpartner.network;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.zendevan.drivrrpartner.prefs.AppUtils;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.taxiecaudor.driver.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Starts a request as soon as it is constructed; the target URL is taken from the "url" entry of
 * params. With isGetMethod the URL is fetched as it is (its query already holds the parameters);
 * otherwise the other entries are POSTed as a form. The body reaches the callback on the main
 * thread, null when the request failed.
 */
public class ApiRequest {

    private Map<String, String> params;
    private UploadCallback listener;
    private int tag;
    private boolean isGetMethod;

    public ApiRequest(Activity activity, Map<String, String> params, int tag, UploadCallback listener) {
        this(activity, params, tag, false, listener);
    }

    public ApiRequest(Activity activity, Map<String, String> params, int tag, boolean isGetMethod,
                      UploadCallback listener) {
        this.params = params;
        this.tag = tag;
        this.isGetMethod = isGetMethod;
        // As with MultipartUploader, without a connection the caller gets a toast and no callback.
        if (AppUtils.isNetworkConnected(activity)) {
            this.listener = listener;
            new RequestTask().execute(params.remove("url"));
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.toast_no_internet), activity);
        }
    }

    class RequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url[0]).openConnection();
                connection.setConnectTimeout(40000);
                if (!isGetMethod) {
                    Uri.Builder form = new Uri.Builder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (entry.getValue() != null) {
                            form.appendQueryParameter(entry.getKey(), entry.getValue());
                        }
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String body = form.build().getEncodedQuery();
                    OutputStream out = connection.getOutputStream();
                    out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                    out.close();
                }
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                        : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } catch (Exception e) {
                Logger.logInfo("ApiRequest", url[0] + " failed: " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (listener != null) {
                listener.onComplete(result, tag);
            }
        }
    }
}
