/*
 * Gson-mapped reply that holds the single cookie field the server returns at registration.
 */
package com.galmevex.ping4alerts.data;

import com.google.gson.annotations.Expose;

/**
 * Reply to the device registration request. The cookie becomes the mobile id used in later URLs.
 */
public class MobileRegistration {

    /**
     * Expose matters only when the Gson instance excludes fields without it; in that case cookie
     * is still read.
     */
    @Expose
    String cookie;

    /**
     * Gson can build the object through this no-argument constructor before it fills in cookie.
     */
    public MobileRegistration() {
    }

    public String getCookie() {
        return cookie;
    }
}
