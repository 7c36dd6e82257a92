/*
 * Holds the outcome of a server call: whether it succeeded, the response text and an int command
 * code, all of which can be changed through setters.
 */
package com.galmevex.ping4alerts.utils;

public class ServerResponse {
    /**
     * These fields are package-private, so classes in this package can read and change them
     * without the accessors.
     */
    boolean successful;
    String response;
    int command;

    public ServerResponse(boolean successful, String response, int command) {
        this.successful = successful;
        this.response = response;
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
