/*
 * Runs a dialog that adds or edits one entry in an app's menu metadata. The opener passes custom
 * params nodeId, parentNodeId and appId, plus isParent when editing. On creation the model is
 * filled either with parent defaults and the next sequence number (ADDNEW) or from the existing
 * AppMenuElement (EDIT). Clicks on the form, vector and shortcut-icon fields open modal pickers,
 * and their results come back through closedCallBack. On confirm, beforeClick checks for
 * duplicates and writes the model into the app metadata and saves it; click then returns menuName,
 * menuId and parentMenuId to the parent view and closes. The page cache carries nodeId and, for
 * new menus, the generated menuId between these steps.
 */
package kd.fi.dhc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Icon;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.fi.dhc.formplugin.util.AppMenuUtil;
import kd.fi.dhc.helper.AppMetaServiceHelperExt;

/**
 * 维护菜单表单插件
 *
 */
public class AppMenuPlugin extends AbstractFormPlugin implements ClickListener {

    /**
     * Open type written onto every menu saved through setAppMenuElementValue.
     */
    private static final String OPEN_TYPE_MAIN_NEW_TAB_PAGE = "MainNewTabPage";
    private static final String BOS_FORM_META = "bos_formmeta";
    private static final String DHC_FORM_LIST_F7 = "dhc_formlistf7";
    private static final String IDE_VECTOR_LIST = "ide_vectorlist";
    private static final String IDE_PICTURE_SELECTOR = "ide_pictureselector";
    /**
     * Menu ids ending in this suffix are left out of sequence counting, and every field edit()
     * disables is locked for them.
     */
    private static final String HELP_CENTER_FLAG = "#hpce";
    /**
     * Suffix appended to the number of each menu created here; in edit mode, menus whose number
     * lacks it get the same fields locked.
     */
    private static final String CUSTOMIZED_MENU_FLAG = "#customized";
    /**
     * Parameter type written onto every saved menu.
     */
    private static final String PARAM_TYPE_VALUE = "ListShowParameter";

    private static final String FIELD_MENU_NAME = "menuname";
    private static final String FIELD_FORM_NAME = "formname";
    private static final String FIELD_FORM_ID = "formid";
    private static final String FIELD_VECTOR = "vectorap";
    private static final String FIELD_VECTOR_VALUE = "vectorvalue";
    private static final String FIELD_SHORT_CUT_ICON = "shortcuticon";
    private static final String FIELD_SHORT_CUT_ENTRANCE = "shortcutentrance";
    private static final String FIELD_PARENT_MENU_NAME = "parentmenuname";
    private static final String FIELD_PARENT_MENU_ID = "parentmenuid";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_MENU_SEQ = "menuseq";
    private static final String FIELD_VISIBLE = "visible";

    private static final String BTN_CONFIRM = "confirm";

    /**
     * Action ids given to each CloseCallBack, so that closedCallBack can tell which picker
     * returned.
     */
    private static final String CALL_BACK_FORM = "formCallBack";
    private static final String CALL_BACK_VECTOR = "vectorapCallBack";
    private static final String CALL_BACK_SHORT_CUT_ICON = "shortcuticonCallBack";

    /**
     * Keys used both to read the custom params and to store the same values in the page cache.
     */
    private static final String CACHE_NODE_ID = "nodeId";
    private static final String CACHE_PARENT_NODE_ID = "parentNodeId";

    private static final Log log = LogFactory.getLog(AppMenuPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // One registration serves both beforeClick and click, so the confirm button is first
        // checked and saved, then handled.
        addClickListeners(FIELD_FORM_NAME, FIELD_VECTOR, FIELD_SHORT_CUT_ICON, BTN_CONFIRM,
            FIELD_PARENT_MENU_NAME);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> map = param.getCustomParams();

        // The opener must supply nodeId, parentNodeId and appId; an absent key makes toString
        // throw before anything is cached.
        String nodeId = map.get(CACHE_NODE_ID).toString();
        String parentNodeId = map.get(CACHE_PARENT_NODE_ID).toString();
        String appId = map.get("appId").toString();

        // The cached nodeId is read back in setAppMenuElementValue when saving an edit.
        this.getPageCache().put(CACHE_PARENT_NODE_ID, parentNodeId);
        this.getPageCache().put(CACHE_NODE_ID, nodeId);

        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);

