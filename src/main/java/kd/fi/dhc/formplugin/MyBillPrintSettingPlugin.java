/*
 * Runs a per-user print settings page: a left tree lists the app's customized first-level menus
 * and their visible child menus, and a right panel edits the print defaults and conditional
 * template rows for the form behind the selected child. afterCreateNewData finds the app by its
 * number, builds the tree and loads the first child's saved settings. Tree clicks, search,
 * refresh, save and sync then go through showRightDy and saveRightValue, which read and write one
 * dhc_mybillpsmapping record per form number and current user. The page cache holds state shared
 * between events: the app id and name, the serialized root, the menu-to-form map, the current and
 * pending node ids and names, and the remaining search hits. When the model is dirty, switching
 * nodes or closing first asks to save; confirmCallBack saves on Yes and then finishes the switch
 * or close, refocusing the old node if the check or save fails.
 */
package kd.fi.dhc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.formplugin.util.AppMenuUtil;
import kd.fi.dhc.helper.BillPrintServiceHelper;

public class MyBillPrintSettingPlugin extends AbstractFormPlugin implements
        TreeNodeClickListener, SearchEnterListener {

    /**
     * Used by getAppMetadata to record a failed app id lookup.
     */
    private final Log log = LogFactory.getLog(MyBillPrintSettingPlugin.class);

    /**
     * The app is found by this number in bos_devportal_bizapp; the same text also appears in the
     * error log line.
     */
    private final static String APP_NUMBER = "dhc"; // 应用编码
    private final static String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp"; // 开发门户应用模型
    private final static String MENU_TREE = "menutreeview"; // 树
    /**
     * Key of the conditional rows grid on the right panel; saveRightValue copies its rows into the
     * record's entry collection of the same name.
     */
    private final static String MENU_ENTRY = "entryentity"; // 分录
    private final static String TOOL_BAR = "toolbarap"; // 工具条控件标识
    private final static String SEARCH_AP = "searchap"; // 查询控件标识

    // CACHE KEY
    private final static String CACHE_SEARCH_NODES = "searchNodes";
    // BUTTON
    private final static String BTN_REFRESH = "btnrefresh";
    private final static String BTN_SAVE = "btnsave";
    private final static String BTN_CLOSE = "btnclose";
    /**
     * Toolbar button that copies the user's stored default print config for the selected form into
     * the right panel.
     */
    private final static String BTN_SYN = "btnsyn";

    // 自定义菜单后缀
    private final static String CUSTOMIZED_MENU_FLAG = "#customized";


    // *************************页面缓存******************** start *

    private final static String CACHE_APP_ID = "appId";
    private final static String CACHE_APP_NAME = "appName";
    private final static String CACHE_ROOT = "root";
    /**
     * Cache key for a JSON map from menu id to tree level: 1 for first-level menus and 2 for their
     * children.
     */
    private final static String CACHE_NODE_LEVEL = "nodeLevel";
    /**
     * Cache key for the JSON list of first-level menu ids, written by getBillNodeList.
     */
    private final static String CACHE_CUST_NODEIDS = "customizedNodeIds";
    /**
     * Form number last shown on the right by showRightDy; confirmCallBack saves under this number,
     * so it names the form whose unsaved edits are on screen.
     */
    private final static String CACHE_CHECKED_FORM_NUMBER = "checkedFormNumber";
    private final static String CACHE_CHECKED_FORM_NAME = "checkedFormName";
    /**
     * Callback id of the save prompt raised when switching nodes with unsaved changes.
     */
    private final static String CALL_BACK_TREENODE_CLICK = "callBackTreeNodeClick";
    /**
     * Callback id of the save prompt raised by the close button with unsaved changes.
     */
    private final static String CALL_BACK_EXIT_CLICK = "callExitClick";
    /**
     * Cache key for the JSON map from child menu id to form number, built in getMenuTreeNode and
     * read by the save button.
     */
    private final static String CACHE_FORM_NAME_MAP_FORM_NUMBER = "formNameToFormNumber";
    /**
     * The node whose settings are shown now; compared on every tree click to skip clicks on the
     * same node.
     */
    private final static String CACHE_NODE_ID = "cacheNodeId";
    private final static String CACHE_NODE_NAME = "cacheNodeName";
    /**
     * The node the user asked to switch to while changes were pending; confirmCallBack moves it
     * into the current-node keys once the switch completes.
     */
    private final static String CACHE_TO_NODE_ID = "cacheToNodeId";
    private final static String CACHE_TO_NODE_NAME = "cacheToNodeName";
    /**
     * Last search text, so pressing Enter again with the same text steps through the cached hits
     * instead of searching anew.
     */
    private final static String CACHE_SEARCH_TEXT = "lastSearchText";

    // *************************页面缓存******************** end *

    private final static String FILTER_NAME = "filtername";
    /**
     * Container of the right panel, shown for form nodes and hidden for every other node.
     */
    private final static String RIGHT_FLEX = "flexpanelap2";
    /**
     * Close callback id of the row filter editor opened from the filtername button.
     */
    private final static String FILTER_CALL_BACK = "filterCallBack";

    // *************************模板缓存******************** begin *

    private final static String TEMPLATE_CACHE_KEY = "TEMPLATE_CACHE_KEY_";

    // *************************模板缓存******************** end *

    @Override
    public void registerListener(EventObject e) {
        // Listeners are added for the toolbar items, tree node clicks, the filtername field's
        // button (handled in click), search Enter, and the bill type lookup.
        super.registerListener(e);
        // 注册工具条的监听事件
        addItemClickListeners(TOOL_BAR);
        // 注册树的节点点击事件
        TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
        tree.addTreeNodeClickListener(this);
        // 注册表体按钮监听
        TextEdit filterName = (TextEdit) this.getView().getControl(FILTER_NAME);
        filterName.addButtonClickListener(this);
        // 注册查询事件
        Search search = (Search) this.getControl(SEARCH_AP);
        search.addEnterListener(this);

        // Limits the bill type lookup to types of the form behind the current node.
        BasedataEdit billTypeEdit=(BasedataEdit) this.getControl("billtype");
        billTypeEdit.addBeforeF7SelectListener(getBillTypeBeforeF7SelectListener());
    }

    /**
     * 新建单据时获取数据，加载左侧菜单
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        AppMetadata metadata = getAppMetadata();
        // A null model means the app id lookup failed; getAppMetadata has already shown a tip, so
        // neither tree nor panel is built.
        if(Objects.isNull(metadata)){
            return;
        }
        // 加载树
        String firstL5Node = renderMenuTree(metadata);
        // 加载右侧主键
        showRightDy(firstL5Node,metadata);
    }

    /**
     * 查询控件
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        // Hits are consumed one per Enter. Example: text "pay" matching nodes A, B and C focuses A
        // and caches [B, C]; the next Enter focuses B and caches [C]; the third focuses C and
        // stores ""; the fourth sees a blank cache and searches again, starting over at A.
        String searchText = evt.getText();
        // 从pagecache获取查询的节点数据,若没有,则重新搜索
        String cacheSearchNodes = getPageCache().get(CACHE_SEARCH_NODES);
        String cacheSearchText = getPageCache().get(CACHE_SEARCH_TEXT);
        List<TreeNode> nodes;
        // The search text is stored only when it changes, so the cached hits stay tied to the text
        // that produced them.
        if (searchText.equals(cacheSearchText)) { // 文本域内输入的查询内容未改变
            if (StringUtils.isNotBlank(cacheSearchNodes)) { // 重新点击查询但未改变查询内容,则获取之前的结果
                nodes = SerializationUtils.fromJsonStringToList(cacheSearchNodes, TreeNode.class);
            } else { // 查询内容未改变但之前查询为空,则继续搜索
                nodes = getSearchNodes(searchText);
            }
        } else {
            nodes = getSearchNodes(searchText);
            getPageCache().put(CACHE_SEARCH_TEXT, searchText);
        }

        if (nodes != null && nodes.size() > 0) {

            // 定位到第一个查询出来的关联单据,并在缓存里移除
            TreeNode node = nodes.remove(0);
            String parentId = node.getParentid();
            TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
            tree.focusNode(node);
            // The parent is expanded so the focused hit is visible, then a node click is issued
            // for it so the right panel follows the match.
            tree.showNode(parentId);
            tree.treeNodeClick(parentId, node.getId());
            // 移除后不为空,则再放入缓存
            getPageCache().put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(nodes));
            // An exhausted list is stored as an empty string rather than "[]", so the blank check
            // above starts a fresh search on the next Enter.
            if (nodes.size() == 0) {
                getPageCache().put(CACHE_SEARCH_NODES, "");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点。",
                    "BillMappingMenuTreePlugin_1", "fi-dhc-formplugin"));
        }
    }

    /**
     * 树节点点击事件
     *
     * @param evt
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicking the node already shown does nothing, so a repeat click never prompts or
        // reloads.
        String cacheNodeId = getPageCache().get(CACHE_NODE_ID);
        String nodeId = evt.getNodeId().toString();
        if (!StringUtils.equals(cacheNodeId, nodeId)) {
            TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
            // The node name is taken from the tree's focus state, to label it in later save
            // prompts.
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            String nodeName = (String) map.get("text");
            boolean dataChanged = this.getModel().getDataChanged();
            // With unsaved edits, the target node is remembered, the user is asked whether to save
            // the current node, and the click is cancelled; confirmCallBack finishes the switch.
            if (dataChanged) {
                getPageCache().put(CACHE_TO_NODE_ID, nodeId);
                getPageCache().put(CACHE_TO_NODE_NAME, nodeName);

                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("%s打印设置已改变，是否保存？",
                                "MyBillPrintSettingPlugin_4", "fi-dhc-formplugin"), getPageCache().get(CACHE_NODE_NAME)),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_TREENODE_CLICK));
                evt.setCancel(true);
                return;
            }

            String appId = this.getCurrentAppId();
            // Children of the root carry the app id as parent, so a click on a first-level menu
            // hides the panel while its children load their form settings.
            if (!StringUtils.equals(appId, (String) evt.getParentNodeId())) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                showRightDy(nodeId, appMeta);
            } else {
                setRightHidden();
            }
            // The clicked node becomes current and the dirty flag is cleared after loading, so
            // values just filled in do not count as user edits.
            getPageCache().put(CACHE_NODE_ID, nodeId);
            getPageCache().put(CACHE_NODE_NAME, nodeName);
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        // 控件标识
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        // Only the filtername field's button is handled; it opens the filter editor for the form
        // of the current node.
        if(StringUtils.equals(FILTER_NAME, key)){
            String appId = this.getCurrentAppId();
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
            String cacheNodeId = getPageCache().get(CACHE_NODE_ID);
            showFilterEditer(cacheNodeId,appMeta);
        }
    }

    /**
     * 工具条前置点击事件
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // (工具条中,按钮是item,)按钮标识
        String key = evt.getItemKey();
        // 保存按钮
        if(StringUtils.equals(key, BTN_SAVE)){
            // Save check: each row that has a filter name or a condition must also have a
            // template. Example: a condition on the second row with no template shows a tip for
            // row 2 (i+1) and cancels the save; an empty grid lets the save go ahead.
            IDataModel model = getModel();
            DynamicObjectCollection entity = model.getEntryEntity(MENU_ENTRY);
            if (CollectionUtils.isEmpty(entity)) {
                return;
            }
            for(int i=0;i<entity.size();i++){
                DynamicObject dy = entity.get(i);
                Object filterName = dy.get("filtername");
                Object conditionStr = dy.get("filtercondition");
                Object temp = dy.get("filtertemplateid");
                if((StringUtils.isNotBlank(filterName)||StringUtils.isNotBlank(conditionStr))&&StringUtils.isBlank(temp)){
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("按条件设置第%s行打印模板不能为空。",
                                    "MyBillPrintSettingPlugin_3", "fi-dhc-formplugin"),
                                    i+1));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(key, BTN_SYN)) {
            // 判断树选中的节点是业务单据节点还是根节点
            TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
            // Sync needs a form node. When the tree has no focus, a blank form number for the
            // cached node counts as a parent node; otherwise the node's isParent flag decides.
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            // 焦点不在树上时，按缓存中记住的节点判断
            boolean isParent = map == null ? StringUtils.isBlank(getFormNumber())
                    : Boolean.TRUE.equals(map.get("isParent"));
            if (isParent) {
                this.getView().showTipNotification(ResManager.loadKDString("请先在左树中选中一种业务单据。",
                        "MyBillPrintSettingPlugin_2", "fi-dhc-formplugin"));
                evt.setCancel(true);
            }
        }else if(StringUtils.equals(BTN_CLOSE, key)){
            // Closing with unsaved edits asks whether to save and cancels the close;
            // confirmCallBack closes the page after the answer.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("%s打印设置已改变，是否保存？",
                                "MyBillPrintSettingPlugin_4", "fi-dhc-formplugin"), getPageCache().get(CACHE_NODE_NAME)),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_EXIT_CLICK));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 工具条的点击事件
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        // (工具条中,按钮是item,)按钮标识
        String key = evt.getItemKey();
        // 刷新按钮
        if (StringUtils.equals(BTN_REFRESH, key)) {
            // The dirty flag is passed on because refreshCurrPage reloads only when there are
            // edits to discard.
            refreshCurrPage(this.getModel().getDataChanged());
        }
        // 保存按钮
        else if (StringUtils.equals(BTN_SAVE, key)) {
            TreeView treeView = (TreeView) this.getView().getControl(MENU_TREE); // 树
            Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode(); // 焦点信息
            String menuId = "";
            // With no tree focus, the cached current node stands in for it.
            if (nodeInfo == null) { // 保存按钮处于不可激活状态时，焦点不在树上，可通过缓存记住焦点
                // 当前选中菜单ID
                menuId = getPageCache().get(CACHE_NODE_ID);
            } else { // 树上有焦点，直接从节点信息中取
                menuId = (String) nodeInfo.get("id");
            }
            // Only child menus have entries in this map, keyed by menu id, so the save goes to the
            // form behind the chosen node.
            Map<String/** menuId */
                    , String/** formNumber */
                    > map = SerializationUtils
                    .fromJsonString(getPageCache().get(CACHE_FORM_NAME_MAP_FORM_NUMBER), Map.class);
            // 根据选中的节点ID，从缓存中映射关系中取出对应的单据标识
            String billNumber = map.get(menuId);
            // 通知保存，保存成功后置为false,如果不置,则保存按钮永远可用
            if (saveRightValue(billNumber)) {
                this.getModel().setDataChanged(false);
            }
        }else if(StringUtils.equals(BTN_SYN, key)){
            // Runs only when beforeItemClick did not cancel, that is, when a form node is
            // selected.
            synDefaultTemplate();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // The editor was opened for this current row, so its result is written back to the same
        // row.
        int currentRowIndex = model.getEntryCurrentRowIndex(MENU_ENTRY);
        if (FILTER_CALL_BACK.equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            // A null result leaves the row unchanged; otherwise the returned name and condition
            // are stored and the page is marked dirty.
            if (!Objects.isNull(returnData)) {
                Map<String, Object> retData = (Map<String, Object>) returnData;
                model.setValue(FILTER_NAME, retData.get("name"), currentRowIndex);
                model.setValue("filtercondition", retData.get("condition"), currentRowIndex);
                model.setDataChanged(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is read, for its row index.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        //条件名称为null，清空条件
        if(fieldKey.equals(FILTER_NAME)){
            setConditionNull(model,rowIndex);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        boolean succeed = true;
        // A Yes on either prompt runs the same row check as beforeItemClick, but every bad row
        // gets a tip, and nothing is saved unless all rows pass.
        if ((CALL_BACK_TREENODE_CLICK.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(event.getResult()))
                ||(CALL_BACK_EXIT_CLICK.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(event.getResult()))) {
            // 记录上次焦点菜单所对应的单据
            String billNumber = getPageCache().get(CACHE_CHECKED_FORM_NUMBER);
            // 校验并保存，出错时视为保存失败
            try {
                DynamicObjectCollection entity = getModel().getEntryEntity(MENU_ENTRY);
                if (!CollectionUtils.isEmpty(entity)) {
                    for(int i=0;i<entity.size();i++){
                        DynamicObject dy = entity.get(i);
                        Object filterName = dy.get("filtername");
                        Object conditionStr = dy.get("filtercondition");
                        Object temp = dy.get("filtertemplateid");
                        if((StringUtils.isNotBlank(filterName)||StringUtils.isNotBlank(conditionStr))&&StringUtils.isBlank(temp)){
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("按条件设置第%s行打印模板不能为空。",
                                            "MyBillPrintSettingPlugin_3", "fi-dhc-formplugin"),
                                            i+1));
                            succeed = false;
                        }
                    }
                }
                if(succeed){
                    succeed = saveRightValue(billNumber);
                }
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("打印设置保存失败：%s",
                        "MyBillPrintSettingPlugin_5", "fi-dhc-formplugin"), e.getMessage()));
                succeed = false;
            }
        }

        TreeView treeView = (TreeView) this.getView().getControl(MENU_TREE); // 树
        TreeNode treeNode = new TreeNode();
        // Also taken when the user declines to save, since succeed starts true; the switch or
        // close then goes ahead and the edits are dropped.
        if (succeed) {
            treeNode.setId(getPageCache().get(CACHE_TO_NODE_ID));
            treeView.focusNode(treeNode);

            String appId = this.getCurrentAppId();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            // On close, the current node is reloaded and the page closed, without touching the
            // current-node keys.
            if(CALL_BACK_EXIT_CLICK.equalsIgnoreCase(callBackId)){
                showRightDy(getPageCache().get(CACHE_NODE_ID),metadata);
                this.getView().close();
                return;
            }
            // 保存成功
            showRightDy(getPageCache().get(CACHE_TO_NODE_ID),metadata);
            // 缓存当前选中节点为切换节点，最新状态为未改变
            getPageCache().put(CACHE_NODE_ID, getPageCache().get(CACHE_TO_NODE_ID));
            getPageCache().put(CACHE_NODE_NAME, getPageCache().get(CACHE_TO_NODE_NAME));
            this.getModel().setDataChanged(false);
        } else {
            // 保存失败
            treeNode.setId(getPageCache().get(CACHE_NODE_ID));
            treeView.focusNode(treeNode);
        }
    }

    /**
     * 加载应用模型
     *
     * @return 业务应用模型，查不到应用ID时为null
     */
    private AppMetadata getAppMetadata() {
        // 业务应用ID
        String appId = this.getCurrentAppId();
        // A null id stops the caller: a tip is shown and the app number is logged.
        if (appId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询应用ID出错，请联系管理员查看系统日志。",
                    "BillMappingMenuTreePlugin_0", "fi-dhc-formplugin"));
            log.error(" kd.fi.dhc.formplugin.MyBillPrintSettingPlugin.afterCreateNewData:"
                    + " 根据应用编码 [" + APP_NUMBER + "] 查询应用ID出错，未查出数据！请检查数据是否存在或应用编码是否正确！");
            return null;
        }
        // 查询出业务应用
        return AppMetaServiceHelper.loadAppMetadataById(appId, false);
    }

    /**
     * 查询应用ID
     * 优先查询缓存，缓存没有再查库
     *
     * @return java.lang.String
     */
    private String getCurrentAppId() {
        // 业务应用ID
        String appId = getPageCache().get(CACHE_APP_ID);
        // The id is looked up once per page and cached with the app name; when no app matches, the
        // cached value is null, so the next call queries again.
        if (StringUtils.isEmpty(appId)) {
            QFilter numberFilter = new QFilter("number", "=", APP_NUMBER);
            DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name",
                    new QFilter[] { numberFilter });
            appId = app == null ? null : app.getString("id");
            getPageCache().put(CACHE_APP_ID, appId);
            // 缓存
            String appName = app == null ? null : app.getString("name");
            getPageCache().put(CACHE_APP_NAME, appName);
        }
        return appId;
    }

    /**
     * 加载菜单树(
     * 设置业务应用节点,L4节点,L5节点,再将第一个展开并focus到第一个L5节点
     * )
     *
     * @return 默认focus的节点ID
     */
    private String renderMenuTree(AppMetadata metadata) {
        // 初始化树
        String appId = metadata.getId();
        // The root node has an empty parent and the app id as its id, so children that point at
        // the app id hang under it.
        String appName = metadata.getName().getLocaleValue();
        // 只需要加载到应用下的二级目录(L5),所以这里先构造一个应用节点
        TreeNode root = new TreeNode("", appId, appName);
        // 构造应用节点下的二级目录
        List<TreeNode> nodeList = this.getBillNodeList(metadata);
        // 将二级目录加入应用节点下
        root.addChildren(nodeList);
        // 页面缓存,缓存根节点
        getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        // 获取树控件
        TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
        // 将应用节点加入树
        tree.addNode(root);
        // 将应用节点展开
        tree.showNode(appId);
        // 设置默认被焦点的节点,默认是应用节点:
        TreeNode firstL5OfL4 = root;
        // The first child of the first first-level menu gets focus and its parent is expanded. If
        // that first menu has no children, nothing is focused and the root stays the default; if
        // there are no menus, the root itself is focused.
        if( nodeList != null && nodeList.size()>0){
            TreeNode firstL4Node = nodeList.get(0);
            List<TreeNode> L5ListOfL4 = firstL4Node.getChildren();
            if(L5ListOfL4 != null && L5ListOfL4.size()>0){
                firstL5OfL4 = L5ListOfL4.get(0);
                // 将第一个三级节点展开
                tree.showNode(firstL4Node.getId());
                // 设置默认focus的三级节点(L5就是三级):
                tree.focusNode(firstL5OfL4);
            }
        }else{
            tree.focusNode(root);
        }
        // 页面缓存.记录当前选中的节点ID,记录当前focus的L5节点,用于离开前是否做校验提示
        getPageCache().put(CACHE_NODE_ID, firstL5OfL4.getId());
        getPageCache().put(CACHE_NODE_NAME, firstL5OfL4.getText());
        return firstL5OfL4.getId();
    }

    /**
     * 获取业务应用节点下的L4,L5节点,在自定义的L3层次
     *
     * @param appMeta 业务应用模型
     * @return 一级菜单节点列表(已挂上二级菜单)
     */
    private List<TreeNode> getBillNodeList(AppMetadata appMeta) {
        // 业务应用ID
        String appId = this.getCurrentAppId();
        // A menu counts as first-level when it has no parent or its parent id is in the list
        // returned by AppMenuUtil.getAppIds.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        // 查询所有菜单
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        // 一级菜单ID
        List<String> firMenuListId = new ArrayList<>(8);
        // 一级菜单
        List<TreeNode> firMenuList = new ArrayList<>(8);
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            // 主菜单或者主菜单的一级子菜单才加入一级菜单列表
            if (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId)) {
                // L4 都会打上自定义标记
                String menuNumber = menuElement.getNumber();
                // Only numbers ending in the suffix, but not equal to it, are kept. Example:
                // "abc#customized" is kept, while "#customized" and "abc" are skipped.
                if (menuNumber != null && menuNumber.endsWith(CUSTOMIZED_MENU_FLAG)) {
                    // #customized这个本身就表示是L3,而不是L4的自定义菜单
                    if (!CUSTOMIZED_MENU_FLAG.equalsIgnoreCase(menuNumber)) {
                        // 当前菜单ID,记录L4的ID
                        String menuId = menuElement.getId();
                        firMenuListId.add(menuId);
                        // The default-language name is used, so the node text does not follow the
                        // login language.
                        String menuName = menuElement.getName().getDefaultItem();
                        // 自定义树节点,记录L4信息
                        TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                        firMenuList.add(treeNode);
                    }
                }
            }
        }

        // 获取二级菜单树节点
        Map<String, Integer> nodeLevel = new HashMap<>(16);
        // Attaches the children and fills nodeLevel, then both id lists are cached as JSON.
        this.getMenuTreeNode(menuElements, firMenuList, nodeLevel);
        getPageCache().put(CACHE_CUST_NODEIDS, SerializationUtils.toJsonString(firMenuListId));
        getPageCache().put(CACHE_NODE_LEVEL, SerializationUtils.toJsonString(nodeLevel));
        return firMenuList;

    }

    /**
     * 同步默认模板
     *
     */
    private void synDefaultTemplate() {
        // Without a form node there is nothing to sync, and the method returns without a message.
        String formNumber = getFormNumber();
        if(StringUtils.isBlank(formNumber)) return;
        long currUserId = RequestContext.get().getCurrUserId();


        // The user config key is the form number plus "_printsetting"; for example, form "abc"
        // reads key "abc_printsetting" for the current user.
        String key = formNumber + "_printsetting";
        String settingData = UserConfigServiceHelper.getSetting(currUserId, key);
        // Values are copied and the page marked dirty only when a setting exists, so the user is
        // asked to save before leaving; the success tip is shown in both cases.
        if (StringUtils.isNotBlank(settingData)) {
            setDefaultValue(settingData);
            this.getModel().setDataChanged(true);
        }

        this.getView().showSuccessNotification(
                ResManager.loadKDString("默认打印设置同步成功。",
                        "MyBillPrintSettingPlugin_0", "fi-dhc-formplugin"));
    }

    /**
     * 设置默认值
     *
     * @param settingData json数据{"templateid":"xxxx","printerid":"xxxx","printlang":"zf","hSavePage":false,"vSavePage":true,"pageSeparation":1/2,"pageNumType":1/2}
     */
    private void setDefaultValue(String settingData) {
        // Template and printer are always written, so a missing key clears the field.
        Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);

        Object defaultTemplateId = jsonData.get("templateid");
        this.getModel().setValue("defaulttemplate", defaultTemplateId);

        Object printerId = jsonData.get("printerid");
        this.getModel().setValue("defaultprinter", printerId);

        // 打印语言
        Object printLang = jsonData.get("printlang");
        // A blank language falls back to the locale of the current login language, written as a
        // string.
        if(StringUtils.isNotBlank(printLang)){
            this.getModel().setValue("printlang", printLang);
        }else{
            // 置为默认登录语言
            Lang lang = RequestContext.get().getLang();
            this.getModel().setValue("printlang", lang.getLocale().toString());
        }

        // 水平分页
        Object hSavePage = jsonData.get("hSavePage");
        // The paging flags are applied only when the JSON holds real booleans; any other type
        // leaves the field as it was.
        if(hSavePage instanceof Boolean){
            this.getModel().setValue("hsavepage", hSavePage);
        }

        // 垂直分页
        Object vSavePage = jsonData.get("vSavePage");
        if(vSavePage instanceof Boolean){
            this.getModel().setValue("vsavepage", vSavePage);
        }

        // 页码类型
        Object pageNumType = jsonData.get("pageNumType");
        // Blank page number type and page separation values leave their fields untouched.
        if(StringUtils.isNotBlank(pageNumType)){
            this.getModel().setValue("pagenumtype", pageNumType);
        }

        // 分页方式
        Object pageSeparation = jsonData.get("pageSeparation");
        if(StringUtils.isNotBlank(pageSeparation)){
            this.getModel().setValue("pageseparation", pageSeparation);
        }
    }

    /**
     * 获取当前业务单据的编码
     *
     * @return java.lang.String
     */
    private String getFormNumber() {
        // Returns "" when the cached node matches no menu, which the sync button and
        // synDefaultTemplate treat as no form selected.
        String formNumber = "";
        // 业务应用ID
        String appId = this.getCurrentAppId();
        // 业务应用元数据模型
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        //选中的节点标志
        String nodeId = getPageCache().get(CACHE_NODE_ID);
        Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(nodeId, metadata);
        if (!ObjectUtils.isEmpty(selectedNodeInfos)) {
            formNumber = selectedNodeInfos.get("formNumber") + "";
        }
        return formNumber;
    }

    /**
     * 条件名称为空,清空条件
     *
     * @param model
     * @param rowIndex
     */
    private void setConditionNull(IDataModel model, int rowIndex) {

        Object value = model.getValue(FILTER_NAME, rowIndex);
        // A blank name means the row has no filter, so its condition is cleared too.
        if(StringUtils.isBlank(value)){
            model.setValue("filtercondition", null, rowIndex);
        }

    }

    /**
     * 清空明细
     *
     * @param model
     * @param rowIndex
     */
    private void setEntryRowNull(IDataModel model, int rowIndex) {
        // Resets one row: disables it and clears its template, name and condition.
        model.setValue("enable", Boolean.FALSE, rowIndex);
        model.setValue("filtertemplateid", null, rowIndex);
        model.setValue(FILTER_NAME, null, rowIndex);
        model.setValue("filtercondition", null, rowIndex);
    }

    /**
     * 保存
     * 重要：保存的时候必须把当前信息的billno传过去，不然会保存错误
     *
     * @param billNumber
     * @return 是否保存成功
     */
    private boolean saveRightValue(String billNumber) {
        // There is one record per form number and creator; the current user's record is loaded, or
        // a new one is created when none exists.
        QFilter qFilter = new QFilter("billno", "=", billNumber);
        long currUserId = RequestContext.get().getCurrUserId();
        qFilter.and("creator", "=", currUserId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("dhc_mybillpsmapping", qFilter.toArray());
        if(Objects.isNull(dynamicObject)){
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("dhc_mybillpsmapping");
        }
        // 页面模型
        IDataModel model = this.getModel();
        // The key field billno gets the form number, and status is set to "C".
        dynamicObject.set("billno", billNumber);
        dynamicObject.set("billstatus","C");
        dynamicObject.set("defaulttemplate", model.getValue("defaulttemplate"));
        dynamicObject.set("printlang", model.getValue("printlang"));
        dynamicObject.set("defaultprinter", model.getValue("defaultprinter"));
        dynamicObject.set("hsavepage", model.getValue("hsavepage"));
        dynamicObject.set("vsavepage", model.getValue("vsavepage"));
        dynamicObject.set("pagenumtype", model.getValue("pagenumtype"));
        dynamicObject.set("pageseparation", model.getValue("pageseparation"));
        dynamicObject.set("creator", currUserId);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity(MENU_ENTRY);
        // The saved entries are cleared and rebuilt from the grid, so rows deleted on screen also
        // leave the record.
        dynamicObjectCollection.clear();
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                DynamicObject entry = dynamicObjectCollection.addNew();
                entry.set("billtype",object.get("billtype"));
                entry.set("enable",object.get("enable"));
                entry.set("filtertemplateid",object.get("filtertemplateid"));
                entry.set("filtername",object.get("filtername"));
                entry.set("filtercondition",object.get("filtercondition"));
            }
        }

        // A save failure shows its message and returns false, so callers keep the page dirty.
        try {
            SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
        } catch (Exception e) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("打印设置保存失败：%s",
                    "MyBillPrintSettingPlugin_5", "fi-dhc-formplugin"), e.getMessage()));
            return false;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("打印设置保存成功。",
                "MyBillPrintSettingPlugin_1", "fi-dhc-formplugin"));
        return true;
    }

    /**
     * 单击业务单据菜单，右侧显示的页签值切换，有数据显示数据，没数据显示初始值
     *
     * @param selectNodeId
     * @param appMeta
     * @return void
     */
    private void showRightDy(String selectNodeId, AppMetadata appMeta) {
        // An empty map means the id is not a menu, such as the root; that case and a menu without
        // a form both hide the panel.
        Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(selectNodeId, appMeta);
        // 不是三级的业务单据菜单，隐藏右侧页签
        if (!ObjectUtils.isEmpty(selectedNodeInfos)) {
            String formNumber = (String)selectedNodeInfos.get("formNumber");
            if(StringUtils.isBlank(formNumber)){
                setRightHidden();
                return;
            }
            String formName = (String)selectedNodeInfos.get("formName");
            // 初始化打印语言
            initPrintLangCombo();
            // 初始化模板下拉框
            Map<String, String> cacheTemplates = BillPrintServiceHelper.getCacheTemplates(this.getView(), TEMPLATE_CACHE_KEY,formNumber);
            // The default template and the per-row template combos share one template list for the
            // form.
            BillPrintServiceHelper.initDefaultCombo(this.getView(), "defaulttemplate", cacheTemplates);
            BillPrintServiceHelper.initDefaultCombo(this.getView(), "filtertemplateid", cacheTemplates);
            // 设置右侧值页签值
            setRightDyValue(formNumber);
            // 缓存当前选中的单据标识作为当前最新选中的单据信息
            if (!formNumber.isEmpty()) {
                // Remembers which form's data is on screen, so a later save prompt saves under
                // that form.
                getPageCache().put(CACHE_CHECKED_FORM_NUMBER, formNumber);
                getPageCache().put(CACHE_CHECKED_FORM_NAME, formName);
            }
            // 显示右侧页签
            setRightShow();
        } else {
            // 隐藏右侧主键
            setRightHidden();
        }
    }

    /**
     * 设置右侧页签值
     *
     * @param formNumber
     */
    private void setRightDyValue(String formNumber) {
        // 清空所有字段值
        setAllValueNull();

        // Clears the old form's values and rows before loading, so a form with no record shows
        // empty fields.
        IDataModel model = this.getModel();
        model.deleteEntryData(MENU_ENTRY);


        // The query joins header and entries, giving one row per entry row with the header fields
        // repeated. Example: a record with three rows returns three rows; the header is read from
        // the first and three grid rows are created.
        QFilter qFilter = new QFilter("billno", "=", formNumber);
        qFilter.and("creator", "=", RequestContext.get().getCurrUserId());
        DynamicObjectCollection	collection = QueryServiceHelper.query("dhc_mybillpsmapping",
                EntityField.buildSelectField(new String[] { "billno", "billstatus","defaulttemplate", "printlang",
                        "defaultprinter","hsavepage","vsavepage","pagenumtype","pageseparation","entryentity.billtype billtype","entryentity.enable enable",
                        "entryentity.filtertemplateid filtertemplateid","entryentity.filtername filtername","entryentity.filtercondition filtercondition"}), qFilter.toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        DynamicObject dynamicObject = collection.get(0);
        model.setValue("defaulttemplate", dynamicObject.get("defaulttemplate"));
        model.setValue("printlang", dynamicObject.get("printlang"));
        model.setValue("defaultprinter", dynamicObject.get("defaultprinter"));
        model.setValue("hsavepage", dynamicObject.get("hsavepage"));
        model.setValue("vsavepage", dynamicObject.get("vsavepage"));
        model.setValue("pagenumtype", dynamicObject.get("pagenumtype"));
        model.setValue("pageseparation", dynamicObject.get("pageseparation"));
        // 没有分录时联查仍返回一行空的分录字段，不新增分录行
        if (collection.size() == 1 && dynamicObject.get("enable") == null) {
            return;
        }

        // Grid rows are created in one batch and filled by index in query order.
        model.batchCreateNewEntryRow(MENU_ENTRY, collection.size());
        int i=0;
        for (DynamicObject dyo : collection) {
            model.setValue("billtype", dyo.get("billtype"),i);
            model.setValue("enable", dyo.get("enable"),i);
            model.setValue("filtertemplateid", dyo.get("filtertemplateid"),i);
            model.setValue("filtername", dyo.get("filtername"),i);
            model.setValue("filtercondition", dyo.get("filtercondition"),i);
            i++;
        }

    }

    /**
     * 设置所有值为空
     *
     */
    private void setAllValueNull() {
        IDataModel model = this.getModel();
        model.deleteEntryData(MENU_ENTRY);
        model.setValue("defaulttemplate", null);
        model.setValue("printlang", null);
        model.setValue("defaultprinter", null);
        model.setValue("hsavepage", null);
        model.setValue("vsavepage", null);
        model.setValue("pagenumtype", null);
        model.setValue("pageseparation", null);
        // Refreshes the right panel so the cleared values show.
        this.getView().updateView(RIGHT_FLEX);
    }

    /**
     * 显示用户配置信息页签
     *
     */
    private void setRightShow() {
        this.getView().setVisible(Boolean.TRUE, new String[] { RIGHT_FLEX });
    }

    /**
     * 隐藏用户配置信息页签
     *
     */
    private void setRightHidden() {
        this.getView().setVisible(Boolean.FALSE, new String[] { RIGHT_FLEX });
    }

    /**
     * 根据L4节点获取对应的L5目录
     *
     * @param menuElements  所有菜单
     * @param parentMenuList    L4目录
     * @param nodeLevel     节点的等级
     * @return void
     */
    private void getMenuTreeNode(List<AppMenuElement> menuElements, List<TreeNode> parentMenuList,
                                 Map<String, Integer> nodeLevel) {
        // Each visible menu whose parent is a first-level node becomes a leaf under it. Its form
        // number is the menu's own, or for dhc_menubill menus the "form" value from the menu
        // parameter, "" if absent.
        Map<String, String> map = new HashMap<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            for (TreeNode parentNode : parentMenuList) {
                // 当前一级菜单节点ID
                String parentNodeId = parentNode.getId();
                // Visibility is compared with the string "false"; any other value counts as
                // visible.
                if (parentNodeId.equals(parentMenuId) && !menuElement.getVisible().equals("false")) {
                    // 添加子节点
                    String menuId = menuElement.getId();
                    String menuName = menuElement.getName().getDefaultItem();
                    // hasChildren设置为false就是L5
                    String menuNumber = menuElement.getFormNumber();
                    if("dhc_menubill".equals(menuNumber)){
                        Map<String, String> param = SerializationUtils.fromJsonString(menuElement.getParameter(), Map.class);
                        menuNumber = param.getOrDefault("form", "");
                    }
                    TreeNode childNode = new TreeNode(parentMenuId, menuId, menuName, false);
                    // The menu-to-form map is what the save button uses to find the form of the
                    // focused node.
                    map.put(menuId, menuNumber);
                    this.buildNode(parentNode, childNode);
                    nodeLevel.put(menuId, 2);
                }
            }
        }
        getPageCache().put(CACHE_FORM_NAME_MAP_FORM_NUMBER, SerializationUtils.toJsonString(map));
        for (TreeNode node : parentMenuList) {
            // First-level ids get level 1 after all children got level 2.
            nodeLevel.put(node.getId(), 1);
        }
    }

    /**
     * 在父节点下添加一个子节点
     *
     * @param parentNode    父节点
     * @param childNode     子节点
     */
    private void buildNode(TreeNode parentNode, TreeNode childNode) {
        // Appends at the end: the index is the current child count, 0 when there are no children
        // yet. Example: with two children the new one goes to index 2.
        int seq = 0;
        if (parentNode.getChildren() != null) {
            seq = parentNode.getChildren().size();
        }
        parentNode.addChild(seq, childNode);
    }

    /**
     * 获取所搜到的节点(只搜索1,2级节点)
     *
     * @param searchText    查询关键字
     * @return java.util.List
     */
    private List<TreeNode> getSearchNodes(String searchText) {
        // The root is rebuilt from the cache written by renderMenuTree; the root itself is not
        // matched.
        List<TreeNode> res = new ArrayList<>();

        // 从页面缓存获取根节点
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(CACHE_ROOT), TreeNode.class);

        // 第一级TreeNode获取
        List<TreeNode> firstNode = root.getChildren();
        // 从第一级目录开始遍历
        for (TreeNode firNode : firstNode) {
            // 获取第一级目录名称
            String firText = firNode.getText();
            // 模糊匹配,查出所有名称包含指定字符串的目录节点
            if (StringUtils.isNotEmpty(firText) && (firText.contains(searchText))) {
                res.add(firNode);
            }
            List<TreeNode> secondNode = firNode.getChildren();

            if (secondNode == null) {
                continue;
            }
            // 从第二级即L5目录开始遍历
            for (TreeNode secNode : secondNode) {

                String secText = secNode.getText();
                if (StringUtils.isNotEmpty(secText) && (secText.contains(searchText))) {
                    res.add(secNode);
                }
            }
        }
        return res;
    }

    /**
     * 获取左树上选中节点对应的业务单据信息
     *
     * @param selectNodeId
     * @param appMeta
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> getSelectedNodeInfos(String selectNodeId, AppMetadata appMeta) {
        // 所有菜单
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        // An empty map tells callers the id is not a menu; otherwise formName and formNumber are
        // set, possibly null.
        Map<String, Object> nodeInfo = new HashMap<>(8);
        AppMenuElement menuElement = menuElements.stream().filter(v -> selectNodeId.equals(v.getId())).findAny()
                .orElse(null);
        if (menuElement != null) {
            String formNumber = menuElement.getFormNumber();
            String formName = menuElement.getFormName();
            // For dhc_menubill menus the real form comes from the "form" parameter, and its name
            // from dhc_billaccessed by number, null when no such row exists.
            if("dhc_menubill".equals(formNumber)){
                Map<String, String> param = SerializationUtils.fromJsonString(menuElement.getParameter(), Map.class);
                formNumber = param.getOrDefault("form","");
                DynamicObject billAccessed = QueryServiceHelper.queryOne("dhc_billaccessed", "name",
                        new QFilter[]{new QFilter("number", "=", formNumber)});
                formName = billAccessed == null ? null : billAccessed.getString("name");
            }
            nodeInfo.put("formName", formName);
            nodeInfo.put("formNumber", formNumber);
        }
        return nodeInfo;
    }

    /**
     * 刷新功能
     *
     * 刷新后,将切换目前所在节点,而不是跳到初始状态
     */
    private void refreshCurrPage(boolean dataChanged) {
        // 业务应用ID
        String appId = this.getCurrentAppId();
        // 业务应用元数据模型
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);

        TreeView treeView = (TreeView) this.getView().getControl(MENU_TREE); // 树
        Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode(); // 焦点信息
        // With no tree focus there is no node to reload, so refresh does nothing.
        if (nodeInfo == null) { // 焦点不在树上，不刷新
            return;
        }
        String nodeId = (String) nodeInfo.get("id");
        Boolean isParent = (Boolean) nodeInfo.get("isParent");
        // Reloads only a non-parent node with pending edits; reloading discards them and clears
        // the flag. With no edits, refresh does nothing.
        if (StringUtils.isNotBlank(nodeId) && !Boolean.TRUE.equals(isParent) && dataChanged) { // 焦点在树的节点上，且不是根节点
            this.showRightDy(nodeId, metadata);
            // 设置改变标识为false,
            this.getModel().setDataChanged(false);
        }

    }


    /**
     * 行过滤器编辑页面
     * @param selectNodeId 节点id
     * @param appMeta appMeta
     * @return void
     */
    private void showFilterEditer(String selectNodeId, AppMetadata appMeta) {
        // Nothing opens for an id that is not a menu.
        Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(selectNodeId, appMeta);
        if (ObjectUtils.isEmpty(selectedNodeInfos)) {
            return;
        }
        String formId = (String)selectedNodeInfos.get("formNumber");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(MENU_ENTRY);
        Object name = this.getModel().getValue(FILTER_NAME, currentRowIndex);
        Object condition = this.getModel().getValue("filtercondition", currentRowIndex);

        // When the form's metadata points to a different entity, the editor is given that entity's
        // number, so filters are built on the entity's fields.
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
        String entityId = formMeta.getEntityId();
        if(!id.equals(entityId)){
            formId = MetadataDao.getNumberById(entityId);
        }


        // Opens the filter editor as a modal with the current row's name and condition;
        // closedCallBack receives its result under FILTER_CALL_BACK.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dhc_printfilterediter");
        showParameter.setCustomParam("formId", formId);
        showParameter.setCustomParam("name", name);
        showParameter.setCustomParam("condition", condition);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, FILTER_CALL_BACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    private BeforeF7SelectListener getBillTypeBeforeF7SelectListener() {
        return event -> {
            // The node and form are read when the lookup opens, so the filter follows whichever
            // node is current at that moment.
            String cacheNodeId = getPageCache().get(CACHE_NODE_ID);
            AppMetadata appMetadata = getAppMetadata();
            // When the app cannot be resolved, the lookup opens without this filter.
            if(Objects.isNull(appMetadata)){
                return;
            }

            Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(cacheNodeId, appMetadata);
            if (!ObjectUtils.isEmpty(selectedNodeInfos)) {
                String formNumber = (String)selectedNodeInfos.get("formNumber");
                // Bill types are limited to those whose billformid equals the form number.
                QFilter filter = new QFilter("billformid", "=", formNumber);
                event.setCustomQFilters(Arrays.asList(filter.recombine()));
            }
        };
    }

    /**
     * 初始化打印语言下拉框
     *
     */
    private void initPrintLangCombo() {

        // Rebuilt each time a form node is shown: one item per language from getLocalLangForPrint,
        // with the language number as value and its name as caption.
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboEdit printLangCombo = (ComboEdit) this.getView().getControl("printlang");
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = inteService.getLocalLangForPrint("1");
        for (EnabledLang lang : enableLangs) {
            ComboItem item = new ComboItem();
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }

        printLangCombo.setComboItems(comboItems);
    }

}
