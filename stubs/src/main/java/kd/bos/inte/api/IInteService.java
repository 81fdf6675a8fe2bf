// Stand-in for the Kingdee Cosmic platform interface kd.bos.inte.api.IInteService: the languages enabled in the tenant.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getLocalLangForPrint(String type);
}
