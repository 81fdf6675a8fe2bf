/*
 * List plugin for dhc_operation records that removes related data when records are deleted. Before
 * a Delete runs, it queries the bound bill numbers of the selected rows and caches them as one
 * comma-joined string. After the Delete succeeds, it deletes the data-synchronization operation
 * rule set for each cached number, clears the rule cache, and removes the dhc_billdatainit records
 * for those bills. The cache must be filled in beforeDoOperation, because by afterDoOperation the
 * records are already gone.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.dhc.enums.OperationRuleEnum;

/**
 * 单据操作列表插件
 */
public class BillOperationListPlugin extends AbstractFormPlugin {

    private static final String CACHE_DELETE_DATA = "deleteData";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Delete) {
            // Primary keys of the selected rows are cast to Long to build the id filter.
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                long id = (Long) row.getPrimaryKeyValue();
                ids.add(id);
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection entityNumberList = QueryServiceHelper.query("dhc_operation", "bindbill.number",
                new QFilter[] {idFilter});
            // Joins the numbers with commas, e.g. two records give "B1,B2".
            StringBuilder entityNumber = new StringBuilder(entityNumberList.get(0).getString("bindbill.number"));
            for (int i = 1; i < entityNumberList.size(); i++) {
                entityNumber.append(',');
                entityNumber.append(entityNumberList.get(i).getString("bindbill.number"));
            }
            // The page cache carries the numbers from this event to afterDoOperation.
            this.getPageCache().put(CACHE_DELETE_DATA, entityNumber.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // A failed delete leaves the rule sets and init records in place.
        if (source instanceof Delete && args.getOperationResult().isSuccess()) {
            deleteOpBizRule();
            deleteDataInitRecord();
        }
    }

    private void deleteOpBizRule() {
        String entityNumber = this.getPageCache().get(CACHE_DELETE_DATA);
        List<String> entityNumberList = transformStringToList(entityNumber);
        for (String number : entityNumberList) {
            // Deletes one rule set per bill number, then clears the cache once after the loop.
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(number, OperationRuleEnum.Data_Synchronization.getValue());
        }
        OpBizRuleSetServiceHelper.clearCache();
    }

    private void deleteDataInitRecord() {
        String entityNumber = this.getPageCache().get(CACHE_DELETE_DATA);
        // Removes every init record whose bill number is in the cached list.
        QFilter numberFilter = new QFilter("bill.number", "in", transformStringToList(entityNumber));
        DeleteServiceHelper.delete("dhc_billdatainit", new QFilter[] {numberFilter});
    }

    private List<String> transformStringToList(String value) {
        // Splits the cached string on commas and trims each part.
        String[] split = value.split(",");
        List<String> res = new ArrayList<>(16);
        for (String s : split) {
            res.add(s.trim());
        }
        return res;
    }

}
