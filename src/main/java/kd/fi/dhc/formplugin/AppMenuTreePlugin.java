/*
 * Presents one application's menus as a two-level tree beside an entry grid that lists the menus
 * under the selected node, and lets the user add, edit, delete, reorder and search them. On bind
 * it resolves the application id and name, builds the tree from the app metadata, and stores the
 * serialized tree, a menu-id-to-level map and the inherited app ids in the page cache, which every
 * later handler reads back. Tree clicks, the recursion checkbox and search all end in
 * showMenuList, which refills the grid, while the toolbar buttons and grid hyperlinks open a modal
 * menu editor whose close callback rebuilds the tree. Row moves swap seq values between two
 * sibling menus and save the app metadata. After adds and edits, after deletes that only remove
 * child menus, and when the form closes, saveL4BillClass re-syncs dhc_billclassification records
 * (one per customized top-level menu) with the forms under that menu.
 */
package kd.fi.dhc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.formplugin.util.AppMenuUtil;
import kd.fi.dhc.helper.AppMetaServiceHelperExt;

/**
 * Keeps no per-view state in fields apart from the logger; everything shared between events goes
 * through the page cache under the CACHE_ keys, so each handler reloads what it needs.
 */
public class AppMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener, SearchEnterListener {

    /**
     * Used as an id to load app metadata, whose app element number then selects the dev-portal app
     * record, and also directly as a number filter in getCurrentAppNameFromCache.
     */
    private static final String APP_NUMBER = "dhc";

    private static final String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp";
    private static final String BOS_FORM_META = "bos_formmeta";

    private static final String MENU_TREE = "menutreeview";
    private static final String MENU_ENTRY = "menuentryentity";
    private static final String TOOL_BAR = "toolbarap";
    private static final String BTN_NEW_SON = "btnnewson";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DELETE = "btndelete";
    private static final String BTN_SYN_EXT_BILL = "synextbill";
    private static final String OPERATION_COLUMN = "operationcolumnap";

    private static final String MOVE_ENTRY_UP = "moveentryup";
    private static final String MOVE_ENTRY_DOWN = "moveentrydown";
    private static final String KEY_SEARCH = "searchap";
    private static final String FIELD_CHECKBOX = "checkboxfield";
    private static final String FIELD_MENU_ID = "menuid";
    private static final String FIELD_PARENT_MENU_ID = "parentmenuid";
    private static final String FIELD_MENU_NAME = "menuname";
    private static final String FIELD_FORM_NAME = "formname";
    private static final String FIELD_OPEN_TYPE = "opentype";
    private static final String FIELD_VISIBLE = "visible";
    private static final String FIELD_MENU_SEQ = "menuseq";

    /**
     * Compared with the app's dev type in editClosedCallBack to detect an extension app.
     */
    private static final String EXT_FLAG = "2";
    /**
     * Menu ids ending with this suffix are treated as built-in help-center menus: their tree nodes
     * cannot be edited or deleted, and their presence in the grid locks move buttons on the last
     * rows.
     */
    private static final String HELP_CENTER_FLAG = "#hpce";
    /**
     * Menu numbers ending with this suffix mark menus this form may edit and that map to bill
     * classifications; a clicked node whose id matches no menu, such as the root app node, is
     * given this exact value as its number so it passes the customized check.
     */
    private static final String CUSTOMIZED_MENU_FLAG = "#customized";

    private static final String CALL_BACK_DELETE = "deleteNodeCallBack";
    private static final String CALL_BACK_ADD = "addNewCallBack";
    private static final String CALL_BACK_EDIT = "editCallBack";

    /**
     * Page-cache keys below; most are written on bind or when a node is chosen and are read by
     * later callbacks, so removing a write breaks a different handler.
     */
    private static final String CACHE_APP_ID = "appId";
    private static final String CACHE_APP_NAME = "appName";
    /**
     * Holds the JSON of the whole TreeNode root, read back by delete, search and the delete
     * confirmation.
     */
    private static final String CACHE_ROOT = "root";
    /**
     * Holds a JSON map from menu id to 1 (top-level) or 2 (child); the root app id is never in it.
     */
    private static final String CACHE_NODE_LEVEL = "nodeLevel";
    private static final String CACHE_CHECKED_NODE_ID = "checkedNodeId";
    /**
     * Holds the menu name before an edit, so deleteAndSaveL4Data can rename the matching
     * classification instead of creating a new one.
     */
    private static final String CACHE_CHECKED_L4NODE_NAME = "checkedL4NodeName";
    private static final String CACHE_CHECKED_PARENT_NODE_ID = "checkedParentNodeId";
    /**
     * Holds the deleted node id followed by its direct child ids, joined with '&'.
     */
    private static final String CACHE_DELETE_NODE_IDS = "deleteNodeIds";
    /**
     * Holds the search matches not yet visited, or an empty string once all were shown.
     */
    private static final String CACHE_SEARCH_NODES = "searchNodes";
    private static final String CACHE_SEARCH_TEXT = "searchText";
    /**
     * Holds a JSON array of app ids; a menu whose parent id is in it is treated as top-level.
     */
    private static final String CACHE_APP_IDS = "appIds";

    /**
     * One of the open-type values shown in the grid as a localized new-tab label.
     */
    private static final String OPEN_TYPE_MAIN_NEW_TAB_PAGE = "MainNewTabPage";
    private static final String BOS_BILL_MAIN_ENTITY = "bos_billmainentity";

    private Log logger = LogFactory.getLog(AppMenuTreePlugin.class);

