/*
 * Fetches an alert's more-info page over HTTP, pulls the description text out of its XML and
 * stores that text as the alert's body. parseAndSaveDescription starts an AsyncTask:
 * doInBackground builds the URL, downloadUrl opens the stream, and parseDescription walks alert,
 * then info, then description through readAlert, readInfo and readDescription, with skip stepping
 * over other elements. onPostExecute then writes a non-null result into the shared AlertInfo and
 * saves it. Each step logs a failure and returns null or false rather than throwing, so any
 * failure leaves the alert unchanged.
 */
package com.galmevex.ping4alerts.utils;

import android.os.AsyncTask;
import android.util.Xml;

import com.galmevex.ping4alerts.MainActivity;
import com.galmevex.ping4alerts.data.AlertInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoaaAlertParser {
    private static final Logger log = LoggerFactory.getLogger(NoaaAlertParser.class);

    // We don't use namespaces
    public static final String NAMESPACE = null;

    public static final String MAIN_ENTITY_NAME = "alert";
    /**
     * Both limits are in milliseconds and are applied in downloadUrl: 15 seconds to connect and 10
     * seconds to wait on reads.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 15000; // milliseconds
    private static final int XML_READ_TIMEOUT = 10000; // milliseconds

    /**
     * Holds the alert whose URL is read and whose body is overwritten from onPostExecute on the
     * main thread.
     */
    private AlertInfo alert;

    public NoaaAlertParser(AlertInfo alert) {
        this.alert = alert;
    }

    /**
     * Expects the parser on a description start tag and leaves it on the matching end tag, so
     * readInfo's loop continues with the next sibling.
     */
    private String readDescription(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "description");
            String description = readText(parser);
            parser.require(XmlPullParser.END_TAG, NAMESPACE, "description");
            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    private String readInfo(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "info");
            String description = null;
            // Reads children until the end tag of info. Nested elements never reach this check,
            // because readDescription and skip each consume a whole element. If several
            // description elements appear, the last one read is returned.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("description")) {
                    description = readDescription(parser);
                } else {
                    if (!skip(parser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) { // This catches the SocketTimeoutException
            log.error("IOException",e);
        }
        return null;
    }

    /**
     * Returns the element's text and moves the parser to the end tag after it. For an empty
     * element the first next() already lands on the end tag, so the result is null and the parser
     * sits where readDescription's require expects it.
     */
    private String readText(XmlPullParser parser) {
        String result = null;
        try {
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) {
            log.error("IOException",e);
        }

        return null;
    }

    private boolean skip(XmlPullParser parser) {
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
            return false;
        } catch (IllegalStateException e) {
            log.error("IllegalStateException",e);
            return false;
        }

        // depth counts open tags from the current start tag. For <a><b/></a> it goes to 2 at b's
        // start, 1 at b's end and 0 at a's end, leaving the parser on a's end tag so the caller's
        // next() moves past it.
        int depth = 1;
        while (depth != 0) {
            try {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            } catch (XmlPullParserException e) {
                log.error("XmlPullParserException",e);
                return false;
            } catch (IOException e) { // This catches the SocketTimeoutException
                log.error("IOException",e);
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a GET with the class timeouts and returns the response body stream, or null if
     * connecting or reading fails. The caller owns the stream, and parseDescription closes it.
     */
    public InputStream downloadUrl(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(XML_READ_TIMEOUT /* milliseconds */);
            conn.setConnectTimeout(HTTP_CONNECTION_TIMEOUT /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            return conn.getInputStream();
        } catch (IOException e) {
            log.error("IOException",e);
        }
        return null;
    }

    public void parseAndSaveDescription() {
        ParseAndSaveDescriptionTask task = new ParseAndSaveDescriptionTask();
        task.execute();
    }

    public String parseDescription(InputStream stream) {
        if (stream != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, tags are matched by their raw names, and the null
                // encoding lets the parser detect the encoding from the stream.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                parser.nextTag();
                return readAlert(parser);
            } catch (IOException e) {
                log.error("parseDescription IOException",e);
            } catch (XmlPullParserException e) {
                log.error("parseDescription XmlPullParserException",e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error("parseDescription IOException",e);
                }
            }
        }
        return null;
    }

    /**
     * Requires the root element to be alert and scans its children. Each info child is handed to
     * readInfo, and its result replaces the previous one, so the last info element decides the
     * returned description, even when that result is null.
     */
    public String readAlert(XmlPullParser parser) {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, "alert");
            String description = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("info")) {
                    description = readInfo(parser);
                } else {
                    if (!skip(parser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException",e);
        } catch (IOException e) { // This catches the SocketTimeoutException
            log.error("IOException",e);
        }
        return null;
    }

    private class ParseAndSaveDescriptionTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            URL url;
            try {
                // A malformed more-info URL ends the task with null, so onPostExecute leaves the
                // alert as it was.
                url = new URL(alert.getMore_info_url());
            } catch (MalformedURLException e) {
                log.error("MalformedURLException",e);
                return null;
            }
            return parseDescription(downloadUrl(url));
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                alert.setBody(result);
                saveToDatabase();
            }
        }
    }

    /**
     * Passes the current alert to the DAO's createOrUpdate. An SQLException is logged and not
     * rethrown.
     */
    public void saveToDatabase() {
        try {
            MainActivity.getHelper().getAlertInfoDao().createOrUpdate(alert);
        } catch (SQLException e) {
            log.error("Error trying to update alert information.", e);
        }
    }
}
