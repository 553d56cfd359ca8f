/*
 * Sends a single file as the raw body of an HTTP POST using OkHttp. The content type is guessed
 * from the file name, and optional headers come from a JSON object. In sync mode the call blocks
 * and the Response is returned. Otherwise the call is queued and the result goes to the callback.
 * RequestBodyUtil wraps the opened file stream as a body that streams its bytes straight into the
 * request.
 */
package com.evverex.hire.localguide.rapi;

import com.evverex.hire.localguide.library.MyLogcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

public class FileUploader {
    private static final String TAG = "FileUploader";

    /**
     * @param serverURL    upload endpoint
     * @param fileToUpload file sent as the request body
     * @param httpHeader   { "Content-Type": "text/html", "X-mycustomheader": "test", }
     * @param callback     used when not sync
     * @return response if sync
     */
    public static Response uploadFile(String serverURL, File fileToUpload, JSONObject httpHeader, Callback callback, boolean sync) {
        try {
            String fileName = fileToUpload.getName();
            // The type is guessed from the file extension; for example "photo.png" gives
            // "image/png". An unknown extension gives null, which falls back to the wildcard type.
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            if (contentType == null) {
                contentType = "*/*"; // * content type
            }

            // The stream is closed by the body's writeTo once its bytes have been sent.
            final FileInputStream inputStream = new FileInputStream(fileToUpload);

            RequestBody requestBody = RequestBodyUtil.create(MediaType.parse(contentType), inputStream);

            Request.Builder builder = new Request.Builder()
                    .url(serverURL)
                    .post(requestBody);

            // A null header object means only the default headers are sent.
            if (httpHeader != null) {
                Iterator<String> iter = httpHeader.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = httpHeader.getString(key);
                    builder.addHeader(key, value);
                }
            }

            Request request = builder.build();
            OkHttpClient httpClient = new OkHttpClient();
            Call call = httpClient.newCall(request);
            Response response = null;
            // A null return means either async mode or a failure. In async mode the response
            // arrives only through the callback.
            if (sync) {
                response = call.execute();
            } else {//Returns immediately
                call.enqueue(callback);
            }

            return response;
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static class RequestBodyUtil {

        public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    try {
                        // The number of bytes readable without blocking is reported as
                        // Content-Length, which for an unread FileInputStream is the remaining
                        // file size. An IOException reports 0.
                        return inputStream.available();
                    } catch (IOException e) {
                        return 0;
                    }
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        // closeQuietly closes the Okio source and, with it, the file stream even
                        // when writeAll fails. The stream is consumed, so the body can be written
                        // only once.
                        source = Okio.source(inputStream);
                        sink.writeAll(source);
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
        }

    }
}
