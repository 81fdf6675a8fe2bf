// Stand-in for the Kingdee Cosmic platform class kd.bos.service.ServiceFactory: the platform services by interface.
package kd.bos.service;

import java.util.List;
import java.util.Map;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = Map.of(IInteService.class, (IInteService) type -> List.of(
            new EnabledLang("zh_CN", "简体中文"), new EnabledLang("en_US", "English"), new EnabledLang("zh_TW", "繁體中文")));

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("no service " + type.getName());
        }
        return type.cast(service);
    }
}
