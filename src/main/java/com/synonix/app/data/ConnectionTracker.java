/*
 * Tracks one access token at a time and turns its outcomes into a status. activate installs a new
 * token and clears the success time and flags; success, failure and expire act only on the current
 * token, so reports for a replaced token are dropped.
 */
package com.synonix.app.data;

public final class ConnectionTracker {
    private String token = "";
    /**
     * -1 means no success recorded since the last activate.
     */
    private long success = -1;
    private boolean expired;
    private boolean failed;

    public synchronized boolean activate(String accessToken) {
        if (token.equals(accessToken)) { return false; }
        token = accessToken;
        success = -1;
        expired = false;
        failed = false;
        return true;
    }

    public synchronized void success(String accessToken, long now) {
        // Once expired, the token can't record a success until activate installs a different
        // token.
        if (accessToken.isEmpty() || !token.equals(accessToken) || expired) { return; }
        success = now;
        failed = false;
    }

    public synchronized void failure(String accessToken) {
        if (token.equals(accessToken)) { failed = true; }
    }

    public synchronized void expire(String accessToken) {
        if (!accessToken.isEmpty() && token.equals(accessToken)) { expired = true; }
    }

    public synchronized String status(long now, boolean networkAvailable) {
        if (token.isEmpty()) { return "signed_out"; }
        if (expired) { return "expired"; }
        if (!networkAvailable) { return "offline"; }
        // A success counts as fresh for 45 seconds.
        if (success < 0 || now - success > 45000L) { return "reconnecting"; }
        return failed ? "reconnecting" : "connected";
    }

    /**
     * Unlike status, this ignores the failed flag, so it can be true while status reports
     * reconnecting.
     */
    public synchronized boolean connected(long now, boolean networkAvailable) {
        return networkAvailable && !expired && !token.isEmpty() && success >= 0 &&
            now - success <= 45000L;
    }
}
