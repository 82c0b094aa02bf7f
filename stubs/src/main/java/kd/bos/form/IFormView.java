// Stand-in for the host platform's IFormView: a form as the user sees it.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void invokeOperation(String operateKey);

    void updateView(String key);

    void updateView();

    void returnDataToParent(Object data);

    void close();

    IFormView getParentView();

    /** A service of the view: its IPageCache or IClientViewProxy. */
    <T> T getService(Class<T> type);

    void setStatus(OperationStatus status);

    String getPageId();

    IPageCache getPageCache();

    IFormView getView(String pageId);

    void sendFormAction(IFormView view);

    void showLoading(LocaleString text, int timeout);

    void hideLoading(boolean hide);

    void addClientCallBack(String name, int milliseconds);

    void setEnable(Boolean enable, int rowIndex, String... keys);
}
