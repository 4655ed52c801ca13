/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK. It hands each
 * request on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). Called members only.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    private AndroidHttpClient() {}

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient httpClient = new AndroidHttpClient();
        if (userAgent != null) {
            httpClient.client.getParams().setParameter("http.useragent", userAgent);
        }
        return httpClient;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