    /**
     * Wires the toolbar, tree, grid hyperlinks and search box to this plugin; the handler methods
     * below rely on these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR);
        TreeView tree = this.getView().<TreeView>getControl(MENU_TREE);
        tree.addTreeNodeClickListener(this);
        AbstractGrid grid = this.<AbstractGrid>getControl(MENU_ENTRY);
        grid.addHyperClickListener(this);
        Search search = this.<Search>getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * Runs only when the app record and metadata can be found; edit and delete start disabled and
     * the root click simulated inside renderMenuTree then sets the buttons for the root node.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AppMetadata metadata = getMetadata();
        if (metadata != null) {
            this.getView().setEnable(Boolean.FALSE, BTN_EDIT, BTN_DELETE);
            // 渲染菜单树
            renderMenuTree(metadata);
            boolean isChecked = (boolean)this.getModel().getValue(FIELD_CHECKBOX);
            // Passing the app id selects the root case in getSelectedMenuInfos, so the grid lists
            // top-level menus, or every menu when the recursion checkbox is set.
            showMenuList(this.getCurrentAppIdFromCache(), metadata, isChecked);
        }
    }

    /**
     * Only the recursion checkbox is handled: toggling it re-lists the menus under the focused
     * tree node with or without their deeper descendants.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propertyName = e.getProperty().getName();
        if (FIELD_CHECKBOX.equalsIgnoreCase(propertyName)) {
            TreeView tree = this.getView().getControl(MENU_TREE);
            Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
            logger.info("kd.fi.dhc.formplugin.AppMenuTreePlugin.propertyChanged.nodeInfo:" + nodeInfo);
            // Without a focused node there is nothing to list, so the change only shows a tip.
            if (nodeInfo.get("id") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一个菜单作为添加数据的父菜单。", "AppMenuTreePlugin_1", "fi-dhc-formplugin"));
                return;
            }
            String nodeId = nodeInfo.get("id").toString();
            String appId = getCurrentAppIdFromCache();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
            boolean isChecked = (boolean)this.getModel().getValue(FIELD_CHECKBOX);
            showMenuList(nodeId, metadata, isChecked);
        }
    }

    /**
     * Runs before every grid or form operation; move up and move down are validated and saved by
     * the helpers, which cancel the platform operation, and for every operation the tree is then
     * rebuilt from reloaded metadata and the previously focused node is clicked again so the grid
     * shows the new order.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String appId = this.getCurrentAppIdFromCache();
        String appName = this.getCurrentAppNameFromCache();
        AbstractGrid grid = this.<AbstractGrid>getControl(MENU_ENTRY);
        // Focused grid row, zero-based, used as the row to move.
        int index = grid.getEntryState().getFocusRow();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        if (e.getSource() instanceof MoveEntryUp) {
            moveEntryUp(e, index, appId, appMeta);
        } else if (e.getSource() instanceof MoveEntryDown) {
            moveEntryDown(e, index, appId, appMeta);
        }
        TreeView tree = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        if (nodeInfo.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个菜单作为添加数据的父菜单。", "AppMenuTreePlugin_1", "fi-dhc-formplugin"));
            return;
        }
        String nodeId = nodeInfo.get("id").toString();
        String nodeText = nodeInfo.get("text").toString();
        String parentNodeId = nodeInfo.get("parentid").toString();

        // getNodeList also rewrites the cached level map, so levels stay in step with the rebuilt
        // tree.
        TreeNode root = new TreeNode("", appId, appName);
        AppMetadata appEditMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        List<TreeNode> nodeList = this.getNodeList(appEditMeta);
        root.addChildren(nodeList);
        tree.updateNode(root);
        // A fresh node with the same parent id and id is enough to tell the tree control which
        // node to focus.
        TreeNode newNode = new TreeNode(parentNodeId, nodeId, nodeText);
        tree.focusNode(newNode);
        tree.showNode(nodeId);
        tree.treeNodeClick(parentNodeId, nodeId);
        // Keeps the cached tree equal to what the control now shows, since delete and search read
        // this copy.
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
    }

    /**
     * Sets the toolbar state for the clicked node and refills the grid; also called directly with
     * hand-built events after rendering, adding, editing and deleting.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String appId = this.getCurrentAppIdFromCache();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        // Looks the node up among the app's menus to get its number; node ids are menu ids, except
        // the root whose id is the app id.
        List<AppMenuElement> appMenus = appMeta.getAppMenus();
        AppMenuElement menuElement = null;
        for (AppMenuElement menu : appMenus) {
            if (nodeId.equals(menu.getId())) {
                menuElement = menu;
                break;
            }
        }
        // Example: a menu numbered "x#customized" passes the customized rule below, an unmatched
        // node id such as the root gets "#customized" and passes too, and a menu without the
        // suffix fails it.
        String menuNumber = menuElement == null ? CUSTOMIZED_MENU_FLAG : menuElement.getNumber();
        String nodeLevel = this.getPageCache().get(CACHE_NODE_LEVEL);
        // Falls back to an empty map when no level map is cached, so every node then counts as
        // having no level.
        Map<String, Integer> nodeLevelMap = new HashMap(16);
        if (StringUtils.isNotBlank(nodeLevel)) {
            nodeLevelMap = SerializationUtils.fromJsonString(nodeLevel, Map.class);
        }
        // The rules apply in order and later ones only disable: root gets new-child only; others
        // get all three, then level 2 loses new-child, then help-center or non-customized menus
        // lose all three.
        if (nodeId.equals(appId)) {
            this.getView().setEnable(Boolean.FALSE, BTN_EDIT, BTN_DELETE);
            this.getView().setEnable(Boolean.TRUE, BTN_NEW_SON);
        } else {
            this.getView().setEnable(Boolean.TRUE, BTN_EDIT, BTN_DELETE, BTN_NEW_SON);
        }

        // 获取层级
        Integer nodeLevelVal = nodeLevelMap.get(nodeId);
        // 如果是最后一级，则不允许新建子节点
        if (nodeLevelVal != null && 2 == nodeLevelVal) {
            this.getView().setEnable(Boolean.FALSE, BTN_NEW_SON);
        }
        // 如果是内置菜单或应用继承的菜单，则不允许修改和删除
        if (nodeId.endsWith(HELP_CENTER_FLAG) || !menuNumber.endsWith(CUSTOMIZED_MENU_FLAG)) {
            getView().setEnable(Boolean.FALSE, BTN_NEW_SON, BTN_EDIT, BTN_DELETE);
        }
        boolean isChecked = (boolean)this.getModel().getValue(FIELD_CHECKBOX);
        showMenuList(nodeId, appMeta, isChecked);
    }

    /**
     * The edit button first caches the focused tree node's name (null means use the tree text) so
     * a rename of that menu can be carried over to its bill classification.
     */
    public void itemClick(ItemClickEvent evt) {
        String appId = this.getCurrentAppIdFromCache();
        String key = evt.getItemKey();
        if (BTN_NEW_SON.equals(key)) {
            addNode(appId, ResManager.loadKDString("新增子级菜单", "AppMenuTreePlugin_2", "fi-dhc-formplugin"));
        } else if (BTN_EDIT.equalsIgnoreCase(key)) {
            cacheCheckedL4NodeName(null);
            editNode(appId);
        } else if (BTN_DELETE.equalsIgnoreCase(key)) {
            deleteNode();
        }
    }

