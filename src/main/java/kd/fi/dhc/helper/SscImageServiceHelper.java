/*
 * Opens the shared-service image viewer in a new main tab for one bill, passing the image number,
 * bill id and bill type as custom parameters.
 */
package kd.fi.dhc.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 共享影像：查看单据影像
 */
public class SscImageServiceHelper {
    /** 影像查看页面（共享服务的影像系统，不在本项目） */
    private static final String IMAGE_VIEWER = "task_imageviewer";

    /**
     * 新页签打开影像查看页面
     *
     * @param imageNumber 影像编码
     * @param billId      单据id
     * @param billType    单据标识
     * @param view        当前页面
     */
    public static void viewphoto(String imageNumber, String billId, String billType, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMAGE_VIEWER);
        parameter.setCustomParam("imageNumber", imageNumber);
        parameter.setCustomParam("billId", billId);
        parameter.setCustomParam("billType", billType);
        // MainNewTabPage shows the viewer as a new tab of the main page rather than a modal
        // dialog.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
