// Host stand-in internals: the one view of a form or list. Its controls are made from the form's
// metadata (forms.json in src/main/resources); it records what it shows: notifications and
// messages, forms opened, visibility, enable and must-input states, its page cache and the calls
// on client controls, operations invoked, client callbacks asked for and whether it was closed. A
// card shown inside another form has that form as its parent view.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public class FormView extends ListView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.container.", "kd.bos.ext.form.control."};

    private final FormShowParameter showParameter;
    private final Map<String, String> controlTypes;
    private IDataModel model;
    private TreeListModel treeModel;
    private final ControlFilters controlFilters = new ControlFilters();
    final Map<String, Control> controls = new LinkedHashMap<>();
    final List<Map<String, Object>> notifications = new ArrayList<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enable = new LinkedHashMap<>();
    final Map<String, String> pageCache = new LinkedHashMap<>();
    final List<String> updated = new ArrayList<>();
    final List<String> clientCalls = new ArrayList<>();
    private IFormView parentView;
    final List<Map<String, Object>> confirms = new ArrayList<>();
    final List<String> invoked = new ArrayList<>();
    Object returnedData;
    boolean closed;
    final List<String> clientCallBacks = new ArrayList<>();
    Consumer<String> operationRunner;
    private final String pageId = "page" + ++pages;
    private static int pages;

    public FormView(FormShowParameter showParameter, Map<String, String> controlTypes) {
        this.showParameter = showParameter;
        this.controlTypes = controlTypes;
    }

    void setModel(IDataModel model) {
        this.model = model;
    }

    void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public <T> T getService(Class<T> type) {
        IPageCache cache = new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
        // The client proxy only records "key.method" and drops the arguments, so nothing reaches a
        // client as it would on the platform.
        IClientViewProxy proxy = (key, method, args) -> clientCalls.add(key + "." + method);
        // Only the page cache and the client proxy are served here; any other service type gives
        // null.
        return type.cast(IPageCache.class.equals(type) ? cache : IClientViewProxy.class.equals(type) ? proxy : null);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    void setTreeModel(TreeListModel treeModel) {
        this.treeModel = treeModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        String type = controlTypes.get(key);
        if (type == null) {
            return new Control(key);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Control control = (Control) Class.forName(pkg + type).getConstructor(String.class).newInstance(key);
                if (control instanceof BillList) {
                    ((BillList) control).setEntityId(getBillFormId());
                }
                return control;
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        throw new IllegalStateException("unknown control type " + type + " of " + key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // Only message, detail and callback id are recorded; the options and confirm types are
        // ignored, and no box is shown or answered here. A run file's confirmCallBack event stands
        // in for the user's answer.
        Map<String, Object> confirm = new LinkedHashMap<>();
        confirm.put("type", "confirm");
        confirm.put("message", message);
        confirm.put("detail", detail);
        confirm.put("callBackId", listener == null ? null : listener.getCallBackId());
        confirms.add(confirm);
    }

    /** Recorded; the form's own operation runs through the form flow, a parent's does not. */
    @Override
    public void invokeOperation(String operateKey) {
        invoked.add(operateKey);
        if (operationRunner != null) {
            operationRunner.accept(operateKey);
        }
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        // Only sets a flag; the page stays open and no closed callback reaches a parent.
        closed = true;
    }

    private void notify(String type, String message) {
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("type", type);
        notification.put("message", message);
        notifications.add(notification);
    }

    @Override
    public String getBillFormId() {
        return showParameter.getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The org ids chosen in the filter container's main org filter. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        ControlFilter orgFilter = controlFilters.getFilters().get("org.id");
        if (orgFilter != null) {
            orgFilter.getValue().forEach(id -> orgIds.add(Values.toLong(id)));
        }
        return orgIds;
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The custom button names are ignored; the confirm is recorded as the five-argument form
        // records it.
        showConfirm(message, detail, options, types, listener);
    }

    /**
     * Does nothing in this stub, while the platform's updateView pushes the view's state to the
     * client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    /** This view or one of its parents, by page id. */
    @Override
    public IFormView getView(String pageId) {
        for (IFormView view = this; view != null; view = view.getParentView()) {
            if (view.getPageId().equals(pageId)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Does nothing here; no action is sent to the given view.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * The loading mask calls do nothing here.
     */
    @Override
    public void showLoading(LocaleString text, int timeout) {
    }

    @Override
    public void hideLoading(boolean hide) {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay in milliseconds is ignored: Forms fires each recorded callback right after the
        // current event ends.
        clientCallBacks.add(name);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + rowIndex, enable);
        }
    }
}
