// Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.entity.LocaleString: multi-language text, a map locale -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    /**
     * Fixed to zh_CN, whereas the platform's getLocaleValue follows the current user's language.
     */
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(LOCALE);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    public String getDefaultItem() {
        return get(LOCALE);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
