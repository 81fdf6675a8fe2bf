/*
 * Shows a tree of the application's customized menus on the left and, for the bill behind the
 * selected menu, an editable grid of field mappings read from dhc_billmapping on the right. The
 * tree has three levels. The root is the application id, level 1 holds menus whose number ends
 * with "#customized", and level 2 holds their visible child menus, each resolved to a bill form
 * number. The page cache carries state between requests: the shown node, the pending target node,
 * the menu-to-form map, search results and a snapshot of an edited bill subject. Clicking the
 * mapping cell opens a modal picker chosen by the row's mapping type, and its close callback
 * writes the result back into the row. Saving validates the required rows and updates the stored
 * records in a new transaction. Switching nodes with unsaved edits first asks whether to save, and
 * confirmCallBack either saves or restores the subject snapshot.
 */
package kd.fi.dhc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.config.BillMappingConfig;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.MappingTypeEnum;
import kd.fi.dhc.formplugin.util.AppMenuUtil;
import kd.fi.dhc.formplugin.util.MappingCfgUtil;
import kd.fi.dhc.util.DynamicObjectSerializeUtil;

/**
 * <p>单据的字段映射，归到一个菜单里，然后显示左树，右表的界面。</p> <p>左树为这些单据，右表为单据的字段映射。 </p>
 */
