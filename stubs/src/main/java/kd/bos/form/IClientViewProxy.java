// Stand-in for the Kingdee Cosmic platform class kd.bos.form.IClientViewProxy: calls sent to the client side of a view (recorded by the stand-in).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);
}
