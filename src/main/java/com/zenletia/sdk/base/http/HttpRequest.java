/*
 * Chained setters build a request. execute then runs send on the client's pool, parses the body as
 * JSON, and turns code 0 into an HttpResponse and any other code into an HttpError. deliver posts
 * the outcome through MainHandler, so callbacks never run on the pool thread. All params build one
 * encoded string, used as the query for GET or the body for POST. So url, post and every param
 * must be set before execute.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.sdk.base.util.HttpResponseData;
import com.zenletia.sdk.base.util.StreamUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A form-encoded (UTF-8) request to the SDK's server. The answer {"code","msg","data"} goes to the
 * callback on the main thread.
 */
public class HttpRequest {
    private final HttpClient client;
    private final StringBuilder params = new StringBuilder();
    private String url;
    private boolean post;
    private HttpCallback callback;

    HttpRequest(HttpClient client) {
        this.client = client;
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest post() {
        this.post = true;
        return this;
    }

    /**
     * A null value is sent empty.
     */
    public HttpRequest addParam(String name, String value) {
        try {
            // The separator goes before every pair except the first. Example: adding a=1 and then
            // b="x y" gives "a=1&b=x+y".
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public HttpRequest addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public HttpRequest callback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                // The error object is always created, but deliver uses it only when response is
                // still null.
                HttpError error = new HttpError();
                try {
                    String body = send();
                    JSONObject json = new JSONObject(body);
                    // getInt throws when "code" is missing or not numeric, and so does the
                    // constructor when the body is not a JSON object. Both cases reach the catch
                    // and become a "-1" error.
                    int code = json.getInt("code");
                    if (code == 0) {
                        response = new HttpResponse();
                        response.body = body;
                        response.message = json.optString("msg");
                        // opt gives null for a missing "data", and HttpResponseData turns that,
                        // like JSON null, into an empty value.
                        response.data = new HttpResponseData(json.opt("data"));
                    } else {
                        error.code = String.valueOf(code);
                        error.message = json.optString("msg");
                    }
                } catch (Exception e) {
                    error.code = "-1";
                    error.message = e.getMessage();
                    error.cause = e;
                }
                deliver(response, error);
            }
        });
    }

    private void deliver(final HttpResponse response, final HttpError error) {
        // Without a callback the result is dropped after the network work is already done.
        if (callback == null) {
            return;
        }
        MainHandler.get().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    callback.onSuccess(HttpRequest.this, response);
                } else {
                    callback.onFailure(HttpRequest.this, error);
                }
            }
        });
    }

    private String send() throws IOException {
        String query = params.toString();
        // GET appends the query only when it is non-empty, so a request with no params keeps the
        // url as given. POST never puts params in the url.
        HttpURLConnection conn = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query).openConnection();
        InputStream in = null;
        try {
            // Connect and read each time out after 15000 ms, and either timeout ends in the "-1"
            // error path.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                // The body must be written and closed before getResponseCode, which waits for the
                // server's answer.
                out.close();
            }
            int status = conn.getResponseCode();
            // Every status except 200, including other 2xx codes, becomes an IOException; for
            // example a 404 yields a "-1" error with the message "HTTP 404".
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            in = conn.getInputStream();
            return new StreamUtils().readText(in);
        } finally {
            // in is still null if the failure came before the body was opened, and closeQuietly
            // skips null; disconnect runs in every case.
            StreamUtils.closeQuietly(in);
            conn.disconnect();
        }
    }
}
