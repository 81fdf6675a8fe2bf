/*
 * Builds a JSON array of application ids for one app: its own id, preceded by the ids it inherits
 * when its dev type marks it as an extension. The inherit path is split on commas, and the parent
 * id is used when the path is blank.
 */
package kd.fi.dhc.formplugin.util;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * @Description: 应用相关工具
 */
public class AppMenuUtil {
    private static final String EXT_FLAG = "2";

    public static JSONArray getAppIds(String appId) {
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        String appType = appMetadata.getDevType();
        String inheritPath = appMetadata.getInheritPath();

        JSONArray appIds = new JSONArray();
        // Only dev type "2" adds ancestors. For example, app "c" with inheritPath "a,b" yields
        // ["a","b","c"], and any other type yields ["c"].
        if (EXT_FLAG.equals(appType)) {
            if (StringUtils.isBlank(inheritPath)) {
                inheritPath = appMetadata.getParentId();
            }
            if (StringUtils.isNotBlank(inheritPath)) {
                if (inheritPath.contains(",")) {
                    String[] inheritPaths = inheritPath.split(",");
                    Collections.addAll(appIds, inheritPaths);
                } else {
                    appIds.add(inheritPath);
                }
            }
        }
        appIds.add(appId);

        return appIds;
    }
}
