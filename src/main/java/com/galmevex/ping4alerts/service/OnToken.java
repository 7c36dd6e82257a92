/*
 * Callback that receives a token string once it is obtained.
 */
package com.galmevex.ping4alerts.service;

interface OnToken
{
    void obtained(String token);
}
