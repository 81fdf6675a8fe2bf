/*
 * Picker form that lists an entity's operations and returns the ones the user selects.
 * afterCreateNewData fills one entitylist row per operation and works out which rows match the
 * comma-separated selectedOperation parameter. It stores those row indexes in the page cache as
 * text, and afterBindData reads them back to select the rows. On OK it returns the selected rows
 * as maps with operationName and operationNumber keys, then closes.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.fi.dhc.formplugin.util.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 控制操作表单列表插件
 */
public class BillOperationFormListPlugin extends AbstractBillPlugIn {

    private static final String CONTROL_ENTITY_LIST = "entitylist";
    private static final String FIELD_OPERATION_NAME = "operationname";
    private static final String FIELD_OPERATION_NUMBER = "operationnumber";
    private static final String BTN_OK = "btn_ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        String entityNumber = (String) param.getCustomParam("entityNumber");
        String selectedOperation = (String) param.getCustomParam("selectedOperation");
        // With no operations, no rows are created and nothing is cached, so afterBindData selects
        // nothing.
        List<ComboItem> operationList = MetaDataUtil.getEntityOperationList(entityNumber);
        if (operationList.isEmpty()) {
            return;
        }
        // 已选操作编码以逗号分隔，按整项匹配
        List<String> selectedList = new ArrayList<>();
        if (selectedOperation != null) {
            for (String s : selectedOperation.split(",")) {
                selectedList.add(s.trim());
            }
        }
        // All rows are created first and then filled by the running index i.
        this.getModel().batchCreateNewEntryRow(CONTROL_ENTITY_LIST, operationList.size());
        List<Integer> selectRowList = new ArrayList<>();
        int i = 0;
        for (ComboItem operation : operationList) {
            getModel().setValue(FIELD_OPERATION_NAME, operation.getCaption(), i);
            getModel().setValue(FIELD_OPERATION_NUMBER, operation.getValue(), i);
            if (selectedList.contains(operation.getValue())) {
                selectRowList.add(i);
            }
            i++;
        }
        // The page cache stores strings, so the indexes are joined, e.g. rows 0 and 2 become
        // "0,2".
        this.getPageCache().put("selectRows", transformListToString(selectRowList));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String selectRows = this.getPageCache().get("selectRows");
        // A missing or blank cache entry gives null, and no rows are selected.
        int[] selectRowArr = transformStringToArr(selectRows);
        if (selectRowArr != null && selectRowArr.length > 0) {
            AbstractGrid grid = this.getView().getControl(CONTROL_ENTITY_LIST);
            grid.selectRows(selectRowArr, 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            // Returns a list that is empty when no row is selected; the opener's closedCallBack
            // ignores an empty list.
            this.getView().returnDataToParent(getSelectData());
            this.getView().close();
        }
    }

    /**
     * 获取选中的数据
     */
    private List<Map<String, String>> getSelectData() {
        List<Map<String, String>> returnData = new ArrayList<>(16);
        AbstractGrid entryList = (AbstractGrid) this.getView().getControl(CONTROL_ENTITY_LIST);
        // Selected row indexes come from the grid's entry state and are read from the model in
        // that order.
        int[] rows = entryList.getEntryState().getSelectedRows();
        for (int row : rows) {
            Map<String, String> ret = new HashMap<>(4);
            String operationName = (String) getModel().getValue(FIELD_OPERATION_NAME, row);
            String operationNumber = (String) getModel().getValue(FIELD_OPERATION_NUMBER, row);
            ret.put("operationName", operationName);
            ret.put("operationNumber", operationNumber);
            returnData.add(ret);
        }
        return returnData;
    }

    private String transformListToString(List<Integer> list) {
        StringBuilder res = new StringBuilder();
        // An empty or null list gives "", which transformStringToArr turns back into null.
        if (list == null || list.isEmpty()) {
            return res.toString();
        }
        res.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            res.append(',');
            res.append(list.get(i));
        }
        return res.toString();
    }

    private int[] transformStringToArr(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String[] split = value.split(",");
        int[] res = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            // NumberUtils.toInt gives 0 for text that is not a number.
            res[i] = NumberUtils.toInt(split[i].trim());
        }
        return res;
    }

}
