/*
 * Names three command kinds, visible only within this package.
 */
package com.galmevex.ping4alerts;

enum Command {
    GENERAL,
    GET_MOBILE_ID,
    SEND_SAMPLE_ALERT
}
