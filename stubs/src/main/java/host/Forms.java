// Host stand-in internals: the form and list flow of host.Run. Opens the plug-in's form on a new or
// stored record (or its list), fires the lifecycle the platform fires, then the run file's events,
// and returns what the view recorded. Controls, operations, tree and list columns come from the
// form's metadata in forms.json (src/main/resources). The run file's "parent" (with its plug-in or
// none, and its own parent) is opened first; a form's "pageCache" seeds its page cache. Client callbacks that the plug-in asks for are fired
// after each event, as the client would once their delay ran out.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.NewEntry;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.portal.plugin.BizAppHomePlugin;

public final class Forms {

    private final AbstractFormPlugin plugin;
    private final Map<String, Object> metadata;
    private final FormView view;
    private final DataModel model;
    private final Map<String, Object> f7 = new LinkedHashMap<>();
    private final List<String> cancelled = new ArrayList<>();
    private final List<Object> imported = new ArrayList<>();
    private Boolean checkDataChange;
    private List<QFilter> listFilters = new ArrayList<>();
    private List<IListColumn> listColumns;
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<QFilter> conditions = new ArrayList<>();
    private DynamicObject initial;
    private List<Object> lifecycle;

    private Forms(AbstractFormPlugin plugin, Map<?, ?> form) {
        this.plugin = plugin;
        String formId = (String) form.get("entity");
        this.metadata = metadata(formId);
        FormShowParameter parameter = isList() ? new ListShowParameter() : new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId((String) form.get("app"));
        Map<?, ?> params = (Map<?, ?>) form.get("params");
        if (params != null) {
            params.forEach((key, value) -> parameter.setCustomParam(key.toString(), returnData(value)));
        }
        Object pk = form.get("id");
        if (pk != null) {
            parameter.setStatus(OperationStatus.EDIT);
            ((BillShowParameter) parameter).setPkId(Values.id(pk));
        }
        Map<String, String> controls = new LinkedHashMap<>();
        section("controls").forEach((k, v) -> controls.put(k.toString(), v.toString()));
        view = new FormView(parameter, controls);
        view.operationRunner = key -> operation(key);
        // A tab control opens on its first page (forms.json "tabs": the pages of each tab control).
        section("tabs").forEach((tab, pages) -> ((Tab) view.getControl(tab.toString())).setCurrentTab(String.valueOf(Values.toList(pages).get(0))));
        Map<?, ?> pageCache = (Map<?, ?>) form.get("pageCache");
        if (pageCache != null) {
            pageCache.forEach((key, value) -> view.pageCache.put(key.toString(), String.valueOf(value)));
        }
        DynamicObject data = pk != null ? Store.get(formId, pk)
                : form.get("data") != null ? Json.toObject(formId, (Map<?, ?>) form.get("data")) : new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        controls.forEach((key, type) -> {
            if ("EntryGrid".equals(type)) {
                data.getDynamicObjectCollection(key);
            }
        });
        model = new DataModel(data, Collections.singletonList(plugin));
        model.setDecimals(Values.toList(metadata.get("decimals")));
        model.setNumbers(Values.toList(metadata.get("numbers")));
        initial = Values.copy(data);
        view.setModel(model);
        plugin.setView(view);
        Map<?, ?> parent = (Map<?, ?>) form.get("parent");
        if (parent != null) {
            try {
                // A parent without a plug-in of its own is a form that no plug-in extends.
                AbstractFormPlugin parentPlugin = parent.get("plugin") == null ? new AbstractFormPlugin() { }
                        : (AbstractFormPlugin) Class.forName((String) parent.get("plugin")).newInstance();
                Forms parentForm = new Forms(parentPlugin, parent);
                parentForm.open(parent);
                view.setParentView(parentForm.view);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** A list plug-in opens a list, unless the form's metadata says it is a form ("list": false). */
    private boolean isList() {
        return plugin instanceof AbstractListPlugin && !Boolean.FALSE.equals(metadata.get("list"));
    }

    /** The form's metadata in forms.json (none for a form that isn't there). */
    public static Map<String, Object> metadata(String formId) {
        try (InputStream in = Forms.class.getResourceAsStream("/forms.json")) {
            JSONObject all = in == null ? new JSONObject()
                    : JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next(), Feature.OrderedField);
            return all.containsKey(formId) ? all.getJSONObject(formId) : new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<?, ?> section(String name) {
        Object section = metadata.get(name);
        return section == null ? Collections.emptyMap() : (Map<?, ?>) section;
    }

    public static Map<String, Object> run(AbstractFormPlugin plugin, Map<?, ?> form, List<Object> events) {
        Forms forms = new Forms(plugin, form);
        forms.open(form);
        forms.clientCallBacks();
        for (Object event : events) {
            if (event != null) {
                forms.fire((Map<?, ?>) event);
                forms.clientCallBacks();
            }
        }
        return forms.record();
    }

    /** A lifecycle event fires unless the run file lists the ones that fire ("lifecycle") without it. */
    private boolean fires(String name) {
        return lifecycle == null || lifecycle.contains(name);
    }

    private void open(Map<?, ?> form) {
        EventObject event = new EventObject(view);
        lifecycle = form.containsKey("lifecycle") ? Values.toList(form.get("lifecycle")) : null;
        plugin.preOpenForm(new PreOpenFormEventArgs(view.getFormShowParameter()));
        if (isList()) {
            Map<?, ?> filters = (Map<?, ?>) form.get("filters");
            if (filters != null) {
                filters.forEach((field, values) -> view.getControlFilters().getFilters().put(field.toString(), new ControlFilter(Values.toList(values))));
            }
            // The filter container's conditions, [property, compare, value] each.
            Values.toList(form.get("conditions")).stream().filter(c -> c != null).forEach(c -> conditions.add(new QFilter(
                    (String) Values.toList(c).get(0), (String) Values.toList(c).get(1), Json.toValue("", Values.toList(c).get(2)))));
            if (metadata.get("tree") != null) {
                view.setTreeModel(new TreeListModel((String) metadata.get("tree"), new TreeNode("root", "")));
            }
        }
        plugin.initialize();
        plugin.registerListener(event);
        if (isList()) {
            openList(event);
            return;
        }
        createData(false);
    }

    /** The form's data made and bound; on refresh made again (a stored record read again). */
    private void createData(boolean refresh) {
        EventObject event = new EventObject(view);
        boolean stored = view.getFormShowParameter().getStatus() != OperationStatus.ADDNEW;
        if (refresh) {
            DynamicObject again = stored ? Store.get(view.getBillFormId(), model.getDataEntity().getPkValue()) : Values.copy(initial);
            model.getDataEntity().getDataStorage().clear();
            model.getDataEntity().getDataStorage().putAll(again.getDataStorage());
            section("controls").forEach((key, type) -> {
                if ("EntryGrid".equals(type)) {
                    model.getDataEntity().getDynamicObjectCollection(key.toString());
                }
            });
        }
        if (!stored) {
            if (fires("afterCreateNewData")) {
                plugin.afterCreateNewData(event);
            }
        } else if (fires("afterLoadData")) {
            plugin.afterLoadData(event);
        }
        plugin.beforeBindData(event);
        if (fires("afterBindData")) {
            plugin.afterBindData(event);
        }
        model.setDataChanged(false);
    }

    /** Fires the client callbacks asked for, in order, until none is left (at most 100). */
    private void clientCallBacks() {
        // Callbacks fire at once, without the delay the plug-in asked for. The cap of 100 per
        // round stops a callback that keeps asking for itself from looping forever.
        for (int i = 0; i < 100 && !view.clientCallBacks.isEmpty(); i++) {
            String name = view.clientCallBacks.remove(0);
            clientCallBacks.add(name);
            plugin.clientCallBack(new ClientCallBackEvent(name));
        }
    }

    private void openList(EventObject event) {
        AbstractListPlugin list = (AbstractListPlugin) plugin;
        if (plugin instanceof AbstractTreeListPlugin) {
            ((AbstractTreeListPlugin) plugin).initTreeToolbar(event);
            ((AbstractTreeListPlugin) plugin).refreshNode(new RefreshNodeEvent(view, view.getTreeModel().getRoot().getId()));
        }
        for (Object field : Values.toList(metadata.get("filters"))) {
            if (field != null) {
                filterColumns.add(new CommonFilterColumn(field.toString()));
            }
        }
        list.filterContainerInit(new FilterContainerInitArgs(filterColumns));
        plugin.beforeBindData(event);
        setFilter();
        createListColumns();
        plugin.afterBindData(event);
    }

    private void createListColumns() {
        listColumns = new ArrayList<>();
        for (Object key : Values.toList(metadata.get("columns"))) {
            if (key != null) {
                ListColumn column = new ListColumn();
                column.setListFieldKey(key.toString());
                listColumns.add(column);
            }
        }
        ((AbstractListPlugin) plugin).beforeCreateListColumns(new BeforeCreateListColumnsArgs(listColumns));
    }

    private void setFilter() {
        SetFilterEvent event = new SetFilterEvent();
        event.getQFilters().addAll(conditions);
        view.getControlFilters().getFilters().forEach((field, filter) -> event.getQFilters().add(new QFilter(field, "in", filter.getValue())));
        ((AbstractListPlugin) plugin).setFilter(event);
        listFilters = new ArrayList<>(event.getQFilters());
        BillList billList = view.getControl("billlistap");
        if (billList.getQueryFilterParameter().getFilter() != null) {
            listFilters.add(billList.getQueryFilterParameter().getFilter());
        }
        TreeListModel tree = view.getTreeModel();
        if (tree != null && !tree.getRoot().getId().equals(tree.getCurrentNodeId())) {
            // The platform's tree list shows the rules of the clicked group and of the groups below it.
            List<String> groups = new ArrayList<>();
            nodeIds(tree.getRoot().getTreeNode(String.valueOf(tree.getCurrentNodeId())), groups);
            listFilters.add(new QFilter((String) metadata.get("treeField"), "in", groups));
        }
    }

    private static void nodeIds(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        node.getChildren().forEach(child -> nodeIds(child, ids));
    }

    private void fire(Map<?, ?> event) {
        if (event.containsKey("propertyChanged")) {
            String field = (String) event.get("propertyChanged");
            Object value = Json.toValue(field, event.get("value"));
            if (event.get("row") == null) {
                model.setValue(field, value);
            } else {
                model.setValue(field, value, (int) Values.toLong(event.get("row")));
            }
        } else if (event.containsKey("itemClick")) {
            String itemKey = (String) event.get("itemClick");
            BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey);
            plugin.beforeItemClick(before);
            if (before.isCancel()) {
                cancelled.add(itemKey);
                return;
            }
            for (Control control : new ArrayList<>(view.controls.values())) {
                if (control instanceof Toolbar) {
                    ((Toolbar) control).getItemClickListeners().forEach(l -> l.itemClick(new ItemClickEvent(control, itemKey)));
                }
            }
        } else if (event.containsKey("confirmCallBack")) {
            plugin.confirmCallBack(new MessageBoxClosedEvent((String) event.get("confirmCallBack"), MessageBoxResult.valueOf((String) event.get("result"))));
        } else if (event.containsKey("beforeClosed")) {
            BeforeClosedEvent closing = new BeforeClosedEvent();
            plugin.beforeClosed(closing);
            checkDataChange = closing.isCheckDataChange();
        } else if (event.containsKey("importData")) {
            Map<String, Object> sourceData = new LinkedHashMap<>();
            ((Map<?, ?>) event.get("importData")).forEach((key, value) -> sourceData.put(key.toString(), value));
            plugin.beforeImportData(new BeforeImportDataEventArgs(sourceData));
            imported.add(sourceData);
        } else if (event.containsKey("click")) {
            Control control = view.getControl((String) event.get("click"));
            // A click calls the control's click listeners directly, with no client round trip.
            control.getClickListeners().forEach(l -> l.click(new EventObject(control)));
        } else if (event.containsKey("operation")) {
            operation((String) event.get("operation"));
        } else if (event.containsKey("closedCallBack")) {
            plugin.closedCallBack(new ClosedCallBackEvent((String) event.get("closedCallBack"), returnData(event.get("returnData"))));
        } else if (event.containsKey("beforeF7Select")) {
            beforeF7Select((String) event.get("beforeF7Select"), (int) Values.toLong(event.get("row")));
        } else if (event.containsKey("setFilter")) {
            setFilter();
        } else if (event.containsKey("selectRows")) {
            selectRows((String) event.get("entry"), Values.toList(event.get("selectRows")));
        } else if (event.containsKey("treeNodeClick")) {
            String nodeId = String.valueOf(event.get("treeNodeClick"));
            view.getTreeModel().setCurrentNodeId(nodeId);
            for (Control control : new ArrayList<>(view.controls.values())) {
                if (control instanceof TreeView) {
                    ((TreeView) control).getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(new TreeNodeEvent(control, nodeId)));
                }
            }
            setFilter();
            createListColumns();
        } else if (event.containsKey("customEvent")) {
            plugin.customEvent(new CustomEventArgs(view, (String) event.get("customEvent"), (String) event.get("eventName"),
                    event.get("eventArgs") == null ? null : JSON.toJSONString(event.get("eventArgs"))));
        } else if (event.containsKey("tabSelected")) {
            ((Tab) view.getControl((String) event.get("tab"))).selectTab((String) event.get("tabSelected"));
        } else if (event.containsKey("clientCallBack")) {
            view.clientCallBacks.add((String) event.get("clientCallBack"));
        } else if (event.containsKey("treeMenuClick")) {
            ((BizAppHomePlugin) plugin).treeMenuClick(new TreeNodeEvent(view, event.get("treeMenuClick")));
        } else if (event.containsKey("billListHyperLinkClick")) {
            BillList list = view.getControl("billlistap");
            list.selectRows(Collections.singletonList(Values.id(event.get("billListHyperLinkClick"))));
            ((AbstractListPlugin) plugin).billListHyperLinkClick(new HyperLinkClickArgs(list, (String) event.get("field")));
        } else if (event.containsKey("hyperLinkClick")) {
            EntryGrid grid = view.getControl((String) event.get("entry"));
            HyperLinkClickEvent click = new HyperLinkClickEvent(grid, (String) event.get("hyperLinkClick"), (int) Values.toLong(event.get("row")));
            new ArrayList<>(grid.getHyperClickListeners()).forEach(l -> l.hyperLinkClick(click));
        } else if (event.containsKey("confirmCallBack")) {
            plugin.confirmCallBack(new MessageBoxClosedEvent((String) event.get("confirmCallBack"), MessageBoxResult.valueOf((String) event.get("result"))));
        } else if (event.containsKey("search")) {
            Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
            ((Map<?, ?>) event.get("search")).forEach((block, rows) -> values.put(block.toString(), searchRows(rows)));
            ((AbstractListPlugin) plugin).filterContainerSearchClick(new FilterContainerSearchClickArgs(values));
        } else {
            throw new IllegalArgumentException("unknown event " + event);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, List<Object>>> searchRows(Object rows) {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        Values.toList(rows).forEach(row -> list.add((Map<String, List<Object>>) row));
        return list;
    }

    /**
     * A closed list's selection ({"selectedRows": [ids]}) or any other returned value; in a returned
     * map, {"array": [...]} is a Java array and numbers are Long.
     */
    private static Object returnData(Object json) {
        if (json instanceof Map && ((Map<?, ?>) json).containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            Values.toList(((Map<?, ?>) json).get("selectedRows")).forEach(pk -> rows.add(new ListSelectedRow(Values.id(pk))));
            return rows;
        }
        if (json instanceof Map && ((Map<?, ?>) json).containsKey("array")) {
            return Values.toList(((Map<?, ?>) json).get("array")).stream().map(Forms::returnData).toArray();
        }
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put(key.toString(), returnData(value)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(value -> list.add(returnData(value)));
            return list;
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    private void selectRows(String entry, List<Object> rows) {
        if (entry == null) {
            List<Object> keys = new ArrayList<>();
            rows.forEach(pk -> keys.add(Values.id(pk)));
            ((BillList) view.getControl("billlistap")).selectRows(keys);
            return;
        }
        int[] indexes = rows.stream().mapToInt(row -> (int) Values.toLong(row)).toArray();
        ((EntryGrid) view.getControl(entry)).selectRows(indexes);
        if (indexes.length > 0) {
            model.setEntryCurrentRowIndex(entry, indexes[0]);
        }
    }

    /**
     * An operation of the form: its type comes from the metadata (save, newentry or donothing);
     * refresh makes the form's data again.
     */
    private void operation(String key) {
        Map<?, ?> operation = (Map<?, ?>) section("operations").get(key);
        // An operation not in the metadata runs as donothing, except the keys save and refresh,
        // which run as their own type.
        String type = operation != null ? (String) operation.get("type") : "save".equals(key) || "refresh".equals(key) ? key : "donothing";
        FormOperate source = "save".equals(type) ? new Save(key) : "newentry".equals(type) ? new NewEntry(key) : "refresh".equals(type) ? new Refresh(key) : new Donothing(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        if (isList()) {
            before.setListSelectedData(view.getSelectedRows());
        }
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            cancelled.add(key);
            return;
        }
        OperationResult result = new OperationResult();
        if ("refresh".equals(type)) {
            createData(true);
        } else if ("save".equals(type)) {
            // Save here only writes the record to the in-memory store and reports its pk as a
            // success; no validators or operation plug-ins run as they do on the platform.
            Store.save(model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        } else if ("newentry".equals(type)) {
            String entry = (String) operation.get("entry");
            selectRows(entry, Collections.singletonList(model.createNewEntryRow(entry)));
        } else if ("deleteentry".equals(type)) {
            String entry = (String) operation.get("entry");
            int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.getEntryEntity(entry).remove(rows[i]);
            }
            plugin.afterDeleteEntry(new AfterDeleteEntryEventArgs(() -> entry));
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(source, result));
    }

    private void beforeF7Select(String field, int row) {
        if (plugin instanceof AbstractListPlugin) {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(field);
            ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
            f7.put(field, Json.toJson(strings(event.getCustomQFilters())));
            return;
        }
        // No F7 list opens here: the listeners get a blank list parameter, and what they set on it
        // is recorded instead of shown.
        ListShowParameter list = ShowFormHelper.createShowListForm(null, true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(() -> field, row, list);
        ((BasedataEdit) view.getControl(field)).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        f7.put(field, event.isCancel() ? "cancelled" : showParameter(list));
    }

    private static List<String> strings(List<QFilter> filters) {
        List<String> texts = new ArrayList<>();
        filters.forEach(filter -> texts.add(filter.toString()));
        return texts;
    }

    private static Map<String, Object> showParameter(FormShowParameter parameter) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("formId", parameter.getFormId());
        json.put("status", String.valueOf(parameter.getStatus()));
        json.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        json.put("customParams", Json.toJson(parameter.getCustomParams()));
        if (parameter.getOpenStyle().getTargetKey() != null) {
            json.put("targetKey", parameter.getOpenStyle().getTargetKey());
        }
        if (parameter instanceof BillShowParameter) {
            json.put("pkId", ((BillShowParameter) parameter).getPkId());
        }
        if (parameter.getCloseCallBack() != null) {
            json.put("closeCallBack", parameter.getCloseCallBack().getActionId());
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            json.put("filter", list.getListFilterParameter().getFilter() == null ? null : list.getListFilterParameter().getFilter().toString());
            json.put("qFilters", strings(list.getListFilterParameter().getQFilters()));
            json.put("useOrgId", list.getUseOrgId());
        }
        return json;
    }

    private Map<String, Object> record() {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("notifications", view.notifications);
        List<Object> forms = new ArrayList<>();
        view.shownForms.forEach(parameter -> forms.add(showParameter(parameter)));
        shown.put("forms", forms);
        shown.put("visible", view.visible);
        shown.put("enable", view.enable);
        Map<String, Object> controls = new LinkedHashMap<>();
        view.controls.forEach((key, control) -> {
            Map<String, Object> state = new LinkedHashMap<>();
            if (control instanceof FieldEdit && ((FieldEdit) control).getMustInput() != null) {
                state.put("mustInput", ((FieldEdit) control).getMustInput());
            }
            if (control instanceof FieldEdit && ((FieldEdit) control).getVisible() != null) {
                state.put("visible", ((FieldEdit) control).getVisible());
            }
            if (control instanceof DateEdit && ((DateEdit) control).getMinDate() != null) {
                state.put("minDate", Values.toStr(((DateEdit) control).getMinDate()));
            }
            if (control instanceof BillList && ((BillList) control).getRefreshed() > 0) {
                state.put("refreshed", ((BillList) control).getRefreshed());
            }
            if (control instanceof Label) {
                state.put("text", ((Label) control).getText());
            }
            if (control instanceof ComboEdit && ((ComboEdit) control).getComboItems() != null) {
                List<String> items = new ArrayList<>();
                ((ComboEdit) control).getComboItems().forEach(item -> items.add(item.getValue()));
                state.put("comboItems", items);
            }
            if (!state.isEmpty()) {
                controls.put(key, state);
            }
        });
        view.controls.forEach((key, control) -> {
            Map<String, Object> state = new LinkedHashMap<>();
            if (control instanceof EntryGrid) {
                EntryGrid grid = (EntryGrid) control;
                putNotEmpty(state, "cellStyles", grid.getCellStyles());
                putNotEmpty(state, "columnProperties", grid.getColumnProperties());
                List<String> noLinks = new ArrayList<>();
                Map<String, Object> shownValues = new LinkedHashMap<>();
                packageData(grid, noLinks, shownValues);
                putNotEmpty(state, "noLinks", noLinks);
                putNotEmpty(state, "formatted", shownValues);
            }
            if (control instanceof Label) {
                state.put("text", ((Label) control).getText());
            }
            if (control instanceof TreeView && !((TreeView) control).getNodes().isEmpty()) {
                state.put("nodes", ((TreeView) control).getNodes());
                state.put("focused", ((TreeView) control).getFocused());
            }
            if (control instanceof SplitContainer) {
                putNotEmpty(state, "hidden", ((SplitContainer) control).getHidden());
            }
            if (control instanceof Tab) {
                state.put("currentTab", ((Tab) control).getCurrentTab());
            }
            if (control instanceof CustomControl) {
                state.put("data", Json.toJson(((CustomControl) control).getData()));
            }
            if (!state.isEmpty()) {
                controls.put(key, state);
            }
        });
        shown.put("controls", controls);
        shown.put("f7", f7);
        shown.put("cancelled", cancelled);
        shown.put("status", String.valueOf(view.getFormShowParameter().getStatus()));
        shown.put("pageCache", view.pageCache);
        shown.put("clientCalls", view.clientCalls);
        shown.put("updated", view.updated);
        shown.put("caption", view.getFormShowParameter().getCaption());
        shown.put("confirms", view.confirms);
        shown.put("invoked", view.invoked);
        shown.put("returnedData", Json.toJson(view.returnedData));
        shown.put("closed", view.closed);
        shown.put("checkDataChange", checkDataChange);
        shown.put("imported", Json.toJson(imported));
        shown.put("clientCallBacks", clientCallBacks);
        shown.put("parent", parentRecord((FormView) view.getParentView()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("view", shown);
        out.put("params", Json.toJson(view.getFormShowParameter().getCustomParams()));
        out.put("model", Json.toJson(model.getDataEntity()));
        if (isList()) {
            out.put("list", list());
        }
        return out;
    }

    private static void putNotEmpty(Map<String, Object> state, String key, Object value) {
        if (!(value instanceof Map ? ((Map<?, ?>) value).isEmpty() : ((List<?>) value).isEmpty())) {
            state.put(key, value);
        }
    }

    /**
     * Asks a grid's packageData listeners of each cell: the links they drop ("row.field") and the
     * texts they show ("row.field": text).
     */
    private void packageData(EntryGrid grid, List<String> noLinks, Map<String, Object> shownValues) {
        if (grid.getPackageDataListeners().isEmpty()) {
            return;
        }
        List<DynamicObject> rows = model.getEntryEntity(grid.getKey());
        for (int row = 0; row < rows.size(); row++) {
            for (String field : new ArrayList<>(rows.get(row).getDataStorage().keySet())) {
                PackageDataEvent event = new PackageDataEvent(rows.get(row), new FieldEdit(field), null);
                grid.getPackageDataListeners().forEach(l -> l.packageData(event));
                if (event.getNoLinkKey() != null) {
                    for (String key : event.getNoLinkKey()) {
                        noLinks.add(row + "." + key);
                    }
                }
                if (event.getFormatValue() != null) {
                    shownValues.put(row + ":" + field, event.getFormatValue());
                }
            }
        }
    }

    private static Map<String, Object> parentRecord(FormView parent) {
        if (parent == null) {
            return null;
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", parent.getFormShowParameter().getFormId());
        shown.put("invoked", parent.invoked);
        shown.put("closed", parent.closed);
        shown.put("pageCache", parent.pageCache);
        shown.put("parent", parentRecord((FormView) parent.getParentView()));
        return shown;
    }


    /** The list's rows as the data provider gives them, each column's value after packageData. */
    private List<Object> cells() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(view.getBillFormId(), listFilters);
        List<Object> rows = new ArrayList<>();
        // All rows are read as one page from row 0, unlike the platform's list, which loads page
        // by page.
        for (DynamicObject row : provider.getData(0, Integer.MAX_VALUE)) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn column : listColumns) {
                String key = column.getListFieldKey();
                PackageDataEvent event = new PackageDataEvent(row, new AbstractColumnDesc(key), row.get(key));
                ((AbstractListPlugin) plugin).packageData(event);
                cells.put(key, Json.toJson(event.getFormatValue()));
            }
            rows.add(cells);
        }
        return rows;
    }

    private Map<String, Object> list() {
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("filters", strings(listFilters));
        List<Object> rows = new ArrayList<>();
        List<DynamicObject> found = Store.find(view.getBillFormId(), listFilters.toArray(new QFilter[0]));
        String orderBy = ((BillList) view.getControl("billlistap")).getQueryFilterParameter().getOrderBy();
        Query.sort(found, orderBy);
        found.forEach(row -> rows.add(row.getPkValue()));
        List<String> columns = new ArrayList<>();
        listColumns.forEach(column -> columns.add(column.getListFieldKey()));
        list.put("rows", rows);
        list.put("orderBy", orderBy);
        list.put("columns", columns);
        list.put("cells", cells());
        Map<String, Object> defaults = new LinkedHashMap<>();
        filterColumns.stream().filter(c -> c.getDefaultValues() != null).forEach(c -> defaults.put(c.getFieldName(), Json.toJson(c.getDefaultValues())));
        list.put("filterDefaults", defaults);
        Map<String, Object> combos = new LinkedHashMap<>();
        filterColumns.stream().filter(c -> c instanceof CommonFilterColumn && ((CommonFilterColumn) c).getComboItems() != null).forEach(c -> {
            List<String> items = new ArrayList<>();
            ((CommonFilterColumn) c).getComboItems().forEach(item -> items.add(item.getValue() + " " + item.getCaption()));
            combos.put(c.getFieldName(), items);
        });
        list.put("filterComboItems", combos);
        TreeListModel tree = view.getTreeModel();
        if (tree != null) {
            Map<String, Object> treeJson = new LinkedHashMap<>();
            treeJson.put("root", tree.getRoot().getText());
            List<String> nodes = new ArrayList<>();
            tree.getRoot().getChildren().forEach(node -> nodes.add(node.getId()));
            treeJson.put("nodes", nodes);
            treeJson.put("filters", strings(tree.getTreeFilter()));
            treeJson.put("queryParas", tree.getQueryParas());
            list.put("tree", treeJson);
        }
        return list;
    }
}
