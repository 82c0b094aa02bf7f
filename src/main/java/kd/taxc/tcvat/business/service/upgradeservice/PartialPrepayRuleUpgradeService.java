/*
 * Before upgrade SQL runs, this seeds three system partial-prepayment rules for each org id read
 * from t_tctb_tax_main. beforeExecuteSqlWithResult calls partialPrepayRuleUpdate, which first
 * checks that both tables exist, then reads org ids through getNsrxxMap and hands them to
 * executeUpdate. executeUpdate allocates ids and code-rule numbers up front and builds rows for
 * three tables: the rule table, its localized-name table and the amount-rule entry table. It then
 * inserts all of them in one transaction. Problems are reported as text in the returned log rather
 * than thrown.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class PartialPrepayRuleUpgradeService implements IUpgradeService {

    private static Log LOGGER = LogFactory.getLog(PartialPrepayRuleUpgradeService.class);

    /**
     * Keys are written as fperpreproduct ids. Each value holds two names joined by '#', which
     * executeUpdate splits into the zh_CN and zh_TW name rows. The map has three entries, so
     * executeUpdate creates three rules per org.
     */
    private Map<String, String> projectTypeMap = new HashMap(){{ put("1758774247469373440", ResManager.loadKDString("建筑服务预缴税款#建築服務預繳稅款", "PartialPrepayRuleUpgradeService_0", "taxc-tcvat")); put("1758774247469373441", ResManager.loadKDString("销售不动产预缴税款#銷售不動產預繳稅款", "PartialPrepayRuleUpgradeService_1", "taxc-tcvat")); put("1758774247469373442", ResManager.loadKDString("出租不动产预缴税款#出租不動產預繳稅款", "PartialPrepayRuleUpgradeService_2", "taxc-tcvat")); }};

    /**
     * Success is set to true before the update and never changed. An exception from the update is
     * appended to the log text with the elapsed milliseconds instead of being rethrown.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("PartialPrepayRule update start\n");
        long startTime = System.currentTimeMillis();

        try {
            partialPrepayRuleUpdate(message);
            message.append("\nPartialPrepayRule update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        } catch (Exception e) {
            message.append(e).append(System.currentTimeMillis() - startTime).append("ms");
        }
        result.setLog(message.toString());
        return result;
    }

    public void partialPrepayRuleUpdate(StringBuilder message){
        // Both tables must exist on the taxc route. Otherwise nothing runs and the message gets no
        // further text.
        if (DB.exitsTable(DBRoute.of("taxc"),"t_tcvat_rule_perpre" )  && DB.exitsTable(DBRoute.of("taxc"),"t_tctb_tax_main" )) {
            List<Map<String,String>>  orgList = getNsrxxMap();
            executeUpdate(message,orgList );
        }
    }





    private void executeUpdate(StringBuilder message,List<Map<String,String>> orgList) {
        // Any system rule found for an org other than 100000 counts as already upgraded. Because
        // the seeded rows carry fissystem '1', running the step again does nothing.
        String exists = "select fid from t_tcvat_rule_perpre where  fissystem = '1' and forgid != 100000";
        List<Map<String,Object>> systemRuleList = DBUtils.query(exists);
        if (!systemRuleList.isEmpty()) {
            message.append("The system rule already exists and does not need to be upgraded \n");
            return;
        }
        if (orgList.size() == 0) {
            message.append("orgList is empty, does not need to be upgraded \n");
            return;
        }
        // One id is needed per org per project type. For example, 4 orgs need 12 ids. index
        // advances in step through fidArray and batchRuleNumber, so both need orgList.size() * 3
        // entries.
        long[] fidArray = DB.genLongIds("t_tcvat_rule_perpre", orgList.size() * 3);
        // Every rule number is generated with the first org's id as the code-rule org. The call
        // returns null if the entity metadata cannot be loaded.
        String[] batchRuleNumber = generateBatchRuleNumber("tcvat_rule_perpre", String.valueOf(orgList.get(0).get("FORGID")), fidArray.length);
        if (null == batchRuleNumber) {
            message.append("RuleNumber generate failed, upgraded fail \n");
            return;
        }
        List<Object[]> mainTableParamList = new ArrayList<>(orgList.size() * 3);
        List<Object[]> mainTable_LparamList = new ArrayList<>(orgList.size() * 2);
        List<Object[]> amountRuleparamList = new ArrayList<>(orgList.size() * 3);

        final String mainTable = "INSERT INTO t_tcvat_rule_perpre (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fruletype, forgid, frulepurpose, fperpreproduct, ftaxpayertype, fissystem) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        final String mainTable_L = "INSERT INTO t_tcvat_rule_perpre_l (FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,?,?)";
        final String amountRuleEntrty = "INSERT INTO t_tcvat_perpre_bqfse (fid, fentryid, fseq, fdatadirection, fbizname, fdatatype, ffconditionjson, ffiltercondition, famountfield, ftable, fabsolute) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

        int index = 0;

        for (int i=0;i<orgList.size();i++){
            Map<String, String> selectFieldMap = orgList.get(i);

            for (Map.Entry<String, String> entry : projectTypeMap.entrySet()) {
                long fid = fidArray[index];
                String fnumber = batchRuleNumber[index];

                // The rule id also fills fmasterid. fissystem is set to '1', which is what the
                // existence check above looks for on a later run.
                mainTableParamList.add(new Object[]{fid, fnumber," ","A",13466739l,13466739l,"1",new Date(),new Date(),fid,"private",
                        Long.valueOf(selectFieldMap.get("FORGID")),",nssb,", Long.valueOf(entry.getKey()) ,"ybnsr","1"});


                // Two further ids key the zh_CN and zh_TW name rows. nameArray[1] exists only
                // because every map value contains a '#'.
                long[] fpkid = DBUtils.getLongIds("t_tcvat_rule_perpre",2);
                String[] nameArray = entry.getValue().split("#");
                mainTable_LparamList.add(new Object[]{fid,String.valueOf(fpkid[0]), "zh_CN", nameArray[0]});
                mainTable_LparamList.add(new Object[]{fid,String.valueOf(fpkid[1]), "zh_TW", nameArray[1]});

                // Each rule gets one amount entry with fseq 1, joined to it by fid. The filter is
                // stored twice: once as JSON in ffconditionjson and once as readable text in
                // ffiltercondition.
                long amountRulepkid = DBUtils.getLongId("t_tcvat_rule_perpre");
                amountRuleparamList.add(new Object[]{fid,amountRulepkid,1,"positive" , nameArray[0] , "zjqs",
                        "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TK\"}],\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JT\",\"Logic\":\"0\",\"FieldName\":\"taxtypes\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TL\"}],\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JU\",\"Logic\":\"0\",\"FieldName\":\"paystatus\"}]}" ,
                        ResManager.loadKDString("税种 等于 增值税  并且            缴款状态 等于 ● 已缴款  ", "PartialPerpayRulePlugin_0", "taxc-tcvat"), 1650823470306648091l, 1650823470264705024l,"0"});

                index++;
            }
        }

        // All three batch inserts share one transaction. If any Throwable occurs, the whole
        // transaction is marked for rollback, so no rule row remains without its names or its
        // entry. The failure is logged and added to the message.
        try (TXHandle h = TX.required()) {
            try {
                if (mainTableParamList.size() > 0) {
                    DBUtils.executeBatch(mainTable, mainTableParamList);
                }
                if (mainTable_LparamList.size()>0){
                    DBUtils.executeBatch(mainTable_L, mainTable_LparamList);
                }
                if (amountRuleparamList.size()>0){
                    DBUtils.executeBatch(amountRuleEntrty, amountRuleparamList);
                }
                message.append("PartialPrepayRule SUCCESS").append('\n');
            } catch (Throwable t) {
                h.markRollback();
                message.append("PartialPrepayRule FAILD:").append(t).append('\n');
                LOGGER.info("PartialPrepayRule FAILURE", t);
            }
        }
    }

    /**
     * Returns one map per row of t_tctb_tax_main, keyed "FORGID". The DataSet is closed after the
     * loop. An empty table yields an empty list, which executeUpdate reports and then stops.
     */
    private List<Map<String,String>> getNsrxxMap(){
        String orgSql = "select forgid from t_tctb_tax_main";
        DataSet orgDataSet = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), orgSql);
        List<Map<String,String>> orgList = new ArrayList<>(500);
        while (orgDataSet.hasNext()) {

            Map<String,String> map = new HashMap<>(8);
            Row row = orgDataSet.next();
            map.put("FORGID", row.getString("FORGID"));
            orgList.add(map);
        }
        orgDataSet.close();
        return orgList;
    }

    /**
     * Returns null without calling the code-rule service when the entity metadata cannot be found.
     * Otherwise a blank object of the entity is created, getNumber is called on it, and then count
     * numbers are requested for the given org.
     */
    protected String[] generateBatchRuleNumber(String entityName, String orgid, int count) {
        if(!metaIsExist(entityName)) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        CodeRuleServiceHelper.getNumber(entityName, dynamicObject, orgid);
        return CodeRuleServiceHelper.getBatchNumber(entityName, dynamicObject, orgid, count);
    }

    /**
     * Any exception from the metadata lookup is logged and treated as "not present".
     */
    protected Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception e) {
            LOGGER.error(e);
            return false;
        }
    }


}
