/*
 * This upgrade plugin seeds the ncp declare name table and its localized table from two
 * assist-data groups, and a reset button deletes those seeded rows. Before SQL scripts run, it
 * skips when the table is absent. updateData returns early if any row numbered CPMC or HYCP
 * already exists, so a repeat run inserts nothing until reset clears those rows. getService
 * returns this object, tying the form plugin to its own upgrade logic.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class NcpAndHyncpmcUpgradeDataService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(NcpAndHyncpmcUpgradeDataService.class);


    private static final String RESET = "reset";
    private static final String TAXC = "taxc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(RESET);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if (Objects.equals(RESET, source.getKey())) {
            // Localized rows are deleted first because their subquery finds them through the
            // main-table rows removed next.
            String deleteL = "delete from t_tcvat_ncp_declare_name_l where fid in (select fid from t_tcvat_ncp_declare_name where fnumber like 'CPMC%' or fnumber like 'HYCP%');";
            DBUtils.execute(deleteL);

            String deleteSql = "delete from t_tcvat_ncp_declare_name where fnumber like 'CPMC%' or fnumber like 'HYCP%';";

            DBUtils.execute(deleteSql);
        }
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        try {
            LOGGER.info("开始执行农产品名称升级===>>>>>>");
            // A missing table is treated as success and only a log message is recorded.
            if(!DB.exitsTable(DBRoute.of(TAXC), "t_tcvat_ncp_declare_name")){
                upgradeResult.setLog(ResManager.loadKDString("表还未生成！", "NcpAndHyncpmcUpgradeDataService_0", "taxc-tcvat"));
                upgradeResult.setSuccess(true);
            }else {
                updateData();
            }
        } catch (Exception e) {
            // Failures are written into the result log, but success stays true.
            upgradeResult.setLog(String.format(ResManager.loadKDString("数据升级失败！%s", "NcpAndHyncpmcUpgradeDataService_1", "taxc-tcvat"), e));
            LOGGER.error("ncpmc FAILURE", e);
        }
        return upgradeResult;
    }

    private void updateData() {

        String existsSql = "select fid from t_tcvat_ncp_declare_name where fnumber like 'CPMC%' or fnumber like 'HYCP%';";
        List<Map<String, Object>> existsList = DBUtils.query(existsSql);
        // This is the idempotence guard: any existing seeded row means nothing is inserted.
        if (existsList.size() > 0) {
            return;
        }

        String assistSql = "select fentryid,fvalue,fid from  t_tpo_tcvat_assistentry where fid in (1639737114872632320,1639737498240406528);";
        List<Map<String, Object>> assistDataList = DBUtils.query(assistSql);
        // 初始化农产品列表
        if (CollectionUtils.isNotEmpty(assistDataList)) {
            List<Object[]> params = new ArrayList<>(assistDataList.size());
            List<Object[]> paramsL = new ArrayList<>(assistDataList.size());
            int cpmcNumber = 1;
            int hycpNumber = 1;
            int languageIdIndex = 0;
            // Localized ids are reserved for every assist row, but only rows of the two groups
            // consume them through languageIdIndex.
            long[] idsL = DBUtils.getLongIds("t_tcvat_ncp_declare_name", assistDataList.size());
            Date fstartdate = DateUtils.stringToDate2("2000-01-01");
            for (Map<String, Object> assistData : assistDataList) {

                String number = null;
                String nameType = null;
                // Each group has its own counter, so numbers run CPMC-001, CPMC-002 and HYCP-001
                // independently in query order; %03d pads to three digits and widens past 999.
                if ("1639737114872632320".equals(String.valueOf(assistData.get("FID")))) {
                    number = String.format("CPMC-%03d", cpmcNumber);
                    cpmcNumber++;
                    nameType = "cpmc";
                }
                if ("1639737498240406528".equals(String.valueOf(assistData.get("FID")))) {
                    number = String.format("HYCP-%03d", hycpNumber);
                    nameType = "hyncmpc";
                    hycpNumber++;
                }
                // 如果为cpmc或者hyncmpc以外的名称类型不动
                if (null == nameType) {
                    continue;
                }
                // The assist entry id is used as both fid and fmasterid, with org 0, status A and
                // enable 1 fixed for every seeded row.
                Object[] param = new Object[]{assistData.get("FENTRYID"), number, assistData.get("FVALUE"), 0L, "A", "1", fstartdate, assistData.get("FENTRYID"), nameType};
                params.add(param);
                // The localized row points at the main row through the same entry id and reuses
                // its value as the zh_CN name.
                Object[] paraml = new Object[]{idsL[languageIdIndex], assistData.get("FENTRYID"), "zh_CN", assistData.get("FVALUE")};
                languageIdIndex++;
                paramsL.add(paraml);
            }
            String insert = "INSERT INTO t_tcvat_ncp_declare_name (fid,fnumber,fname,forgid,fstatus,fenable,fstartdate,fmasterid,fnametype) VALUES (?,?,?,?,?,?,?,?,?);";
            DBUtils.executeBatch(insert, params);
            String insertL = "INSERT INTO t_tcvat_ncp_declare_name_l (fpkid,fid,flocaleid,fname) VALUES (?,?,?,?);";
            DBUtils.executeBatch(insertL, paramsL);
        }
    }


    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

}
