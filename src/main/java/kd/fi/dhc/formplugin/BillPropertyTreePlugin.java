/*
 * Shows a modal tree of an entity's properties, lets the user pick one, and returns that
 * property's dotted path, display alias and type to the calling form. After data binding, the root
 * is built from the metadata named by the "entityKey" custom parameter. Complex (reference)
 * properties are expanded one level at build time, and deeper levels load only when the tree asks
 * for a node's children. Three page-cache maps, all keyed by node id, carry state between
 * requests: the referenced entity number, the serialized node, and a map of type, mark and full
 * display name. Clicking a node stores its id under "NodeID", and the OK button reads that id back
 * to build the returned map.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillPropertyTreePlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, ClickListener{

	/*页面缓存*/
	private Map<String,String> complexPropCache = null;
	/**
	 * In-memory copies of the page-cache maps, keyed by node id. generatePropChildren loads each
	 * one on first use, and the outermost build writes them back to the page cache.
	 */
	private Map<String,String> treeNodeCache = null;
	/**
	 * Maps a node id to {type, mark, name}, where name is the display texts of the node and its
	 * ancestors joined by dots.
	 */
	private Map<String, Map<String, String>> propNameCache = null;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Node expansion and node clicks come to this plugin, and both buttons go to click, which
		// tells them apart by control key.
		TreeView tree = this.getView().getControl("propTree");
		tree.addTreeNodeQueryListener(this);
		tree.addTreeNodeClickListener(this);
		
		Button ok = this.getControl("ok");
		ok.addClickListener(this);
		
		Button cancel = this.getControl("cancel");
		cancel.addClickListener(this);
	}

	private void initPropTree(){
		TreeView tree = this.getView().getControl("propTree");
		FormShowParameter paramter = this.getView().getFormShowParameter();
		TreeNode root = createEntityPropertyTree((String)paramter.getCustomParam("entityKey"),(String)paramter.getCustomParam("entityName"),null);
		//包含分录对象（元数据不存在时根节点已显示错误信息，不再查询）
		if (root.getChildren() != null) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(paramter.getCustomParam("entityKey").toString());
			Map<String,EntityType> mapEntry = entityType.getAllEntities();
			mapEntry.entrySet().iterator();
			
			entityType.getAllFields();
		}
		
		// Opening the root shows the first level of properties without an extra click.
		root.setIsOpened(true);
		
		tree.addNode(root);
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Only nodes recorded in treeNodeCache (complex properties) resolve to an entity number
		// here; any other node id adds no children.
		String nodeid = (String)evt.getNodeId();
		TreeView treeview = this.getControl("propTree");
		String treeNodecahceString = this.getPageCache().get("treeNodeCache");
		if(null!=treeNodecahceString){
			Map<String,String> treeNodeCache = (Map<String,String>) SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
			String entityNumber = treeNodeCache.get(nodeid);
			if(null!=entityNumber){
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				DataEntityPropertyCollection proColl = entityType.getProperties();
				// Passing true prefetches one more level under each new complex child and saves
				// the updated caches back to the page cache.
				List<TreeNode> children = generatePropChildren(entityNumber, nodeid, proColl, true);
				String complexPropCacheString = this.getPageCache().get("complexPropCache");
				if(null!=complexPropCacheString){
					Map<String,String> complexPropCache = (Map<String,String>) SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
					// The node is rebuilt from the copy serialized when it was first created, so
					// its id, text and parent stay the same; it then gets its children and is
					// pushed to the client.
					TreeNode node = SerializationUtils.fromJsonString(complexPropCache.get(nodeid), TreeNode.class);
					node.setChildren(children);
					treeview.updateNode(node);
				}
			}
		}
		
	}
	
	@Override
	public void afterBindData(EventObject e) {
		initPropTree();
	}
	
	/**
	 * 创建树节点
	 * @param entityNumber
	 * @return
	 */
	private TreeNode createEntityPropertyTree(String entityNumber, String entityName, EntityType entityTypeEntry) {
		TreeNode root = new TreeNode();
		try{
			MainEntityType entityType = null;
			DataEntityPropertyCollection proColl = null;
			// With no entry type, the root id is the fixed "root" and the properties come from the
			// main entity metadata looked up by number.
			if(entityTypeEntry == null){
				root.setId("root");
				root.setText(entityName);
				entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				proColl = entityType.getProperties();
			} else {
				// A sub-entry whose parent itself has a parent gets the parent entry's name as a
				// prefix, e.g. sub-entry "sub" under entry "ent" gives the root id "ent.sub".
				if(entityTypeEntry instanceof SubEntryType&&entityTypeEntry.getParent()!=null&&entityTypeEntry.getParent().getParent()!=null)
					entityNumber = entityTypeEntry.getParent().getName()+"."+entityNumber;
				root.setId(entityNumber);
				root.setText(entityName);
				proColl = entityTypeEntry.getProperties();
			}
			List<TreeNode> children = generatePropChildren(entityNumber, root.getId(), proColl, true);
			root.setChildren(children);
		}catch (KDException ex){
			// A metadata lookup failure leaves a root that shows the error text and has no
			// children, which initPropTree checks before going further.
			root.setId("root");
			root.setText(ex.getLocalizedMessage());
		}
		return root;
	}
	
	/**
	 * 生成子节点
	 * @param entityNumber
	 * @param parentID
	 * @param proColl
	 * @return
	 */
	private List<TreeNode> generatePropChildren(String entityNumber,String parentID,DataEntityPropertyCollection proColl,boolean generateChildren){
		// For each of the three caches, the instance field is used if already set; otherwise it is
		// deserialized from the page cache, or a new empty map is created.
		String treeNodecahceString = this.getPageCache().get("treeNodeCache");
		if(null==treeNodeCache){
			if(null!=treeNodecahceString){
				treeNodeCache = (Map<String,String>) SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
			}else{
				treeNodeCache = new HashMap<String,String>();
			}
		}
		String complexPropCacheString = this.getPageCache().get("complexPropCache");
		if(null==complexPropCache){
			if(null!=complexPropCacheString){
				complexPropCache = (Map<String,String>) SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
			}else{
				complexPropCache = new HashMap<String,String>();
			}
		}
		String propNameCacheString = this.getPageCache().get("propNameCache");
		if(null==propNameCache){
			if(null!=propNameCacheString){
				propNameCache = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(propNameCacheString, Map.class);
			}else{
				propNameCache = new HashMap<String, Map<String, String>>();
			}
		}
		List<TreeNode> nodeList = new ArrayList<TreeNode>();
		Iterator proIterator = proColl.iterator();
		while (proIterator.hasNext()) {
			IDataEntityProperty prop = (IDataEntityProperty) proIterator.next();
			// Localized, primary-key and entry properties get no node.
			if(prop instanceof DynamicLocaleProperty||prop instanceof PKFieldProp||prop instanceof EntryProp)
				continue;
				
			TreeNode node = new TreeNode();
			node.setParentid(parentID);
			// Children of the root use the bare property name as their id, and deeper nodes join
			// it to the parent id, e.g. parent "customer" and property "name" give
			// "customer.name".
			if("root".equals(parentID))
				node.setId(prop.getName());
			else
				node.setId(parentID+"."+prop.getName());
			// The text defaults to the property name and is replaced by the display name when a
			// DynamicProperty has one.
			node.setText(prop.getName());
			if (prop instanceof DynamicProperty) {
				DynamicProperty dp = (DynamicProperty) prop;
				if (dp.getDisplayName() != null) {
					node.setText(dp.getDisplayName().toString());
				}
			}
			Map<String,String> propMap = new HashMap<String,String>();
			propMap.put("type", prop.getPropertyType().getName());
			propMap.put("mark", node.getId());
			// The full name extends the parent's name, e.g. a parent named "Customer" and a node
			// text "Name" give "Customer.Name"; with no parent entry, the text alone is used.
			if(propNameCache.get(parentID)!=null){
				Map<String,String>  propMapParent = propNameCache.get(parentID);
				propMap.put("name", propMapParent.get("name")+"."+node.getText());
			}else{
				propMap.put("name", node.getText());
			}
			propNameCache.put(node.getId(), propMap);
			// A complex property records its referenced type and a serialized copy of the node,
			// taken before any children are attached, for lazy expansion later.
			if (prop instanceof DynamicComplexProperty) {
				DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
				IDataEntityType det = dcp.getComplexType();
				// A complex property without a complex type is not added to the list, though its
				// name entry was already stored.
				if(det==null) continue;
				treeNodeCache.put(node.getId(),det.getName());
				complexPropCache.put(node.getId(), SerializationUtils.toJsonString(node));
				// The nested call passes false, so one call builds at most one extra level and
				// does not itself persist the caches.
				if(generateChildren){
					MainEntityType entityType = EntityMetadataCache.getDataEntityType(det.getName());
					DataEntityPropertyCollection proColl1 = entityType.getProperties();
					List<TreeNode> children = generatePropChildren(det.getName(), node.getId(),proColl1,false);
					node.setChildren(children);
				}
			}
			nodeList.add(node);
		}
		// Only the outer call writes the caches, and it includes the entries added by the nested
		// calls.
		if(generateChildren){
			this.getPageCache().put("complexPropCache", SerializationUtils.toJsonString(complexPropCache));
			this.getPageCache().put("treeNodeCache", SerializationUtils.toJsonString(treeNodeCache));
			this.getPageCache().put("propNameCache", SerializationUtils.toJsonString(propNameCache));
		}
		return nodeList;
	}

	public void treeNodeClick(TreeNodeEvent evt) {
		String propNameCacheString = this.getPageCache().get("propNameCache");
		if(propNameCacheString!=null){
			Map<String, Map<String, String>> propNameCache = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(propNameCacheString, Map.class);
			// The clicked id is saved whatever its type, and the OK button uses the last one
			// saved.
			this.getPageCache().put("NodeID", (String)evt.getNodeId());
			Map<String,String> propMap = propNameCache.get(evt.getNodeId());
			if(propMap==null)
				return;
			
			if("kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type"))){
				return;
			}
		}	
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		//返回已经选择的节点
		Map<String,String> retMap = new HashMap<String,String>();
		
		String key = ((Control)evt.getSource()).getKey();
		if("ok".equals(key)){
			String propNameCacheString = this.getPageCache().get("propNameCache");
			if(propNameCacheString!=null){
				Map<String, Map<String, String>> propNameCache = (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(propNameCacheString, Map.class);
				Map<String,String> propMap = propNameCache.get(this.getPageCache().get("NodeID"));
				// With no recorded node under "NodeID", OK does nothing and the form stays open.
				if(propMap==null)
					return;
				FormShowParameter parameter = this.getView().getFormShowParameter();
				// Nodes typed DynamicObject (reference properties) can be returned only when the
				// caller passed "includeEntity"; otherwise OK is ignored.
				if(parameter.getCustomParam("includeEntity")==null&&"kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type"))){
					return;
				}
				retMap.put("alias", propMap.get("name"));
				retMap.put("type", propMap.get("type"));
				retMap.put("mark", propMap.get("mark"));
			}
			// The key is set even when propNameCache is absent, in which case it is the only entry
			// returned.
			retMap.put("key",this.getPageCache().get("NodeID"));
			this.getView().returnDataToParent(retMap);
			this.getView().close();
		}
		else{
			// Any other button (cancel) closes the form and returns nothing.
			this.getView().close();
		}
		
	}
	
}
