/*
 * Fetches an XML alert document over HTTP GET from the stored uri and takes the text of the
 * description element inside info under the root alert element. That text goes into the alert's
 * body, and the alert is saved through MainActivity's shared database helper.
 * parseAndSaveDescription runs the download and parsing in an AsyncTask background step, and
 * onPostExecute applies the result, skipping both the body change and the save when any step
 * yielded null. The parser is handed down the tree from readAlert to readInfo to readDescription
 * to readText, with skip stepping over other elements, and each step logs errors and returns null
 * or false instead of throwing.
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

public class CapFormattedNoaaAlert {
    /**
     * Timeouts in milliseconds: 15 seconds to connect, 10 seconds between reads.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = 15000;
    private static final int XML_READ_TIMEOUT = 10000;
    private static final Logger log = LoggerFactory.getLogger(CapFormattedNoaaAlert.class);
    /**
     * A null namespace makes require ignore namespaces and check only the tag name.
     */
    private static final String NAMESPACE = null;
    private static final String MAIN_ENTITY_NAME = "alert";
    private String uri;
    private AlertInfo alert;

    public CapFormattedNoaaAlert(String uri, AlertInfo alert) {
        this.uri = uri;
        this.alert = alert;
    }

    /**
     * Returns the open response stream, or null after logging a bad URL or an I/O failure;
     * HttpURLConnection's getInputStream also throws IOException for HTTP error statuses, so those
     * yield null too.
     */
    private InputStream downloadUrl(String urlString) {

        try {
            URL urlObj = new URL(urlString);
            HttpURLConnection httpURLConnection =
                    (HttpURLConnection) urlObj.openConnection();
            httpURLConnection.setReadTimeout(XML_READ_TIMEOUT);
            httpURLConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);

            // Starts the query
            httpURLConnection.connect();
            return httpURLConnection.getInputStream();
        } catch (MalformedURLException e) {
            log.error("MalformedURLException", e);
        } catch (IOException e) {
            log.error("IOException", e);
        }

        return null;
    }

    private String parseDescription(InputStream inputStream) {
        String description = null;
        if (inputStream != null) {
            try {
                // Namespace processing is off, so tags are matched by their plain names.
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setFeature(
                        XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                        false
                );

                // A null encoding lets the parser detect it from the document; nextTag then moves
                // to the root start tag that readAlert requires.
                xmlPullParser.setInput(inputStream, null);
                xmlPullParser.nextTag();

                description = readAlert(xmlPullParser);
            } catch (IOException e) {
                log.error("parseDescription IOException", e);
            } catch (XmlPullParserException e) {
                log.error("parseDescription XmlPullParserException", e);
            } finally {
                try {
                    // The stream is closed whether parsing succeeded or not; a failure to close is
                    // only logged.
                    inputStream.close();
                } catch (IOException e) {
                    log.error("parseDescription IOException", e);
                }
            }
        }

        return description;
    }

    private String readAlert(XmlPullParser xmlPullParser) {
        String description = null;
        try {
            // Any root element other than alert throws here, and the method returns null.
            xmlPullParser.require(XmlPullParser.START_TAG, CapFormattedNoaaAlert.NAMESPACE, MAIN_ENTITY_NAME);

            // Each child element is consumed whole by readInfo or skip, so the next END_TAG seen
            // is the one closing alert.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xmlPullParser.getName().equals("info")) {
                    // Each info element overwrites the result, so the last one wins, even when it
                    // has no description and returns null.
                    description = readInfo(xmlPullParser);
                } else {
                    if (!skip(xmlPullParser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }

        return description;
    }

    private String readDescription(XmlPullParser xmlPullParser) {
        try {
            xmlPullParser.require(XmlPullParser.START_TAG, CapFormattedNoaaAlert.NAMESPACE, "description");
            // readText leaves the parser on the closing tag, which the next line checks.
            String description = readText(xmlPullParser);
            xmlPullParser.require(XmlPullParser.END_TAG, CapFormattedNoaaAlert.NAMESPACE, "description");

            return description;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
    }

    private String readInfo(XmlPullParser xmlPullParser) {
        String description = null;
        try {
            xmlPullParser.require(XmlPullParser.START_TAG, CapFormattedNoaaAlert.NAMESPACE, "info");

            // Same loop as readAlert, one level down: only description is read, and any other
            // element is skipped.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (xmlPullParser.getName().equals("description")) {
                    description = readDescription(xmlPullParser);
                } else{
                    if (!skip(xmlPullParser)) {
                        log.error("readInfo: Unable to skip element");
                        return null;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }

        return description;
    }

    private String readText(XmlPullParser xmlPullParser) {
        String result = null;
        try {
            // For an empty description element, next returns END_TAG at once, so the result stays
            // null and the parser already sits on the end tag. Otherwise nextTag steps past the
            // text, and if a child element follows the text, the END_TAG check in readDescription
            // fails and null results.
            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                result = xmlPullParser.getText();
                xmlPullParser.nextTag();
            }

            return result;
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return null;
        } catch (IOException e) {
            log.error("IOException", e);
            return null;
        }
    }

    private boolean skip(XmlPullParser xmlPullParser) {
        try {
            // The parser must start on a start tag; the exception thrown below is caught at once
            // to turn a wrong position into false.
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
        } catch (XmlPullParserException e) {
            log.error("XmlPullParserException", e);
            return false;
        } catch (IllegalStateException e) {
            log.error("IllegalStateException", e);
            return false;
        }

        // depth counts open tags: for an element a holding an empty element b, depth goes 1, 2, 1,
        // 0 and stops on the end of a, leaving the caller's next to move past it.
        for (int depth = 1; depth != 0;) {
            try {
                switch (xmlPullParser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;

                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            } catch (XmlPullParserException e) {
                log.error("XmlPullParserException", e);
                return false;
            } catch (IOException e) {
                log.error("IOException", e);
                return false;
            }
        }

        return true;
    }

    public void parseAndSaveDescription() {
        // Each call starts a new task; AsyncTask.execute is meant to be called from the main
        // thread.
        new ParseAndSaveDescriptionTask().execute();
    }

    public void saveToDatabase() {
        try {
            // createOrUpdate inserts the alert or updates the row with the same id; failures are
            // only logged.
            MainActivity.getHelper().getAlertInfoDao().createOrUpdate(this.alert);
        } catch (SQLException e) {
            log.error("Error trying to update alert information.", e);
        }
    }

    private class ParseAndSaveDescriptionTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            InputStream inputStream = downloadUrl(uri);
            if (inputStream != null) {
                return parseDescription(inputStream);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, from a failed download or a missing description, leaves the alert and
            // its stored row unchanged.
            if (result != null) {
                alert.setBody(result);
                saveToDatabase();
            }
        }
    }
}
