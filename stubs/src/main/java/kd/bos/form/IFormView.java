// Stand-in for the Kingdee Cosmic platform class kd.bos.form.IFormView: the view of an opened form: controls, dialogs, child forms, operations.
package kd.bos.form;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void close();

    void returnDataToParent(Object data);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);
}
