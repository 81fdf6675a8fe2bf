// Stand-in for the Kingdee Cosmic platform class kd.bos.service.ServiceFactory: the platform services by interface (here: the languages service).
package kd.bos.service;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {
    private static final IInteService INTE = type -> List.of(
            new EnabledLang("zh_CN", "简体中文"), new EnabledLang("en_US", "English"), new EnabledLang("zh_TW", "繁體中文"));

    /** The only service the code asks for is IInteService. */
    public static <T> T getService(Class<T> type) {
        return type.cast(INTE);
    }
}
