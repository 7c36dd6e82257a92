/*
 * Loads simple key/value maps from compiled XML resources by walking the pull parser's events. The
 * loop carries the key of the entry being read from its start tag to its text or end tag. Any
 * failure is logged, and the partly filled map is still returned.
 */
package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;

public class ResourceUtils {

    private static final Logger log = LoggerFactory.getLogger(ResourceUtils.class);

    /**
     * Reads an XML resource of the form
     * {@code <map><entry key="Display name">raw_name</entry>...</map>} into a map from each key
     * attribute to the element text, in document order. Never returns null: a missing or broken
     * resource gives whatever was read before the error, possibly an empty map.
     */
    public static LinkedHashMap<String, String> getHashMapResource(Context context, int xmlResId) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlResId);
            // Key of the open entry, or null when no entry is waiting for its text.
            String key = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    // An entry with no key attribute gives null here, so its text is skipped.
                    key = parser.getAttributeValue(null, "key");
                } else if (event == XmlPullParser.TEXT && key != null) {
                    // Text is trimmed. A repeated key overwrites the value but keeps its first
                    // position, because LinkedHashMap keeps insertion order when a key is put
                    // again.
                    map.put(key, parser.getText().trim());
                    key = null;
                } else if (event == XmlPullParser.END_TAG) {
                    // An entry without text maps to an empty value.
                    if (key != null && "entry".equals(parser.getName())) {
                        map.put(key, "");
                    }
                    // Cleared at every end tag, so text that follows an entry is never taken as
                    // its value.
                    key = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Catches every exception, including one for a missing resource id, so callers never
            // see an exception.
            log.error("Failed to read map resource " + xmlResId, e);
        } finally {
            if (parser != null) {
                // Closed in every case once it has been opened.
                parser.close();
            }
        }
        return map;
    }
}