        // ADDNEW treats nodeId as the parent (the app or a menu) and EDIT treats it as the menu
        // itself; any other status fills nothing.
        if (param.getStatus().equals(OperationStatus.ADDNEW)) {
            addNew(appId, appMeta, nodeId);
        } else if (param.getStatus().equals(OperationStatus.EDIT)) {
            edit(appId, appMeta, nodeId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter param = this.getView().getFormShowParameter();
        // In edit mode the bound form's display name is looked up again from bos_formmeta, so a
        // deleted form shows as blank with a two-second tip.
        if (param.getStatus().equals(OperationStatus.EDIT)) {
            String id = (String)this.getModel().getValue(FIELD_FORM_ID);
            if (StringUtils.isNotBlank(id)) {
                boolean exists = QueryServiceHelper.exists(BOS_FORM_META, id);
                if (exists) {
                    DynamicObject form = BusinessDataServiceHelper.loadSingle(id, BOS_FORM_META,
                        "modeltype,name");
                    this.getModel().setValue(FIELD_FORM_NAME,
                        form.getLocaleString("name").getLocaleValue());
                } else {
                    this.getModel().setValue(FIELD_FORM_NAME, null);
                    this.getView().showTipNotification(ResManager.loadKDString("菜单页面不存在，请重新配置。",
                        "AppMenuPlugin_0", "fi-dhc-formplugin", new Object[0]), 2000);
                }
            }
        }
    }

    /**
     * Saving happens here, before click returns data to the parent; cancelling the event keeps
     * click from running, so the dialog stays open.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_CONFIRM.equalsIgnoreCase(key)) {
            // 非第一级菜单未绑定单据时不保存，由click提示先绑定单据
            if (!this.isFirstLevel() && StringUtils.isBlank(this.getModel().getValue(FIELD_MENU_NAME).toString())) {
                // Returns without cancelling, so click still runs and shows its own tip.
                return;
            }
            if (checkRepeat()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("本级目录中已存在相同名称的菜单。", "AppMenuTreePlugin_26",
                        "fi-dhc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Also puts the new menuId in the page cache on the ADDNEW path, which click reads
            // when returning data.
            prepareDataBeforeSave();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (FIELD_FORM_NAME.equalsIgnoreCase(key)) {
            //绑定界面前须校验上级菜单分类是否绑定了界面
            //应用计入上级分类时不需要校验
            String parentMenuId = (String)this.getModel().getValue(FIELD_PARENT_MENU_ID);
            String appId = (String)getView().getFormShowParameter().getCustomParam("appId");
            // Parent ids in this list count as app level, and for those the parent-form check
            // below is skipped.
            JSONArray appIds = AppMenuUtil.getAppIds(appId);
            if (StringUtils.isNotBlank(parentMenuId) && !appIds.contains(parentMenuId)) {
                AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentMenuId, appId, false);
                String formId = appMenuElement.getFormId();
                if (StringUtils.isNotBlank(formId)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先解除上级菜单中绑定的页面。",
                            "AppMenuPlugin_1", "fi-dhc-formplugin", new Object[0]));
                    return;
                }
            }
            // The chosen form comes back through closedCallBack under formCallBack.
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCaption(ResManager.loadKDString("通用表单选择", "AppMenuPlugin_3", "fi-dhc-formplugin", new Object[0]));
            param.setFormId(DHC_FORM_LIST_F7);
            param.setCloseCallBack(new CloseCallBack(this, CALL_BACK_FORM));
            this.getView().showForm(param);
        } else if (FIELD_VECTOR.equalsIgnoreCase(key)) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId(IDE_VECTOR_LIST);
            param.setCloseCallBack(new CloseCallBack(this, CALL_BACK_VECTOR));
            this.getView().showForm(param);
        } else if (FIELD_SHORT_CUT_ICON.equalsIgnoreCase(key)) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId(IDE_PICTURE_SELECTOR);
            param.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SHORT_CUT_ICON));
            this.getView().showForm(param);
        } else if (BTN_CONFIRM.contentEquals(key)) {
            String menuName = this.getModel().getValue(FIELD_MENU_NAME).toString();
            if (!this.isFirstLevel() && StringUtils.isBlank(menuName)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先绑定单据。", "AppMenuPlugin_4",
                        "fi-dhc-formplugin", new Object[0]));
                return;
            }
            String parentMenuId = (String)this.getModel().getValue(FIELD_PARENT_MENU_ID);

            // Only the ADDNEW path of setAppMenuElementValue puts menuId; in edit mode this class
            // never stores it.
            String menuId = this.getPageCache().get("menuId");
            // Holds the three entries read by the parent view.
            Map<String, String> returnData = new HashMap<>(4);
            returnData.put("menuName", menuName);
            returnData.put("menuId", menuId);
            returnData.put("parentMenuId", parentMenuId);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Clearing the form name also drops formid so the saved menu carries no form; at first
        // level the menu name, locked when a form was picked, becomes editable again.
        if (FIELD_FORM_NAME.equals(propertyName)) {
            String formName = (String)this.getModel().getValue(FIELD_FORM_NAME);
            if (StringUtils.isBlank(formName)) {
                this.getModel().setValue(FIELD_FORM_ID, null);
            }
            if (StringUtils.isBlank(formName) && isFirstLevel()) {
                this.getView().setEnable(Boolean.TRUE, FIELD_MENU_NAME);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        // A picker closed without a choice returns null and leaves the model unchanged.
        if (event.getReturnData() == null) {
            return;
        }

        String callBackId = event.getActionId();
        IDataModel model = this.getModel();

        // 如果是选择的单据
        if (CALL_BACK_FORM.equalsIgnoreCase(callBackId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> rt = (Map<String, String>)event.getReturnData();
            // The menu name is taken from the chosen form's name. At first level it is then locked
            // so the two stay equal; lower levels were already locked in addNew or edit.
            model.setValue(FIELD_MENU_NAME, rt.get("formName"));
            model.setValue(FIELD_FORM_NAME, rt.get("formName"));
            model.setValue(FIELD_FORM_ID, rt.get("formId"));
            if (isFirstLevel()) {
                this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_MENU_NAME});
            }
            // 选择矢量图标
        } else if (CALL_BACK_VECTOR.equalsIgnoreCase(callBackId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)event.getReturnData();
            Vector vector = this.getControl(FIELD_VECTOR);
            String value = (String)map.get("value");
            if (StringUtils.isNotBlank(value)) {
                vector.setFontClass(value);
                this.getModel().setValue(FIELD_VECTOR_VALUE, value);
            } else {
                // A blank choice resets the control to the kdfont-tianjia class and stores an
                // empty string, so the saved menu has no vector image.
                vector.setFontClass("kdfont kdfont-tianjia");
                this.getModel().setValue(FIELD_VECTOR_VALUE, "");
            }
        } else if (CALL_BACK_SHORT_CUT_ICON.equalsIgnoreCase(callBackId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)event.getReturnData();
            Icon icon = this.getControl(FIELD_SHORT_CUT_ICON);
            String value = (String)map.get("value");
            if (StringUtils.isNotBlank(value)) {
                icon.setUrl(value);
                this.getModel().setValue(FIELD_SHORT_CUT_ENTRANCE, value);
            } else {
                // A blank choice clears both the icon URL and the stored shortcut value.
                icon.setUrl("");
                this.getModel().setValue(FIELD_SHORT_CUT_ENTRANCE, "");
            }
        }

    }

    /**
     * Returns the highest seq among the menus that would be siblings of a new child of
     * parentNodeId, or 0 if there are none. At app root the siblings are menus whose parent is
     * blank or in appIds, excluding help-center ids; otherwise they are menus whose parentId
     * equals parentNodeId. Example: sibling seqs 1, 3 and 2 give 3, and addNew stores 4.
     */
    private int getMaxSeq(String appId, String parentNodeId) {
        int seq = 0;
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        List<AppMenuElement> appMenus = appMetadata.getAppMenus();
        for (AppMenuElement appMenu : appMenus) {
            String menuParentId = appMenu.getParentId();
            String menuId = appMenu.getId();
            // The app id as parent selects the root-level rule for every menu in the loop.
            if (parentNodeId.equals(appId)) {
                // 1.父节点为当前应用
                // 2.父节点为空或为应用id的是应用的第一级菜单
                // 3.跳过#hpce帮助中心菜单
                if ((!StringUtils.isBlank(menuParentId) && !appIds.contains(menuParentId))
                    || menuId.endsWith(HELP_CENTER_FLAG)) {
                    continue;
                } else {
                    int menuSeq = appMenu.getSeq();
                    seq = seq > menuSeq ? seq : menuSeq;
                }
            } else if (parentNodeId.equals(menuParentId)) {
                int menuSeq = appMenu.getSeq();
                seq = seq > menuSeq ? seq : menuSeq;
            }
        }
        return seq;
    }

    private void addNew(String appId, AppMetadata appMeta, String nodeId) {
        IDataModel model = this.getModel();
        // Adding at app root shows the app name as parent; the menu name stays editable until a
        // form is picked.
        if (appId.equals(nodeId)) {
            model.setValue(FIELD_PARENT_MENU_NAME, appMeta.getName().getLocaleValue());
            model.setValue(FIELD_PARENT_MENU_ID, appId);
            String seq = String.valueOf(getMaxSeq(appId, appId) + 1);
            model.setValue(FIELD_MENU_SEQ, seq);
        } else {
            // nodeId为上级菜单id，不是本级菜单。
            AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(nodeId, appId, false);
            // If the parent menu no longer exists, the parent and sequence fields are left unset.
            if (appMenuElement == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("该菜单分类已在其它地方被删除，请刷新应用。", "AppMenuPlugin_5",
                        "fi-dhc-formplugin", new Object[0]));
                return;
            }
            model.setValue(FIELD_PARENT_MENU_NAME, appMenuElement.getName().getLocaleValue());
            model.setValue(FIELD_PARENT_MENU_ID, nodeId);
            String seq = String.valueOf(getMaxSeq(appId, nodeId) + 1);
            model.setValue(FIELD_MENU_SEQ, seq);
            // Below root the menu name comes only from the picked form.
            this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_MENU_NAME});
        }
    }

    private void edit(String appId, AppMetadata appMeta, String nodeId) {
        IDataModel model = this.getModel();

        // getMenuNumber returns "" for an unknown id, which fails the suffix test, so a missing
        // menu also gets these fields locked.
        String menuNumber = getMenuNumber(appMeta, nodeId);
        if (nodeId.endsWith(HELP_CENTER_FLAG) || !menuNumber.endsWith(CUSTOMIZED_MENU_FLAG)) {
            this.getView().setEnable(Boolean.FALSE,
                new String[] {FIELD_MENU_NAME, FIELD_FORM_NAME, FIELD_DESCRIPTION, FIELD_VECTOR, FIELD_SHORT_CUT_ICON,
                    FIELD_PARENT_MENU_NAME, FIELD_VISIBLE});
        }
        // isParent must be present as a Boolean, because unboxing a missing value throws; a menu
        // with children cannot bind a form.
        if ((Boolean)this.getView().getFormShowParameter().getCustomParam("isParent")) {
            this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_FORM_NAME});
        }
        for (int i = 0; i < appMeta.getAppMenus().size(); i++) {
            AppMenuElement menu = appMeta.getAppMenus().get(i);
            // Fills the model from the first menu whose id equals nodeId; if none matches, only
            // the icon steps below run.
            if (!menu.getId().equals(nodeId)) {
                continue;
            }
            model.setValue(FIELD_MENU_SEQ, menu.getSeq());
            model.setValue(FIELD_MENU_NAME, menu.getName().getLocaleValue());
            model.setValue(FIELD_DESCRIPTION, menu.getDescription().getLocaleValue());
            model.setValue(FIELD_VISIBLE, menu.getVisible());

            String formId = menu.getFormId();
            String formName = "";
            if (StringUtils.isNotBlank(formId)) {
                // The form fields are set only if the form still exists; the name stays "" when
                // its runtime metadata cannot be read.
                boolean formExist = QueryServiceHelper.exists(BOS_FORM_META, formId);
                if (formExist) {
                    AbstractMetadata formMeta =
                        MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
                    if (formMeta != null) {
                        FormMetadata fm = (FormMetadata)formMeta;
                        formName = fm.getName().getLocaleValue();
                    }
                    model.setValue(FIELD_FORM_ID, formId);
                    model.setValue(FIELD_FORM_NAME, formName);
                }
            }

            model.setValue(FIELD_VECTOR_VALUE, menu.getVectorImage());
            model.setValue(FIELD_SHORT_CUT_ENTRANCE, menu.getIconShortcut());

            String parentId = menu.getParentId();
            JSONArray appIds = AppMenuUtil.getAppIds(appId);
            // A parent outside appIds is a real menu, so its name is looked up and the menu name
            // locked; otherwise the app name is shown and the raw parentId, possibly blank, is
            // kept.
            if (!StringUtils.isBlank(parentId) && !appIds.contains(parentId)) {
                AppMenuElement appMenuElement = AppMetaServiceHelper.getMenuById(parentId, appId, false);
                model.setValue(FIELD_PARENT_MENU_ID, parentId);
                model.setValue(FIELD_PARENT_MENU_NAME, appMenuElement.getName().getLocaleValue());
                this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_MENU_NAME});
            } else {
                model.setValue(FIELD_PARENT_MENU_ID, parentId);
                model.setValue(FIELD_PARENT_MENU_NAME, appMeta.getName().getLocaleValue());
            }
            break;
        }

        // 矢量
        Vector vector = this.getControl(FIELD_VECTOR);
        String vectorValue = (String)this.getModel().getValue(FIELD_VECTOR_VALUE);
        if (StringUtils.isNotBlank(vectorValue)) {
            vector.setFontClass(vectorValue);
        }

        // 快捷入口
        Icon icon = this.getControl(FIELD_SHORT_CUT_ICON);
        String shortCutEntrance = (String)this.getModel().getValue(FIELD_SHORT_CUT_ENTRANCE);
        if (StringUtils.isNotBlank(shortCutEntrance)) {
            icon.setUrl(shortCutEntrance);
        }
    }

    /**
     * Works on the cached app metadata: the current menu is written into its menu list and the
     * whole app metadata is saved.
     */
    private void prepareDataBeforeSave() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String appId = (String)param.getCustomParam("appId");
        AppMetadata metadata =
            AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);

        setAppMenuElementValue(appId, metadata, param.getStatus());
        AppMetaServiceHelperExt.save(metadata);
        log.debug("已保存新的菜单元数据，appId: " + appId + ", name: " + metadata.getName() + ", number: "
            + metadata.getNumber() + ", id: " + metadata.getId());
    }

    /**
     * For ADDNEW, builds a blank element with a Uuid16 id (cached as menuId) and a number made of
     * the first 10 hex characters of a random UUID plus #customized. Its parent is parentmenuid,
     * or appId when that is blank. For edit, it takes the element whose id equals the cached
     * nodeId; with no match nothing is written.
     */
    private void setAppMenuElementValue(String appId, AppMetadata metadata, OperationStatus status) {
        IDataModel model = this.getModel();
        List<AppMenuElement> appMenus = metadata.getAppMenus();
        String parentNodeId = (String)this.getModel().getValue(FIELD_PARENT_MENU_ID);
        String nodeId = this.getPageCache().get(CACHE_NODE_ID);
        // 构造菜单元数据对象
        AppMenuElement appMenuElement = null;
        if (OperationStatus.ADDNEW.equals(status)) {
            // 如果是新增菜单分类，需要为新增菜单分类赋值
            appMenuElement = AppMetaServiceHelper.CreateBlankAppMenuElement();
            String menuId = Uuid16.create().toString();
            this.getPageCache().put("menuId", menuId);
            appMenuElement.setId(menuId);
            // 菜单编号为随机UUID的前10位
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String menuNum = uuid.substring(0, 10) + CUSTOMIZED_MENU_FLAG;
            appMenuElement.setNumber(menuNum);
            // 设置上级菜单id
            if (StringUtils.isBlank(parentNodeId)) {
                appMenuElement.setParentId(appId);
            } else {
                appMenuElement.setParentId(parentNodeId);
            }
        } else {
            for (AppMenuElement appMenu : appMenus) {
                if (nodeId.equals(appMenu.getId())) {
                    // The loop does not stop at a match, so with duplicate ids the last one is
                    // updated.
                    appMenuElement = appMenu;
                }
            }
        }
        DynamicObject appMenuObj = model.getDataEntity();
        if (appMenuElement != null) {
            appMenuElement.setName(LocaleString.fromMap(appMenuObj.getLocaleString(FIELD_MENU_NAME)));
            appMenuElement.setFormName((String)model.getValue(FIELD_FORM_NAME));
            String formId = (String)model.getValue(FIELD_FORM_ID);
            appMenuElement.setFormId(formId);
            if (StringUtils.isNotBlank(formId)) {
                appMenuElement.setFormNumber(MetadataDao.getNumberById(formId));
            }
            appMenuElement.setDescription(LocaleString.fromMap(appMenuObj.getLocaleString(FIELD_DESCRIPTION)));
            Integer seq = (Integer)model.getValue(FIELD_MENU_SEQ);
            // menuseq must hold a non-null Integer. shortValue keeps the low 16 bits, so 32768 is
            // stored as -32768.
            appMenuElement.setSeq(seq.shortValue());
            appMenuElement.setVectorImage((String)model.getValue(FIELD_VECTOR_VALUE));
            appMenuElement.setIconShortcut((String)model.getValue(FIELD_SHORT_CUT_ENTRANCE));
            appMenuElement.setOpenType(OPEN_TYPE_MAIN_NEW_TAB_PAGE);
            // 新增权限点暂时设置为null。
            appMenuElement.setPermission(null);
            appMenuElement.setVisible(model.getValue(FIELD_VISIBLE).toString());
            appMenuElement.setParameterType(PARAM_TYPE_VALUE);
        }
        // Only a new element is appended; an edited element is already in the list and was changed
        // in place.
        if (OperationStatus.ADDNEW.equals(status)) {
            appMenus.add(appMenuElement);
        }
    }

    /**
     * Returns the number of the first menu with the given id, or "" if no menu matches.
     */
    private String getMenuNumber(AppMetadata appMeta, String nodeId) {
        List<AppMenuElement> appMenus = appMeta.getAppMenus();
        AppMenuElement menuElement = null;
        for (AppMenuElement menu : appMenus) {
            if (nodeId.equals(menu.getId())) {
                menuElement = menu;
                break;
            }
        }
        if (menuElement != null) {
            return menuElement.getNumber();
        }
        return "";
    }

    /**
     * 判读当前菜单是否为第一级菜单分类
     */
    private boolean isFirstLevel() {
        // True only when the dialog was opened on the app node itself, comparing ids
        // case-insensitively; in edit mode nodeId is the menu's own id.
        FormShowParameter param = this.getView().getFormShowParameter();
        String nodeId = (String)param.getCustomParam(CACHE_NODE_ID);
        String appId = (String)param.getCustomParam("appId");
        return StringUtils.isNotBlank(nodeId) && nodeId.equalsIgnoreCase(appId);
    }

    /**
     * 校验本级清单中是否存在相同名称的菜单。或绑定页面是否重复
     */
    private boolean checkRepeat() {

        // At first level, a duplicate is another menu directly under appId with the same name.
        // Below root, it is another menu under the same parent bound to the same non-blank form
        // id. In edit mode the menu itself is excluded, and the level is worked out again from its
        // parent field.
        boolean isRepeat = false;
        Boolean isFirstLevel = this.isFirstLevel();
        String menuname = this.getModel().getValue(FIELD_MENU_NAME).toString();

        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> map = param.getCustomParams();
        String appId = map.get("appId").toString();
        String nodeId = map.get(CACHE_NODE_ID).toString();
        // 修改时nodeId为菜单本身的id，本级菜单为其上级菜单下的其它菜单
        String menuId = "";
        if (OperationStatus.EDIT.equals(param.getStatus())) {
            menuId = nodeId;
            nodeId = (String)this.getModel().getValue(FIELD_PARENT_MENU_ID);
            isFirstLevel = StringUtils.isBlank(nodeId) || appId.equals(nodeId);
        }

        // Reads the app metadata through loadAppMetadataById, while getMaxSeq and the save read it
        // through loadAppMetadataFromCacheById.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        List<AppMenuElement> appMenus = appMeta.getAppMenus();
        if (isFirstLevel) {
            for (AppMenuElement e : appMenus) {
                // Only menus whose parentId equals appId are compared, so root menus with a blank
                // parent are not checked. Example: editing menu M named X under app A matches any
                // other menu under A named X.
                if (appId.equals(e.getParentId()) && !menuId.equals(e.getId()) && menuname.equals(e.getName().toString())) {
                    isRepeat = true;
                    break;
                }
            }
        } else {
            // 非第一级菜单校验当前分类的菜单界面是否重复。
            String formid = (String)this.getModel().getValue(FIELD_FORM_ID);

            for (AppMenuElement e : appMenus) {

                // A blank form id never counts as a duplicate.
                if (nodeId.equals(e.getParentId()) && !menuId.equals(e.getId()) && StringUtils.isNotBlank(formid)
                    && formid.equals(e.getFormId())) {
                    isRepeat = true;
                    break;
                }
            }
        }

        return isRepeat;
    }
}
