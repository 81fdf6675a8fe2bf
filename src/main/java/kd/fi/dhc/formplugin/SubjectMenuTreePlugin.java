/*
 * Lets a user pick a customized top-level menu of the dhc application in a tree and edit, in an
 * entry grid, the bill subject bound to each form that sits directly under that menu. On page
 * creation the app id and name are looked up once and kept in the page cache. The tree is then
 * built from menus whose number ends in #customized, and rows are loaded for the first such node;
 * tree clicks and the checkbox reload rows through the same showMenuListSub path. Each row pairs a
 * form's name and key with a dhc_billsubject record found by bill number, and the subject field's
 * button opens that record in a modal whose close callback writes the chosen number and id back.
 * Move up and move down swap menu sequence numbers in the app metadata, save it and rebuild the
 * tree, and they cancel the grid's own row move.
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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.fi.dhc.formplugin.util.AppMenuUtil;

/**
 * 
 *  单据主题管理页面插件，用于录入或者展示单据主题
 *  
 */
public class SubjectMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	//应用编码
	private static final String APP_NUMBER = "dhc";
	//应用开发平台
	private static final String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp";
	//菜单树控件
	private static final String MENU_TREE = "menutreeview";
	//配置界面实体
	private static final String MENU_ENTRY = "menuentryentity";
	//工具栏控件
	private static final String TOOL_BAR = "toolbarap";
	//查询栏控件
	private static final String SEARCH_AP = "searchap";
	//重新标识当前节点是否被选中(勾选)-字段
	private static final String FIELD_CHECKBOX = "checkboxfield";
	//菜单树的当前id
	private static final String FIELD_MENU_ID = "menuid";
	//菜单树的父菜单id
	private static final String FIELD_PARENT_MENU_ID = "parentmenuid";
	//绑定单据名称
	private static final String FIELD_BIND_BILL = "bindbill";
	//单据主题
	private static final String FIELD_BILL_SUBJECT = "billsubject";
	//单据主题id
	private static final String FIELD_BILL_SUBJECT_ID = "billsubjectid";
	//绑定单据编码
	private static final String FIELD_BILL_NUMBER = "bindbillnum";
	//序号
	private static final String FIELD_MENU_SEQ = "menuseq";
	//标识帮助中心
	private static final String HELP_CENTER_FLAG = "#hpce";
	//标识定制化菜单
	private static final String CUSTOMIZED_MENU_FLAG = "#customized";
	//保存回调标识
	private static final String CALL_BACK_SAVE = "saveSubjectCallBack";
	//当前应用Id
	private static final String CACHE_APP_ID = "appId";
	//当前应用名称
	private static final String CACHE_APP_NAME = "appName";
	//当前应用下的树节点
	private static final String CACHE_ROOT = "root";
	//节点集合 用于判断当前等级节点的级别
	private static final String CACHE_NODE_LEVEL = "nodeLevel";
	//定制化菜单节点ID
	private static final String CACHE_CUST_NODEIDS = "customizedNodeIds";
	//存储当前选择的树节点ID
	private static final String CACHE_CHECKED_NODE_ID = "checkedNodeId";
	//存储当前选择的树节点父节点ID
	private static final String CACHE_CHECKED_PARENT_NODE_ID = "checkedParentNodeId";
	//单据主题基础资料实体编码
	private static final String ENTITY_BILLSUBJECT = "dhc_billsubject";
	//存储单据编码-单据主题map
	private static final String MAP_BILL_SUBJECT = "billSubjectMap";
	//记录上次的搜索内容
	private static final String CACHE_SEARCH_TEXT = "lastSearchText";

    /** log对象 */
    private Log logger = LogFactory.getLog(AppMenuTreePlugin.class);

    /**
     * Wires three sources to this plugin: toolbar items go to itemClick, tree node clicks go to
     * treeNodeClick, and the button on the bill subject text field goes to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[] { TOOL_BAR });
        //菜单树监听
        TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
        tree.addTreeNodeClickListener(this);
        //单据主题按钮监听
        TextEdit billSubject = (TextEdit) this.getView().getControl(FIELD_BILL_SUBJECT);
        billSubject.addButtonClickListener(this);
    }	
	
	@Override
    public void afterCreateNewData(EventObject e) {
        // Resolves the dhc app id from the page cache, or from a query that also caches the name;
        // null means no app has that number, and then nothing is rendered.
        String appId = this.getCurrentAppId();
        if (appId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询应用ID出错，请联系管理员查看系统日志。","AppMenuTreePlugin_0", "fi-dhc-formplugin", new Object[0]));

            logger.error("kd.ssc.task.rbc.AppMenuTreePlugin.afterCreateNewData: 根据应用编码 ["+APP_NUMBER+"] 查询应用ID出错，未查出数据！请检查数据是否存在或应用编码是否正确！");
            return;
        }
        // renderMenuTree must run before showMenuListSub, because it caches the customized node
        // ids that showMenuListSub filters rows by; it returns the node to show first, which is
        // the app id when there are no customized menus.
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        //将单据相关的菜单树显示到界面
        String firstL4Node = this.renderMenuTree(metadata);
        //将一级菜单下面的二级菜单信息显示到界面
        this.showMenuListSub(firstL4Node,metadata);
    }

    /**
     * Receives the button clicks registered in registerListener; only the bill subject field's
     * button is handled, and other keys do nothing.
     */
    @Override
    public void click(EventObject evt) {
       Control c = (Control) evt.getSource();
       IDataModel model = getModel();
       String key = c.getKey();
       // The bill name and number are read from the entry's current row and passed on to the
       // subject form.
       int currentRow = model.getEntryCurrentRowIndex(MENU_ENTRY);
	   //当点击文本框时，弹出选择主题
	   if(StringUtils.equals( FIELD_BILL_SUBJECT,key)) {
		   String billName =  (String) model.getValue(FIELD_BIND_BILL, currentRow);
		   String billNumber = (String) model.getValue(FIELD_BILL_NUMBER, currentRow);
		   this.showBillSubject(billName,billNumber,model);
		}
     }
    
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the checkbox matters here: it decides in getSelectedMenuInfos whether a selected
        // menu contributes all of its descendants or only its direct children, so the rows are
        // reloaded for the focused tree node.
        String propertyName = e.getProperty().getName();
        // 勾选字段切换时，刷新菜单列表
        if (FIELD_CHECKBOX.equalsIgnoreCase(propertyName)) {
        	TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
            Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
            // With no focused tree node there is nothing to reload, so only a tip is shown.
            if (nodeInfo.get("id") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一个菜单作为添加数据的父菜单。","AppMenuTreePlugin_1", "fi-dhc-formplugin", new Object[0]));
                return;
            }
            String nodeId = nodeInfo.get("id").toString();
            String appId = this.getCurrentAppId();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            //将所选的菜单信息显示到界面
            this.showMenuListSub(nodeId,metadata);
        }
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // 上移/下移菜单时，交换两个菜单的顺序号并保存应用元数据
        String appId = this.getCurrentAppId();
        String appName = this.getCurrentAppName();
        // Runs for every operation on the form, not only moves; the focused grid row is the row to
        // move, and the metadata loaded here is the copy that the move methods change and save.
        AbstractGrid grid = (AbstractGrid) this.getControl(MENU_ENTRY);
        int index = grid.getEntryState().getFocusRow();
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // Both move methods cancel the operation on every path, success or not, so the grid never
        // moves rows itself; on success the new order lives only in the saved metadata.
        if (e.getSource() instanceof MoveEntryUp) {
            this.moveEntryUp(e, index, appId, appMeta);
        } else if (e.getSource() instanceof MoveEntryDown) {
            this.moveEntryDown(e, index, appId, appMeta);
        }
        TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = tree.getTreeState().getFocusNode();
        // Any successful move has already been saved at this point; only the tree refresh is
        // skipped.
        if (nodeInfo.get("id") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一个菜单作为添加数据的父菜单。","AppMenuTreePlugin_1", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        String nodeId = nodeInfo.get("id").toString();
        String nodeText = nodeInfo.get("text").toString();
        String parentNodeId = nodeInfo.get("parentid").toString();
        // The tree is rebuilt from metadata loaded again after the save, so it reflects the
        // swapped sequence numbers; the root is keyed by the app id, the same id renderMenuTree
        // gave the root.
        TreeNode root = new TreeNode("", appId, appName);
        AppMetadata appEditMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        List<TreeNode> nodeList = this.getBillNodeList(appEditMeta);
        root.addChildren(nodeList);
        tree.updateNode(root);
        // This node object only carries the previous focus, so that the same node can be refocused
        // in the rebuilt tree.
        TreeNode newNode = new TreeNode(parentNodeId,nodeId,nodeText);
        // After refocusing, showNode and a simulated click follow; the click runs treeNodeClick,
        // which reloads the entry rows with the new sequence values before the rebuilt tree is
        // cached again.
        tree.focusNode(newNode);
    	//显示当前选择树节点
        tree.showNode(nodeId);
    	//模拟树选择事件
    	tree.treeNodeClick(parentNodeId, nodeId);
    	 //将树结构重新缓存
        this.getPageCache().put(CACHE_ROOT,SerializationUtils.toJsonString(root));
    }

	
 
 
    /**
     * 树监听事件
     */
    public void treeNodeClick(TreeNodeEvent evt) {
		//当选择二级菜单后，将三级菜单信息加载到界面
		String nodeId = evt.getNodeId().toString();
		// Rows for the clicked node are rebuilt from the cached app metadata, whereas the other
		// handlers load it with loadAppMetadataById.
		String appId = this.getCurrentAppId();
		//应用菜单信息
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
		this.showMenuListSub(nodeId,appMeta);   
    }
    
    /**
     * 工具栏点击事件
     */
    public void itemClick(ItemClickEvent evt) {
         String key = evt.getItemKey();
         //保存时校验单据主题是否为空
         if(StringUtils.equals(key, "btnsave")) {
        	// For btnsave, every row must have a non-blank subject text before the success message
        	// appears.
        	IDataModel model= this.getModel(); 
    		DynamicObjectCollection entrys= model.getEntryEntity(MENU_ENTRY);  
    		boolean isok = true;
    		// The loop stops at the first row whose subject is blank; an empty grid passes the
    		// check and shows the success message.
    		for (DynamicObject entry : entrys) {  
    			if(StringUtils.isBlank(entry.getString(FIELD_BILL_SUBJECT)))
    			{
    				isok = false;
    				break;
    			}
    		}  
    		if(isok)
    			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "SubjectMenuTreePlugin_1", "fi-dhc-formplugin", new Object[0]));
    		else {
    			this.getView().showTipNotification(ResManager.loadKDString("存在单据主题为空，请设置单据主题再保存", "SubjectMenuTreePlugin_0", "fi-dhc-formplugin", new Object[0]));
    			return;
    		}
        }
    }
   
    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
         String actionId = evt.getActionId();  
       //菜单树
         TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
         String appId = this.getCurrentAppId();
         AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
         appMetadata.getDevType();
         String appName = getCurrentAppName();
         TreeNode root = new TreeNode("", appId, appName);
         List<TreeNode> nodeList = this.getNodeList(appMetadata);
         root.addChildren(nodeList);
         // Only the saveSubjectCallBack action with non-null return data changes the model; in
         // every other case the entry is left as it is.
         if (evt.getReturnData() != null) {
            if (CALL_BACK_SAVE.equals(actionId)) {
                @SuppressWarnings("unchecked")
                Map<String, String> ret = (Map<String,String>)evt.getReturnData();
                // The returned map supplies the subject's number and id; setValue is called
                // without a row index, so both values go to the entry's current row.
                IDataModel model = getModel();
                model.setValue(FIELD_BILL_SUBJECT, ret.get("number"));
                model.setValue(FIELD_BILL_SUBJECT_ID, ret.get("id"));
           }
        }
    }
    

    /**
     * 弹出选择单据主题页面(编辑单据主题)
     */
	private void showBillSubject(String entryName ,String entryNumber,IDataModel model) {
        // Opens the dhc_billsubject form as a modal, with the bill's name and number passed as
        // custom parameters; its closing is routed to closedCallBack under the saveSubjectCallBack
        // action id.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_BILLSUBJECT);
         //判断此单据主题是否已存在基础资料(若存在，给界面传主题id)
        if(StringUtils.isNotBlank(model.getValue(FIELD_BILL_SUBJECT_ID)))
        {
        	// A stored id of 0 counts as no record, so the form opens with no primary key and no
        	// status set; any other id opens that record in edit status.
        	Long billSubjectId = (Long) model.getValue(FIELD_BILL_SUBJECT_ID);
        	 //若不为0.则在基础资料下，编辑单据主题
        	if(billSubjectId!=0L) {
     		   //主键
             showParameter.setPkId(billSubjectId);
             //状态值
             showParameter.setStatus(OperationStatus.EDIT);
        	}
        }
        // 自定义参数：单据名称、单据编码
        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("entryNumber", entryNumber);
        // 打开方式，这里是模态框
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_SAVE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

	
	
    /**
     * 查单据应用ID
     * 
     */
    private String getCurrentAppId() {
        // The page cache keeps the id across requests of this page, so the query runs only while
        // the cached value is empty.
        String appId = this.getPageCache().get(CACHE_APP_ID);
        if (StringUtils.isEmpty(appId)) {
            QFilter numberFilter = new QFilter("number", "=", APP_NUMBER);
            // 在已发布的应用中查找应用编码是dhc的应用的id
            DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name", new QFilter[] { numberFilter });
            // When no app has the number, null is stored for both id and name, so the next call
            // queries again.
            appId = (app == null ? null : app.getString("id"));
            this.getPageCache().put(CACHE_APP_ID, appId);
            String appName =  (app == null ? null : app.getString("name"));
            this.getPageCache().put(CACHE_APP_NAME, appName);
        }
        return appId;
    }

    private String getCurrentAppName() {
        // Mirrors getCurrentAppId, but checks the name first; either method fills both cache
        // entries from the same single query.
        String appName = this.getPageCache().get(CACHE_APP_NAME);
        if (StringUtils.isEmpty(appName)) {
            QFilter numberFilter = new QFilter("number", "=", APP_NUMBER);
            // 在已发布的应用中查找应用编码是dhc的应用的名称
            DynamicObject app = QueryServiceHelper.queryOne(BOS_DEV_PORTAL_BIZ_APP, "id, name", new QFilter[] { numberFilter });
            appName = (app == null ? null : app.getString("name"));
            this.getPageCache().put(CACHE_APP_NAME, appName);
            String appId = (app == null ? null : app.getString("id"));
            this.getPageCache().put(CACHE_APP_ID, appId);
        }
        return appName;
    }
    

    
    /**
     * 渲染菜单
     */
    private String renderMenuTree(AppMetadata metadata) {
        //应用ID
    	String appId = metadata.getId();
        //应用名称
    	String appName = metadata.getName().getLocaleValue();
        //获取应用下的菜单树
        TreeNode root = new TreeNode("", appId, appName);
        // The root's children are only the customized top-level menus, one level deep;
        // getBillNodeList also caches their ids.
        List<TreeNode> nodeList = this.getBillNodeList(metadata);
        root.addChildren(nodeList);
        // The serialized tree is kept in the page cache under root; beforeDoOperation overwrites
        // it after rebuilding the tree.
        this.getPageCache().put(CACHE_ROOT,SerializationUtils.toJsonString(root));
        TreeView tree = (TreeView) this.getView().getControl(MENU_TREE);
        tree.addNode(root);
    	//显示初始化树
        tree.showNode(appId);
    	//默认聚焦第一个节点，没有节点时聚焦根节点
        TreeNode firstL4Node = root;
        // Example: with customized nodes M1 and M2, focus goes to M1 and M1's id is returned; with
        // none, the root is focused and the app id is returned, which getSelectedMenuInfos treats
        // as a request for every top-level menu.
        if(null != nodeList && nodeList.size() > 0) {
        	firstL4Node = nodeList.get(0);
        	tree.focusNode(nodeList.get(0));
        } else {
        	tree.focusNode(root);
        }
        return firstL4Node.getId();
    }
    
    
    /**
     * 生成树节点的ID-只显示有单据的菜单
     */
    private List<TreeNode> getBillNodeList(AppMetadata appMeta) {
        //应用ID
    	String appId = appMeta.getId();
        // Ids from AppMenuUtil.getAppIds count as top-level parents: a menu is top level when its
        // parent id is blank or one of them, and every other menu is skipped.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        //菜单信息
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        List<String> menuTreeNodeId = new ArrayList<>(8);
        List<TreeNode> menuTreeNode = new ArrayList<>(8);
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            if (!StringUtils.isBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
                continue;
            }
            String menuNumber = menuElement.getNumber();
            //表示菜单为定制化菜单
            if (menuNumber != null && menuNumber.endsWith(CUSTOMIZED_MENU_FLAG)&&!CUSTOMIZED_MENU_FLAG.equalsIgnoreCase(menuNumber)) {
                String menuId = menuElement.getId();
                menuTreeNodeId.add(menuId);
                String menuName = menuElement.getName().getDefaultItem();
                // Each node's parent is the app id, so the tree shows these menus as a flat list
                // under the root.
                TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                menuTreeNode.add(treeNode);
            }
        }
    	// The cached ids are read back by showMenuListSub, where only menus whose parent is one of
    	// these nodes produce entry rows; the list is replaced on each call, even when it is
    	// empty.
    	this.getPageCache().put(CACHE_CUST_NODEIDS, SerializationUtils.toJsonString(menuTreeNodeId));
        return menuTreeNode;
    }
    
    
    /**
     * 生成树节点的ID
     */
    private List<TreeNode> getNodeList(AppMetadata appMeta) {
        //应用ID
    	String appId = appMeta.getId();
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        //菜单信息
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        // All menu ids are gathered first so that the next loop can tell an orphan, whose parent
        // id matches no menu, from a nested menu.
        List<String> menuIds = new ArrayList<>(32);
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            menuIds.add(menuId);
        }
        List<TreeNode> firMenuList = new ArrayList<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            String menuId = menuElement.getId();
            String menuName = menuElement.getName().getDefaultItem();
            // A menu becomes first level when its parent is blank, one of the app ids, or not a
            // menu of this app; only menus whose parent is an existing menu are skipped.
            if (!StringUtils.isBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
                if (menuIds.contains(parentMenuId)) {
                    continue;
                }
            }
            TreeNode treeNode = new TreeNode(appId, menuId, menuName);
            firMenuList.add(treeNode);
        }
        //记录每层节点级别
        Map<String,Integer> nodeLevel = new HashMap<>(16);
        // Direct children of the first-level nodes are attached and marked as level 2 in
        // nodeLevel, which is then cached; first-level nodes get no entry in the map, and deeper
        // menus are not added.
        this.getMenuTreeNode(menuElements, firMenuList,nodeLevel);
    	this.getPageCache().put(CACHE_NODE_LEVEL, SerializationUtils.toJsonString(nodeLevel));
        return firMenuList;
    }
    
    
    /**
     * For each menu, every first-level node whose id equals the menu's parent id gets a child
     * node; matching is by id alone, so the work is menus times first-level nodes.
     */
    private void getMenuTreeNode(List<AppMenuElement> menuElements, List<TreeNode> parentMenuList,Map<String,Integer> nodeLevel) {  
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            String menuId = menuElement.getId();
            String menuName = menuElement.getName().getDefaultItem();
            for(TreeNode parentNode : parentMenuList) {
           	  String parentNodeId = parentNode.getId();
           	  if(!parentNodeId.equals(parentMenuId)) {
           		continue;
           	  }
            	// The four-argument constructor is called with false, and buildNode appends the
            	// child after the parent's current children.
            	TreeNode childNode = new TreeNode(parentMenuId, menuId, menuName,false);
             	this.buildNode(parentNode,childNode);
             	nodeLevel.put(menuId, 2);
            }
        }
    }  
    
    
    
    
    /**
     * 功能：显示三级菜单信息到界面
     */
    private void showMenuListSub(String selectNodeId,AppMetadata appMeta) {
        // Collects the selected node and its children (all descendants when the checkbox is set),
        // then keeps one row per distinct form key among menus that bind a form and sit directly
        // under a customized node.
        Set<Map<String, Object>> menuIntoList = this.getSelectedMenuInfos(selectNodeId,appMeta);
    	//勾选字段的值
        boolean triggerChooseMenu = (Boolean) this.getModel().getValue(FIELD_CHECKBOX);
    	//分录个数默认为0
        int entryCount = 0;
        if(menuIntoList.size()>0) {
        	List<String> billFormNumbers = new ArrayList<String>(8);
        	List<String> billFormNames = new ArrayList<String>(8);
        	// Read from the cache written by getBillNodeList, so the tree must have been built on
        	// this page before rows are loaded.
        	List<String> customizedNodeIds = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_CUST_NODEIDS), List.class);
        	//单据编码-单据所在的菜单信息
        	Map<String, Map<String, Object>> billMenus = new HashMap<String, Map<String, Object>>(8);
   		    for(Map<String, Object> menuJsonObject  :  menuIntoList) {
    		   //菜单表单名称
    		   String formName =  (String) menuJsonObject.get("formName");
    		   //表单编码
         	   String formNumber = (String)menuJsonObject.get("formNumber");
         	   //当前选择的父菜单节点
         	   String parentMenuId = (String)menuJsonObject.get("parentId");
         	   // A menu is kept when its form name is non-empty (getFormName returns an empty
         	   // string when there is no form or reading fails), its form key is new, and its
         	   // parent is a customized node. Example: two menus under one customized node that
         	   // both open form X yield one row, keyed to the first of them.
         	   if(!"".equals(formName)&&!billFormNumbers.contains(formNumber)&&customizedNodeIds.contains(parentMenuId))
         	   {
         		   entryCount++;
         		   billFormNumbers.add(formNumber);
         		   billFormNames.add(formName);
         		   billMenus.put(formNumber, menuJsonObject);
         	   }
             }
    	    //先清空entry中的值
    	    this.getModel().deleteEntryData(MENU_ENTRY); 
    	    // Rows are cleared before the count check, so a selection with no matching forms
    	    // leaves an empty grid.
    	    if(entryCount==0)
    	    	return;
            //分录填充
    	    this.getModel().batchCreateNewEntryRow(MENU_ENTRY, entryCount);
    	    //单据主题
    	    DynamicObjectCollection billSubjectObjs = QueryServiceHelper.query(ENTITY_BILLSUBJECT,"id,billname,billnumber,remark", new QFilter[]{new QFilter("billnumber","in",billFormNumbers.toArray(new String[0]))});
    	    // i counts the rows filled from subject records; matched forms plus leftover forms
    	    // always add up to entryCount, so every created row gets filled.
    	    int i = 0;
    	    Map<String, String> billSubjectMap = new HashMap<String, String>(8);
    	    IDataModel model = this.getModel();
    	    for(DynamicObject billSubjectObj : billSubjectObjs)
    	    {
    	    	String formBill = billSubjectObj.getString("billname");
    	    	//单据编码
    	    	String formNumber = billSubjectObj.getString("billnumber");
    	    	//按单据编码所在位置同时移除名称和编码；同一单据的重复单据主题只取第一条
    	    	int formIndex = billFormNumbers.indexOf(formNumber);
    	    	if(formIndex<0)
    	    	{
    	    		 continue;
    	    	}
    	    	billFormNames.remove(formIndex);
    	    	billFormNumbers.remove(formIndex);
    	    	//单据主题
    	    	String billSubject = billSubjectObj.getString("remark");
    	    	//单据主题id
    	    	Long billSubjectId = billSubjectObj.getLong("id");
    	    	//将已有单据主题的单据放入entry中
    	    	model.setValue(FIELD_BIND_BILL, formBill, i);
    	    	// The subject field receives the record's remark, while the subject id holds the
    	    	// record id that showBillSubject later uses to open the record in edit status.
    	    	model.setValue(FIELD_BILL_NUMBER, formNumber, i);
    	    	model.setValue(FIELD_BILL_SUBJECT,billSubject, i);
    	    	model.setValue(FIELD_BILL_SUBJECT_ID,billSubjectId, i);
    	    	//将单据编码-单据主题放入缓存
    	    	billSubjectMap.put(formNumber,billSubject);
    	    	++i;
    	    }
    	    //尚无单据主题的单据也放入entry中
    	    if(billFormNames.size()>0)
    	    {
    	    	// Forms without a record take the rows after the matched ones, in the order they
    	    	// were collected. Example: forms A, B and C with a record only for C give rows C,
    	    	// A, B, and the subject fields of A and B stay empty.
    	    	for(int j=0;j<billFormNames.size();++j){
    	    		model.setValue(FIELD_BIND_BILL, billFormNames.get(j), i+j);
        	    	model.setValue(FIELD_BILL_NUMBER, billFormNumbers.get(j), i+j);
    	    	}
    	    }
    	    //菜单id、父菜单id、序号，供上移/下移使用
    	    for(int r=0;r<entryCount;++r){
    	    	// Rows no longer follow collection order, so each row's menu data is looked up by
    	    	// the form key just written to that row; billMenus holds the first menu seen for
    	    	// each key.
    	    	Map<String, Object> billMenu = billMenus.get((String) model.getValue(FIELD_BILL_NUMBER, r));
    	    	model.setValue(FIELD_MENU_ID, billMenu.get("id"), r);
    	    	model.setValue(FIELD_PARENT_MENU_ID, billMenu.get("parentId"), r);
    	    	model.setValue(FIELD_MENU_SEQ, billMenu.get("menuSeq"), r);
    	    }
    	    // The map of form key to subject text replaces the one cached for the previous
    	    // selection.
    	    this.getPageCache().put(MAP_BILL_SUBJECT, SerializationUtils.toJsonString(billSubjectMap));
            //控制分录实体跳转到第一页
            EntryGrid entryGrid =  this.getView().getControl(MENU_ENTRY);
            // Returns the grid to its first page so that an earlier paging position does not hide
            // the new rows.
            entryGrid.setPageIndex(1);
        }else {
        	//为了展示空白列表
        	this.getModel().deleteEntryData(MENU_ENTRY); 
        }
    }
    
    
    /**
     * 功能：显示三级菜单信息到界面
     */
    private void showMenuList(String selectNodeId,AppMetadata appMeta) {
        Set<Map<String, Object>> menuIntoList = this.getSelectedMenuInfos(selectNodeId,appMeta);
    	//勾选字段的值
        boolean triggerChooseMenu = (Boolean) this.getModel().getValue(FIELD_CHECKBOX);
        //标识这一级菜单下是否有帮助中心菜单
        boolean hasHelpCenter = false;
        for(Map<String, Object> selectedMenuInfo : menuIntoList) {
            String menuId = (String)selectedMenuInfo.get("id");
            if (menuId.endsWith(HELP_CENTER_FLAG)) {
                hasHelpCenter = true;
            }
        }
    	//分录个数
        int entryCount = menuIntoList.size();
        if(entryCount>0)
        {
    	    //先清空entry中的值
    	    this.getModel().deleteEntryData(MENU_ENTRY); 
            //分录填充
    	    this.getModel().batchCreateNewEntryRow(MENU_ENTRY, menuIntoList.size());
    	    Iterator<Map<String, Object>> menuInfo =  menuIntoList.iterator();
    	    int i = 0;
    	    while(menuInfo.hasNext()) {
    	    	Map<String, Object> menuJsonObject  =  menuInfo.next();
    	    	this.getModel().setValue(FIELD_BIND_BILL, menuJsonObject.get(FIELD_BIND_BILL), i);
    	    	//设置单据主题
    	    	this.getModel().setValue(FIELD_BILL_SUBJECT, menuJsonObject.get(FIELD_BILL_SUBJECT), i);
    			//打开类型
                String openType = (String)menuJsonObject.get("openType");
                //id
                this.getModel().setValue(FIELD_MENU_ID, menuJsonObject.get("id"), i);
                //父级菜单ID
                this.getModel().setValue(FIELD_PARENT_MENU_ID, menuJsonObject.get("parentId"), i);
                //序号
                this.getModel().setValue(FIELD_MENU_SEQ, menuJsonObject.get("menuSeq"), i);
                ++ i;
             }
            //控制分录实体跳转到第一页
            EntryGrid entryGrid =  this.getView().getControl(MENU_ENTRY);
            entryGrid.setPageIndex(1);
        }else {
        	//为了展示空白列表
        	this.getModel().deleteEntryData(MENU_ENTRY); 
        }
    }


    /**
     * 查询选择节点的菜单信息
     * 
     * @param selectNodeId
     * @return
     */
    private Set<Map<String, Object>> getSelectedMenuInfos(String selectNodeId,AppMetadata appMeta) {
    	// Rows are added in two cases: for the menu whose id is the selected node id, and, when
    	// the selected id is the app id, for every top-level menu; here top level also covers
    	// menus whose parent id matches no menu.
    	String appId = this.getCurrentAppId();
    	List<AppMenuElement> menuElements = appMeta.getAppMenus();
        Set<Map<String, Object>> selectedMenuInfos = new LinkedHashSet<>();
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        List<String> menuIds = new ArrayList<String>(32);
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            menuIds.add(menuId);
        }
        //重新标识该节点是否被选中
        boolean isChecked = (Boolean) this.getModel().getValue(FIELD_CHECKBOX);
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            String parentMenuId = menuElement.getParentId();
            // A map is built for each menu before the match test, so form metadata is read twice
            // for every menu with a form id, whether it matches or not.
            Map<String, Object> menuInfo = new HashMap<>(8);
            String formId = menuElement.getFormId();
            String formName = getFormName(formId);
            String formNumber = getFormNumber(formId);
            menuInfo.put("formName",formName);
            menuInfo.put("formNumber",formNumber);
            menuInfo.put("menuName",menuElement.getName().getDefaultItem());
            menuInfo.put("parentId",parentMenuId);
            menuInfo.put("id",menuId);
            menuInfo.put("menuSeq",menuElement.getSeq());
            if (selectNodeId.equals(menuId)) {
                selectedMenuInfos.add(menuInfo);
                // From the selected menu, the walk reaches all descendants when the checkbox is
                // set, and only direct children otherwise.
                this.recursionMenuInfo(menuElements, selectedMenuInfos, menuId,isChecked);
                continue;
            }
            // Selecting the root ignores the checkbox and always walks the whole subtree of each
            // top-level menu.
            if (selectNodeId.equals(appId) && (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId) || !menuIds.contains(parentMenuId))) {
                selectedMenuInfos.add(menuInfo);
                this.recursionMenuInfo(menuElements, selectedMenuInfos, menuId, true);
            }
        }
        // The LinkedHashSet keeps insertion order, a menu before its children, and drops any map
        // equal in every value to one already added.
        return selectedMenuInfos;
    }
    
    /**
     * 查询表单编码
     * @param formId
     * @return
     */
    private String getFormNumber(String formId) {
    	  // Returns the form metadata key, or an empty string when the id is blank, no metadata is
    	  // found or reading throws; a failure also shows a tip and logs the error, once per
    	  // failing call.
    	  String formNumber = "";
          try {
              if (StringUtils.isNotBlank(formId)) {
                  AbstractMetadata formMeta = MetadataDao.readMeta(formId, MetaCategory.Form);
                  if (formMeta != null) {
                      FormMetadata fm = (FormMetadata) formMeta;
                      formNumber =  fm.getKey();
                  }
              }
          } catch (Exception exception) {
              this.getView().showTipNotification(ResManager.loadKDString("查询表单元数据出错，请联系管理员查看系统日志。","AppMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]));

              logger.error("kd.ssc.task.rbc.AppMenuTreePlugin.getFormName: 根据表单Id [" + formId + "] 获取表单元数据出错！", exception);
          }
      return formNumber;
     }
    
    /**
     * 查询表单名称
     * @param formId
     * @return
     */
    private String getFormName(String formId) {
    	  // Same lookup as getFormNumber, but yields the localized form name; showMenuListSub
    	  // relies on the empty-string result to skip menus without a readable form.
    	  String formName = "";
          try {
              if (StringUtils.isNotBlank(formId)) {
                  AbstractMetadata formMeta = MetadataDao.readMeta(formId, MetaCategory.Form);
                  if (formMeta != null) {
                      FormMetadata fm = (FormMetadata) formMeta;
                      formName =  fm.getName().getLocaleValue();
                  }
              }
          } catch (Exception exception) {
              this.getView().showTipNotification(ResManager.loadKDString("查询表单元数据出错，请联系管理员查看系统日志。","AppMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]));

              logger.error("kd.ssc.task.rbc.AppMenuTreePlugin.getFormName: 根据表单Id [" + formId + "] 获取表单元数据出错！", exception);
          }
      return formName;
     }
    
    /**
     * Scans every menu for those whose parent is filterMenuId and adds an info map for each; with
     * isChecked it recurses into each child, covering the whole subtree depth-first, and otherwise
     * it goes one level down.
     */
    private void recursionMenuInfo(List<AppMenuElement> menuElements, Set<Map<String, Object>> menuList,
            String filterMenuId,boolean isChecked) {
        for (AppMenuElement menuElement : menuElements) {
            String menuId = menuElement.getId();
            String parentMenuId = menuElement.getParentId();
            if (filterMenuId.equals(parentMenuId)) {
                Map<String, Object> menuInfo = new HashMap<>(8);
                String formId = menuElement.getFormId();
                String formName = getFormName(formId);
                String formNumber = getFormNumber(formId);
                menuInfo.put("formName",formName);
                menuInfo.put("formNumber",formNumber);
                menuInfo.put("menuName",menuElement.getName().getDefaultItem());
                menuInfo.put("parentId",parentMenuId);
                menuInfo.put("id",menuId);
                menuInfo.put("menuSeq",menuElement.getSeq());
                menuList.add(menuInfo);
                if(isChecked) {
                    this.recursionMenuInfo(menuElements, menuList, menuId,true);
                }
            }
        }
    }

    /**
     * Appends childNode after the existing children: the insert index is the current child count,
     * or 0 when the parent has no child list yet.
     */
    private void buildNode(TreeNode parentNode, TreeNode childNode) {
        int seq = 0;
        if (parentNode.getChildren() != null) {
            seq = parentNode.getChildren().size();
        }
        parentNode.addChild(seq, childNode);
    }

    /**
     * 上移菜单。 只支持在同级节点进行顺序移动
     * 
     * @param e
     * @param index
     */
    private void moveEntryUp(BeforeDoOperationEventArgs e, int index, String appId, AppMetadata appMeta) {
        // Swaps the sequence numbers of the focused row's menu and the menu in the row above; each
        // rejection below shows a tip and cancels the operation.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        if (index <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已是第一行。","AppMenuTreePlugin_11", "fi-dhc-formplugin", new Object[0]),2000);
            e.setCancel(true);
            return;
        }
        DynamicObject menuInfo = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
        Integer currentSeq = menuInfo.getInt(FIELD_MENU_SEQ);
        String currentMenuId = menuInfo.getString(FIELD_MENU_ID);
        String currentParentMenuId = menuInfo.getString(FIELD_PARENT_MENU_ID);
        DynamicObject beforeRow = this.getModel().getEntryRowEntity(MENU_ENTRY, index - 1);
        Integer beforeMenuSeq = beforeRow.getInt(FIELD_MENU_SEQ);
        String beforeMenuId = beforeRow.getString(FIELD_MENU_ID);
        String beforeParentMenuId = beforeRow.getString(FIELD_PARENT_MENU_ID);
        // If the row above is the current menu's parent, the two are not siblings.
        if (currentParentMenuId.equals(beforeMenuId)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单上移。","AppMenuTreePlugin_12", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Rejects moving a top-level menu above a nested one, where top level means a blank parent
        // or one of the app ids.
        if ((StringUtils.isBlank(currentParentMenuId) || appIds.contains(currentParentMenuId)) && StringUtils.isNotBlank(beforeParentMenuId) && !appIds.contains(beforeParentMenuId)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单上移。","AppMenuTreePlugin_12", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Equal sequence numbers would swap to the same values, so the tip asks for them to be
        // changed in the menu settings.
        if (beforeMenuSeq.equals(currentSeq)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行与上一行菜单序号一致，请在菜单中调整序号。","AppMenuTreePlugin_13", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Example: with current seq 5 and seq 3 above, the current menu gets 3 and the one above
        // gets 5; all other menus keep their values.
        for (int i = 0; i < appMeta.getAppMenus().size(); ++i) {
            AppMenuElement menu = appMeta.getAppMenus().get(i);
            String menuId = menu.getId();
            if (menuId.equals(currentMenuId)) {
                menu.setSeq(beforeMenuSeq.shortValue());
            }else if (menuId.equals(beforeMenuId)) {
                menu.setSeq(currentSeq.shortValue());
            }
        }
        // The operation is cancelled even on success so the grid does not move rows itself; the
        // saved metadata carries the new order, and beforeDoOperation then rebuilds the tree.
        e.setCancel(true);
        AppMetaServiceHelper.save(appMeta);
    }

    /**
     * 下移菜单。 只支持在同级节点进行顺序移动
     * 
     * @param e
     * @param index
     */
    private void moveEntryDown(BeforeDoOperationEventArgs e, int index, String appId, AppMetadata appMeta) {
        // Mirror of moveEntryUp that pairs the focused row with the row below it.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        DynamicObject menuInfo = this.getModel().getEntryRowEntity(MENU_ENTRY, index);
        Integer currentSeq = menuInfo.getInt(FIELD_MENU_SEQ);
        String currentMenuId = menuInfo.getString(FIELD_MENU_ID);
        String currentParentMenuId = menuInfo.getString(FIELD_PARENT_MENU_ID);
        // A null next row is treated as the current row being the last one.
        DynamicObject nextRow = this.getModel().getEntryRowEntity(MENU_ENTRY, index + 1);
        if (nextRow == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已是最后一行。","AppMenuTreePlugin_14", "fi-dhc-formplugin", new Object[0]),2000);
            e.setCancel(true);
            return;
        }
        Integer nextMenuSeq = nextRow.getInt(FIELD_MENU_SEQ);
        String nextMenuId = nextRow.getString(FIELD_MENU_ID);
        String nextParentMenuId = nextRow.getString(FIELD_PARENT_MENU_ID);
        // If the next row is a child of the current menu, the two are not siblings.
        if (currentMenuId.equals(nextParentMenuId)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单移动。","AppMenuTreePlugin_15", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Rejects moving a nested menu below a top-level one, the mirror of the check in
        // moveEntryUp.
        if (StringUtils.isNotBlank(currentParentMenuId) && !appIds.contains(currentParentMenuId) && (StringUtils.isBlank(nextParentMenuId) || appIds.contains(nextParentMenuId))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持在同级菜单移动。","AppMenuTreePlugin_15", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (nextMenuSeq.equals(currentSeq)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行与下一行菜单序号一致，请在菜单中调整序号。","AppMenuTreePlugin_16", "fi-dhc-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Example: with current seq 2 and next seq 4, the current menu gets 4 and the next menu
        // gets 2.
        for (int i = 0; i < appMeta.getAppMenus().size(); ++i) {
            AppMenuElement menu = appMeta.getAppMenus().get(i);
            String menuId = menu.getId();
            if (menuId.equals(currentMenuId)) {
                menu.setSeq(nextMenuSeq.shortValue());
            }else if (menuId.equals(nextMenuId)) {
                menu.setSeq(currentSeq.shortValue());
            }
        }
        // As in moveEntryUp, cancelling keeps the grid from moving rows, and the saved order shows
        // once the tree is rebuilt.
        e.setCancel(true);
        AppMetaServiceHelper.save(appMeta);
    }
    
}