    /**
     * Opens the menu editor for a grid row rather than a tree node; the row's menu id, parent id
     * and name are cached the same way editNode caches them.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String appId = this.getCurrentAppIdFromCache();
        int rowIndex = e.getRowIndex();
        String menuId = this.getModel().getValue(FIELD_MENU_ID, rowIndex).toString();
        String menuParentId = this.getModel().getValue(FIELD_PARENT_MENU_ID, rowIndex).toString();
        if (menuId.equals(appId)) {
            getView().showTipNotification(ResManager.loadKDString("请不要选择根节点。", "AppMenuTreePlugin_3", "fi-dhc-formplugin"));
            return;
        }
        // A blank parent marks a top-level menu, which hangs under the root app node.
        if (StringUtils.isBlank(menuParentId)) {
            menuParentId = appId;
        }
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        List<AppMenuElement> appMenus = appMeta.getAppMenus();
        JSONArray appIds = getAppIdsFromCache(appId);
        // isParent is true only when the row's parent id is in the inherited app id list and some
        // app menu names this row's menu as its parent; otherwise it stays false.
        boolean isParent = false;
        if (appIds.contains(menuParentId)) {
            for (AppMenuElement appMenuElement : appMenus) {
                // 父菜单Id
                String metaMenuParentId = appMenuElement.getParentId();
                if (metaMenuParentId.equals(menuId)) {
                    isParent = true;
                    break;
                }
            }
        }
        Map<String, Object> operateMenu = new HashMap(4);
        operateMenu.put("nodeId", menuId);
        operateMenu.put("parentNodeId", menuParentId);
        operateMenu.put(CACHE_APP_ID, appId);
        operateMenu.put("isParent", isParent);
        Map<String, String> pageCacheMap = new HashMap(4);
        pageCacheMap.put(CACHE_CHECKED_NODE_ID, menuId);
        pageCacheMap.put(CACHE_CHECKED_PARENT_NODE_ID, menuParentId);
        pageCacheMap.put(CACHE_APP_ID, appId);
        this.getPageCache().put(pageCacheMap);
        String menuName = this.getModel().getValue(FIELD_MENU_NAME, rowIndex).toString();
        // Row name, not tree text, becomes the pre-edit classification name.
        cacheCheckedL4NodeName(menuName);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("dhc_appmenumeta");
        parameter.setCaption(ResManager.loadKDString("修改菜单", "AppMenuTreePlugin_4", "fi-dhc-formplugin"));
        parameter.setCustomParams(operateMenu);
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_EDIT));
        this.getView().showForm(parameter);
    }

    /**
     * Repeated Enter with the same text steps through the matches one by one. Example with three
     * matches A, B, C: first press focuses A and caches [B, C]; second focuses B and caches [C];
     * third focuses C, finds the list empty, shows the finished tip and stores ""; a fourth press
     * sees a blank cache and searches again, starting at A.
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        String cacheSearchNodes = this.getPageCache().get(CACHE_SEARCH_NODES);
        String cacheSearchText = this.getPageCache().get(CACHE_SEARCH_TEXT);
        List<TreeNode> nodes;
        // New text always triggers a fresh search and is remembered for the next press.
        if (searchText.equals(cacheSearchText)) {
            if (StringUtils.isNotBlank(cacheSearchNodes)) {
                nodes = SerializationUtils.fromJsonStringToList(cacheSearchNodes, TreeNode.class);
            } else {
                nodes = getSearchNodes(searchText);
            }
        } else {
            nodes = getSearchNodes(searchText);
            this.getPageCache().put(CACHE_SEARCH_TEXT, searchText);
        }

        if (nodes != null && nodes.size() > 0) {
            // The removed head is the node shown now; what remains is cached for the next press.
            TreeNode node = nodes.remove(0);
            String parentId = node.getParentid();
            TreeView tree = this.getView().<TreeView>getControl(MENU_TREE);
            tree.focusNode(node);
            // Expanding the parent makes a child match visible before it is clicked.
            tree.showNode(parentId);
            tree.treeNodeClick(parentId, node.getId());

            this.getPageCache().put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(nodes));
            if (nodes.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索", "AppMenuTreePlugin_24", "fi-dhc-formplugin"));
                this.getPageCache().put(CACHE_SEARCH_NODES, "");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点。", "AppMenuTreePlugin_25", "fi-dhc-formplugin"));
        }
    }

    /**
     * Second half of delete: deleteNode stored the ids and asked for confirmation; only a Yes on
     * that dialog reaches this code.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (CALL_BACK_DELETE.equalsIgnoreCase(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                String appId = this.getCurrentAppIdFromCache();
                // First id is the focused node, the rest are its direct children, as built by
                // deleteNode.
                String[] ids = this.getPageCache().get(CACHE_DELETE_NODE_IDS).split("&");
                // deleteNodeInfo returns TRUE or throws, so a failed deletion surfaces as an
                // exception from here.
                Boolean isDeleteOk = deleteNodeInfo(ids);
                if (isDeleteOk) {

                    // The cached tree is edited in place instead of rebuilt, so the removed node
                    // disappears without reloading metadata.
                    TreeNode root = SerializationUtils
                            .fromJsonString(this.getPageCache().get(CACHE_ROOT), TreeNode.class);
                    TreeView tree = this.getView().getControl(MENU_TREE);
                    Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
                    String parentNodeId = nodeInfo.get("parentid").toString();
                    TreeNode parentNode = root.getTreeNode(parentNodeId, 2);

                    String nodeId = nodeInfo.get("id").toString();
                    root.deleteChildNode(nodeId);
                    // A parent left with no children gets null children, which deleteNode later
                    // reads as having no child nodes.
                    if (parentNode.getChildren().size() == 0) {
                        parentNode.setChildren(null);
                    }
                    this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
                    tree.updateNode(root);
                    tree.focusNode(parentNode);
                    TreeNodeEvent event = new TreeNodeEvent(tree, "", parentNodeId);
                    // Simulated click on the parent sets its toolbar state and refills the grid.
                    this.treeNodeClick(event);

                    tree.showNode(parentNodeId);

                    // Re-enables new-child for a non-root parent after treeNodeClick may have
                    // disabled it.
                    if (!parentNodeId.equals(appId)) {
                        this.getView().setEnable(Boolean.TRUE, BTN_NEW_SON);
                    }

                    // The cached level map was built before this deletion and has not been rebuilt
                    // since, so the deleted ids can still be looked up in it.
                    String nodeLevelJson = this.getPageCache().get(CACHE_NODE_LEVEL);
                    Map<String, Integer> nodeLevel = SerializationUtils.fromJsonString(nodeLevelJson, Map.class);
                    boolean isDeleteL4 = false;
                    for (String id : ids) {
                        int level = nodeLevel.get(id);
                        // A level-1 id means a top-level menu was removed, so its classification
                        // is deleted by name; otherwise only child forms changed and
                        // classifications are re-synced.
                        if (level == 1) {
                            isDeleteL4 = true;
                            break;
                        }
                    }
                    if (isDeleteL4) {
                        // nodeInfo was read before the tree was updated, so its text is still the
                        // deleted menu's name.
                        String menuName = (String) nodeInfo.get("text");
                        deleteL4BillClass(menuName);
                    } else {
                        this.saveL4BillClass();
                    }

                    this.getView().showSuccessNotification(ResManager.loadKDString("菜单删除成功。", "AppMenuTreePlugin_5", "fi-dhc-formplugin"));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("菜单删除失败。", "AppMenuTreePlugin_6", "fi-dhc-formplugin"));
                }
            }
        }
    }

    /**
     * Every close rebuilds a root from freshly loaded metadata (also rewriting the level map);
     * null return data means the editor closed without saving, and then only the edit cleanup
     * below runs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        TreeView tree = this.getView().<TreeView>getControl(MENU_TREE);
        String appId = this.getCurrentAppIdFromCache();
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        // Dev type decides whether editClosedCallBack re-parents menus of inherited apps to the
        // root.
        String appType = appMetadata.getDevType();
        String appName = this.getCurrentAppNameFromCache();
        TreeNode root = new TreeNode("", appId, appName);
        List<TreeNode> nodeList = getNodeList(appMetadata);
        root.addChildren(nodeList);
        if (evt.getReturnData() != null) {
            if (CALL_BACK_ADD.equalsIgnoreCase(actionId)) {
                addNewClosedCallBack(evt, appId, tree, root);
                this.saveL4BillClass();
            } else if (CALL_BACK_EDIT.equalsIgnoreCase(actionId)) {
                editClosedCallBack(evt, appId, tree, root, appType);
                this.saveL4BillClass();
            }
        }
        // 修改菜单界面关闭（含取消）后清除修改前的二级菜单名称，以免之后新增菜单时改名已有分类
        if (CALL_BACK_EDIT.equalsIgnoreCase(actionId)) {
            this.getPageCache().remove(CACHE_CHECKED_L4NODE_NAME);
        }
    }

    /**
     * Syncs bill classifications one last time, then clears the app, tree, level, selection,
     * deletion and old-name cache entries; the search and inherited-id entries are not cleared
     * here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.saveL4BillClass();
        IPageCache page = this.getPageCache();
        if (page.get(CACHE_APP_ID) != null) {
            page.remove(CACHE_APP_ID);
        }
        if (page.get(CACHE_APP_NAME) != null) {
            page.remove(CACHE_APP_NAME);
        }
        if (page.get(CACHE_ROOT) != null) {
            page.remove(CACHE_ROOT);
        }
        if (page.get(CACHE_NODE_LEVEL) != null) {
            page.remove(CACHE_NODE_LEVEL);
        }
        if (page.get(CACHE_CHECKED_NODE_ID) != null) {
            page.remove(CACHE_CHECKED_NODE_ID);
        }
        if (page.get(CACHE_CHECKED_PARENT_NODE_ID) != null) {
            page.remove(CACHE_CHECKED_PARENT_NODE_ID);
        }
        if (page.get(CACHE_DELETE_NODE_IDS) != null) {
            page.remove(CACHE_DELETE_NODE_IDS);
        }
        if (page.get(CACHE_CHECKED_L4NODE_NAME) != null) {
            page.remove(CACHE_CHECKED_L4NODE_NAME);
        }

    }

    /**
     * Never reads the cache: each call loads the metadata selected by APP_NUMBER, takes its app
     * element number, queries the dev-portal app record by that number, writes id and name to the
     * cache and returns the id, or null when no record matches.
     */
    private String getCurrentAppIdFromCache() {
        final String appNumber = AppMetaServiceHelper.loadAppMetadataById(APP_NUMBER, true).getAppElement().getNumber();
        logger.info("appNumber：" + appNumber);
        final QFilter numberFilter = new QFilter("number", "=", appNumber);
        DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name", new QFilter[] {
            numberFilter});
        String appId = app == null ? null : app.getString("id");
        logger.info("appId：" + appId);
        this.getPageCache().put(CACHE_APP_ID, appId);
        String appName = app == null ? null : app.getString("name");
        this.getPageCache().put(CACHE_APP_NAME, appName);
        return appId;
    }

    /**
     * Returns the cached name when present; otherwise queries the app record whose number equals
     * APP_NUMBER itself and caches both name and id. Callers that first call
     * getCurrentAppIdFromCache always hit the cache here.
     */
    private String getCurrentAppNameFromCache() {
        String appName = this.getPageCache().get(CACHE_APP_NAME);
        if (StringUtils.isEmpty(appName)) {
            final QFilter numberFilter = new QFilter("number", "=", APP_NUMBER);
            DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name", new QFilter[] {
                numberFilter});
            appName = app == null ? null : app.getString("name");
            this.getPageCache().put(CACHE_APP_NAME, appName);
            String appId = app == null ? null : app.getString("id");
            this.getPageCache().put(CACHE_APP_ID, appId);
        }
        return appName;
    }

    /**
     * Computes the inherited id list once per page and caches it; on later calls the appId
     * argument is ignored and the cached list is returned.
     */
    private JSONArray getAppIdsFromCache(String appId) {
        String appIdsJson = this.getPageCache().get(CACHE_APP_IDS);
        JSONArray appIds;
        if (StringUtils.isBlank(appIdsJson)) {
            appIds = AppMenuUtil.getAppIds(appId);
            this.getPageCache().put(CACHE_APP_IDS, SerializationUtils.toJsonString(appIds));
        } else {
            appIds = SerializationUtils.fromJsonString(appIdsJson, JSONArray.class);
        }
        return appIds;
    }

    /**
     * 渲染菜单树
     * 
     * @param metadata
     */
    private void renderMenuTree(AppMetadata metadata) {
        String appId = this.getCurrentAppIdFromCache();
        String appName = this.getCurrentAppNameFromCache();
        // 构建树根节点
        TreeNode root = new TreeNode("", appId, appName);
        List<TreeNode> nodeList = getNodeList(metadata);
        logger.info("kd.fi.dhc.formplugin.AppMenuTreePlugin.renderMenuTree.nodeList:" + nodeList + "rootNodeId:" + appId + "rootNodeName" + appName);
        root.addChildren(nodeList);
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        final TreeView tree = this.getView().getControl(MENU_TREE);
        tree.addNode(root);
        tree.focusNode(root);
        // 点击根节点
        TreeNodeEvent event = new TreeNodeEvent(tree, "", appId);
        this.treeNodeClick(event);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        logger.info("kd.fi.dhc.formplugin.AppMenuTreePlugin.renderMenuTree.nodeInfo:" + nodeInfo + "rootNodeId:" + appId);
        tree.showNode(appId);

    }

    /**
     * 获取应用菜单集合
     * 
     * @param appMeta
     * @return
     */
    private List<TreeNode> getNodeList(AppMetadata appMeta) {
        String appId = this.getCurrentAppIdFromCache();
        JSONArray appIds = getAppIdsFromCache(appId);
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        // Ids of all app menus, used to spot parents that are not menus of this app.
        List<String> menuIds = menuElements.stream().map(AppMenuElement::getId).collect(Collectors.toList());
        List<TreeNode> firMenuList = new ArrayList<>();

        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            // 一级菜单：父菜单为空、父菜单属于继承的应用，或父菜单不在当前应用的菜单中
            if (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId) || !menuIds.contains(parentMenuId)) {
                String menuId = menuElement.getId();
                String menuName = menuElement.getName().getDefaultItem();
                final TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                firMenuList.add(treeNode);
            }
        }
        Map<String, Integer> nodeLevel = new HashMap<>(16);
        // Fills the children of the top-level nodes and records their levels.
        getMenuTreeNode(menuElements, firMenuList, nodeLevel);
        this.getPageCache().put(CACHE_NODE_LEVEL, SerializationUtils.toJsonString(nodeLevel));
        return firMenuList;
    }

    /**
     * Builds only one level below the given parents: each menu whose parent id equals a parent
     * node's id becomes its child at level 2, in metadata order; deeper descendants get neither a
     * node nor a level. Parent levels are written as 1 afterwards.
     */
    private void getMenuTreeNode(List<AppMenuElement> menuElements, List<TreeNode> parentMenuList, Map<String, Integer> nodeLevel) {
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            for (TreeNode parentNode : parentMenuList) {
                String parentNodeId = parentNode.getId();
                if (!parentNodeId.equals(parentMenuId)) {
                    continue;
                }
                String menuId = menuElement.getId();
                String menuName = menuElement.getName().getDefaultItem();
                final TreeNode childNode = new TreeNode(parentMenuId, menuId, menuName, false);
                buildNode(parentNode, childNode);
                nodeLevel.put(menuId, 2);
            }
        }
        for (TreeNode node : parentMenuList) {
            nodeLevel.put(node.getId(), 1);
        }
    }

    /**
     * Replaces all grid rows with the menus chosen by getSelectedMenuInfos, keeping the set's
     * order; an empty selection just clears the grid.
     */
    private void showMenuList(String selectNodeId, AppMetadata appMeta, boolean isChecked) {
        Set<Map<String, Object>> selectedMenuInfos = getSelectedMenuInfos(selectNodeId, appMeta, isChecked);

        // 菜单是否有帮助中心
        boolean hasHelpCenter = false;
        // Any help-center menu among the rows changes which move buttons get locked.
        for (Map<String, Object> selectedMenuInfo : selectedMenuInfos) {
            String menuId = (String) selectedMenuInfo.get("id");
            if (menuId.endsWith(HELP_CENTER_FLAG)) {
                hasHelpCenter = true;
            }
        }
        int menuCount = selectedMenuInfos.size();
        if (menuCount > 0) {
            // The row count passed here lets the listener find the last and second-to-last rows.
            registerEntryGridListener(selectNodeId, hasHelpCenter, isChecked, menuCount);
            this.getModel().deleteEntryData(MENU_ENTRY);
            // Rows are created first and filled by index, so the counter i must follow the set's
            // iteration order.
            this.getModel().batchCreateNewEntryRow(MENU_ENTRY, selectedMenuInfos.size());
            Iterator<Map<String, Object>> menuInfo = selectedMenuInfos.iterator();
            int i = 0;
            while (menuInfo.hasNext()) {
                Map<String, Object> menuJsonObject = menuInfo.next();
                this.getModel().setValue(FIELD_MENU_NAME, menuJsonObject.get("menuName"), i);
                this.getModel().setValue(FIELD_FORM_NAME, menuJsonObject.get("formName"), i);
                String openType = (String) menuJsonObject.get("openType");
                // "0", MainNewTabPage or a blank value all show as the localized new-tab label;
                // any other open type is shown as stored.
                if ("0".equals(openType) || OPEN_TYPE_MAIN_NEW_TAB_PAGE.equals(openType) || StringUtils.isBlank(openType)) {
                    openType = ResManager.loadKDString("新页签", "AppMenuTreePlugin_7", "fi-dhc-formplugin");
                }
                String visible = (String) menuJsonObject.get("visible");
                // Only "true" or "1" count as visible; any other value, including null, is shown
                // as not visible.
                if ("true".equals(visible) || "1".equals(visible)) {
                    visible = ResManager.loadKDString("可见", "AppMenuTreePlugin_8", "fi-dhc-formplugin");
                } else {
                    visible = ResManager.loadKDString("不可见", "AppMenuTreePlugin_9", "fi-dhc-formplugin");
                }
                this.getModel().setValue(FIELD_OPEN_TYPE, openType, i);
                this.getModel().setValue(FIELD_VISIBLE, visible, i);
                this.getModel().setValue(FIELD_MENU_ID, menuJsonObject.get("id"), i);
                this.getModel().setValue(FIELD_PARENT_MENU_ID, menuJsonObject.get("parentId"), i);
                this.getModel().setValue(FIELD_MENU_SEQ, menuJsonObject.get("menuSeq"), i);

                i++;
            }
            EntryGrid entryGrid = this.getView().<EntryGrid>getControl(MENU_ENTRY);
            // Jumps back to the first page, since the previous page index may exceed the new row
            // count.
            entryGrid.setPageIndex(1);
        } else {
            this.getModel().deleteEntryData(MENU_ENTRY);
        }
    }

    /**
     * For a menu node, returns the menu itself, then its direct children, and with recursion all
     * descendants. For the root app id, returns the top-level menus (same rule as getNodeList)
     * and, with recursion, each followed by its descendants. Example for top-level A with child B:
     * root unchecked gives {A}, root checked {A, B}, node A gives {A, B} either way.
     */
    private Set<Map<String, Object>> getSelectedMenuInfos(String selectNodeId, AppMetadata appMeta, boolean isChecked) {
        String appId = this.getCurrentAppIdFromCache();
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        // Insertion order is the grid order; equal maps are stored once.
        Set<Map<String, Object>> selectedMenuInfos = new LinkedHashSet<>();
        JSONArray appIds = getAppIdsFromCache(appId);
        List<String> menuIds = menuElements.stream().map(AppMenuElement::getId).collect(Collectors.toList());
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            String parentMenuId = menuElement.getParentId();
            if (selectNodeId.equals(menuId)) {
                selectedMenuInfos.add(buildMenuInfo(menuElement));
                this.recursionMenuInfo(menuElements, selectedMenuInfos, menuId, isChecked);
            } else if (selectNodeId.equals(appId)) {
                // 一级菜单：父菜单为空、父菜单属于继承的应用，或父菜单不在当前应用的菜单中
                if (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId) || !menuIds.contains(parentMenuId)) {
                    selectedMenuInfos.add(buildMenuInfo(menuElement));
                    // 勾选递归时，才查询所有的下级菜单
                    if (isChecked) {
                        this.recursionMenuInfo(menuElements, selectedMenuInfos, menuId, Boolean.TRUE);
                    }
                }
            }
        }
        return selectedMenuInfos;
    }

    /**
     * 控制移动按钮是否可用
     * 
     * @param selectNodeId
     * @param hasHelpCenter
     * @param isChecked
     * @param menuCount
     */
    private void registerEntryGridListener(String selectNodeId, boolean hasHelpCenter, boolean isChecked, int menuCount) {
        AbstractGrid grid = this.<AbstractGrid>getControl(MENU_ENTRY);
        ((EntryGrid) grid).addPackageDataListener(e -> {
            // The row's seq is its one-based position in the grid, compared against 1, 2 and
            // menuCount.
            int seq = e.getRowData().getInt("seq");
            if (e.getSource() instanceof OperationColumn && OPERATION_COLUMN.equalsIgnoreCase(((OperationColumn) e.getSource()).getKey())) {
                List<OperationColItem> operationColItems = (List)e.getFormatValue();
                // 如果递归，则禁用所有的上移、下移按钮
                if (isChecked) {
                    for (OperationColItem operationColItem : operationColItems) {
                        if (MOVE_ENTRY_UP.equalsIgnoreCase(operationColItem.getOperationKey())
                            || MOVE_ENTRY_DOWN.equalsIgnoreCase(operationColItem.getOperationKey())) {
                            operationColItem.setLocked(true);
                        }
                    }
                } else {
                    // Reads the cached level map for each packaged row.
                    boolean isFirstLevel = isFirstLevel(selectNodeId);
                    // 第一条
                    if (seq == 1) {
                        for (OperationColItem operationColItem : operationColItems) {
                            if (MOVE_ENTRY_UP.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setLocked(true);
                            }
                            if (isFirstLevel && MOVE_ENTRY_DOWN.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                    // Row 2 under a selected top-level menu is its first child and cannot move
                    // above its parent row.
                    if (seq == 2 && isFirstLevel) {
                        for (OperationColItem operationColItem : operationColItems) {
                            if (MOVE_ENTRY_UP.equalsIgnoreCase(operationColItem.getOperationKey())) {
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                    // 倒数第二条
                    if (seq == menuCount - 1) {
                        for (OperationColItem operationColItem : operationColItems) {
                            if (MOVE_ENTRY_DOWN.equalsIgnoreCase(operationColItem.getOperationKey()) && hasHelpCenter) {
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                    if (seq == menuCount) {
                        for (OperationColItem operationColItem : operationColItems) {
                            // On the last row this locks move-down always and, when a help-center
                            // menu is present, every item in the column.
                            if (MOVE_ENTRY_DOWN.equalsIgnoreCase(operationColItem.getOperationKey()) || hasHelpCenter) {
                                operationColItem.setLocked(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Depth-first walk over the flat menu list: each menu whose parent id equals filterMenuId is
     * added, followed by its own subtree when isChecked is true.
     */
    private void recursionMenuInfo(List<AppMenuElement> menuElements, Set<Map<String, Object>> menuList, String filterMenuId, boolean isChecked) {
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            if (filterMenuId.equals(parentMenuId)) {
                String menuId = menuElement.getId();
                menuList.add(buildMenuInfo(menuElement));
                if (isChecked) {
                    this.recursionMenuInfo(menuElements, menuList, menuId, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Packs one menu into the map keys showMenuList and saveL4BillClass read. The form name is
     * resolved from the original form number and id, but for dhc_menubill menus formNumber is then
     * replaced by the "form" entry of the menu parameter JSON ("" when absent), so the grid names
     * the wrapper form while the classification gets the wrapped one.
     */
    private Map<String, Object> buildMenuInfo(AppMenuElement menuElement) {
        Map<String, Object> menuInfo = new HashMap<>(16);
        String formId = menuElement.getFormId();
        String formNumber = menuElement.getFormNumber();
        String formName = getFormName(formNumber, formId);
        if ("dhc_menubill".equals(formNumber)) {
            Map<String, String> param = SerializationUtils.fromJsonString(menuElement.getParameter(), Map.class);
            formNumber = param.getOrDefault("form", "");
        }
        menuInfo.put("formName", formName);
        menuInfo.put("formNumber", formNumber);
        menuInfo.put("menuName", menuElement.getName().getDefaultItem());
        menuInfo.put("openType", menuElement.getOpenType());
        menuInfo.put("visible", menuElement.getVisible());
        menuInfo.put("parentId", menuElement.getParentId());
        menuInfo.put("id", menuElement.getId());
        menuInfo.put("menuSeq", menuElement.getSeq());
        return menuInfo;
    }

    /**
     * Appends the child after existing children, using index 0 when the parent has no child list
     * yet.
     */
    private void buildNode(TreeNode parentNode, TreeNode childNode) {
        int seq = 0;
        if (parentNode.getChildren() != null) {
            seq = parentNode.getChildren().size();
        }
        parentNode.addChild(seq, childNode);
    }

    /**
     * 上移树形数据
     * 
     * @param e
     * @param index
     * @param appId
     * @param appMeta
     */
    private void moveEntryUp(BeforeDoOperationEventArgs e, int index, String appId, AppMetadata appMeta) {
        JSONArray appIds = getAppIdsFromCache(appId);
        DynamicObject menuInfo = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
        // Seq values are read as Integer and written back as short.
        final Integer currentSeq = menuInfo.getInt(FIELD_MENU_SEQ);
        final String currentMenuId = menuInfo.getString(FIELD_MENU_ID);
        final String currentParentMenuId = menuInfo.getString(FIELD_PARENT_MENU_ID);
        // 已经是第一行
        if (index <= 0) {
            getView().showTipNotification(ResManager.loadKDString("当前行已是第一行。", "AppMenuTreePlugin_11", "fi-dhc-formplugin"), 2000);
            e.setCancel(true);
        } else {
            DynamicObject beforeRow = this.getModel().getEntryRowEntity(MENU_ENTRY, index - 1);
            final Integer beforeMenuSeq = beforeRow.getInt(FIELD_MENU_SEQ);
            final String beforeMenuId = beforeRow.getString(FIELD_MENU_ID);
            final String beforeParentMenuId = beforeRow.getString(FIELD_PARENT_MENU_ID);
            logger.info("AppMenuTreePlugin: 单据行第" + currentSeq + "行[" + menuInfo.getString(FIELD_MENU_NAME) + "]上移，上一行是[" + beforeRow.getString(FIELD_MENU_NAME) + "]");
            // 子菜单只能在同一个父级菜单上移
            if (currentParentMenuId.equals(beforeMenuId)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单上移。", "AppMenuTreePlugin_12", "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            } else if ((StringUtils.isBlank(currentParentMenuId) || appIds.contains(currentParentMenuId)) && StringUtils.isNotBlank(beforeParentMenuId)
                && !appIds.contains(beforeParentMenuId)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单上移。", "AppMenuTreePlugin_12", "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            }
            // 子菜单的seq相等则不可对换位置
            if (beforeMenuSeq.equals(currentSeq)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行与上一行菜单序号一致，请在菜单中调整序号。", "AppMenuTreePlugin_13",
                    "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            } else {
                // 保存上移后的应用数据
                for (int i = 0; i < appMeta.getAppMenus().size(); i++) {
                    AppMenuElement menu = appMeta.getAppMenus().get(i);
                    final String menuId = menu.getId();
                    if (menuId.equals(currentMenuId)) {
                        menu.setSeq(beforeMenuSeq.shortValue());
                    } else if (menuId.equals(beforeMenuId)) {
                        menu.setSeq(currentSeq.shortValue());
                    }
                }
                Map<String, Object> saveResult = AppMetaServiceHelperExt.save(appMeta);
                logger.info("AppMenuTreePlugin：保存单据顺序完毕");
                logger.info("AppMenuTreePlugin：save result -> success[" + saveResult.get("success") + "], message[" + saveResult.get("message") + "]");
                // A failed save shows the helper's message but still cancels the operation.
                if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("菜单顺序保存失败。", "AppMenuTreePlugin_28", "fi-dhc-formplugin") + saveResult.get("message"));
                }
                e.setCancel(true);
            }
        }
    }

    /**
     * 下移树形数据
     * 
     * @param e
     * @param index
     * @param appId
     * @param appMeta
     */
    private void moveEntryDown(BeforeDoOperationEventArgs e, int index, String appId, AppMetadata appMeta) {
        JSONArray appIds = getAppIdsFromCache(appId);
        DynamicObject menuInfo = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
        final Integer currentSeq = menuInfo.getInt(FIELD_MENU_SEQ);
        final String currentMenuId = menuInfo.getString(FIELD_MENU_ID);
        final String currentParentMenuId = menuInfo.getString(FIELD_PARENT_MENU_ID);

        DynamicObject nextRow = this.getModel().getEntryRowEntity(MENU_ENTRY, index + 1);
        if (nextRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已是最后一行。", "AppMenuTreePlugin_14", "fi-dhc-formplugin"), 2000);
            e.setCancel(true);
        } else {
            final Integer nextMenuSeq = nextRow.getInt(FIELD_MENU_SEQ);
            final String nextMenuId = nextRow.getString(FIELD_MENU_ID);
            final String nextParentMenuId = nextRow.getString(FIELD_PARENT_MENU_ID);
            logger.info("AppMenuTreePlugin: 单据行第" + currentSeq + "行[" + menuInfo.getString(FIELD_MENU_NAME) + "]下移，下一行是[" + nextRow.getString(FIELD_MENU_NAME) + "]");
            // 子菜单只能在同一个父级菜单下移
            if (currentMenuId.equals(nextParentMenuId)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单移动。", "AppMenuTreePlugin_15", "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            } else if (StringUtils.isNotBlank(currentParentMenuId) && !appIds.contains(currentParentMenuId)
                && (StringUtils.isBlank(nextParentMenuId) || appIds.contains(nextParentMenuId))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单移动。", "AppMenuTreePlugin_15", "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            }
            // 子菜单的seq相等则不可对换位置
            if (nextMenuSeq.equals(currentSeq)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行与下一行菜单序号一致，请在菜单中调整序号。", "AppMenuTreePlugin_16",
                    "fi-dhc-formplugin"));
                e.setCancel(true);
                return;
            } else {
                // 保存下移后的应用数据
                for (int i = 0; i < appMeta.getAppMenus().size(); i++) {
                    AppMenuElement menu = appMeta.getAppMenus().get(i);
                    final String menuId = menu.getId();
                    if (menuId.equals(currentMenuId)) {
                        menu.setSeq(nextMenuSeq.shortValue());
                    } else if (menuId.equals(nextMenuId)) {
                        menu.setSeq(currentSeq.shortValue());
                    }
                }
                Map<String, Object> saveResult = AppMetaServiceHelperExt.save(appMeta);
                logger.info("AppMenuTreePlugin：保存单据顺序完毕");
                logger.info("AppMenuTreePlugin：save result -> success[" + saveResult.get("success") + "], message[" + saveResult.get("message") + "]");
                if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("菜单顺序保存失败。", "AppMenuTreePlugin_28", "fi-dhc-formplugin") + saveResult.get("message"));
                }
                e.setCancel(true);
            }
        }
    }

    /**
     * Opens the menu editor in add mode with the focused node as the chosen node; isParent comes
     * from the node's own flag or, when absent, from the inverse of its leaf flag.
     */
    private void addNode(String appId, String title) {
        TreeView tree = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        if (nodeInfo.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个菜单。", "AppMenuTreePlugin_17", "fi-dhc-formplugin"));
            return;
        } else {
            String nodeId = nodeInfo.get("id").toString();
            String parentNodeId = nodeInfo.get("parentid").toString();
            boolean isParent;
            if (nodeInfo.get("isParent") != null) {
                isParent = (boolean) nodeInfo.get("isParent");
            } else {
                isParent = !(boolean) nodeInfo.get("leaf");
            }
            Map<String, Object> map = new HashMap<>(4);
            map.put("nodeId", nodeId);
            map.put("parentNodeId", parentNodeId);
            map.put("isParent", isParent);
            map.put(CACHE_APP_ID, appId);

            Map<String, String> pageCacheMap = new HashMap<>(4);
            pageCacheMap.put(CACHE_CHECKED_NODE_ID, nodeId);
            pageCacheMap.put(CACHE_CHECKED_PARENT_NODE_ID, parentNodeId);
            pageCacheMap.put(CACHE_APP_ID, appId);
            // The checked ids are also cached so the edit close callback can find the node.
            this.getPageCache().put(pageCacheMap);

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setFormId("dhc_appmenumeta");
            parameter.setCaption(title);
            parameter.setCustomParams(map);
            parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_ADD));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Same editor in edit mode; the root app node is refused because it is not a menu.
     */
    private void editNode(String appId) {
        TreeView tree = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        if (nodeInfo.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个菜单作为添加数据的父菜单。", "AppMenuTreePlugin_1", "fi-dhc-formplugin"));
            return;
        }
        String nodeId = nodeInfo.get("id").toString();
        if (nodeId.equals(appId)) {
            this.getView().showTipNotification(ResManager.loadKDString("应用节点不可编辑。", "AppMenuTreePlugin_18", "fi-dhc-formplugin"), 1000);
            return;
        }

        String parentNodeId = nodeInfo.get("parentid").toString();
        boolean isParent;
        if (nodeInfo.get("isParent") != null) {
            isParent = (boolean) nodeInfo.get("isParent");
        } else {
            isParent = !(boolean) nodeInfo.get("leaf");
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("nodeId", nodeId);
        map.put("parentNodeId", parentNodeId);
        map.put("isParent", isParent);
        map.put(CACHE_APP_ID, appId);

        Map<String, String> pageCacheMap = new HashMap<>(4);
        pageCacheMap.put(CACHE_CHECKED_NODE_ID, nodeId);
        pageCacheMap.put(CACHE_CHECKED_PARENT_NODE_ID, parentNodeId);
        pageCacheMap.put(CACHE_APP_ID, appId);
        this.getPageCache().put(pageCacheMap);

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setFormId("dhc_appmenumeta");
        parameter.setCaption(ResManager.loadKDString("修改菜单", "AppMenuTreePlugin_4", "fi-dhc-formplugin"));
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_EDIT));
        this.getView().showForm(parameter);
    }

    /**
     * First half of delete: checks the focused node against the cached tree, stores the ids to
     * delete and shows a confirmation whose answer reaches confirmCallBack. Example: node A with
     * children B and C stores "A&B&C".
     */
    private void deleteNode() {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_ROOT), TreeNode.class);
        TreeView tree = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        if (nodeInfo.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个将要删除的节点。", "AppMenuTreePlugin_19", "fi-dhc-formplugin"));
            return;
        }
        String nodeId = nodeInfo.get("id").toString();
        if (root.getId().equalsIgnoreCase(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("应用节点不可删除。", "AppMenuTreePlugin_20", "fi-dhc-formplugin"), 1000);
            return;
        } else {
            boolean isHaveLeaf = false;
            // A node missing from the cached tree means it is no longer present, so the user is
            // asked to refresh.
            TreeNode checkedNode = root.getTreeNode(nodeId, 2);
            if (checkedNode == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("该应用节点已在其它地方被删除，请刷新应用。", "AppMenuTreePlugin_27", "fi-dhc-formplugin"));
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(nodeId);
            // Only direct children are collected; the tree is two levels deep, so these are all
            // its descendants shown in the tree.
            if (checkedNode.getChildren() != null) {
                isHaveLeaf = true;
                for (TreeNode childNode : checkedNode.getChildren()) {
                    sb.append('&');
                    sb.append(childNode.getId());
                }
            }
            this.getPageCache().put(CACHE_DELETE_NODE_IDS, sb.toString());
            // 如果有叶子节点，需要提示用户将删除子节点
            if (isHaveLeaf) {
                this.getView().showConfirm(
                    ResManager.loadKDString("删除该菜单以及其子菜单后，将无法恢复，请确认是否删除？", "AppMenuTreePlugin_21", "fi-dhc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_DELETE));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("删除该菜单后，将无法恢复，请确认是否删除？", "AppMenuTreePlugin_22", "fi-dhc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_DELETE));
            }
            return;
        }
    }

    /**
     * Deletes each id through the helper in array order; null or empty input deletes nothing and
     * returns TRUE, and any exception is rethrown as a KDException with the SQL error code.
     */
    private Boolean deleteNodeInfo(String[] idArr) {
        String appId = this.getCurrentAppIdFromCache();
        if (idArr == null || idArr.length == 0) {
            return Boolean.TRUE;
        }
        try {
            for (String id : idArr) {
                AppMetaServiceHelperExt.deleteMenuById(id, appId);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            String message = String.format("error:%s,", e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, new Object[] {message});
        }
    }

    /**
     * 新增子节点关闭回调处理
     * 
     * @param evt
     * @param appId
     * @param tree
     * @param root
     */
    private void addNewClosedCallBack(ClosedCallBackEvent evt, String appId, TreeView tree, TreeNode root) {
        Map<String, String> returnDataMap = (Map<String, String>) evt.getReturnData();
        String nodeId = returnDataMap.get("menuId");
        String parentNodeId = returnDataMap.get("parentMenuId");
        if (StringUtils.isBlank(parentNodeId)) {
            parentNodeId = appId;
        }
        String menuName = returnDataMap.get("menuName");
        final TreeNode newNode = new TreeNode(parentNodeId, nodeId, menuName);
        tree.addNode(newNode);
        newNode.setIsOpened(true);
        // root was built from metadata reloaded in closedCallBack, so pushing it replaces the tree
        // with the saved state.
        tree.updateNode(root);
        tree.focusNode(newNode);
        // 点击节点事件
        TreeNodeEvent event = new TreeNodeEvent(tree, parentNodeId, nodeId);
        // Simulated click sets the toolbar for the new node and lists it in the grid.
        this.treeNodeClick(event);
        tree.showNode(nodeId);
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        getView().showSuccessNotification(ResManager.loadKDString("菜单保存成功", "AppMenuTreePlugin_23", "fi-dhc-formplugin"));
    }

    /**
     * 编辑子节点关闭回调处理
     * 
     * @param evt
     * @param appId
     * @param tree
     * @param root
     * @param appType
     */
    private void editClosedCallBack(ClosedCallBackEvent evt, String appId, TreeView tree, TreeNode root, String appType) {
        Map<String, String> returnDataMap = (Map<String, String>) evt.getReturnData();
        String nodeId = this.getPageCache().get(CACHE_CHECKED_NODE_ID);
        String parentNodeId = returnDataMap.get("parentMenuId");
        if (StringUtils.isBlank(parentNodeId)) {
            parentNodeId = appId;
        }
        // 扩展应用中，父菜单属于继承的应用时挂到当前应用根节点下
        if (EXT_FLAG.equals(appType)) {
            JSONArray inheritAppIds = getAppIdsFromCache(appId);
            if (inheritAppIds.contains(parentNodeId)) {
                parentNodeId = appId;
            }
        }
        String menuName = returnDataMap.get("menuName");
        final TreeNode newNode = new TreeNode(parentNodeId, nodeId, menuName);
        tree.addNode(newNode);
        newNode.setIsOpened(true);
        this.getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        tree.updateNode(root);
        tree.focusNode(newNode);
        // 点击节点事件
        TreeNodeEvent event = new TreeNodeEvent(tree, parentNodeId, nodeId);
        this.treeNodeClick(event);
        tree.showNode(parentNodeId);

        getView().showSuccessNotification(ResManager.loadKDString("菜单保存成功", "AppMenuTreePlugin_23", "fi-dhc-formplugin"));
    }

    /**
     * 获取搜索节点数据
     * 
     * @param searchText
     * @return
     */
    private List<TreeNode> getSearchNodes(String searchText) {
        List<TreeNode> res = new ArrayList<>();
        final TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_ROOT), TreeNode.class);
        final List<TreeNode> firstNode = root.getChildren();
        for (TreeNode firNode : firstNode) {
            final String firText = firNode.getText();
            if (StringUtils.isNotEmpty(firText) && firText.contains(searchText)) {
                res.add(firNode);
            }
            final List<TreeNode> secondNode = firNode.getChildren();
            if (secondNode == null) {
                continue;
            }
            for (TreeNode secNode : secondNode) {
                final String secText = secNode.getText();
                if (StringUtils.isNotEmpty(secText) && secText.contains(searchText)) {
                    res.add(secNode);
                }
            }
        }
        return res;
    }

    /**
     * 获取应用元数据
     * 
     * @return
     */
    private AppMetadata getMetadata() {
        final String appId = getCurrentAppIdFromCache();
        if (appId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询应用ID出错，请联系管理员查看系统日志。", "AppMenuTreePlugin_0", "fi-dhc-formplugin"));
            logger.error("kd.ssc.task.rbc.AppMenuTreePlugin.afterCreateNewData: 根据应用编码 [" + APP_NUMBER + "] 查询应用ID出错，未查出数据！请检查数据是否存在或应用编码是否正确！");
            return null;
        }

        return AppMetaServiceHelper.loadAppMetadataById(appId, false);
    }

    /**
     * 删除二级单据分类
     * 
     * @param menuName
     */
    private void deleteL4BillClass(String menuName) {
        QFilter nameFilter = new QFilter("name", "=", menuName);
        DeleteServiceHelper.delete("dhc_billclassification", new QFilter[] {nameFilter});
    }

    /**
     * 保存二级单据分类
     */
    private void saveL4BillClass() {
        AppMetadata metadata = getMetadata();
        if (metadata != null) {
            List<TreeNode> l4NodeList = getBillNodeList(metadata);
            if (l4NodeList != null && l4NodeList.size() > 0) {
                for (TreeNode node : l4NodeList) {
                    String l4Name = "";
                    List<String> l5billList = new ArrayList<>();
                    Set<Map<String, Object>> selectedMenuInfos = getSelectedMenuInfos(node.getId(), metadata, true);
                    for (Map<String, Object> info : selectedMenuInfos) {
                        if (isFirstLevel((String) info.get("id"))) {
                            l4Name = (String) info.get("menuName");
                            continue;
                        }
                        l5billList.add((String) info.get("formNumber"));
                    }
                    deleteAndSaveL4Data(l4Name, l5billList);
                }
            }
        }
    }

    /**
     * Top-level here means a blank or inherited parent only, and the menu number must end with the
     * customized suffix without being exactly that suffix; the level map filled here is discarded.
     */
    private List<TreeNode> getBillNodeList(AppMetadata appMeta) {
        String appId = appMeta.getId();
        JSONArray appIds = getAppIdsFromCache(appId);
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        List<TreeNode> menuTreeNode = new ArrayList<>(8);
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            if (!StringUtils.isBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
                continue;
            }
            // 过滤掉内置菜单、应用继承的非二级单据分类业务菜单
            String menuNumber = menuElement.getNumber();
            if (menuNumber != null && menuNumber.endsWith(CUSTOMIZED_MENU_FLAG) && !CUSTOMIZED_MENU_FLAG.equalsIgnoreCase(menuNumber)) {
                String menuId = menuElement.getId();
                String menuName = menuElement.getName().getDefaultItem();
                final TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                menuTreeNode.add(treeNode);
            }
        }
        Map<String, Integer> nodeLevel = new HashMap<>(16);
        getMenuTreeNode(menuElements, menuTreeNode, nodeLevel);
        return menuTreeNode;
    }

    /**
     * Blank name does nothing. Only form numbers found in bos_entityobject become entries. An
     * existing classification with this name has its entries rebuilt; otherwise a cached pre-edit
     * name marks a rename of that record; otherwise a new enabled record is created. Example:
     * renaming "Travel" to "Trip" finds no "Trip" record, so the "Travel" record is renamed and
     * refilled.
     */
    private void deleteAndSaveL4Data(String l4Name, List<String> l5billList) {
        if (StringUtils.isNotBlank(l4Name)) {
            QFilter[] l4qFilters = new QFilter[] {new QFilter("name", "=", l4Name)};
            QFilter[] l5qFilters = new QFilter[] {new QFilter("number", "in", l5billList)};
            DynamicObjectCollection billTypes = QueryServiceHelper.query("bos_entityobject", "number", l5qFilters);
            // 新增子级更新二级单据分类
            if (QueryServiceHelper.exists("dhc_billclassification", l4qFilters)) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle("dhc_billclassification",
                    EntityField.buildSelectField(new String[] {"id", "entryentity.bill", "entryentity.billnew"}), l4qFilters);
                DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
                // Entries are rebuilt from scratch, so forms removed from the menu drop out of the
                // classification.
                entryEntity.clear();
                for (DynamicObject dyo : billTypes) {
                    DynamicObject entry = entryEntity.addNew();
                    // 新增最新的单据
                    DynamicObject billType = BusinessDataServiceHelper.loadSingle(dyo.getString("number"), "bos_entityobject");
                    entry.set("billnew", billType);
                    // 单据分类中统计使用旧的单据
                    DynamicObject billaccess = BusinessDataServiceHelper.loadSingle("dhc_billaccessed", "accessedbill.id",
                        new QFilter[] {new QFilter("accessedbillnew", "=", dyo.getString("number"))});
                    if (null != billaccess) {
                        String accessedbill = billaccess.getString("accessedbill.id");
                        if (null != accessedbill) {
                            DynamicObject billTypeOld = BusinessDataServiceHelper.loadSingle(accessedbill, BOS_FORM_META);
                            entry.set("bill", billTypeOld);
                        }
                    }
                }
                SaveServiceHelper.save(new DynamicObject[] {data});
            } else {
                // 修改二级分类,先获取到之前修改的数据，再去修改
                String oldL4Name = this.getPageCache().get(CACHE_CHECKED_L4NODE_NAME);
                if (StringUtils.isNotBlank(oldL4Name)) {
                    DynamicObject data = BusinessDataServiceHelper.loadSingle("dhc_billclassification",
                        EntityField.buildSelectField(new String[] {"id", "entryentity.bill", "entryentity.billnew"}),
                        new QFilter[] {new QFilter("name", "=", oldL4Name)});
                    DynamicObjectCollection entryEntity = null;
                    // When no record has the old name, nothing is saved and the cached name is
                    // still cleared.
                    if (data != null) {
                        data.set("name", new LocaleString(l4Name));
                        entryEntity = data.getDynamicObjectCollection("entryentity");
                        if (entryEntity != null) {
                            entryEntity.clear();
                        }
                    }
                    for (DynamicObject dyo : billTypes) {
                        if (entryEntity != null) {
                            DynamicObject entry = entryEntity.addNew();
                            DynamicObject billType =
                                BusinessDataServiceHelper.loadSingle(dyo.getString("number"), "bos_entityobject");
                            entry.set("billnew", billType);
                            // 单据分类中统计使用旧的单据
                            DynamicObject billaccess = BusinessDataServiceHelper.loadSingle("dhc_billaccessed", "accessedbill.id",
                                new QFilter[] {new QFilter("accessedbillnew", "=", dyo.getString("number"))});
                            if (null != billaccess && null != billaccess.getString("accessedbill.id")) {
                                entry.set("bill", BusinessDataServiceHelper.loadSingle(billaccess.getString("accessedbill.id"), BOS_FORM_META));
                            }
                        }
                    }
                    if (data != null) {
                        SaveServiceHelper.save(new DynamicObject[] {data});
                    }
                    this.getPageCache().remove(CACHE_CHECKED_L4NODE_NAME);
                } else {
                    // 没有子级菜单的新增菜单新增二级单据分类数据
                    DynamicObject data = BusinessDataServiceHelper.newDynamicObject("dhc_billclassification");
                    data.set("name", new LocaleString(l4Name));
                    data.set("enable", 1);
                    data.set("status", "C");
                    DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dyo : billTypes) {
                        DynamicObject entry = entryEntity.addNew();
                        DynamicObject billType = BusinessDataServiceHelper.loadSingle(dyo.getString("number"), "bos_entityobject");
                        entry.set("billnew", billType);
                    }
                    SaveServiceHelper.save(new DynamicObject[] {data});
                }
            }
        }
    }

    /**
     * 判断当前节点是否为一级节点
     * 
     * @param nodeId
     * @return
     */
    private boolean isFirstLevel(String nodeId) {
        String nodeLevelJson = this.getPageCache().get(CACHE_NODE_LEVEL);
        Map<String, Integer> nodeLevelMap = SerializationUtils.fromJsonString(nodeLevelJson, Map.class);
        Integer level = nodeLevelMap.get(nodeId);
        return level != null && level == 1;
    }

    /**
     * 缓存当前选中的二级菜单名称，未传入名称时取树上选中节点的名称
     * 
     * @param menuName
     */
    private void cacheCheckedL4NodeName(String menuName) {
        TreeView treeView = this.<TreeView>getControl(MENU_TREE);
        Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode();
        if (!StringUtils.isNotBlank(menuName) && nodeInfo != null) {
            this.getPageCache().put(CACHE_CHECKED_L4NODE_NAME, (String) nodeInfo.get("text"));
        } else {
            this.getPageCache().put(CACHE_CHECKED_L4NODE_NAME, menuName);
        }
    }

    /**
     * 根据表单编码或表单Id获取表单名称
     * 
     * @param formNumber
     * @param formId
     * @return
     */
    private String getFormName(String formNumber, String formId) {
        String formName = "";
        if (StringUtils.isNotBlank(formNumber)) {
            final DynamicObject formDyo = BusinessDataServiceHelper.loadSingleFromCache(BOS_BILL_MAIN_ENTITY,
                new QFilter[] {new QFilter("number", "=", formNumber)});
            if (null != formDyo) {
                return formDyo.getString("name");
            }
            final DynamicObject formDy = BusinessDataServiceHelper.loadSingleFromCache(formId, BOS_FORM_META);
            if (null != formDy) {
                return formDy.getLocaleString("name").getLocaleValue();
            }
            if (null == formDy && null == formDyo) {
                logger.error("kd.fi.dhc.formplugin.BillMappingMenuTreePlugin: 根据表单Id [" + formNumber + "] 获取表单元数据出错！");
            }
        }
        return formName;
    }
}
