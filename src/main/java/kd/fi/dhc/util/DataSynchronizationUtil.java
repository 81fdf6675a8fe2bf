/*
 * Looks up the id of a form's metadata in bos_formmeta by its number.
 */
package kd.fi.dhc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据同步工具
 */
public class DataSynchronizationUtil {
    /**
     * 根据单据元数据编码获取单据元数据Id
     *
     * @param billMetaNumber 单据元数据编码
     * @return 表单元数据Id，找不到时为null
     */
    public static String getBillIdByBillMetaNumber(String billMetaNumber) {
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "id",
                new QFilter[]{new QFilter("number", "=", billMetaNumber)});
        // The id comes back as text, the form setStatusAsExFail in DataInitStatusUtil takes for
        // its bill id.
        return formMeta == null ? null : formMeta.getString("id");
    }
}
