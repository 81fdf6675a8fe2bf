/*
 * Backs a bill list that shows only rows where the current user is the applicant or the creator,
 * and runs its selection-based operations: document tracking, image viewing, flowchart viewing and
 * print. It keeps the resident "billnew.name" combo filter in step with the bill kinds picked in
 * the common filter, storing state in page-cache keys "allbill" (every bill type), "l5bill"
 * (current combo items), "billkind" (chosen kind ids) and "isoverclick" (a common-filter search
 * has run). Filter-container init fills both caches, search clicks narrow or restore the combo
 * from them, and F7 selection reads "billkind" to limit choices. A clicked bill number opens the
 * business bill itself. A wrapped data provider fills each fetched page's current-handler and
 * status columns from workflow data and per-bill-type status queries.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.dto.MyBillStatus;
import kd.fi.dhc.helper.SscImageServiceHelper;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.BillShowParameterUtil;
import kd.fi.dhc.util.FormValidationUtil;

public class MyBillListPlugin extends AbstractListPlugin {

	/**
	 * Replaced on each filterContainerInit by the container's common columns. Until then it is
	 * empty, so getL5CommonFilterColumn returns null and the search handlers leave the combo
	 * alone.
	 */
	private List<FilterColumn> commonFilterColumnList = new ArrayList<FilterColumn>();

	/**
	 * Maps a bill type to its status field, its status display names and its reimbursement
	 * statuses.
	 */
	private FieldMapService service = new FieldMapServiceImpl();

	/**
	 * Page-cache key for the JSON list of bill-kind ids from the last common-filter search. An
	 * empty string means no narrowing, and filterContainerBeforeF7Select then offers every
	 * classified bill type.
	 */
	private static final String CK_BILLKIND = "billkind";

	/**
	 * <h1>日志对象</h1>
	 **/
	private static Log log = LogFactory.getLog(MyBillListPlugin.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// The list control key "billlistap" is also used by billListHyperLinkClick; selected rows
		// come from it, not from the event.
		BillList list = (BillList) this.getControl("billlistap");
		FormOperate operate = (FormOperate) args.getSource();
		String opkey = operate.getOperateKey();
		ListSelectedRowCollection collection  = list.getSelectedRows();
		// The two tracking operations only check the selection here; if it is valid the operation
		// runs on unchanged.
		if ("doctrackup".equals(opkey) || "doctrackdown".equals(opkey)) {
			// 非下推选择必须要选中一条数据
			if(FormValidationUtil.isSelectRowsInvalid(this.getView(), collection, false)){
				args.setCancel(true);
				return;
			}
		} else if ("donothing-viewimage".equals(opkey)) {
			// 查看影像
			if(FormValidationUtil.isSelectRowsInvalid(this.getView(), collection, false)){
				args.setCancel(true);
				return;
			}
			// Only the first selected row is used. Its list primary key is looked up again to
			// reach the underlying bill's id and type.
			long id = (Long) collection.get(0).getPrimaryKeyValue();
			String selectFields = EntityField.buildSelectField("id", "billid", "bill.number", "billnew.id");
			DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", selectFields, new QFilter[] { //
					new QFilter("id", QCP.equals, id) });
			if (dyo == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("查看影像失败，无法获取单据ID。", "MyBillListPlugin_6", "fi-dhc-formplugin", new Object[0]));
				return;
			}

			// 单据ID
			String billId = dyo.getString("billid");
			// The bill type handed to the image viewer is the "billnew.id" value, not the number
			// read in the flowchart branch.
			String billType = dyo.getString("billnew.id");

			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setBillId(billId);
			// A null result means no image is registered for this bill id, so the user is asked to
			// upload one first.
			ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);

			if (imageInfoInside == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("单据无影像，请先上传影像。", "MyBillListPlugin_7", "fi-dhc-formplugin", new Object[0]));
				return;
			}
			// 单据ID ==> imgID
			String imageNumber = imageInfoInside.getImageNo();
			SscImageServiceHelper.viewphoto(imageNumber, billId, billType, getView());
		} else if ("donothing-viewflow".equals(opkey)) {
			// 查看流程图
			if(FormValidationUtil.isSelectRowsInvalid(this.getView(), collection, false)){
				args.setCancel(true);
				return;
			}
			// Same lookup as the image branch, but the flowchart needs the entity number
			// ("billnew.number") instead of the id.
			long id = (Long) collection.get(0).getPrimaryKeyValue();
			DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist",

					EntityField.buildSelectField("id", "billid", "billnew.number"),

					new QFilter[] { //
							new QFilter("id", QCP.equals, id) });

			if (dyo == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("查看流程图失败，无法获取单据ID。", "MyBillListPlugin_0", "fi-dhc-formplugin", new Object[0]));
				return;
			}

			// 单据ID
			String billId = dyo.getString("billid");
			try {
				String entityNumber = dyo.getString("billnew.number");
				// Any exception from the workflow call, whatever its cause, is shown as "bill is
				// not in a process" and the operation is not cancelled.
				WorkflowServiceHelper.viewFlowchartWithEntityNumber(getView().getPageId(), entityNumber, billId);
			} catch (Exception e) {
				this.getView().showTipNotification(
						ResManager.loadKDString("单据不在流程中，无法查看流程图。", "MyBillListPlugin_10", "fi-dhc-formplugin", new Object[0]));
				return;
			}
		} else if ("donothing-print".equals(opkey)) {
			// 打印
			if(FormValidationUtil.isSelectRowsInvalid(this.getView(), collection, true)){
				args.setCancel(true);
				return;
			}
			// All selected primary keys are sent as one JSON array in the "pkIds" custom parameter
			// of the modal "dhc_printprogress" form. The print operation itself is not cancelled.
			List<Object> pkIds = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("dhc_printprogress");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("pkIds", SerializationUtils.toJsonString(pkIds));
			this.getView().showForm(parameter);
		}

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		commonFilterColumnList = args.getCommonFilterColumns();
		if (!isOverClick()) {

			for (FilterColumn col : commonFilterColumnList) {
				CommonFilterColumn commonCol = (CommonFilterColumn) col;
				if (StringUtils.equals(commonCol.getFieldName(), "billnew.name")) {
					iniL5Filter(commonCol);
					// The same JSON is stored under both keys: "allbill" stays the full set for
					// later restores, while "l5bill" is overwritten whenever the combo is
					// narrowed.
					String jsonstring = SerializationUtils.toJsonString(commonCol.getComboItems());
					// 当前缓存缓存所有单据名称的
					this.getPageCache().put("allbill", jsonstring);
					// 存储常驻过滤下拉列表的值集,判断是否影响常规过滤的处理
					this.getPageCache().put("l5bill", jsonstring);
					// 清空默认值
					col.setDefaultValue("");
				}
			}
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {

		// 读取单据种类缓存，有值时清空
		String billkindJason = getPageCache().get(CK_BILLKIND);
		if (StringUtils.isNotBlank(billkindJason)) {
			this.getPageCache().put(CK_BILLKIND, "");
		}
		super.filterColumnSetFilter(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String key = args.getFieldName();
		if (StringUtils.isNotBlank(key) && StringUtils.contains(key, "billnew.")) {
			String selectedField = "entryentity.billnew.number";
			String billkindJason = this.getPageCache().get(CK_BILLKIND);
			List<QFilter> qfilters = new ArrayList<QFilter>(1);
			if (StringUtils.isNotBlank(billkindJason)) {
				List<Long> billkind = (List<Long>) SerializationUtils.fromJsonString(billkindJason,
						List.class);
				if (!billkind.isEmpty()) {
					qfilters.add(new QFilter("id", QCP.in, billkind));
				}
			}
			// With no cached kinds the filter array is empty, so every classification's entries
			// are collected.
			DynamicObjectCollection sacollections = QueryServiceHelper.query("dhc_billclassification",
					selectedField, //
					qfilters.toArray(new QFilter[0]));

			List<String> billNumber = new ArrayList<String>(10);
			for (DynamicObject sadata : sacollections) {
				billNumber.add(sadata.getString("entryentity.billnew.number"));
			}
			List<QFilter> f7qfilters = args.getQfilters();
			f7qfilters.add(new QFilter("id", QCP.in, billNumber));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		CommonFilterColumn l5column = getL5CommonFilterColumn(commonFilterColumnList);
		List<Map<String, List<Object>>> fastFilterValue = args.getSearchClickEvent().getFastFilterValues();
		if (fastFilterValue != null && fastFilterValue.size() > 0 && l5column != null) {
			// 说明是常驻过滤触发
			rebuildL5FilterFromCache(l5column);
			return;
		}

		Map<String, List<Object>> commonFilter = args.getCurrentCommonFilter();

		if (commonFilter != null) {
			// 常规过滤条件触发的查询动作
			this.getPageCache().put("isoverclick", "true");
			List<Object> fieldname = commonFilter.get("FieldName");
			List<Object> filtervalues = commonFilter.get("Value");
			if (fieldname != null && fieldname.size() > 0 && filtervalues != null && filtervalues.size() > 0) {
				// 表示常规过滤有值
				String currentFieldName = (String) fieldname.get(0);
				if (StringUtils.equals(currentFieldName, "billkind.id")) {
					List<Long> billkindLongId = new ArrayList<Long>(3);
					for (Object filterValue : filtervalues) {

						// Values whose string form is blank or the literal "null" are skipped.
						// Example: ["12", "", "null"] yields [12]. Other non-numeric text would
						// make Long.valueOf throw.
						String filterStrVal = filterValue + "";
						if (StringUtils.isNotBlank(filterValue.toString()) && //
								!StringUtils.equals("null", filterStrVal)) {
							billkindLongId.add(Long.valueOf(filterStrVal));
						}
					}
					if (!billkindLongId.isEmpty()) {
						// Narrows the combo to the chosen kinds and records them, so F7 selection
						// on bill fields uses the same range.
						rebuildCommonFilter(billkindLongId, commonFilterColumnList);
						// 记录上一次的处理缓存,仅仅记录影响常驻过滤下拉选择范围的缓存。
						this.getPageCache().put(CK_BILLKIND, SerializationUtils.toJsonString(billkindLongId));
					} else {
						// No usable kind ids: the combo returns to all bill types and the cached
						// kind list is cleared.
						rebuildCommonFilter(null, commonFilterColumnList);

						this.getPageCache().put(CK_BILLKIND, "");
					}

					// 清空自定义过滤中单据的值
					focusCommonFilter(args);
				} else if (l5column != null) {
					// A common filter on some other field keeps the combo at its last narrowed
					// state rather than resetting it.
					rebuildL5FilterFromCache(l5column);
				}
			}

		} else if (l5column != null) {
			rebuildL5FilterReturnFromSchemeSerach(l5column);
		}

	}

	/**
	 * Restores the full bill-type list saved at first init. It does nothing if "allbill" was never
	 * cached.
	 */
	private void rebuildL5FilterReturnFromSchemeSerach(CommonFilterColumn l5column) {
		// 此处更新常驻的下拉数据来源
		if (this.getPageCache().get("allbill") != null && //
				l5column != null) {
			// 存在步骤１的数据缓存。(首刷一定有不过滤的情况缓存)
			List<ComboItem> l5ComboItem = SerializationUtils
					.fromJsonStringToList(this.getPageCache().get("allbill"), ComboItem.class);
			l5column.setComboItems(l5ComboItem);
		}
	}

	/**
	 * Restores the last narrowed (or initial) list from "l5bill". It does nothing if that key was
	 * never cached.
	 */
	private void rebuildL5FilterFromCache(CommonFilterColumn l5column) {
		// 此处更新常驻的下拉数据来源 以缓存为准。
		if (this.getPageCache().get("l5bill") != null && //
				l5column != null) {
			// 存在步骤１的数据缓存。(首刷一定有不过滤的情况缓存)
			List<ComboItem> l5ComboItem = SerializationUtils
					.fromJsonStringToList(this.getPageCache().get("l5bill"), ComboItem.class);
			l5column.setComboItems(l5ComboItem);
		}
	}

	/**
	 * Adds, to every list query, "applicant = current user" or'ed with "creator = current user". A
	 * row shows when the user holds either role.
	 */
	public void setFilter(SetFilterEvent e) {

		final RequestContext requestContext = RequestContext.get();
		final Long currentUserId = Long.valueOf(requestContext.getUserId());
		QFilter currentPerson = new QFilter("applicant", QCP.equals, currentUserId);
		currentPerson.or(new QFilter("creator", QCP.equals, currentUserId));
		e.addCustomQFilter(currentPerson);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		args.setCancel(true);
		String fielldName = args.getHyperLinkClickEvent().getFieldName();
		if (StringUtils.equals(fielldName, "billno")) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
			Long selectid = (Long) selectRow.getPrimaryKeyValue();
			showBillForm(selectid);
		}
	}

	/**
	 * Reloads the list row, because it may have been deleted since the page loaded. The business
	 * bill opens in EDIT status only when both its form id ("billnew.id") and bill id are
	 * non-blank and the utility returns a parameter. If the utility returns null, nothing is
	 * shown.
	 */
	private void showBillForm(Long selectDataId) {
		DynamicObject selectBillData = getSelectBillData(selectDataId);
		if (selectBillData == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
			return;
		}
		String formId = selectBillData.getString("billnew.id");
		String billId = selectBillData.getString("billid");
		if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(billId)) {
			BillShowParameter parameter = BillShowParameterUtil.getBusBillShowParamter(formId, billId);
			if (parameter != null) {
				parameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(parameter);
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns null when no list row has this id any more.
	 */
	private DynamicObject getSelectBillData(Long selectDataId) {

		return QueryServiceHelper.queryOne("dhc_mybilllist", "billid,billnew.id", new QFilter[] { //
				new QFilter("id", QCP.equals, selectDataId) });
	}

	/**
	 * Rebuilds the resident combo for a chosen kind list. The null passed for "no kinds" restores
	 * every bill type from "allbill" and writes that set back to "l5bill". It does nothing when
	 * the list has no "billnew.name" column.
	 */
	private void rebuildCommonFilter(List<Long> billkind, List<FilterColumn> commonFilterColumnList) {
		/*
		 * 此处用于根据选中的过滤数据重构常驻过滤列表的选择范围
		 */
		CommonFilterColumn l5column = getL5CommonFilterColumn(commonFilterColumnList);
		if (l5column != null) {
			if (StringUtils.isBlank(billkind)) {
				// 过滤为空时恢复全部单据。
				List<ComboItem> l5ComboItem = SerializationUtils
						.fromJsonStringToList(this.getPageCache().get("allbill"), ComboItem.class);
				l5column.setComboItems(l5ComboItem);
				this.getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
			} else {

				rebuildL5Filter(l5column, billkind);
			}
		}
	}

	/**
	 * Null filters make setL5ColumnItems read entries from every classification.
	 */
	private void iniL5Filter(CommonFilterColumn l5column) {
		setL5ColumnItems(l5column, null);
	}

	/**
	 * Limits the combo to bill types whose classification id is in the list, then caches the
	 * result as "l5bill". An empty list leaves both the combo and the cache untouched.
	 */
	private void rebuildL5Filter(CommonFilterColumn l5column, List<Long> billkind) {

		QFilter[] qfilters = { //
				new QFilter("id", QCP.in, billkind) };

		if (!billkind.isEmpty()) {
			
			setL5ColumnItems(l5column, qfilters);

			this.getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
		}
	}

	/**
	 * Builds one combo item per distinct bill type id ("dentityid"): the id, the name as caption
	 * and the number as value. Rows with a blank type id are skipped, and for repeated ids the
	 * first row wins. Example: entries (A, name1, N1), (A, name1, N1), (B, name2, N2) give two
	 * items, A and B. The combo is replaced even when the query returns nothing, leaving it empty.
	 */
	private void setL5ColumnItems(CommonFilterColumn l5column, QFilter[] qfilters) {
		
		String selectedField = "entryentity.billnew.dentityid,entryentity.billnew.name,entryentity.billnew.number";
		
		DynamicObjectCollection sacollections = QueryServiceHelper.query("dhc_billclassification", selectedField,
				qfilters);
		List<ComboItem> l5ComboItem = new ArrayList<ComboItem>();
		List<String> billTypeIds = new ArrayList<String>();
		for (DynamicObject sadata : sacollections) {

			String billTypeId = sadata.getString("entryentity.billnew.dentityid");
			String billNumber = sadata.getString("entryentity.billnew.number");
			String billName = sadata.getString("entryentity.billnew.name");

			if (StringUtils.isNotBlank(billTypeId) && //
					!billTypeIds.contains(billTypeId)) {
				ComboItem item = new ComboItem();
				item.setId(billTypeId);
				item.setCaption(new LocaleString(billName));
				item.setValue(billNumber);
				l5ComboItem.add(item);
				billTypeIds.add(billTypeId);
			}
		}

		l5column.setComboItems(l5ComboItem);

	}

	/**
	 * Scans every column and returns the last one whose field is "billnew.name", or null if there
	 * is none. Each column is cast to CommonFilterColumn.
	 */
	private CommonFilterColumn getL5CommonFilterColumn(List<FilterColumn> commonFilterColumnList) {
		CommonFilterColumn l5column = null;
		for (FilterColumn col : commonFilterColumnList) {
			CommonFilterColumn cmFilterCol = (CommonFilterColumn) col;
			if (StringUtils.equals(cmFilterCol.getFieldName(), "billnew.name")) {
				l5column = cmFilterCol;
			}
		}
		return l5column;
	}

	/**
	 * Edits the search event's own filter map: each custom-filter entry on "bill.id" gets its
	 * Value replaced by a single empty string. Other custom entries are kept.
	 */
	private void focusCommonFilter(FilterContainerSearchClickArgs args) {

		Map<String, List<Map<String, List<Object>>>> commFilterMap = args.getSearchClickEvent().getFilterValues();

		List<Map<String, List<Object>>> customFiterList = commFilterMap
				.get("customfilter");

		for (Map<String, List<Object>> commFilter : customFiterList) {
			List<Object> fieldNames = commFilter.get("FieldName");
			if (fieldNames != null && !fieldNames.isEmpty()) {
				String fieldName = fieldNames.get(0).toString();
				if (StringUtils.equals("bill.id", fieldName)) {
					commFilter.replace("Value", Collections.singletonList(""));
					continue;
				}
			}
		}
	}

	/**
	 * True once a common-filter search has run in this page, because filterContainerSearchClick
	 * writes "true" then.
	 */
	private boolean isOverClick() {
		return StringUtils.equals(this.getPageCache().get("isoverclick"), "true");
	}

	
	/**
	 * 替换列表数据提供者，取数后动态填充当前处理人和单据状态
	 *
	 * @param args
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);

		log.info("【==性能检查==】 开始执行beforeCreateListDataProvider___" + System.currentTimeMillis());
		// getData first loads the page normally, then fills display-only columns on the returned
		// rows. The stored data is not changed.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int offset, int size) {
				log.info("【==性能检查==】 开始执行getData___" + System.currentTimeMillis());
				DynamicObjectCollection collection = super.getData(offset, size);
				Map<String, String> billInfoMap = new HashMap<>(22);
				collection.forEach(v -> {
					// Keys are bill ids as strings and values are bill-type numbers. Rows
					// repeating a bill id collapse into one entry. A row is mapped only if its
					// type has a "billnew" property.
					String billId = String.valueOf(v.get("billid"));
					if (StringUtils.isNotBlank(billId) && v.containsProperty("billnew")) {
						billInfoMap.put(String.valueOf(v.get("billid")),
								String.valueOf(v.get("billnew.number")));
					}
				});

				// An empty map skips both lookups. An exception in either step is logged and the
				// page is still returned, possibly only partly filled.
				if (billInfoMap.size() > 0) {
					try {
						List<String> pkId = new ArrayList<>(billInfoMap.keySet());
						//设置当前处理人列
						setNextAuditor(collection, pkId);
						log.info("【==性能检查==】 结束动态显示当前处理人列___" + System.currentTimeMillis());
						setBillStatus(collection, billInfoMap);
						log.info("【==性能检查==】 结束动态更新单据状态___" + System.currentTimeMillis());
					} catch (Exception e) {
						log.error("ErWorkFlowFlexListForOtherPlugin >>>>> 设置审批人时出现异常", e);
					}
				}

				return collection;
			}

		});
		log.info("【==性能检查==】 结束执行beforeCreateListDataProvider___" + System.currentTimeMillis());
	}
	/**
	 * <h2>设置当前处理人列</h2>
	 *
	 * @param collection 列表集合
	 * @param pkId 列表中所有单据ID
	 * @see MyBillListPlugin
	 **/
	private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
		Map<String, String> auditorsNameMap = getNextAuditor(pkId);
		collection.forEach(v -> {
			String pkIdTemp = String.valueOf(v.get("billid"));
			try {
				v.set("currentdealer",
						auditorsNameMap.get(pkIdTemp) == null ? "" : auditorsNameMap.get(pkIdTemp));
			} catch (Exception e) {
				log.error("下一步审批人字段在列表中不存在", e);
			}
		});
	}
	/**
	 * <h2>获取下一步审批人</h2>
	 *
	 * @param pkIds 单据ID
	 * @return 单据ID到"节点 / 处理人"的映射
	 * @see MyBillListPlugin
	 **/
	private Map<String, String> getNextAuditor(List<String> pkIds) {
		Map<String, String> nodeMap = new HashMap<>(20);

		String[] ids = new String[pkIds.size()];
		pkIds.toArray(ids);

		Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
		for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
			String pkid = entry.getKey();
			List<BizProcessStatus> node = allPro.get(pkid);
			node.forEach(e -> {
				String nodeStr = e.getCurrentNodeName();
				String auditor = e.getParticipantName();
				if (auditor != null && !"".equals(auditor.trim())) {
					nodeStr = nodeStr + " / " + auditor;
				}
				if (nodeStr.length() > 26) {
					nodeStr = nodeStr.substring(0, 26);
				}
				nodeMap.put(pkid, nodeStr);
			});
		}
		return nodeMap;
	}

	/**
	 * <h2>设置动态单据状态</h2>
	 *
	 * @param collection 列表集合
	 * @param billInfoMap 列表中单据ID到单据类型编码的映射
	 * @see MyBillListPlugin
	 **/
	private void setBillStatus(DynamicObjectCollection collection, Map<String, String> billInfoMap) {
		log.info("【==性能检查==】 开始执行setBillStatus___" + System.currentTimeMillis());
		Map<String, MyBillStatus> billStatusMap = getBillStatus(billInfoMap);
		log.info("【==性能检查==】 获取单据状态结束___" + System.currentTimeMillis());

		collection.forEach(v -> {
			String pkIdTemp = String.valueOf(v.get("billid"));
			try {
				MyBillStatus statusValue = billStatusMap.get(pkIdTemp);
				if(statusValue != null){
					String reimburseStatus = statusValue.getReimburseStatus();
					String billStatus = statusValue.getBillStatus();
					String bizStatus = statusValue.getBizStatus();

					v.set("reimbursestatus", reimburseStatus);
					v.set("billstatusext", billStatus);
					if (StringUtils.isNotBlank(bizStatus)) {
						v.set("businessstatus", bizStatus);
					}
				}
			} catch (Exception e) {
				log.info("下一步审批人字段在列表中不存在");
			}
		});
		log.info("【==性能检查==】 结束执行setBillStatus___" + System.currentTimeMillis());

	}

	/**
	 * Groups the page's bills by type and runs one "id in" query per type for that type's status
	 * field. Types with no mapped status field are skipped. "er_tripreqbill" rows go through the
	 * loan split; all others use the non-loan tables. Ids are parsed as longs, so non-numeric text
	 * would throw up to getData's catch.
	 */
	private Map<String, MyBillStatus> getBillStatus(Map<String, String> billInfoMap) {
		Map<String, List<String>> reorgData = orgBillBaseBillType(billInfoMap);


		Map<String, MyBillStatus> billStatusMap = new HashMap<>(20);
		for (Entry<String, List<String>> entry : reorgData.entrySet()) {
			String billType = entry.getKey();
			List<Long> billIds = entry.getValue().stream().map(v -> Long.parseLong(v.trim())).collect(Collectors.toList());
			QFilter[] qryFilters = {new QFilter("id", QCP.in, billIds)};
			String selectFields = getSelectFieldsWithBillType(billType);
			if(StringUtils.isBlank(selectFields)){
				continue;
			}
			DynamicObjectCollection queryData = QueryServiceHelper.query(billType, selectFields, qryFilters);

			if(StringUtils.equals("er_tripreqbill", billType)){
				updateTripreqBillStatusMap(billStatusMap, billType, queryData);
			}else{
				updateBillStatusMap(billStatusMap, billType, queryData, false);
			}
		}
		return billStatusMap;
	}


	/**
	 * Inverts bill id → type into type → ids and drops blank types. Example: {101:A, 102:B, 103:A}
	 * becomes {A:[101,103], B:[102]}. The order within each list follows the map's iteration.
	 */
	private Map<String, List<String>> orgBillBaseBillType(Map<String, String> billInfoMap) {
		Map<String, List<String>> rtnData = new HashMap<>(20);
		for(Entry<String, String> entry : billInfoMap.entrySet()){
			String billId = entry.getKey();
			String billType = entry.getValue();
			if(StringUtils.isBlank(billType)){
				continue;
			}
			List<String> billIdList = rtnData.get(billType);
			if(billIdList == null){
				billIdList = new ArrayList<String>(1);
				billIdList.add(billId);
				rtnData.put(billType, billIdList);
			}else{
				billIdList.add(billId);
			}
		}
		return rtnData;
	}

	/**
	 * Returns null when the service maps no status field for this type, which tells getBillStatus
	 * to skip the type. Otherwise it selects "id" and the status field, plus "isloan" for
	 * "er_tripreqbill".
	 */
	private String getSelectFieldsWithBillType(String billType) {
		String selectField = null;
		String billStatus = service.getBillStatusField(billType);
		if(StringUtils.isNotBlank(billStatus)){
			selectField = EntityField.buildSelectField("id", billStatus);

			String isLoan = "er_tripreqbill".equals(billType)?
							"isloan": null;
			if(StringUtils.isNotBlank(isLoan)){
				selectField = EntityField.buildSelectField(selectField, isLoan);
			}
		}

		return selectField;
	}


	private void updateBillStatusMap(Map<String, MyBillStatus> billStatusMap, String billType, DynamicObject data) {
		String billId = data.getString("id");
		String billStatus = "";
		String reimburseStatus = "";
		String bizStatus = "";

		String billStatusField = service.getBillStatusField(billType);
		if(StringUtils.isBlank(billStatusField)){
			return;
		}

		billStatus = data.getString(billStatusField) == null ? "" : data.getString(billStatusField);

		if(StringUtils.isBlank(billStatus)){
			return;
		}


		if(StringUtils.equals("er_tripreqbill", billType)){
			boolean isLoan = data.getBoolean("isloan");
			if(isLoan){
				reimburseStatus = service.getRemiStatus(billType.concat("_loan"), billStatus);
			}else{
				reimburseStatus = service.getRemiStatus(billType, billStatus);
			}
		}else{
			reimburseStatus = service.getRemiStatus(billType, billStatus);
		}


		if(reimburseStatus == null){
			reimburseStatus = "";
		}

		String billStatusName = service.getBillStatusName(billType, billStatus);
		if(billStatusName == null){
			billStatusName = "";
		}

		MyBillStatus status = new MyBillStatus();
		status.setBillStatus(billStatusName);
		status.setReimburseStatus(reimburseStatus);
		billStatusMap.put(billId, status);
	}


	/**
	 * Moves the rows whose "isloan" is true out of queryData into a new collection of the same
	 * type and parent. Each group is then resolved against its own reimbursement table: "_loan"
	 * for loans, the plain type otherwise. queryData is changed in place.
	 */
	private void updateTripreqBillStatusMap(Map<String, MyBillStatus> billStatusMap, String billType, DynamicObjectCollection queryData) {
		if(queryData.isEmpty()){
			return;
		}
		DynamicObjectCollection loanData = new DynamicObjectCollection(queryData.getDynamicObjectType(), queryData.getParent());

		// 遍历副本，避免边遍历边删除
		for (DynamicObject data : new ArrayList<DynamicObject>(queryData)) {

			boolean isLoan = data.getBoolean("isloan");
			if(isLoan){
				queryData.remove(data);
				loanData.add(data);
			}
		}

		if(!loanData.isEmpty()){
			updateBillStatusMap(billStatusMap, billType, loanData, true);
		}

		if(!queryData.isEmpty()){
			updateBillStatusMap(billStatusMap, billType, queryData, false);
		}

	}



	/**
	 * Maps each row's raw status through the type's (or "_loan" type's) reimbursement map and
	 * display-name map. Every id with a non-blank status gets a fresh MyBillStatus, replacing any
	 * earlier entry for it. Rows with a blank status get no entry. Example: raw status "C" with
	 * reimbursement map {"C": x} gives x, while a status missing from the map gives "".
	 */
	private void updateBillStatusMap(Map<String, MyBillStatus> billStatusMap, String billType,
			DynamicObjectCollection queryData, boolean isLoan) {

		String billStatus = "";
		String reimburseStatus = "";

		String billStatusField = service.getBillStatusField(billType);
		if(StringUtils.isBlank(billStatusField)){
			return;
		}

		Map<String, String> idToBillStatus = new HashMap<String, String>(20);
		for (DynamicObject data : queryData) {
			String id = data.getString("id");
			billStatus = data.getString(billStatusField) == null ? "" : data.getString(billStatusField);
			if(StringUtils.isBlank(billStatus)){
				continue;
			}
			idToBillStatus.put(id, billStatus);
		}

		Map<String, String> statusMap;
		if(isLoan){
			statusMap = service.getRemiStatus(billType.concat("_loan"));
		}else{
			statusMap = service.getRemiStatus(billType);
		}

		// With no reimbursement map, each status object still gets created with an empty value.
		// The name pass below relies on this: it looks up every id in idToBillStatus in
		// billStatusMap.
		if(null == statusMap){
			for(Entry<String, String> entry : idToBillStatus.entrySet()){
				MyBillStatus status = new MyBillStatus();
				status.setReimburseStatus("");
				billStatusMap.put(entry.getKey(), status);
			}
		}else{
			for(Entry<String, String> entry : idToBillStatus.entrySet()){
				String id = entry.getKey();
				String billStatusValue = entry.getValue();
				reimburseStatus = statusMap.get(billStatusValue);
				MyBillStatus status = new MyBillStatus();
				status.setReimburseStatus(reimburseStatus == null ? "" : reimburseStatus);
				billStatusMap.put(id, status);
			}
		}


		// Runs after the entries above are in place, so billStatusMap.get returns the object just
		// created for each id. Names missing from the map become "".
		Map<String, String> statusNameMap = service.getBillStatusName(billType);
		if(null == statusNameMap){
			for(Entry<String, String> entry : idToBillStatus.entrySet()){
				String id = entry.getKey();
				MyBillStatus status = billStatusMap.get(id);
				status.setBillStatus("");
			}
		}else{
			for(Entry<String, String> entry : idToBillStatus.entrySet()){
				String id = entry.getKey();
				MyBillStatus status = billStatusMap.get(id);
				String billStatusName = statusNameMap.get(idToBillStatus.get(id));
				status.setBillStatus(billStatusName == null ? "" : billStatusName);
			}
		}
	}

}
