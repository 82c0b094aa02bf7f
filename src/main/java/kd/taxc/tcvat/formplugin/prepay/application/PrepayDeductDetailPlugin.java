/*
 * Backs a picker of invoices that can be deducted in a prepayment application. On new data it
 * loads the invoices for the special, ordinary and electric id lists passed by the parent form. It
 * then appends the history ids that the first query did not return, and fills one entry row per
 * invoice. In those rows the deducted and remaining amounts are adjusted by the parent's
 * current-deduct map. On btnok the selected rows are split into three id lists by invoice type
 * number, handed back to the parent form, and the form closes.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

public class PrepayDeductDetailPlugin extends AbstractFormPlugin {

    private PrepayApplicationService prepayApplicationService = new PrepayApplicationService();
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();
        // The parent form must pass these four id lists as custom params; the unchecked casts
        // assume each holds Long ids.
        List<Long> historyIdList=(List<Long>) customParams.get("historyIdList");
        List<Long> specialIdList=(List<Long>) customParams.get("specialIdList");
        List<Long> ordinaryIdList=(List<Long>) customParams.get("ordinaryIdList");
        List<Long> electricIdList=(List<Long>) customParams.get("electricIdList");
        // Fresh invoice rows come first; previously checked invoices are appended after them.
        DynamicObjectCollection invoiceCollection = PrepayApplicationService.queryDeductEntryData(specialIdList,ordinaryIdList,electricIdList);
        List<Long> freshIds = invoiceCollection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // History ids already returned by the fresh query are dropped so that no invoice gets two
        // rows.
        List<Long> historyIds = historyIdList.stream().filter(o -> !freshIds.contains(o)).collect(Collectors.toList());
        DynamicObjectCollection historyCollection = PrepayApplicationService.queryInvoiceData(historyIds,historyIds,historyIds);
        //合并历史勾选的发票
        invoiceCollection.addAll(historyCollection);
        setDeductEntry(invoiceCollection,customParams);
    }

    /**
     * Rows are written between beginInit and endInit, then the entry view and model cache are
     * refreshed so the client shows the new grid contents.
     */
    private void setDeductEntry(DynamicObjectCollection invoiceCollection,Map<String, Object> customParams) {
        IDataModel model = getModel();
        model.beginInit();
        // nowData maps an invoice id, as a string, to the amount the current application deducts
        // from it; it may be absent.
        Map<String,String> nowData=(Map<String,String>)customParams.get("nowData");
        for (DynamicObject object : invoiceCollection) {
            int index = model.createNewEntryRow("entryentity");
            Long id=object.getLong("id");
            model.setValue("invoiceid", object.getLong("id"),index);
            model.setValue("baseinvoicetype", object.getDynamicObject("invoice_type").getLong("id"),index);
            // For invoice type numbers "26" and "27" the invoice code column is left empty; every
            // other type copies invoice_code.
            if("26".equals(object.getDynamicObject("invoice_type").getString("number"))||"27".equals(object.getDynamicObject("invoice_type").getString("number"))){
                model.setValue("invoicecode", null,index);
            }else{
                model.setValue("invoicecode", object.getString("invoice_code"),index);
            }
            model.setValue("invoiceno", object.getString("invoice_no"),index);
            model.setValue("invoicedate", object.getDate("invoice_date"),index);
            model.setValue("salername", object.getString("saler_name"),index);
            model.setValue("maingoodsname", object.getString("main_goods_name"),index);
            model.setValue("invoiceamount", object.getBigDecimal("invoice_amount"),index);
            model.setValue("totaltaxamount", object.getBigDecimal("total_tax_amount"),index);
            BigDecimal totalAmount = object.getBigDecimal("total_amount");
            model.setValue("totalamount",totalAmount,index);

            BigDecimal totalDeduct = object.getBigDecimal("total_deduct");
            // When the current application already deducts from this invoice, that amount is taken
            // out of the stored total so the row shows only deductions made elsewhere. The
            // remainder is then recomputed from the total amount. Example: total_amount 1000,
            // total_deduct 600, nowData 200 gives dtotaldeduct 400 and dremaindeduct 600.
            if(nowData!=null&&nowData.containsKey(id.toString())){
                String nowDeductStr = nowData.get(id.toString());
                BigDecimal dtotaldeductTemp = BigDecimalUtil.subtractObject(totalDeduct, nowDeductStr);
                model.setValue("dtotaldeduct", dtotaldeductTemp,index);
                model.setValue("dremaindeduct", BigDecimalUtil.subtractObject(totalAmount, dtotaldeductTemp),index);
            }else {
                // Without a current-deduct entry the stored total and remaining deduct amounts are
                // shown unchanged.
                model.setValue("dtotaldeduct", totalDeduct,index);
                model.setValue("dremaindeduct", object.getBigDecimal("remain_deduct"),index);
            }

            model.setValue("davaildeduct", object.getBigDecimal("avail_deduct"),index);
            model.setValue("remark", object.getString("remark"),index);
        }
        model.endInit();
        this.getView().updateView("entryentity");
        this.getView().getModel().updateCache();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals("btnok")) {
                List<Long> specialList=new ArrayList<>();
                List<Long> ordinaryList=new ArrayList<>();
                List<Long> electricList=new ArrayList<>();
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                EntryGrid entry = this.getControl("entryentity");
                // Selected row indexes from the grid are used directly as positions in the entry
                // collection.
                int[] selectRows = entry.getSelectRows();
                for (int selectRow : selectRows) {
                    DynamicObject object=entryentity.get(selectRow);
                    // Rows are sorted by their invoice type number: "2"/"4" go to specialList,
                    // "1"/"3" to ordinaryList, "26"/"27" to electricList. A row with any other
                    // number is in no list and is not returned.
                    if("2".equals(object.getDynamicObject("baseinvoicetype").getString("number"))||"4".equals(object.getDynamicObject("baseinvoicetype").getString("number"))){
                        specialList.add(object.getLong("invoiceid"));
                    }
                    if("1".equals(object.getDynamicObject("baseinvoicetype").getString("number"))||"3".equals(object.getDynamicObject("baseinvoicetype").getString("number"))){
                        ordinaryList.add(object.getLong("invoiceid"));
                    }
                    if("26".equals(object.getDynamicObject("baseinvoicetype").getString("number"))||"27".equals(object.getDynamicObject("baseinvoicetype").getString("number"))){
                        electricList.add(object.getLong("invoiceid"));
                    }
                }
                Map<String, List<Long>> result = new HashMap<>();
                result.put("specialList", specialList);
                result.put("ordinaryList", ordinaryList);
                result.put("electricList", electricList);
                // All three lists are always returned, possibly empty, under fixed keys the parent
                // form reads.
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }
}
