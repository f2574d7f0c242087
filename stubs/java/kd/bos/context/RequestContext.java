/*
 * Stand-in for the host's request context: the current user's id is the setting homs.user
 * (default 1), the user's name the setting homs.username (default the id).
 */
package kd.bos.context;

import kd.bos.host.Settings;

public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(Settings.get("homs.user", "1"));
    }

    public String getUserName() {
        return Settings.get("homs.username", String.valueOf(getCurrUserId()));
    }
}