public class BillMappingMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * 应用编码
     */
    private static final String APP_NUMBER = "dhc";
    /**
     * 业务应用元数据标识
     */
    private static final String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp";
    /**
     * 菜单树
     */
    private static final String MENU_TREE = "menutreeview";
    /**
     * 菜单分录
     */
    private static final String MENU_ENTRY = "entryentity";
    /**
     * 工具栏
     */
    private static final String TOOL_BAR = "toolbarap";
    /**
     * 搜索的工具栏
     */
    private static final String SEARCH_AP = "searchap";
    /**
     * 复选框字段
     */
    private static final String FIELD_CHECKBOX = "checkboxfield";
    /**
     * 缓存搜索结果节点的key
     */
    private static final String CACHE_SEARCH_NODES = "searchNodes";
    /**
     * 单据配置
     */
    private static final String BTN_CONFIG = "btnconfig";
    /**
     * 刷新
     */
    private static final String BTN_REFRESH = "btnrefresh";
    /**
     * 保存
     */
    private static final String BTN_SAVE = "btnsave";
    /**
     * 清除
     */
    private static final String BTN_CLEAR = "btnclear";
    /**
     * 关闭
     */
    private static final String BTN_CLOSE = "btnclose";
    /**
     * 自定义字段同步
     */
    private static final String BTN_SYN = "btnsyn";
    /**
     * 自定义的单据
     */
    private static final String CUSTOMIZED_MENU_FLAG = "#customized";
    /**
     * 缓存应用id
     */
    private static final String CACHE_APP_ID = "appId";
    /**
     * 缓存应用名称
     */
    private static final String CACHE_APP_NAME = "appName";
    /**
     * 缓存根路径
     */
    private static final String CACHE_ROOT = "root";
    /**
     * 节点层级
     */
    private static final String CACHE_NODE_LEVEL = "nodeLevel";
    /**
     * 自定义的单据节点id
     */
    private static final String CACHE_CUST_NODEIDS = "customizedNodeIds";
    /**
     * 选中的单据编码
     */
    private static final String CACHE_CHECKED_FORM_NUMBER = "checkedFormNumber";
    /**
     * 选中的单据名称
     */
    private static final String CACHE_CHECKED_FORM_NAME = "checkedFormName";
    /**
     * 右侧面板点击后 窗体关闭回调名称
     */
    private static final String CALL_BACK_PAGE_PROPTREE = "callBackPageProptree";
    /**
     * 单据配置 关闭回调名称
     */
    private static final String CALL_BACK_PAGE_MAPPING_CONFIG = "callBackPageMappingConfig";
    /**
     * 单据科目 关闭回调名称
     */
    private static final String CALL_BACK_PAGE_BILL_SUBJECT = "callBackPageBillSubject";
    /**
     * 树节点切换确认 回调名称
     */
    private static final String CALL_BACK_TREENODE_CLICK = "callBackTreeNodeClick";
    /**
     * 报账状态 关闭回调名称
     */
    private static final String CALL_BACK_PAGE_REIM_STATUS = "callBackPageReimburseStatus";
    /**
     * 菜单id与单据编码映射的缓存key
     */
    private static final String CACHE_FORM_NAME_MAP_FORM_NUMBER = "formNameToFormNumber";
    /**
     * 表头映射标签
     */
    private static final String HEADER_TAG_Y = "1";
    /**
     * 单据映射表名
     */
    private static final String T_DHC_BILLMAPPING = "t_dhc_billmapping";
    /**
     * 保存字段配置事务
     */
    private static final String DHC_BILL_MAPPING_SAVE_TX = "fi/BillMappingMenuTreePlugin/saveMappingConfiguration";
    /**
     * 缓存当前节点id
     */
    private static final String CACHE_NODE_ID = "cacheNodeId";
    /**
     * 缓存当前节点名称
     */
    private static final String CACHE_NODE_NAME = "cacheNodeName";
    /**
     * 缓存目标节点id
     */
    private static final String CACHE_TO_NODE_ID = "cacheToNodeId";
    /**
     * 缓存目标节点名称
     */
    private static final String CACHE_TO_NODE_NAME = "cacheToNodeName";
    /**
     * 单据科目缓存
     */
    private static final String CACHE_SUBJECT_DATA = "cacheSubjectData";
    /**
     * 类型属性:自定义
     */
    private static final String ATTRIBUTE_CUS = "C";
    /**
     * 搜索节点时的上一次text
     */
    private static final String CACHE_SEARCH_TEXT = "lastSearchText";
    /**
     * log日志
     */
    private Log log = LogFactory.getLog(BillMappingMenuTreePlugin.class);

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Runs while the form is being built, so the mapping-name column setting is sent before
        // any rows are loaded.
        setColEditorProp();
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to beforeItemClick first and then to itemClick.
        addItemClickListeners(TOOL_BAR);
        TreeView tree = this.getView().getControl(MENU_TREE);
        // Tree clicks go to treeNodeClick below, including clicks started in code by search.
        tree.addTreeNodeClickListener(this);
        TextEdit billmapping = getView().getControl("mappingname");
        // The button on the mapping-name cell goes to click(), which opens the picker for the
        // current row.
        billmapping.addButtonClickListener(this);
        Search search = (Search)getControl(SEARCH_AP);
        // Pressing Enter in the search box calls search().
        search.addEnterListener(this);
    }

    /**
     * 加载界面数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // getCurrentAppId also stores the application id and name in the page cache. It returns
        // null when no dev-portal application record matches the number.
        String appId = getCurrentAppId();
        // With no application id, nothing can be loaded, so the tree stays empty and only a tip
        // and a log entry are produced.
        if (appId == null) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "查询应用ID出错，请联系管理员查看系统日志。", "BillMappingMenuTreePlugin_0",
                "fi-dhc-formplugin", new Object[0]));
            log.error(" kd.fi.dhc.formplugin.BillMappingMenuTreePlugin.afterCreateNewData:"
                + " 根据应用编码 [" + APP_NUMBER + "] 查询应用ID出错，未查出数据！请检查数据是否存在或应用编码是否正确！");
            return;
        }
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // renderMenuTree returns the node to preselect. This is the first child of the first
        // level-1 menu, or the app id when there is none. For the app id, showMenuListSub finds no
        // menu and just empties the grid.
        String firstL5Node = renderMenuTree(metadata);
        showMenuListSub(firstL5Node, metadata);
    }

    /**
     * 树搜索，支持模糊搜索。
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // Uses the text of the search box as typed. Matching is a case-sensitive substring test in
        // getSearchNodes.
        String searchText = evt.getText();
        String cacheSearchNodes = this.getPageCache().get(CACHE_SEARCH_NODES);
        List<TreeNode> nodes = null;
        String cacheSearchText = this.getPageCache().get(CACHE_SEARCH_TEXT);
        // Repeating the same text steps through the matches left over from the last press. Once
        // they run out, the cache holds "" and the next press searches again from the start.
        // Example: matches A, B, C show A, then B, then C, then A again.
        if (searchText.equals(cacheSearchText)) {// 搜索的文本一致时，用缓存的数据进行显示
            if (StringUtils.isNotBlank(cacheSearchNodes)) {
                nodes = SerializationUtils.fromJsonStringToList(cacheSearchNodes, TreeNode.class);
            } else {
                nodes = getSearchNodes(searchText);
            }
        } else {// 搜索的文本不一致时，重新搜索
            // New text always starts a fresh search, and the text is remembered so the next Enter
            // can continue from the cache.
            nodes = getSearchNodes(searchText);
            getPageCache().put(CACHE_SEARCH_TEXT, searchText);
        }

        if (nodes != null && nodes.size() > 0) {
            // The first match is shown and removed, so the list cached afterwards holds only the
            // matches not yet visited.
            TreeNode node = nodes.remove(0);
            String parentId = node.getParentid();
            TreeView tree = this.getView().getControl(MENU_TREE);
            tree.focusNode(node);// 高亮节点
            tree.showNode(parentId);// 定位到父节点
            // Goes through this plugin's treeNodeClick, so the unsaved-changes prompt and the grid
            // reload apply as for a user click.
            tree.treeNodeClick(parentId, node.getId());// 触发事件，展示右侧的数据
            this.getPageCache().put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(nodes));// 放入页面缓存
            // An exhausted list is stored as "" so that the isNotBlank test above sends the next
            // press to a fresh search rather than to an empty list.
            if (nodes.size() == 0) {
                this.getPageCache().put(CACHE_SEARCH_NODES, "");
            }
        } else {
            // Shown only when the fresh or cached search yields nothing.
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点。",
                "BillMappingMenuTreePlugin_1", "fi-dhc-formplugin", new Object[0]));
        }
    }

    /**
     * 树节点的单击事件
     *
     * @param evt
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // 点击的仍是当前节点时不做处理
        String cacheNodeId = this.getPageCache().get(CACHE_NODE_ID);
        // The cached id is the node whose rows the grid shows now, so re-clicking that node is
        // ignored and unsaved edits are not prompted for.
        String nodeId = evt.getNodeId().toString();
        if (!StringUtils.equals(cacheNodeId, nodeId)) {
            TreeView tree = this.getView().getControl(MENU_TREE);
            // The node's display text is read from the tree state's focus node. It is used in the
            // save prompt and cached as the current node name.
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            String nodeName = (String)map.get("text");
            boolean dataChanged = this.getModel().getDataChanged();
            // With unsaved edits, the target is only remembered and the click is cancelled.
            // confirmCallBack finishes or abandons the switch after the user answers.
            if (dataChanged) {
                this.getPageCache().put(CACHE_TO_NODE_ID, nodeId);
                this.getPageCache().put(CACHE_TO_NODE_NAME, nodeName);
                // The prompt names the node being left, taken from the cache, not the one clicked.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s映射配置数据已改变，是否保存？",
                    "BillMappingMenuTreePlugin_6", "fi-dhc-formplugin", new Object[0]),
                    this.getPageCache().get(CACHE_NODE_NAME)), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALL_BACK_TREENODE_CLICK));
                evt.setCancel(true);
                return;
            }

            // 此处获取元数据有缓存
            String appId = getCurrentAppId();
            // A parent id equal to the app id means a level-1 menu was clicked. That menu has no
            // bill of its own, so the grid is emptied instead of loaded.
            if (!StringUtils.equals(appId, (String)evt.getParentNodeId())) {
                AppMetadata appMeta =
                    AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                showMenuListSub(nodeId, appMeta);
            } else {
                this.getModel().deleteEntryData(MENU_ENTRY);
            }
            // The node is recorded as current even when it is a level-1 menu with an empty grid.
            this.getPageCache().put(CACHE_NODE_ID, nodeId);
            this.getPageCache().put(CACHE_NODE_NAME, nodeName);
            // Cleared after loading so that the rows just filled in by setValue are not treated as
            // user edits by the next switch prompt or refresh.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 单击事件的响应, 右侧面板前的点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey();

        // Only the button on the mapping-name cell is handled. Other controls routed here fall
        // through.
        if (StringUtils.equals("mappingname", key)) {
            // The picker works on the grid's current row, the row whose button was pressed.
            int index = this.getModel().getEntryCurrentRowIndex(MENU_ENTRY);
            DynamicObject rowData = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
            // 根据映射类型打开对应的选择界面
            String mappingType = rowData.getString("mappingtype");
            // The row's mapping type decides the picker. MAPPING opens the field tree,
            // BILL_SUBJECT opens the bill subject bill, and MAPPINGAVALUE opens the reimbursement
            // status mapping.
            if (StringUtils.equals(mappingType, MappingTypeEnum.MAPPING.getValue())) {
                getMappingField(this.getPageCache().get(CACHE_CHECKED_FORM_NAME),
                    this.getPageCache().get(CACHE_CHECKED_FORM_NUMBER));
            } else if (StringUtils.equals(mappingType, MappingTypeEnum.BILL_SUBJECT.getValue())) {
                getTaskSubject(this.getPageCache().get(CACHE_CHECKED_FORM_NAME),
                    this.getPageCache().get(CACHE_CHECKED_FORM_NUMBER), rowData);
            }else if (StringUtils.equals(mappingType, MappingTypeEnum.MAPPINGAVALUE.getValue())) {//报账状态
                // The reimbursement status mapping depends on which bill field carries the bill
                // status, so the billstatus row must be mapped first.
                String formNumber = this.getPageCache().get(CACHE_CHECKED_FORM_NUMBER);
                //先找到单据状态所在的行
                List<DynamicObject> collect = this.getModel().getEntryEntity(MENU_ENTRY).stream()
                    .filter(s -> s.getString("number").equals("billstatus"))
                    .collect(Collectors.toList());
                // With no billstatus row in the grid, nothing opens and no message is shown.
                if(collect.size()>0){
                    //判断单据状态的映射字段是否为空
                    String mappingNumber = collect.get(0).getString("mappingnumber");
                    if(StringUtils.isBlank(mappingNumber)){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("在设置报账状态之前，请先配置单据状态的映射字段。",
                                "BillMappingMenuTreePlugin_2", "fi-dhc-formplugin", new Object[0]));
                        return;
                    }
                    // The billstatus row's mapping is passed so that the status page can offer the
                    // values of that field.
                    getReimburseStatus(formNumber,mappingNumber,rowData);
                }
            }
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Clear empties only the first selected row's mapping. itemClick has no branch for it.
        if (StringUtils.equals(key, BTN_CLEAR)) {
            AbstractGrid grid = this.getControl(MENU_ENTRY);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            // No selection cancels with a tip.
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先在右表中选中一行数据。",
                    "BillMappingMenuTreePlugin_7", "fi-dhc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject rowData = this.getModel().getEntryRowEntity(MENU_ENTRY, selectRows[0]);
            String mappingNumber = rowData.getString("mappingnumber");
            // An already empty mapping cancels without changing the row, so the data-changed flag
            // is not touched.
            if (StringUtils.isBlank(mappingNumber)) {
                evt.setCancel(true);
                return;
            }
            // A single space is written instead of "". isBlank still counts it as empty, and
            // buildMappingConfiguration trims it to "" before saving.
            rowData.set("mappingname", " ");
            rowData.set("mappingnumber", " ");
            this.getView().updateView(MENU_ENTRY);
        } else if(StringUtils.equals(key,BTN_CLOSE)){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(MENU_ENTRY);
            for (DynamicObject dyo : dynamicObjects) {
                String number = dyo.getString("number");
                if(StringUtils.equals(number, "billsubject")){
                    //关闭时，若单据科目已修改但映射未保存，则回滚单据科目
                    String billNumber = this.getPageCache().get(CACHE_CHECKED_FORM_NUMBER);
                    QFilter[] qFilters = new QFilter[2];
                    qFilters[0] = new QFilter("billnumber","=",billNumber);
                    qFilters[1] = new QFilter("number","=","billsubject");
                    // 根据单据编码查询单据科目的名字
                    DynamicObject mappingDyo = QueryServiceHelper.queryOne("dhc_billmapping",
                        "mappingname", qFilters);
                    String mappingName = mappingDyo.getString("mappingname");
                    // A blank mapping number leaves id 0 for the subject query. When that finds no
                    // subject, no rollback happens.
                    Long mappingNumber = 0L;
                    String mappingNumberStr = dyo.getString("mappingnumber");
                    if(StringUtils.isNotBlank(mappingNumberStr)){
                        mappingNumber = Long.parseLong(mappingNumberStr);
                    }
                    DynamicObject subjectDyo = QueryServiceHelper.queryOne("dhc_billsubject", "remark",
                        new QFilter[]{new QFilter("id", "=", mappingNumber)});
                    // 如果映射字段中的单据科目名称 和 配置的的单据科目的名称不一样则回滚
                    if((subjectDyo != null) && (!StringUtils.equals(mappingName,subjectDyo.getString("remark")))){
                        String subjectStr = this.getPageCache().get(CACHE_SUBJECT_DATA);
                        // The snapshot exists only after getTaskSubject opened an existing
                        // subject, and rollbackSubject removes it after use.
                        if (subjectStr != null) {
                            rollbackSubject(subjectStr);
                        }
                    }
                }
            }
        }
    }

    /**
     * 工具栏按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(BTN_CONFIG, key)) {
            showHeaderConfigForm();
        } else if (StringUtils.equals(BTN_REFRESH, key)) {
            // refreshCurrPage reloads only when the data-changed flag is true, so Refresh on an
            // unedited grid leaves the rows as they are.
            refreshCurrPage(this.getModel().getDataChanged());
        } else if (StringUtils.equals(BTN_SAVE, key)) {
            TreeView treeView = this.getView().getControl(MENU_TREE);
            Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode();
            String menuId = "";
            // Without a focused node, the last cached node id is used to find the bill.
            if (nodeInfo == null) {
                menuId = this.getPageCache().get(CACHE_NODE_ID);
            } else {
                menuId = (String)nodeInfo.get("id");
            }
            // The menu-id-to-form-number map is built in getMenuTreeNode. Level-1 menus are not in
            // it, so for them billNumber is null.
            Map<String, String> map = (Map<String, String>)SerializationUtils
                .fromJsonString(this.getPageCache().get(CACHE_FORM_NAME_MAP_FORM_NUMBER), Map.class);
            String billNumber = map.get(menuId);
            DynamicObjectCollection collection = this.getModel().getEntryEntity(MENU_ENTRY);
            // The dirty flag is cleared only when validation and saving both succeed. On failure
            // the edits stay marked as unsaved.
            if (buildMappingConfiguration(collection, billNumber)) {
                this.getModel().setDataChanged(false);
            }
        } else if (StringUtils.equals(BTN_SYN, key)) {
            synCDNConfig();
        }
    }

    /**
     * 子页面关闭回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // The current row is read before dispatch. Only the field-tree result uses it explicitly.
        int index = model.getEntryCurrentRowIndex(MENU_ENTRY);
        if (CALL_BACK_PAGE_PROPTREE.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {

            Map<String, String> ret = (Map<String, String>)e.getReturnData();
            // The picker's alias becomes the displayed name and its mark becomes the stored
            // mapping number.
            model.setValue("mappingname", ret.get("alias"), index);
            model.setValue("mappingnumber", ret.get("mark"), index);

        } else if (CALL_BACK_PAGE_MAPPING_CONFIG.equalsIgnoreCase(e.getActionId())
            && e.getReturnData() != null) {

            // The flag is forced to true because refreshCurrPage reloads only when the data is
            // marked changed, so the header config change shows at once.
            this.getModel().setDataChanged(true);
            refreshCurrPage(this.getModel().getDataChanged());

        } else if (CALL_BACK_PAGE_BILL_SUBJECT.equalsIgnoreCase(e.getActionId())
            && e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>)e.getReturnData();
            // The subject's number is displayed, and its id is stored as the mapping number.
            // getTaskSubject later reads that id back with getLong.
            model.setValue("mappingname", ret.get("number"));
            model.setValue("mappingnumber", ret.get("id"));

        }else if(CALL_BACK_PAGE_REIM_STATUS.equalsIgnoreCase(e.getActionId())&& e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>)e.getReturnData();
            // The raw JSON returned by the status page is stored as the mapping number, and only a
            // readable summary of it is displayed.
            String json = ret.get("mappingNumber");
            String name = parsingReimStatusJson(json);
            model.setValue("mappingname", name);
            model.setValue("mappingnumber", json);
        }
    }

    /**
     * 表格属性值改变事件。单据状态的映射值改变后，清空报账状态的映射值
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is looked at, so its row index decides which row
        // is checked.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if(fieldKey.equals("mappingnumber")){
            // 如果值改变的是mappingnumber,并且该行的number等于单据状态
            //获取行实体
            DynamicObject entryRowEntity = model.getEntryRowEntity(MENU_ENTRY, rowIndex);
            // The reimbursement status mapping is built from the bill status field's values, so
            // changing the bill status mapping empties it. The resulting change event for the
            // reimbursestatus row does not match billstatus, so it does not cascade.
            if(entryRowEntity.getString("number").equals("billstatus")){
                //获取报账状态的行索引
                int reimburseStatusIndex = getReimburseStatusIndex();
                // -1 means the grid has no reimbursestatus row, and nothing is cleared.
                if(reimburseStatusIndex != -1){
                    model.setValue("mappingname","",reimburseStatusIndex);
                    model.setValue("mappingnumber","",reimburseStatusIndex);
                }
            }
        }
    }

    /**
     * 弹出框回调事件:确认时保存映射配置，否则回滚之前的单据科目信息。
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Starts true, so a declined prompt still moves on to the target node after the subject
        // rollback.
        boolean succeed = true;
        // Only a Yes to the node-switch prompt saves. Every other answer, and every other callback
        // id, takes the rollback branch.
        if (CALL_BACK_TREENODE_CLICK.equalsIgnoreCase(callBackId)
            && MessageBoxResult.Yes.equals(event.getResult())) {
            DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(MENU_ENTRY);
            String billNumber = this.getPageCache().get(CACHE_CHECKED_FORM_NUMBER);
            try {
                // The bill saved is the one cached for the rows on screen, which is still the node
                // being left.
                succeed = buildMappingConfiguration(entryCollection, billNumber);
            } catch (Exception e) {
                // Any exception from the save counts as failure, so the tree focus goes back to
                // the node being left.
                succeed = false;
            }
        } else {
            // Declining discards the edits. A bill subject changed in its page during this session
            // is restored from its snapshot before the grid is replaced.
            String subjectStr = this.getPageCache().get(CACHE_SUBJECT_DATA);
            if (subjectStr != null) {
                rollbackSubject(subjectStr);
            }
        }

        TreeView treeView = this.getView().getControl(MENU_TREE);
        TreeNode treeNode = new TreeNode();
        // On success the pending target becomes current: it is focused, its rows are loaded from
        // fresh metadata and its id and name are promoted in the cache.
        if (succeed) {
            treeNode.setId(this.getPageCache().get(CACHE_TO_NODE_ID));
            treeView.focusNode(treeNode);
            String appId = getCurrentAppId();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            showMenuListSub(this.getPageCache().get(CACHE_TO_NODE_ID), metadata);
            this.getPageCache().put(CACHE_NODE_ID, this.getPageCache().get(CACHE_TO_NODE_ID));
            this.getPageCache().put(CACHE_NODE_NAME, this.getPageCache().get(CACHE_TO_NODE_NAME));
            // Cleared so that the freshly loaded rows of the new node are not seen as edits.
            this.getModel().setDataChanged(false);
        } else {
            // On failure the focus returns to the node that was being left, and its unsaved rows
            // stay in the grid for correction.
            treeNode.setId(this.getPageCache().get(CACHE_NODE_ID));
            treeView.focusNode(treeNode);
        }
    }

    /**
     * 查询应用ID
     *
     * @return
     */
    private String getCurrentAppId() {
        // Every call queries again and overwrites the cached application id and name, which are
        // null when no record matches.
        String appNumber = AppMetaServiceHelper.loadAppMetadataById(APP_NUMBER, true).getAppElement().getNumber();
        QFilter numberFilter = new QFilter("number", "=", appNumber);
        DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name",
            new QFilter[]{numberFilter});
        // A missing application record gives null here, which afterCreateNewData checks before
        // loading anything.
        String appId = (app == null) ? null : app.getString("id");
        this.getPageCache().put(CACHE_APP_ID, appId);
        String appName = (app == null) ? null : app.getString("name");
        this.getPageCache().put(CACHE_APP_NAME, appName);
        return appId;
    }

    /**
     * 渲染菜单树，返回默认选中的节点id
     *
     * @param metadata
     */
    private String renderMenuTree(AppMetadata metadata) {
        // 根节点，标识的是应用ID
        String appId = metadata.getId();
        String appName = metadata.getName().getLocaleValue();
        // The root has an empty parent id and uses the app id as its own id. Level-1 nodes use the
        // app id as their parent, which lets treeNodeClick recognise them.
        TreeNode root = new TreeNode("", appId, appName);
        // getBillNodeList also fills the level-2 children and caches the menu-to-form map before
        // the tree is drawn.
        List<TreeNode> nodeList = getBillNodeList(metadata);
        root.addChildren(nodeList);
        // 缓存树的根节点
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));

        TreeView tree = this.getView().getControl(MENU_TREE);
        tree.addNode(root);
        tree.showNode(appId);
        // Defaults to the root. It stays the root when there are no level-1 menus or when the
        // first one has no children; in the latter case nothing is focused.
        TreeNode firstL5OfL4 = root;
        if (nodeList != null && nodeList.size() > 0) {
            // 取第一个4级节点
            TreeNode firstL4Node = nodeList.get(0);
            // 取该4级节点的第一个5级节点，并将其选中
            List<TreeNode> L5ListOfL4 = firstL4Node.getChildren();
            if (L5ListOfL4 != null && L5ListOfL4.size() > 0) {
                firstL5OfL4 = L5ListOfL4.get(0);
                tree.showNode(firstL4Node.getId());
                tree.focusNode(firstL5OfL4);
            }
        } else {
            tree.focusNode(root);
        }
        // Caching the preselected node makes a later click on it a no-op in treeNodeClick.
        this.getPageCache().put(CACHE_NODE_ID, firstL5OfL4.getId());
        this.getPageCache().put(CACHE_NODE_NAME, firstL5OfL4.getText());
        return firstL5OfL4.getId();
    }

    /**
     * 获取自定义字段配置单据(4级)
     *
     * @param appMeta
     * @return List<TreeNode>
     */
    private List<TreeNode> getBillNodeList(AppMetadata appMeta) {
        String appId = getCurrentAppId();
        // The ids from AppMenuUtil are accepted as parents of level-1 menus, alongside menus that
        // have no parent.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        List<String> firMenuListId = new ArrayList(8);
        List<TreeNode> firMenuList = new ArrayList(8);

        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            // Only top-level menus or children of the accepted ids are considered.
            if (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId)) {
                String menuNumber = menuElement.getNumber();
                // The number must end with the flag but not equal it. For example
                // "expense#customized" is taken and "#customized" alone is not.
                if (menuNumber != null && menuNumber.endsWith(CUSTOMIZED_MENU_FLAG)
                    && !CUSTOMIZED_MENU_FLAG.equalsIgnoreCase(menuNumber)) {
                    String menuId = menuElement.getId();
                    firMenuListId.add(menuId);
                    // The default-language name is used for the node text here, while the root
                    // uses the locale value.
                    String menuName = menuElement.getName().getDefaultItem();
                    TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                    firMenuList.add(treeNode);
                }
            }
        }

        // Records level 1 for the customized menus and level 2 for their children. getMenuTreeNode
        // fills it.
        Map<String, Integer> nodeLevel = new HashMap(16);
        getMenuTreeNode(menuElements, firMenuList, nodeLevel);
        this.getPageCache().put(CACHE_CUST_NODEIDS, SerializationUtils.toJsonString(firMenuListId));
        this.getPageCache().put(CACHE_NODE_LEVEL, SerializationUtils.toJsonString(nodeLevel));
        return firMenuList;
    }

    /**
     * 展示单据的菜单列表
     *
     * @param selectNodeId
     * @param appMeta
     */
    private void showMenuListSub(String selectNodeId, AppMetadata appMeta) {
        Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(selectNodeId, appMeta);
        // An empty result means the id is not a menu, for example the app id, and the grid is just
        // emptied.
        if (!ObjectUtils.isEmpty(selectedNodeInfos)) {
            String formNumber = (String)selectedNodeInfos.get("formNumber");
            String formName = (String)selectedNodeInfos.get("formName");
            // The grid is emptied before querying, so it stays empty if the bill has no mapping
            // rows.
            this.getModel().deleteEntryData(MENU_ENTRY);
            // Rows come back ordered by sequence, and the grid keeps that order.
            DynamicObjectCollection collection = QueryServiceHelper.query("dhc_billmapping",
                EntityField.buildSelectField(new String[]{"name", "number", "mappingtype",
                    "mappingname", "mappingnumber"}),
                new QFilter[]{new QFilter("billnumber", "=", formNumber)}, "sequence");

            int csize = collection.size();
            // Returning here also skips the cache update below, so the previously checked form
            // number and name stay cached.
            if (csize == 0) {// 容错：如果未找到数据，则不做处理，不构建菜单列表
                return;
            }
            IDataModel model = this.getModel();
            // All rows are created in one batch and then filled by index in query order, so row i
            // matches the i-th record.
            model.batchCreateNewEntryRow(MENU_ENTRY, csize);

            int i = 0;
            for (DynamicObject dyo : collection) {
                String name = dyo.getString("name");
                String number = dyo.getString("number");
                String mappingType = dyo.getString("mappingtype");
                String mappingName = dyo.getString("mappingname");
                String mappingNumber = dyo.getString("mappingnumber");

                model.setValue("name", name, i);
                model.setValue("number", number, i);
                model.setValue("mappingtype", mappingType, i);
                model.setValue("mappingname", mappingName, i);
                model.setValue("mappingnumber", mappingNumber, i);

                i++;
            }
            // 供保存时使用
            if (!formNumber.isEmpty()) {
                this.getPageCache().put(CACHE_CHECKED_FORM_NUMBER, formNumber);
                this.getPageCache().put(CACHE_CHECKED_FORM_NAME, formName);
            }
        } else {
            this.getModel().deleteEntryData(MENU_ENTRY);
        }
    }

    /**
     * 获取所有的树节点
     *
     * @param menuElements
     * @param parentMenuList
     * @param nodeLevel
     */
    private void getMenuTreeNode(List<AppMenuElement> menuElements, List<TreeNode> parentMenuList,
        Map<String, Integer> nodeLevel) {
        // Maps level-2 menu id to bill form number. It replaces the cached map each time the tree
        // is built.
        Map<String, String> map = new HashMap<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            for (TreeNode parentNode : parentMenuList) {
                String parentNodeId = parentNode.getId();
                // A menu becomes a child only if its parent is one of the given level-1 nodes and
                // its visible flag is not "false".
                if (parentNodeId.equals(parentMenuId) && !(menuElement.getVisible().equals("false"))) {
                    String menuId = menuElement.getId();
                    String menuName = menuElement.getName().getDefaultItem();
                    String menuNumber = menuElement.getFormNumber();
                    // Generic dhc_menubill menus carry the real bill number under the key "form"
                    // of their JSON parameter. It falls back to "" when the key is absent.
                    if ("dhc_menubill".equals(menuNumber)) {
                        Map<String, String> param = (Map<String, String>)SerializationUtils
                            .fromJsonString(menuElement.getParameter(), Map.class);
                        menuNumber = param.getOrDefault("form", "");
                    }
                    TreeNode childNode = new TreeNode(parentMenuId, menuId, menuName, false);
                    map.put(menuId, menuNumber);
                    // Appends the child in menu order under its level-1 parent.
                    buildNode(parentNode, childNode);
                    nodeLevel.put(menuId, 2);
                }
            }
        }
        this.getPageCache().put(CACHE_FORM_NAME_MAP_FORM_NUMBER, SerializationUtils.toJsonString(map));
        for (TreeNode node : parentMenuList) {
            // Level-1 ids are recorded after the loop, so an id present in both roles ends up as
            // level 1.
            nodeLevel.put(node.getId(), 1);
        }
    }

    /**
     * 构建树节点
     *
     * @param parentNode
     * @param childNode
     */
    private void buildNode(TreeNode parentNode, TreeNode childNode) {
        // The child is inserted at the current child count, that is, appended. With three
        // children, the new one goes to index 3; with none (null list), to 0.
        int seq = 0;
        if (parentNode.getChildren() != null) {
            seq = parentNode.getChildren().size();
        }
        parentNode.addChild(seq, childNode);
    }

    /**
     * 搜索符合条件的节点
     *
     * @param searchText
     * @return
     */
    private List<TreeNode> getSearchNodes(String searchText) {
        List<TreeNode> res = new ArrayList<TreeNode>();
        TreeNode root =
            SerializationUtils.fromJsonString(getPageCache().get(CACHE_ROOT), TreeNode.class);
        // Only the two menu levels below the root are scanned. The root's own text is never
        // matched.
        List<TreeNode> firstNode = root.getChildren();// 4级菜单
        for (TreeNode firNode : firstNode) {
            String firText = firNode.getText();
            // A level-1 match is added before its children are checked, so results follow tree
            // order: a parent, then its matching children, then the next parent.
            if (StringUtils.isNotEmpty(firText) && firText.contains(searchText)) {
                res.add(firNode);
            }
            List<TreeNode> secondNode = firNode.getChildren();// 5级菜单
            if (secondNode == null) {
                continue;
            }
            for (TreeNode secNode : secondNode) {
                String secText = secNode.getText();
                if (StringUtils.isNotEmpty(secText) && secText.contains(searchText)) {
                    res.add(secNode);
                }
            }

        }
        return res;
    }

    /**
     * 返回选择节点菜单的form编码和名称
     *
     * @param selectNodeId
     * @param appMeta
     * @return
     */
    private Map<String, Object> getSelectedNodeInfos(String selectNodeId, AppMetadata appMeta) {
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        Map<String, Object> nodeInfo = new HashMap<String, Object>(8);
        // Linear scan over every menu of the application for the clicked id.
        AppMenuElement menuElement = menuElements.stream()
            .filter(v -> selectNodeId.equals(v.getId())).findAny().orElse(null);
        if (menuElement != null) {
            String formNumber = menuElement.getFormNumber();
            String formName = menuElement.getFormName();
            // For the generic menu form, the bill number comes from the parameter's "form" key.
            if ("dhc_menubill".equals(formNumber)) {
                Map<String, String> param = (Map<String, String>)SerializationUtils
                    .fromJsonString(menuElement.getParameter(), Map.class);
                formNumber = param.getOrDefault("form", "");
                DynamicObject billAccessed =
                    QueryServiceHelper.queryOne("dhc_billaccessed", "name", new QFilter[]{new QFilter("number", "=", formNumber)});
                // 接入单据中没有该单据时，取菜单名称
                formName = billAccessed == null ? menuElement.getName().getDefaultItem() : billAccessed.getString("name");
            }
            nodeInfo.put("formName", formName);
            nodeInfo.put("formNumber", formNumber);
        }
        return nodeInfo;
    }

    /**
     * 刷新当前界面。重新显示当前菜单下面的数据
     */
    private void refreshCurrPage(boolean dataChanged) {
        // 此处不使用缓存
        String appId = getCurrentAppId();
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        TreeView treeView = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode();
        // Nothing is focused, so there is no node to reload.
        if (nodeInfo == null) {
            return;
        }
        String nodeId = (String)nodeInfo.get("id");
        Boolean isParent = (Boolean)nodeInfo.get("isParent");
        // Reloads only a leaf node, and only when dataChanged is true. Level-1 nodes and unchanged
        // grids are left as they are.
        if (StringUtils.isNotBlank(nodeId) && !isParent && dataChanged) {
            showMenuListSub(nodeId, metadata);
            // Cleared because the reload discards whatever the user had edited.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 校验并保存单据映射相关信息。
     *
     * @param collection
     * @param billNumber
     */
    private boolean buildMappingConfiguration(DynamicObjectCollection collection, String billNumber) {
        log.info("buildMappingConfiguration验证数据：" + collection.toString());

        // Seven row numbers must have a mapping name: company, billno, billsubject,
        // reimbursestatus, billstatus, applicant and createtime. The first blank one stops the
        // save with a tip naming the row. Required rows absent from the grid are not checked.
        for (DynamicObject dyo : collection) {
            String number = dyo.getString("number");
            String name = dyo.getString("name");
            String mappingName = dyo.getString("mappingname");
            // 保存时的验证
            String showTipsAppend = "[" + name + "]";
            if (StringUtils.equals(number, "company") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "billno") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "billsubject") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "reimbursestatus") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "billstatus") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "applicant") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "createtime") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s字段，单据字段及字段内容不可为空。",
                    "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                    showTipsAppend));
                return false;
            }

        }
        List<DynamicObject> saveData = new ArrayList(16);
        // Each grid row is matched to its stored record by row number and bill number. A single
        // missing record aborts with an error before anything is written.
        for (DynamicObject dyn : collection) {
            String number = dyn.getString("number");
            String name = dyn.getString("name");
            String mappingName = dyn.getString("mappingname");
            String mappingNumber = dyn.getString("mappingnumber");
            QFilter qFilter1 = new QFilter("number", "=", number);
            QFilter qFilter2 = new QFilter("billnumber", "=", billNumber);
            DynamicObject modifyData = BusinessDataServiceHelper.loadSingle("dhc_billmapping",
                EntityField.buildSelectField(new String[]{"id", "mappingname", "mappingnumber"}),
                new QFilter[]{qFilter1, qFilter2});
            if (modifyData != null) {
                // Trimming turns the single space written by Clear into an empty value.
                modifyData.set("mappingname", mappingName.trim());
                modifyData.set("mappingnumber", mappingNumber.trim());
                saveData.add(modifyData);
            } else {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("“%s”字段不存在，请检查列表字段设置，或刷新后重试。",
                        "BillMappingMenuTreePlugin_11", "fi-dhc-formplugin", new Object[0]),
                        name));
                return false;
            }
        }
        try {
            // saveMappingConfiguration shows its own error message. Here the exception only
            // becomes a false result, so the dirty flag stays set.
            saveMappingConfiguration(saveData);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * 解析报账状态的数据，然后组装字符串返回
     * @param json
     * @return
     */
    private String parsingReimStatusJson(String json) {
        // The JSON maps a reimbursement status key to a comma-separated list of "key_name" items.
        // The status key is shown through BillMappingConfig.
        Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(json, Map.class);
        StringBuilder mappingName = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        // The result is wrapped in full-width brackets. Each status becomes "label：names；", with
        // the names joined by full-width commas. Example: {"S":"10_Open,20_Done"} gives "（<label
        // of S>：Open，Done；）".
        mappingName.append('（');
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                //解析key
                mappingName.append(BillMappingConfig.getReimburseStatusMap(key));
                mappingName.append('：');

                //获取每个报账状态的值
                String value = entry.getValue();
                String[] valueSubs = value.split(",");
                for (int i = 0; i < valueSubs.length; i++) {
                    String valueSub = valueSubs[i];
                    //获取"_"之前的字符串
                    String statusKey = valueSub.substring(0, valueSub.indexOf('_'));
                    //获取"_"之后的字符串
                    String statusName = valueSub.substring(statusKey.length() + 1);

                    mappingName.append(statusName);
                    //如果不是最后一个则添加，
                    if (i != valueSubs.length - 1){
                        mappingName.append('，');
                    }
                }
                mappingName.append('；');
            }

        mappingName.append('）');
        return mappingName.toString();
    }

    /**
     * 显示单据头配置表单
     *
     * @see FormShowParameter#createFormShowParameter
     * @see CloseCallBack
     */
    private void showHeaderConfigForm() {
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_headerconfig");
        // Modal. Closing it with return data makes closedCallBack reload the grid.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_MAPPING_CONFIG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 单据字段配置
     *
     * @param entryName
     * @param entryNumber
     */
    private void getMappingField(String entryName, String entryNumber) {
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_proptree");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The field tree gets the bill form number and the bill's localized name from its runtime
        // metadata. The name passed in is not what is sent.
        showParameter.setCustomParam("entityKey", entryNumber);
        // The bill form is looked up by number, and its runtime metadata supplies the name shown
        // in the picker.
        String id = MetadataDao.getIdByNumber(entryNumber, MetaCategory.Form);
        FormMetadata formMeta =
            (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String localeValue = formMeta.getName().getLocaleValue();
        showParameter.setCustomParam("entityName", localeValue);
        // The picker returns alias and mark, which closedCallBack writes into the current row.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_PROPTREE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开单据科目页面
     *
     * @param entryName
     * @param entryNumber
     * @param rowData
     * @see BillShowParameter
     * @see CloseCallBack
     */
    private void getTaskSubject(String entryName, String entryNumber, DynamicObject rowData) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("dhc_billsubject");
        // A blank mapping number opens an empty subject bill. An existing id opens that subject
        // for editing.
        if (StringUtils.isNotBlank(rowData.get("mappingnumber"))) {
            Long billSubjectId = rowData.getLong("mappingnumber");
            // Id 0 is treated like no subject, so a new one is created.
            if (billSubjectId != 0L) {
                showParameter.setPkId(billSubjectId);
                showParameter.setStatus(OperationStatus.EDIT);
                DynamicObject subject = BusinessDataServiceHelper.loadSingle(billSubjectId, "dhc_billsubject");
                // The subject is snapshotted before the user can change it, so that declining the
                // save prompt or closing the page can restore it through rollbackSubject.
                this.getPageCache().put(CACHE_SUBJECT_DATA, DynamicObjectSerializeUtil.serialize(subject, subject.getDynamicObjectType()));
            }
        }
        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_BILL_SUBJECT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开报账状态映射页面
     *
     * @param entryNumber 单据编码
     * @param billStatusMappingNumber 单据状态的映射字段
     * @param rowData
     */
    private void getReimburseStatus(String entryNumber, String billStatusMappingNumber, DynamicObject rowData) {
        // The row's current mapping JSON is passed on, so the status page starts from the existing
        // mapping.
        String mappingNumber = rowData.getString("mappingnumber");
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_reimbursestatumapping");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //单据状态的映射字段
        showParameter.setCustomParam("paramNumber", billStatusMappingNumber);
        //单据编码
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.setCustomParam("mappingNumber", mappingNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_REIM_STATUS);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * <p>保存映射数据。</p>
     *
     * @param saveData
     * @see SaveServiceHelper#update
     */
    private void saveMappingConfiguration(List<DynamicObject> saveData) {
        // When the table is missing on the fi route, or there is nothing to save, no update runs,
        // but the success message is still shown.
        boolean hasBillMapping =
            DB.exitsTable(DBRoute.of("fi"), T_DHC_BILLMAPPING);
        // A new transaction isolates this save. Any failure marks it for rollback and rethrows to
        // the outer handler.
        try (TXHandle tx = TX.requiresNew(DHC_BILL_MAPPING_SAVE_TX)) {
            try {
                if (hasBillMapping && saveData.size() > 0) {
                    SaveServiceHelper.update(saveData.toArray(new DynamicObject[saveData.size()]));
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        } catch (Throwable ex) {
            // Every failure is logged and reported to the user before being rethrown.
            log.error("保存映射配置异常。", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("保存映射配置异常。",
                "BillMappingMenuTreePlugin_4", "fi-dhc-formplugin", new Object[0]));
            // Exceptions wrapped by a proxy are unwrapped so that the inner message reaches the
            // user as a KDBizException. Other throwables are rethrown as they are.
            if (ex instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException utException = (UndeclaredThrowableException)ex;
                if (utException.getUndeclaredThrowable() instanceof InvocationTargetException) {
                    InvocationTargetException invocationException =
                        (InvocationTargetException)utException.getUndeclaredThrowable();
                    throw new KDBizException(invocationException.getTargetException().getMessage());
                }
                throw new KDBizException(utException.getUndeclaredThrowable().getMessage());
            }
            throw ex;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存映射配置成功。",
            "BillMappingMenuTreePlugin_5", "fi-dhc-formplugin", new Object[0]));
    }

    /**
     * 回滚单据科目
     *
     * @param subjectStr
     * @see SaveServiceHelper#save
     */
    private void rollbackSubject(String subjectStr) {
        // An empty dhc_billsubject object is created only to obtain the entity type for
        // deserializing the snapshot.
        DynamicObject subject = BusinessDataServiceHelper.newDynamicObject("dhc_billsubject");
        subject = DynamicObjectSerializeUtil.deserialize(subjectStr, subject.getDynamicObjectType());
        // The live record is loaded by the snapshot's primary key, and the snapshot values are
        // copied onto it so that it can be saved as an update.
        DynamicObject newSubject = BusinessDataServiceHelper.loadSingle(subject.getPkValue(),
            "dhc_billsubject");
        DataEntityPropertyCollection properties = subject.getDataEntityType().getProperties();
        List<String> propertyNames = new ArrayList<>();
        for (IDataEntityProperty prop : properties) {
            propertyNames.add(prop.getName());
        }
        // The entry property is excluded here and rebuilt row by row below.
        propertyNames.remove("entryentity");
        for (String propertyName : propertyNames) {
            newSubject.set(propertyName, subject.get(propertyName));
        }
        DynamicObjectCollection newSubjectEntry = newSubject.getDynamicObjectCollection("entryentity");
        // Current entry rows are discarded so that only the snapshot's rows remain.
        newSubjectEntry.clear();

        DynamicObjectCollection subjectEntry = subject.getDynamicObjectCollection("entryentity");
        // Entry property names are taken from the snapshot's first entry row, so a snapshot needs
        // at least one row there.
        DataEntityPropertyCollection entryProperties =
            subjectEntry.get(0).getDataEntityType().getProperties();
        List<String> entryPropertyNames = new ArrayList<>();
        for (IDataEntityProperty prop : entryProperties) {
            entryPropertyNames.add(prop.getName());
        }
        for (DynamicObject dyo : subjectEntry) {
            DynamicObject newEntry = newSubjectEntry.addNew();
            for (String entryPropertyName : entryPropertyNames) {
                newEntry.set(entryPropertyName, dyo.get(entryPropertyName));
                newEntry.setParent(dyo.getParent());
            }
        }
        newSubject.set("entryentity", newSubjectEntry);
        // Saves the restored subject immediately, independent of the mapping save.
        SaveServiceHelper.save(new DynamicObject[]{newSubject});
        // Removing the snapshot keeps a later decline or close from restoring it again.
        this.getPageCache().remove(CACHE_SUBJECT_DATA);
    }

    /**
     * <p>同步自定义配置数据，跟表头的自定义字段数量一致。</p>
     *
     * @see MappingCfgUtil#getHeaderCusData
     * @see MappingCfgUtil#getUnHeaderCusData
     * @see BusinessDataServiceHelper#load
     * @see BusinessDataServiceHelper#newDynamicObject
     */
    private void synCDNConfig() {
        // Header custom fields are defined once. Non-header rows are the per-bill copies, matched
        // to bills through their billnumber.
        DynamicObjectCollection headerCusCollection = MappingCfgUtil.getHeaderCusData();
        DynamicObjectCollection unHeaderCusCollection = MappingCfgUtil.getUnHeaderCusData();
        DynamicObject[] billAccessed =
            BusinessDataServiceHelper.load("dhc_billaccessed", "id,number,name", null);
        // Sync needs both sets to be non-empty, otherwise it returns without a message.
        if (CollectionUtils.isEmpty(headerCusCollection)
            || CollectionUtils.isEmpty(unHeaderCusCollection) || (headerCusCollection == null)) {
            return;// 容错
        }
        int headerCusSize = headerCusCollection.size();
        int unHeaderCusSize = unHeaderCusCollection.size();
        int billAccessedSize = billAccessed.length;
        // Full sync means every accessed bill holds every header field. Example: 3 header fields
        // and 4 bills expect 12 rows; with exactly 12, nothing is done.
        if (headerCusSize * billAccessedSize == unHeaderCusSize) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段数据一致，无需同步。",
                "BillMappingMenuTreePlugin_8", "fi-dhc-formplugin", new Object[0]));
            return;
        }

        List<DynamicObject> newDatas = new ArrayList<>(16);
        List<String> headerCusNums =
            headerCusCollection.stream().map(v -> v.getString("number")).collect(Collectors.toList());
        for (DynamicObject dyo : billAccessed) {
            String number = dyo.getString("number");
            List<DynamicObject> unHeaderCusDyos = unHeaderCusCollection.stream()
                .filter(v -> v.getString("billnumber").equals(number.trim()))
                .collect(Collectors.toList());
            List<String> unHeaderCusNums =
                unHeaderCusDyos.stream().map(v -> v.getString("number")).collect(Collectors.toList());
            // Only bills holding fewer rows than there are header fields are filled in.
            if (CollectionUtils.isEmpty(unHeaderCusDyos)
                || unHeaderCusDyos.size() < headerCusSize) {
                // Each bill works on its own copy, so removing the fields it already has does not
                // change the shared list for the next bill.
                List<String> headerCusNumsClone = (List)((ArrayList)headerCusNums).clone();
                Iterator<String> iterator = headerCusNumsClone.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    // Example: header fields c1, c2, c3 and a bill that has c1 leave c2 and c3 to
                    // be created.
                    if (unHeaderCusNums.contains(next)) {
                        iterator.remove();
                    }
                }
                for (String cusNum : headerCusNumsClone) {
                    DynamicObject newData =
                        BusinessDataServiceHelper.newDynamicObject("dhc_billmapping");
                    Optional<DynamicObject> optional =
                        headerCusCollection.stream().filter(v -> v.getString("number").equals(cusNum))
                            .findFirst();
                    // Always present, since each remaining number was taken from
                    // headerCusCollection.
                    DynamicObject cusData = optional.get();
                    newData.set("name", cusData.getString("name"));
                    newData.set("number", cusNum);
                    newData.set("mappingtype", MappingTypeEnum.MAPPING.getValue());
                    // New rows are field mappings marked as custom, with the header field's name
                    // and sequence, so they sort with the header order in the grid.
                    newData.set("cusattribute", ATTRIBUTE_CUS);
                    newData.set("tag", "0");
                    newData.set("bill", dyo.getPkValue());
                    newData.set("billname", dyo.getString("name"));
                    newData.set("billnumber", dyo.getString("number"));
                    newData.set("createtime", new java.util.Date());
                    newData.set("status", "A");
                    newData.set("enable", "1");
                    newData.set("sequence", cusData.getInt("sequence"));
                    newDatas.add(newData);
                }
            }
        }
        if (!CollectionUtils.isEmpty(newDatas)) {
            SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        }
        // Passing true forces refreshCurrPage to reload the focused leaf, so new rows show without
        // a manual refresh.
        this.refreshCurrPage(true);
        this.getView().showSuccessNotification(ResManager.loadKDString("自定义字段同步成功。",
            "BillMappingMenuTreePlugin_9", "fi-dhc-formplugin", new Object[0]));
    }

    /**
     * <p>设置映射名称列的单元格不可编辑。</p>
     */
    private void setColEditorProp() {
        IClientViewProxy proxy = this.getView().
            getService(IClientViewProxy.class);
        // Calls the grid's client method setColEditorProp for the mappingname column, with "sx"
        // set to false.
        proxy.invokeControlMethod(MENU_ENTRY, "setColEditorProp",
            new Object[] { "mappingname", "sx", Boolean.FALSE });
    }

    /**
     * 获取报账状态的行索引
     * @return
     */
    private int getReimburseStatusIndex() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(MENU_ENTRY);
        int index = -1;
        // Returns the first row whose number is reimbursestatus, or -1 when the grid has none.
        for (int i = 0; i < entryEntity.size(); i++) {
            if(entryEntity.get(i).getString("number").equals("reimbursestatus")){
                index = i;
                break;
            }
        }
        return index;
    }
}
