// Stand-in for the Kingdee Cosmic platform class kd.bos.context.RequestContext: the user logged in through kd.bos.standin.Session.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.Session;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Session.userId();
    }

    public String getUserId() {
        return String.valueOf(Session.userId());
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
