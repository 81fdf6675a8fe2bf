/*
 * When a form creates new data, this reads a standard config flag and, if it is "true", removes
 * menu entries that open form ar_invoice from two apps and deletes ar_invoice records from two
 * entities. The first app is found by the number loaded from metadata id "dhc", and the second is
 * the app whose number is dhc. A local cache key gates the whole routine, so once it holds "true"
 * later calls return at once. The key is written after the try block even when a step fails, but
 * it is never written when the flag is missing or not "true", so the config is queried again next
 * time.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.AppWriter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.hdc.cache.DhcLocalCache;

/**
 * 当配置 isHiddenArInvoice 为 true 时，从扩展应用和主应用菜单中移除开票单，
 * 并删除开票单的接入单据和报账分类数据；执行后在本地缓存中标记，不再重复执行。
 */
public class AppHomeInvisiblePlugin extends AbstractFormPlugin {

    private Log logger = LogFactory.getLog(AppHomeInvisiblePlugin.class);



    @Override

    public void createNewData(BizDataEventArgs e) {
        // Only the exact string "true" counts as done; a missing key falls through to the config
        // check.
        Object ifStart = DhcLocalCache.get("cache_invisible_ar_invoice");
        if (null != ifStart && StringUtils.equals( (String) ifStart, "true")) {
            //已执行,则本次不再继续
            return;
        }
        // Null when no config row exists, which skips all work and leaves the cache unmarked.
        DynamicObject isHidden = QueryServiceHelper.queryOne("ap_stdconfig", "key,value", new QFilter[]{new QFilter("key", "=", "isHiddenArInvoice")});
        if (null != isHidden && StringUtils.equals(isHidden.getString("value"), "true")) {
            try {

                //1、根据app获取扩展应用id、主应用ID

                String algoKey = this.getClass().getName();

                // This number is used to find the app's fid below, which may point to a different
                // row from the fixed dhc query.
                String appNumber =  AppMetaServiceHelper.loadAppMetadataById("dhc",true).getAppElement().getNumber();//app

                String sqlExtApp = "select fid from t_meta_bizapp where fnumber = ?";

                String extAppId = null;

                try (DataSet results = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sqlExtApp, new Object[]{appNumber})){

                    // If several rows match, the last fid wins; if none match, the id stays null
                    // and that app is skipped.
                    for (final Row rs : results) {

                        extAppId = rs.getString("fid");

                    }

                }

                String sqlMainApp= "select fid from t_meta_bizapp where fnumber = 'dhc'";

                String mainAppId = null;

                try (DataSet results = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sqlMainApp)){

                    for (final Row rs : results) {

                        mainAppId = rs.getString("fid");

                    }

                }

                if (null != extAppId) {
                    //3、移除扩展应用，
                    AppMetadata application = AppReader.loadMeta(extAppId, false);

                    List<AppMenuElement> appMenus = application.getAppMenus();

                    // Matches are collected first and removed after the loop, because removing
                    // inside a for-each over the same list would throw
                    // ConcurrentModificationException.
                    List<AppMenuElement> removeElement = new ArrayList<>(2);

                    for (AppMenuElement appMenu : appMenus) {

                        if (StringUtils.isNotBlank(appMenu.getFormNumber()) && StringUtils.equals(appMenu.getFormNumber(),"ar_invoice")) {

                            removeElement.add(appMenu);

                        }

                    }

                    application.getAppMenus().removeAll(removeElement);
                    AppWriter appWrite = new AppWriter();
                    // Saving persists the trimmed menu list; an app with no ar_invoice entry is
                    // still saved unchanged.
                    appWrite.save(application);
                    logger.info("【删除】扩展应用-开票单成功！");

                }

                // Skipped when both ids are equal, since that app was already trimmed above.
                if (null != mainAppId && !StringUtils.equals(mainAppId,extAppId)) {
                    //3、移除主应用，
                    AppMetadata application = AppReader.loadMeta(mainAppId, false);

                    List<AppMenuElement> appMenus = application.getAppMenus();

                    List<AppMenuElement> removeElement = new ArrayList<>(2);

                    for (AppMenuElement appMenu : appMenus) {

                        if (StringUtils.isNotBlank(appMenu.getFormNumber()) && StringUtils.equals(appMenu.getFormNumber(),"ar_invoice")) {

                            removeElement.add(appMenu);

                        }

                    }

                    application.getAppMenus().removeAll(removeElement);
                    AppWriter appWrite = new AppWriter();
                    appWrite.save(application);
                    logger.info("【删除】原应用-开票单成功！");

                }

                //5、删除再接入清单单据

               DeleteServiceHelper.delete("dhc_billaccessed", new QFilter[]{new QFilter("number", "=","ar_invoice" )});
               // The delete above removes every accessed-bill record whose number is ar_invoice.
               logger.info("【删除】开票单-接入单据成功！");

               //6、删除报账分类中开票单数据

                DeleteServiceHelper.delete("dhc_billclassification", new QFilter[]{new QFilter("entryentity.billnew.number", "=","ar_invoice" )});
                // The delete above matches classifications through any entry row whose new bill
                // number is ar_invoice.
                logger.info("【删除】开票单-报账分类成功！");

            } catch (Exception ex) {

                // An exception stops the remaining steps, and earlier saves and deletes stay in
                // place.
                logger.error("新客户隐藏开票单数据出错！" + ex.getMessage(), ex);

            }
            // This is reached even after a logged failure, so failed steps are not retried while
            // the cache entry lasts.
            DhcLocalCache.put("cache_invisible_ar_invoice","true");//标记已执行本操作

        }

    }



}
