/*
 * Serves canned HTTP responses to Volley requests from app asset files chosen by the request URL.
 * performRequest merges the request's headers with the extra headers and builds a 200 OK response.
 * It then attaches a body from createEntity, which asks getResponseFileName for an asset name and
 * reads that asset as UTF-8 text. Each call replaces the response and headers fields, so they hold
 * only the most recent request's state.
 */
package com.android.volley.mock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.galmevex.ping4alerts.utils.GlobalState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockHttpStack implements HttpStack {
    private static final Logger logger = LoggerFactory.getLogger(MockHttpStack.class);

    private HttpResponse response;
    private Map<String, String> headers;

    public MockHttpStack() {

    }

    /**
     * The asset is opened outside the try block, so a failure to open it propagates to
     * performRequest rather than producing the fallback body.
     */
    private HttpEntity createEntity(Request request) throws IOException {
        String filename = getResponseFileName(request);
        InputStream in = GlobalState.getAppContext().getResources().getAssets().open(filename);

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder total = new StringBuilder();
            // readLine strips line terminators and each line gets '\n' appended, so "a\r\nb"
            // becomes "a\nb\n" and the text always ends with a newline.
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            return new StringEntity(total.toString(), "UTF-8");
        } catch (IOException ex) {
            logger.error("error reading " + filename, ex);
            // A read failure after the asset opened yields this fixed JSON body instead of an
            // exception.
            return new StringEntity(" {\"a\":1,\"b\":2,\"c\":3}");
        } finally {
            // Closes the stream on every path, including after the fallback body is returned.
            in.close();
        }
    }

    // Maps a request URL to the asset file that holds its canned response.
    private String getResponseFileName(Request request) {
        String sUrl = request.getUrl();
        // Substring checks run in order and the first match wins, so
        // ".../v2/mobile_registrations/42" maps to mobile_registrations.json through the second
        // branch.
        if (sUrl.contains("v2/mobile_registrations.json")){
            return "mobile_registrations.json";
        } else if (sUrl.contains("v2/mobile_registrations/")){
            return "mobile_registrations.json";
        } else if(sUrl.contains("v2/location_updates/")){
            return "location_request.json";
        } else if (sUrl.contains("v2/sex_offenders.json")){
            return "sex_offenders.json";
        } else if (sUrl.contains("maps/api/place/nearbysearch/json?")){
            return "nearbysearch.json";
        }
        // Any URL not matched above yields "unknown", and createEntity then tries to open an asset
        // of that name.
        return "unknown";
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws AuthFailureError {

        request.getUrl();
        // A fresh map per call keeps headers from earlier requests out of this one.
        headers = new HashMap<>();

        if (request.getHeaders() != null){
            headers.putAll(request.getHeaders());
        }
        if (additionalHeaders !=null){
            // Added after the request's own headers, so an extra header with the same key replaces
            // the request's value.
            headers.putAll(additionalHeaders);
        }

        try{
            request.getBody();
        } catch (AuthFailureError e) {
        }

        // The status is 200 OK whichever file is served.
        BasicStatusLine statusLine = new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");

        response = new BasicHttpResponse(statusLine);

        try {
            HttpEntity entity = createEntity(request);
            response.setEntity(entity);
        } catch (UnsupportedEncodingException ex) {
            logger.error("performRequest: ", ex);
        } catch (IOException ex) {
            // On failure the response is still returned, but it carries no entity.
            logger.error("performRequest: ", ex);
        }

        return response;
    }
}
