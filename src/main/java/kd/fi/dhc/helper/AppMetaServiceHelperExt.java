/*
 * Saves app metadata with the outcome returned as a success and message map, and removes menus
 * from an app by id.
 */
package kd.fi.dhc.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * @Description: 应用元数据保存、菜单删除
 */
public class AppMetaServiceHelperExt {

    /**
     * 保存应用元数据（菜单的新增、修改、排序）
     *
     * @return {success: Boolean, message: String}
     */
    public static Map<String, Object> save(AppMetadata meta) {
        Map<String, Object> result = new HashMap<>(4);
        // Only RuntimeException is caught and its message put in the map, so callers check success
        // instead of catching.
        try {
            AppMetaServiceHelper.save(meta);
            result.put("success", Boolean.TRUE);
            result.put("message", "");
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    /**
     * 删除应用中的菜单
     */
    public static void deleteMenuById(String menuId, String appId) {
        AppMetadata meta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // Every menu with this id is removed and the whole metadata saved; an id that matches
        // nothing still triggers a save.
        meta.getAppMenus().removeIf(menu -> menuId.equals(menu.getId()));
        AppMetaServiceHelper.save(meta);
    }
}
