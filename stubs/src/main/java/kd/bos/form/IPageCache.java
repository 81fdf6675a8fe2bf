// Stand-in for the Kingdee Cosmic platform class kd.bos.form.IPageCache: string storage of one page that lives as long as the page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
