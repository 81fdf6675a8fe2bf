/*
 * Reads rows of the field-mapping configuration entity dhc_billmapping, selected by its tag column
 * (header "1", non-header "0") and its cusattribute column (custom "C"). Each method runs one
 * query and returns a clone of the resulting collection.
 */
package kd.fi.dhc.formplugin.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.dhc.constant.EntityField;

/**
 * 字段映射配置表工具类
 */
public class MappingCfgUtil {
    /**
     * "是" 标识
     */
    private static final String HEADER_TAG_Y = "1";

    /**
     * "否" 标识
     */
    private static final String HEADER_TAG_N = "0";

    /**
     * 默认 标识
     */
    private static final String ATTRIBUTE_DEFALT = "D";

    /**
     * 自定义 标识
     */
    private static final String ATTRIBUTE_CUS = "C";

    /**
     * 获取字段映射配置抬头自定义数据
     */
    public static DynamicObjectCollection getHeaderCusData() {
        QFilter qFilter1 = new QFilter("tag", "=", HEADER_TAG_Y);
        QFilter qFilter2 = new QFilter("cusattribute", "=", ATTRIBUTE_CUS);
        // Both filters must match, so only rows that are headers and also custom come back, with
        // all fields selected.
        DynamicObjectCollection headerCollection = QueryServiceHelper.query("dhc_billmapping", "*", new QFilter[]{qFilter1, qFilter2});
        return (DynamicObjectCollection) headerCollection.clone();
    }

    /**
     * 获取字段映射配置非抬头自定义数据
     */
    public static DynamicObjectCollection getUnHeaderCusData() {
        // Same query as the header one but with tag "0", giving custom rows that are not headers.
        QFilter qFilter1 = new QFilter("tag", "=", HEADER_TAG_N);
        QFilter qFilter2 = new QFilter("cusattribute", "=", ATTRIBUTE_CUS);
        DynamicObjectCollection headerCollection = QueryServiceHelper.query("dhc_billmapping", "*", new QFilter[]{qFilter1, qFilter2});
        return (DynamicObjectCollection) headerCollection.clone();
    }

    /**
     * 获取字段映射配置抬头所有数据，包括自定义和默认
     * 不需要判断cusattribute，因为默认的抬头也要带出
     */
    public static DynamicObjectCollection getHeaderAllData() {
        QFilter qFilter = new QFilter("tag", "=", HEADER_TAG_Y);
        // Only the sequence field is selected and rows are sorted by it, so header rows come out
        // in their configured order. Default rows are included because cusattribute is not
        // filtered.
        DynamicObjectCollection headerCollection = QueryServiceHelper.query("dhc_billmapping", EntityField.buildSelectField("sequence"), new QFilter[]{qFilter}, "sequence");
        return (DynamicObjectCollection) headerCollection.clone();
    }
}
