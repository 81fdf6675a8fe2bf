package kd.fi.dhc.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.dhc.config.meta.CustomizedField;

/**
 * 字段映射服务：读取单据映射（dhc_billmapping）中各关联单据的配置
 */
public interface FieldMapService {

    /**
     * 关联单据的映射行
     *
     * @param billType 关联单据编码
     * @return 映射字段(number) => 映射行(number, mappingtype, mappingnumber, cusattribute)，只含已映射的行
     */
    Map<String, DynamicObject> getMappingRows(String billType);

    /**
     * @param billType 关联单据编码
     * @return 单据状态字段标识，未配置时为null
     */
    String getBillStatusField(String billType);

    /**
     * @param billType 关联单据编码（借款的出差申请为 er_tripreqbill_loan）
     * @return 单据状态值 => 报账状态值，未配置时为null
     */
    Map<String, String> getRemiStatus(String billType);

    String getRemiStatus(String billType, String billStatus);

    String getRemiStatus(Map<String, String> statusMap, String billStatus);

    /**
     * @param billType 关联单据编码
     * @return 单据状态值 => 单据状态名称，未配置时为null
     */
    Map<String, String> getBillStatusName(String billType);

    String getBillStatusName(String billType, String billStatus);

    String getBillStatusName(Map<String, String> statusNameMap, String billStatus);

    /**
     * @param billType 关联单据编码
     * @return [0]报账状态映射，[1]单据状态名称；未配置单据状态字段时为null
     */
    List<Map<String, String>> getStatusMapList(String billType);

    /**
     * @return 自定义表头列，按序号排列，无则为空集合
     */
    List<CustomizedField> getAllCustomizedField();

    /**
     * @param billType 关联单据编码
     * @param fields   自定义表头列
     * @return 与 fields 逐个对应的关联单据字段，未映射为null
     */
    List<String> getAllCusFieldByBillType(String billType, List<CustomizedField> fields);
}
