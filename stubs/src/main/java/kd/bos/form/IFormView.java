// Stand-in of the platform type kd.bos.form.IFormView, written from this module's calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, String detail, MessageBoxOptions options, Object confirmType,
        ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showErrorNotification(String text);

    void showTipNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);
}
