/*
 * Base form plugin for accounting drafts. When data is created, it reads the billstatus custom
 * parameter and disables the entryentity grid for status B or C. Subclasses call markEditCell once
 * per row to shade cells recorded as edited. Edit records are matched by the form's entity name
 * (drafttype) and the row's id (draftid). Their rowcode values name the grid fields to color.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * <pre>
 * 核算底稿基类：标记已修改的单元格；底稿已提交或已审核时底稿分录不可编辑
 * </pre>
 */
public abstract class AbstractAccountingPlugin extends AbstractFormPlugin {

    private static final String EDIT_CELL_COLOR = "#DCFAE4";

    /**
     * 数据填充后：底稿已提交(B)或已审核(C)时锁定分录
     */
    public void afterCreateData(EventObject e) {
        // The opener passes billstatus as a custom parameter; when it is absent, the value is null
        // and the grid stays editable.
        Object billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
        if ("B".equals(billstatus) || "C".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    /**
     * 按本表单实体与该行底稿id查询修改记录，修改过的单元格标记底色
     */
    protected void markEditCell(IDataModel model, int rowIndex, String entryKey) {
        // Including the entity name keeps edit records of other draft forms that share the same id
        // out of the result.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id", rowIndex));
        // This runs one query per call, so marking every row of a grid issues one query per row.
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode",
                new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            // A set means a field edited several times is styled only once.
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = this.getView().getControl(entryKey);
            rowCodeSet.forEach(rowCode -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                cellStyle.setFieldKey(rowCode);
                cellStyle.setBackColor(EDIT_CELL_COLOR);
                // Each field gets its own setCellStyle call with a one-element list, all on the
                // same row.
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });
        }
    }
}
