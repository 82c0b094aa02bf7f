/*
 * Before upgrade SQL runs, this backfills derived columns in five VAT summary tables. For each
 * table where ftaxperioddate exists, getParamList converts the yyyy-MM ftaxperiod of rows whose
 * ftaxperioddate is null into a month-end date. For t_tcvat_deduction_sum_jt it also fills
 * fdeductiontypebase from fdeductiontype through getDeductionTypeBaseParamList. Each parameter
 * list drives a batch update keyed by fid. All updates share one transaction that is rolled back
 * as a whole on any failure. getService and getLogger supply this instance and its logger to
 * AbstractUpgradeFormPlugin.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class PeriodDateDraftUpgradeService extends AbstractUpgradeFormPlugin {

    public static final String T_TCVAT_INCOME_SUM_SJJT = "t_tcvat_income_sum_sjjt";
    public static final String T_TCVAT_DEDUCTION_SUM_JT = "t_tcvat_deduction_sum_jt";
    public static final String T_TCVAT_ROLL_OUT_SUM_SJJT = "t_tcvat_roll_out_sum_sjjt";
    public static final String T_TCVAT_INCOME_ADD_TEM_JT = "t_tcvat_income_add_tem_jt";
    public static final String T_TCVAT_TAXREDUC_SUM_SJJT = "t_tcvat_taxreduc_sum_sjjt";
    public static final String FTAXPERIODDATE = "ftaxperioddate";
    public static final String FDEDUCTIONTYPEBASE = "fdeductiontypebase";
    public static final String TAXC = "taxc";
    private Log LOGGER = LogFactory.getLog(PeriodDateDraftUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog("PeriodDateDraftUpgradeService start");

        // One transaction covers all the tables, so a failure in a later batch also undoes the
        // earlier ones.
        try (TXHandle h = TX.required()){
            try {
                // A table whose column does not exist yet is skipped without any log entry. An
                // empty parameter list skips the batch call.
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_INCOME_SUM_SJJT, FTAXPERIODDATE)) {
                    List<Object[]> paramList = getParamList(T_TCVAT_INCOME_SUM_SJJT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_income_sum_sjjt set ftaxperioddate=? where fid =?;", paramList);
                    }
                }
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_DEDUCTION_SUM_JT, FTAXPERIODDATE)) {
                    List<Object[]> paramList = getParamList(T_TCVAT_DEDUCTION_SUM_JT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_deduction_sum_jt set ftaxperioddate=? where fid =?;", paramList);
                    }
                }
                // fdeductiontypebase is derived from fdeductiontype. See getDeductionTypeBaseParamList.
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_DEDUCTION_SUM_JT, FDEDUCTIONTYPEBASE)) {
                    List<Object[]> paramList = getDeductionTypeBaseParamList(T_TCVAT_DEDUCTION_SUM_JT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_deduction_sum_jt set fdeductiontypebase =? where fid =?;", paramList);
                    }
                }
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_ROLL_OUT_SUM_SJJT, FTAXPERIODDATE)) {
                    List<Object[]> paramList = getParamList(T_TCVAT_ROLL_OUT_SUM_SJJT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_roll_out_sum_sjjt set ftaxperioddate=? where fid =?;", paramList);
                    }
                }
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_INCOME_ADD_TEM_JT, FTAXPERIODDATE)) {
                    List<Object[]> paramList = getParamList(T_TCVAT_INCOME_ADD_TEM_JT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_income_add_tem_jt set ftaxperioddate=? where fid =?;", paramList);
                    }
                }
                if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_TAXREDUC_SUM_SJJT, FTAXPERIODDATE)) {
                    List<Object[]> paramList = getParamList(T_TCVAT_TAXREDUC_SUM_SJJT);
                    if (paramList.size() > 0) {
                        DBUtils.executeBatch("update t_tcvat_taxreduc_sum_sjjt set ftaxperioddate=? where fid =?;", paramList);
                    }
                }
            } catch (Throwable t){
                // setLog replaces the start text rather than appending to it. The stack trace text
                // goes into error info and the result is marked unsuccessful before rollback.
                result.setLog("PeriodDateDraftUpgradeService FAILURE!!!");
                LOGGER.error("PeriodDateDraftUpgradeService FAILURE", t);
                result.setSuccess(false);
                result.setErrorInfo(getStackTraceMessage(t));
                h.markRollback();
            }
        }
        return result;
    }

    public List<Object[]>  getParamList(String tableName){
        List<Object[]> paramList = new ArrayList<>(10);
        // Only rows whose ftaxperioddate is still null are selected. Rows that received null again
        // here are picked up again on every later run.
        List<Map<String, Object>> query = DBUtils.query("select FID,FTAXPERIOD from " + tableName + " where ftaxperioddate is null;");
        if (!CollectionUtils.isEmpty(query)){
            for (Map<String, Object> map : query) {
                Object id = map.get("FID");
                String taxPeriod = (String) map.get("FTAXPERIOD");
                // A period such as "2023-05" is parsed as a month, and
                // DateUtils.getLastDateOfMonth2 gives the date for that month. A null, empty or
                // differently shaped value, such as "2023-5" or "202305", yields null, so the
                // column stays null.
                Date date = StringUtil.isNotEmpty(taxPeriod) &&taxPeriod.matches("\\d{4}-\\d{2}") ? DateUtils.getLastDateOfMonth2(DateUtils.stringToDate2(taxPeriod, "yyyy-MM")) : null;
                paramList.add(new Object[]{date,id});
            }
        }
        return paramList;
    }

    public List<Object[]>  getDeductionTypeBaseParamList(String tableName){
        List<Object[]> paramList = new ArrayList<>(10);
        // Only rows whose fdeductiontypebase is null are read. That column is then filled from the
        // text value in fdeductiontype.
        List<Map<String, Object>> query = DBUtils.query("select FID,FDEDUCTIONTYPE from " + tableName + " where fdeductiontypebase is null;");
        if (!CollectionUtils.isEmpty(query)){
            for (Map<String, Object> map : query) {
                Object id = map.get("FID");
                String deductiontype = (String) map.get("FDEDUCTIONTYPE");
                // A numeric string such as "123" becomes 123L. Null, empty or non-numeric text
                // becomes 0, so those rows are no longer null and are not selected on a later run.
                Long deductiontypebase = StringUtil.isNotEmpty(deductiontype) && StringUtil.isNumeric(deductiontype) ? Long.parseLong(deductiontype) : 0L;
                paramList.add(new Object[]{deductiontypebase,id});
            }
        }
        return paramList;
    }


    /**
     * The base plugin receives this same object as its upgrade service.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }


    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
