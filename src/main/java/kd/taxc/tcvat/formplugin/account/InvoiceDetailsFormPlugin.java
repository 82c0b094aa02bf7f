/*
 * Shows the invoice records behind one income ledger line in a pop-up edit form. queryRightList
 * loads every tcvat_income_invoice record carrying the given taxaccountserialno, copies it into
 * the grid and turns each tax rate into percent text. addCustomParams tells the parent form which
 * entity and rule entry it works on.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票取数
 */
public class InvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin implements EntryGridBindDataListener {

    /**
     * "#%" multiplies by 100 and rounds to a whole number with HALF_EVEN. For example 0.13 gives
     * "13%" and 0.065 gives "6%". The instance is shared, so it is used only through formatPercent.
     */
    private static DecimalFormat format = new DecimalFormat("#%");

    /**
     * The same entity is queried for the grid rows and also passed to the parent as entityType.
     */
    private static final String entityName = "tcvat_income_invoice";

    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        // The rows are filtered only by the serial number from the caller's parameters, not by
        // organisation or period.
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "taxperiod,invoiceamount,table,taxrate,taxamount,filtercondition,conditionjson,differenceinvoice",
                new QFilter[]{qFilter});
        // When no rows match, the grid is left untouched and is not refreshed.
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            // 根据明细id批量创建分录行
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            //模型赋值
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("invoiceamount", dynamicObject.get("invoiceamount"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                // The rate is stored as a decimal and shown as whole-percent text through the
                // shared formatter.
                model.setValue("taxrate", formatPercent(dynamicObject.getBigDecimal("taxrate")), rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                model.setValue("differenceinvoice", dynamicObject.get("differenceinvoice"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
     }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        // The parent's parameters are added first, so entityType and ruleEntry set here replace
        // any values with the same keys.
        super.addCustomParams(customParams);
        customParams.put("entityType", entityName);
        customParams.put("ruleEntry", "tcvat_rule_income");
    }

    /**
     * 百分比格式化
     * @param taxrate
     * @return
     */
    private static synchronized String formatPercent(BigDecimal taxrate){
        // DecimalFormat keeps internal state while it formats, so the method is synchronized to
        // let one instance serve every caller.
        return format.format(taxrate);
    }
}
