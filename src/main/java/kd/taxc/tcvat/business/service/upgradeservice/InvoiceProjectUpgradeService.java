/*
 * Recomputes deduction amounts on special and ordinary invoice records before the upgrade SQL
 * runs. update() sums the current deductions in tcvat_prepay_application deduct entries per
 * invoice and rebuilds total, available, current and remaining deduction on the invoices those
 * sums cover. It then zeroes all four fields on every other invoice whose total_deduct is
 * non-zero. All four record sets are saved in one new transaction. beforeExecuteSqlWithResult
 * wraps this and turns any Throwable into a failed result carrying currentData and the stack
 * trace, rather than letting it propagate.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

@SuppressWarnings("all")
public class InvoiceProjectUpgradeService extends AbstractUpgradeFormPlugin {


    private final static Log LOGGER = LogFactory.getLog(InvoiceProjectUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * None of the four version arguments is read, so the data change runs on every call. Start and
     * elapsed-time lines go through addLog before logs is copied into the result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String dev3Version, String currentReleaseNo, String oldReleaseNo) {

        UpgradeResult result = new UpgradeResult();

        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;

        addLog(INFO, "DATA UPGRADE START");
        long st = System.currentTimeMillis();
        try {
            // 执行逻辑
            update();
        } catch (Throwable e) {
            success = false;
            // On failure, both the log and the error info start with the inherited currentData; on
            // success, both stay SUCCESS_INFO.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - st));

        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }


    private void update() throws Exception {
        List<Long> specialIds = new ArrayList<>();
        List<Long> ordinaryIds = new ArrayList<>();
        Map<Long, BigDecimal> specialMap = new HashMap<>();
        Map<Long, BigDecimal> ordinaryMap = new HashMap<>();
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcvat_prepay_application", "deductentry.dinvoiceid as dinvoiceid,deductentry.dinvoicetype as dinvoicetype,deductentry.dcurrentdeduct as dcurrentdeduct", new QFilter[0], "deductentry.dissuetime");
        // Grouping by invoice id and type gives one row per invoice-and-type pair, with
        // dcurrentdeduct summed across every application entry for that pair.
        DataSet rows = dataSet.executeSql("select dinvoiceid, dinvoicetype, sum(dcurrentdeduct) as dcurrentdeduct group by dinvoiceid,dinvoicetype");


        while (rows.hasNext()) {
            Row row = rows.next();
            Long dinvoiceid = row.getLong("dinvoiceid");
            BigDecimal dcurrentdeduct = row.getBigDecimal("dcurrentdeduct");
            String dinvoicetype = row.getString("dinvoicetype");

            // Two type ids send an invoice to the special set and two others send it to the
            // ordinary set; rows of any other type are dropped. Each id and its sum are added to a
            // list and its map together, so every id loaded later has a map entry.
            if ("961639304377984000".equals(dinvoicetype) || "961640097369875456".equals(dinvoicetype)) {
                specialIds.add(dinvoiceid);
                specialMap.put(dinvoiceid, dcurrentdeduct);

            }
            if ("961634333825754112".equals(dinvoicetype) || "961639799666521088".equals(dinvoicetype)) {
                ordinaryIds.add(dinvoiceid);
                ordinaryMap.put(dinvoiceid, dcurrentdeduct);
            }
        }
        rows.close();
        dataSet.close();

        QFilter specialFilter = new QFilter("id", "in", specialIds);
        QFilter ordinaryFilter = new QFilter("id", "in", ordinaryIds);
        DynamicObject[] specialArray = BusinessDataServiceHelper.load("rim_inv_special", "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{specialFilter});
        DynamicObject[] ordinaryArray = BusinessDataServiceHelper.load("rim_inv_ordinary", "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{ordinaryFilter});

        // Loaded invoices are matched to their sums by id. An id with no stored record produces no
        // element to update.
        changedValue(specialArray, specialMap);
        changedValue(ordinaryArray, ordinaryMap);

        QFilter totaldeductFilter = new QFilter("total_deduct", "!=", BigDecimal.ZERO);
        // The not-in filters exclude the invoices just recomputed, so an invoice is either rebuilt
        // from its sum or zeroed, never both.
        QFilter specialIdFilter = new QFilter("id", "not in", specialIds);
        QFilter ordinaryIdFilter = new QFilter("id", "not in", ordinaryIds);
        DynamicObject[] specialArrayObject = BusinessDataServiceHelper.load("rim_inv_special", "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{totaldeductFilter, specialIdFilter});
        DynamicObject[] ordinaryArrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary", "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{totaldeductFilter, ordinaryIdFilter});
        changedValue(specialArrayObject);
        changedValue(ordinaryArrayObject);
        // All four arrays are saved in one new transaction. If any update throws, the handle is
        // marked for rollback so earlier updates in this block are undone, and the wrapped
        // exception reaches the catch in beforeExecuteSqlWithResult.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.update(specialArray);
                SaveServiceHelper.update(ordinaryArray);
                SaveServiceHelper.update(specialArrayObject);
                SaveServiceHelper.update(ordinaryArrayObject);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new Exception(ex);
            }
        }

    }


    /**
     * Sets total_deduct to the summed deduction, sets avail_deduct and remain_deduct to
     * total_amount minus that sum, and clears current_deduct. For total_amount 1000 and a sum of
     * 300, the fields become 300, 700, 0 and 700.
     */
    private void changedValue(DynamicObject[] arrayObject, Map<Long, BigDecimal> deductMap) {
        for (int i = 0; i < arrayObject.length; i++) {
            BigDecimal currentDeduct = deductMap.get(arrayObject[i].getLong("id"));
            BigDecimal totalAmount = arrayObject[i].getBigDecimal("total_amount");
            arrayObject[i].set("total_deduct", currentDeduct);
            arrayObject[i].set("avail_deduct", totalAmount.subtract(currentDeduct));
            arrayObject[i].set("current_deduct", BigDecimal.ZERO);
            arrayObject[i].set("remain_deduct", totalAmount.subtract(currentDeduct));
        }
    }


    /**
     * Used for invoices with no matching application entries: all four deduction fields become
     * zero, and total_amount is left as it is.
     */
    private void changedValue(DynamicObject[] arrayObject) {
        for (int i = 0; i < arrayObject.length; i++) {
            arrayObject[i].set("total_deduct", BigDecimal.ZERO);
            arrayObject[i].set("avail_deduct", BigDecimal.ZERO);
            arrayObject[i].set("current_deduct", BigDecimal.ZERO);
            arrayObject[i].set("remain_deduct", BigDecimal.ZERO);
        }
    }
}
