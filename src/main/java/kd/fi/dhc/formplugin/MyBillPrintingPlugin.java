/*
 * Runs a batch print as a progress-bar form that drives a background job by polling. On open it
 * reads the bill ids from a JSON custom parameter and starts the bar. Each progress tick calls
 * onProgress: the first tick creates a task id, submits a MyBillPrintingProcess to a shared
 * two-thread pool and stores the id in the page cache. Later ticks read that task's state through
 * static MyBillPrintingProcess methods keyed by the id. URLs are checked first, then the list of
 * bills without templates, then interruption or progress. The cancel button asks for confirmation,
 * then stops the bar and closes the form.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.dhc.helper.BillPrintServiceHelper;
import kd.fi.dhc.runnable.MyBillPrintingProcess;

/**
 * <p>
 * 我的单据  --单据打印
 */
public class MyBillPrintingPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 异步线程
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("MyBillPrintPool", 2);

    /**
     * 打印单据主键ids
     */
    private List<Object> pkIds;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化入参
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // pkIds is read here, and read again from the same parameter when the task is submitted in
        // onProgress.
        this.iniFormParameter(parameter);
        // 开始
        this.start();
    }

    /**
     * 初始化参数
     */
    private void iniFormParameter(FormShowParameter parameter) {
        // 获取选择的单据ids
        this.pkIds = this.getPkIds(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Without this registration the started bar would never call onProgress, so no task would
        // be submitted.
        bar.addProgressListener(this);
        this.addClickListeners("btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("btncancel".equals(c.getKey())) {
            // The callback id CANCEL is matched in confirmCallBack below.
            this.getView().showConfirm(ResManager.loadKDString("请确认是否终止打印任务？", "MyBillPrintingPlugin_1", "fi-dhc-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("CANCEL"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only a Yes answer to this specific prompt stops polling and closes; No leaves the bar
        // running.
        if ("CANCEL".equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            this.getView().close();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        IFormView view = this.getView();
        // The parent view is fetched without plugins; every outcome reports there and then closes
        // this form.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        ProgressBar bar = view.getControl("progressbarap");
        try {
            String taskId = this.getTaskId();
            // An empty page-cache entry means this is the first tick, so the job has not been
            // submitted yet.
            if (StringUtils.isBlank(taskId)) {
                // 1. 启动异步任务
                taskId = DBServiceHelper.genStringId();
                FormShowParameter parameter = view.getFormShowParameter();
                this.iniFormParameter(parameter);
                // The job gets both views plus the task id; its results are read back only through
                // the static getters keyed by that id.
                MyBillPrintingProcess execute = new MyBillPrintingProcess(taskId, this.pkIds, parentView, view);
                threadPool.execute(execute);
                // The id is stored after submission, so the next tick takes the polling branch
                // instead of starting a second job.
                this.setTaskId(taskId);
            } else {
                List<String> noTpl = MyBillPrintingProcess.getNoTpl(taskId);
                Set<String> pdfurl = MyBillPrintingProcess.getPDFURL(taskId);
                // 异步存在结果返回
                if (!CollectionUtils.isEmpty(pdfurl)) {
                    e.setProgress(100);
                    bar.stop();
                    parentView.showSuccessNotification(ResManager.loadKDString("打印成功", "MyBillPrintSelectTemplatePlugin_3", "fi-dhc-formplugin"));
                    this.getView().sendFormAction(parentView);
                    for (String pdfURL : pdfurl) {
                        BillPrintServiceHelper.openForm(view, parentView, pdfURL);
                    }
                    // Clearing the stored URLs by setting null keeps a later lookup with the same
                    // id from reopening them.
                    MyBillPrintingProcess.setPDFURL(taskId, null);
                    view.close();
                } else if (!CollectionUtils.isEmpty(noTpl)) {
                    bar.stop();
                    // 显示提示信息
                    BillPrintServiceHelper.showPrintResult(noTpl, view, parentView);
                    // The missing-template list is cleared the same way once it has been shown.
                    MyBillPrintingProcess.setNoTpl(taskId, null);
                    view.close();
                } else {
                    // 等待异步返回结果，同时更新进度条
                    int progress = MyBillPrintingProcess.getProgress(taskId);
                    // Interruption is checked only while neither URLs nor missing-template entries
                    // exist; otherwise the reported progress, for example 40, is handed to the
                    // bar.
                    boolean interruption = MyBillPrintingProcess.isInterruption(taskId);
                    if (interruption) {
                        parentView.showTipNotification(ResManager.loadKDString("打印失败", "MyBillPrintingPlugin_0", "fi-dhc-formplugin"));
                        view.sendFormAction(parentView);
                        bar.stop();
                        view.close();
                    } else {
                        e.setProgress(progress);
                    }
                }

            }
        } catch (Exception ex) {
            // Any exception on any tick, including during submission, ends up here: the exception
            // message is passed as the detail of the parent's error dialog, then the bar stops and
            // the form closes.
            parentView.showErrMessage(String.format(ResManager.loadKDString("报错信息:下列单据打印模板不存在，是否跳转至打印设置页面？", "MyBillPrintingPlugin_3",
                    "fi-dhc-formplugin")), ex.getMessage());
            view.sendFormAction(parentView);
            bar.stop();
            view.close();
        }

    }

    /**
     * 获取父视图
     */
    private IFormView getParentView() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = null;
        try {
            // Falls back to the plugin-less lookup when getView throws, so a parent id that can be
            // resolved either way still yields a view.
            parentView = this.getView().getView(parentPageId);
        } catch (Exception ex) {
            parentView = this.getView().getViewNoPlugin(parentPageId);
        }
        return parentView;
    }

    private String getTaskId() {
        // The page cache keeps the id across server requests of this page, unlike local variables.
        return this.getPageCache().get("taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("taskid", taskId);
    }

    /**
     * 获取选择的单据ids
     */
    private List<Object> getPkIds(FormShowParameter parameter) {
        String pkIdsStr = (String) parameter.getCustomParam("pkIds");
        List<Object> pkids = new ArrayList<>();
        // A blank parameter yields an empty mutable list; otherwise the JSON array is deserialized
        // as a raw List, so element types are whatever the JSON parser produces.
        if (StringUtils.isNotBlank(pkIdsStr)) {
            pkids = SerializationUtils.fromJsonString(pkIdsStr, List.class);
        }
        return pkids;
    }

    private void start() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Starting the bar begins the onProgress callbacks that submit and then poll the job.
        bar.start();
    }
}
