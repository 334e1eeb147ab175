/*
 * Turns a request description from an ad's script into a download on the given queue and reports a
 * JSON answer to the callback. A parse error or an unusable URL is answered at once, on the
 * caller's thread, with status 0. Otherwise the answer carries the download's status code and, if
 * the download succeeded, its body as UTF-8 text.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP request an ad's script asks the app to make for it:
 * {"url": "...", "method": "GET"|"POST"|"DELETE", "headers": {...}, "body": "..."}.
 * The answer is {"status": 200, "body": "..."} (status 0 when no request could be made).
 */
public class MraidNativeRequest {
    public interface Callback {
        void onResponse(JSONObject response);
    }

    private final IUrlDownloadQueue mQueue;

    public MraidNativeRequest(IUrlDownloadQueue queue) {
        mQueue = queue;
    }

    public void perform(String requestJson, final Callback callback) {
        URLDownload download;
        try {
            JSONObject request = new JSONObject(requestJson);
            // A missing "url" field throws JSONException and ends in the catch below.
            URL url = URLDownload.getUrlFromString(request.getString("url"));
            if (url == null) {
                callback.onResponse(response(0, null));
                return;
            }
            download = mQueue.getUrlDownloadFactory().downloadToMemory(url);
            // RequestMethod.valueOf is case-sensitive: a name it lacks, such as "get", throws
            // IllegalArgumentException and is answered with status 0.
            download.setRequestMethod(URLDownload.RequestMethod.valueOf(request.optString("method", "GET")));
            JSONObject headers = request.optJSONObject("headers");
            if (headers != null) {
                for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                    String name = names.next();
                    download.setRequestHeader(name, headers.getString(name));
                }
            }
            if (request.has("body")) {
                // The body text is uploaded as its UTF-8 bytes; without a "body" field no upload
                // bytes are set here.
                download.setBytesToUpload(request.getString("body").getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.error("Invalid native request: " + e);
            callback.onResponse(response(0, null));
            return;
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                // A failed download still reports its status code, but no body.
                callback.onResponse(response(download.getHttpStatusCode(), success ? download.getResponseAsUTF8String() : null));
            }
        });
        mQueue.queueDownload(download);
    }

    private static JSONObject response(int status, String body) {
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            // With a null body the answer is only the status, e.g. {"status":0}.
            if (body != null) {
                response.put("body", body);
            }
        } catch (JSONException e) {
            Log.error(e);
        }
        return response;
    }
}
