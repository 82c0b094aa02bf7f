/*
 * Fills the empty deduction project of enabled diff rules before the upgrade SQL runs, in both
 * t_tcvat_rule_diff and t_tcvat_all_rule_config. Enabled xgmnsr rules get 'bqfse'. Enabled ybnsr
 * rules get 'fseandkce' for diff type VAT_CEKCLX_008; other ybnsr rules get 'bqfse' when FJZJT is
 * '0' or '1'. For ybnsr rules with FJZJT '1' that have fetch entries, it also builds new 'bqsjkce'
 * rules with copies of those entries and a zh_CN name. The queried rule maps are changed in place
 * by the do* steps and then turned into batch parameters, and every write except the xgmnsr-only
 * path runs in one transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serves as its own upgrade service: getService returns this instance, so the framework calls
 * beforeExecuteSqlWithResult on this object.
 */
public class YbnsrDiffRuleUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(YbnsrDiffRuleUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * The version, iteration, db key and file name arguments are not read. A failure in update is
     * caught here, so the result carries success false, the current data and the stack trace
     * instead of the exception propagating.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "YbnsrDiffRuleUpgradeService DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            // Every one of the seven tables must exist in the taxc route; if any is absent, update
            // is skipped and the result still reports success.
            DBRoute taxc = DBRoute.of("taxc");
            if (DB.exitsTable(taxc, "t_tcvat_rule_diff")
                    && DB.exitsTable(taxc, "t_tcvat_rule_diff_l")
                    && DB.exitsTable(taxc, "t_tcvat_rule_entry")
                    && DB.exitsTable(taxc, "t_tcvat_rule_diff_entry")
                    && DB.exitsTable(taxc, "t_tcvat_rule_diff_entry1")
                    && DB.exitsTable(taxc, "t_tcvat_all_rule_config")
                    && DB.exitsTable(taxc, "t_tcvat_all_rule_config_l")) {
                update();
            }
        } catch (Throwable t) {
            success = false;
            log = this.currentData + '\n' + ERROR_INFO + '\n';
            info = this.currentData + '\n' + this.getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("YbnsrDiffRuleUpgradeService DATA UPGRADE END,USE TIME(MS)：%S",
                System.currentTimeMillis() - startTime));
        // The success or error text is appended after the start and end entries, and the whole
        // buffer becomes the result log.
        this.logs.append(log);
        this.logs.append('\n');
        result.setLog(this.logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Only enabled ybnsr rules whose deduct project is null, empty or a single space are
        // selected, so a second run after a successful one no longer finds rules that were given a
        // value.
        String queryRuleSql = "select fid,fnumber,forgid,fruletype,ftaxpayertype,fqzkce,fdifftype,fdeductproject,fdeductiontype,frulepurpose,fjzjt from t_tcvat_rule_diff where ftaxpayertype in ('ybnsr') and fenable = '1' and (fdeductproject is null or fdeductproject = '' or fdeductproject = ' ')";
        String updateRuleSql = "update t_tcvat_rule_diff set fdeductproject = ? where fid = ?";
        String updateAllRuleSql = "update t_tcvat_all_rule_config set fdeductproject = ? where fid = ?";
        String insertRuleSql = "INSERT INTO t_tcvat_rule_diff(FID,FNUMBER,fstatus,fenable,FORGID,FRULETYPE,FTAXPAYERTYPE,FDIFFTYPE,FDEDUCTPROJECT,FDEDUCTIONTYPE,FRULEPURPOSE,fcreatorid,fmodifierid,fcreatetime,fmodifytime,fminswitch) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String insertRuleLSql = "INSERT INTO t_tcvat_rule_diff_l(FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,?,?)";
        String insertRuleEntrySql = "INSERT INTO t_tcvat_rule_diff_entry1(FID,fentryid,FBIZNAME,FTABLE,FAMOUNTFIELD,FABSOLUTE,FDATATYPE,FDATADIRECTION,FFILTERCONDITION,FCONDITIONJSON) VALUES (?,?,?,?,?,?,?,?,?,?)";
        String insertAllRuleSql = "INSERT INTO t_tcvat_all_rule_config(FID,FNUMBER,fstatus,fenable,FORG,FRULETYPE,FTAXPAYERTYPE,FDIFFTYPE,FDEDUCTPROJECT,FRULEPURPOSE,FISSYSTEM,FGROUPID,fcreatorid,fmodifierid,fcreatetime,fmodifytime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String insertAllRuleLSql = "INSERT INTO t_tcvat_all_rule_config_l(FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,?,?)";
        // This entry query and the next use the same rule filter as a subquery, so they load
        // entries only for rules in ruleList; t_tcvat_rule_entry names its json column
        // ffconditionjson, which packageInsertEntryParamsList handles.
        String queryRuleEntrySql = "select fid,fentryid,fseq,fbizname,ftable,famountfield,fabsolute,fdatatype,fdatadirection,ffiltercondition,ffconditionjson from t_tcvat_rule_entry where fid in (select fid from t_tcvat_rule_diff where ftaxpayertype in ('ybnsr') and fenable = '1' and (fdeductproject is null or fdeductproject = '' or fdeductproject = ' '))";
        String queryDiffRuleEntrySql = "select fid,fentryid,fseq,fbizname,ftable,famountfield,fabsolute,fdatatype,fdatadirection,ffiltercondition,fconditionjson from t_tcvat_rule_diff_entry where fid in (select fid from t_tcvat_rule_diff where ftaxpayertype in ('ybnsr') and fenable = '1' and (fdeductproject is null or fdeductproject = '' or fdeductproject = ' '))";
        // Loads display values for the eight diff type numbers; a row's FENTRYID is matched
        // against a rule's FDIFFTYPE when new rules are named.
        String queryDiffTypeSql = "select fentryid,fvalue,fnumber from t_tpo_tcvat_bizdefentry where fnumber in ('VAT_CEKCLX_001','VAT_CEKCLX_002','VAT_CEKCLX_003','VAT_CEKCLX_004','VAT_CEKCLX_005','VAT_CEKCLX_006','VAT_CEKCLX_007','VAT_CEKCLX_008')";
        String updateXgmRuleSql = "update t_tcvat_rule_diff set fdeductproject = 'bqfse' where ftaxpayertype in ('xgmnsr') and fenable = '1' and (fdeductproject is null or fdeductproject = '' or fdeductproject = ' ')";
        String updateAllXgmRuleSql = "update t_tcvat_all_rule_config set fdeductproject = 'bqfse' where ftaxpayertype in ('xgmnsr') and fenable = '1' and (fdeductproject is null or fdeductproject = '' or fdeductproject = ' ')";
        List<Map<String, Object>> ruleList = DBUtils.query(queryRuleSql);
        // With no ybnsr rule to fill, only the xgmnsr rules are filled.
        if (CollectionUtils.isEmpty(ruleList)) {
            DBUtils.execute(updateXgmRuleSql);
            DBUtils.execute(updateAllXgmRuleSql);
            return;
        }
        List<Map<String, Object>> ruleEntryList = DBUtils.query(queryRuleEntrySql);
        List<Map<String, Object>> ruleDiffEntryList = DBUtils.query(queryDiffRuleEntrySql);
        List<Map<String, Object>> diffTypeList = DBUtils.query(queryDiffTypeSql);
        List<Map<String, Object>> newDeductRules = new ArrayList<>();
        List<Map<String, Object>> newDeductRuleEntryList = new ArrayList<>();
        // These three steps write FDEDUCTPROJECT into the maps of ruleList in place, and
        // packageUpdateParamsList reads those values later, so they must run before the writes
        // below. Only the first step takes VAT_CEKCLX_008 rules, so their order does not change
        // the result. A non-008 rule whose FJZJT is neither '0' nor '1' keeps its blank value.
        doUpdateNoTaxDiffRules(ruleList);
        doUpdateNotJzjtRules(ruleList);
        // newDeductRules and newDeductRuleEntryList start empty and are filled only by this call.
        doUpdateJzjtRules(ruleList, ruleEntryList, ruleDiffEntryList, newDeductRules, newDeductRuleEntryList);

        // All writes to both tables share one transaction. Any failure rolls everything back and
        // goes on to the catch in beforeExecuteSqlWithResult, which reports the failure.
        try (TXHandle h = TX.required()) {
            try {
                // 先更新小规模，再更新所有ruleList的抵扣项目
                DBUtils.execute(updateXgmRuleSql);
                // Writes the value each rule map received from the do* steps, matched by FID.
                DBUtils.executeBatch(updateRuleSql, packageUpdateParamsList(ruleList));
                // INSERT 生成的抵扣规则和分录
                if (CollectionUtils.isNotEmpty(newDeductRules)) {
                    // The header rows go first, then one zh_CN name row per new rule, keyed by the
                    // same FID.
                    DBUtils.executeBatch(insertRuleSql, packageInsertParamsList(newDeductRules));
                    DBUtils.executeBatch(insertRuleLSql, packageInsertLParamsList(newDeductRules, diffTypeList, "tcvat_rule_diff"));
                }
                if (CollectionUtils.isNotEmpty(newDeductRuleEntryList)) {
                    // Copied entries carry the FID of the new rule they were added to.
                    DBUtils.executeBatch(insertRuleEntrySql, packageInsertEntryParamsList(newDeductRuleEntryList));
                }
                //所有规则同样操作
                DBUtils.execute(updateAllXgmRuleSql);
                // The config table is updated and filled with the same FID values as
                // t_tcvat_rule_diff, so each rule keeps one id across both tables.
                DBUtils.executeBatch(updateAllRuleSql, packageUpdateParamsList(ruleList));
                if (CollectionUtils.isNotEmpty(newDeductRules)) {
                    DBUtils.executeBatch(insertAllRuleSql, packageInsertAllParamsList(newDeductRules));
                    DBUtils.executeBatch(insertAllRuleLSql, packageInsertLParamsList(newDeductRules, diffTypeList, "tcvat_all_rule_config"));
                }
            } catch (Throwable t) {
                // 若上述sql抛出异常，则回滚
                h.markRollback();
                LOGGER.info("YbnsrDiffRuleUpgradeService FAILURE", t);
                throw t;
            }
        }
    }

    /**
     * Builds (deduct project, id) pairs in the order of the update placeholders, one per rule map;
     * an empty list yields an empty batch.
     */
    private List<Object[]> packageUpdateParamsList(List<Map<String, Object>> ruleList) {
        List<Object[]> paramsList = new ArrayList<>(ruleList.size());
        for (Map<String, Object> ruleMap : ruleList) {
            paramsList.add(new Object[]{ruleMap.get("FDEDUCTPROJECT"), ruleMap.get("FID")});
        }
        return paramsList;
    }

    /**
     * Values follow the column order of insertAllRuleSql. FORGID fills FORG, status is 'A', enable
     * '1', FISSYSTEM '1', and FGROUPID is the DIFF group id. FDEDUCTIONTYPE has no column here.
     * One user id is read for the whole batch, and each row gets fresh timestamps.
     */
    private List<Object[]> packageInsertAllParamsList(List<Map<String, Object>> ruleList) {
        List<Object[]> paramsList = new ArrayList<>(ruleList.size());
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        for (Map<String, Object> ruleMap : ruleList) {
            paramsList.add(new Object[]{
                    ruleMap.get("FID"),
                    ruleMap.get("FNUMBER"),
                    "A",
                    "1",
                    ruleMap.get("FORGID"),
                    ruleMap.get("FRULETYPE"),
                    ruleMap.get("FTAXPAYERTYPE"),
                    ruleMap.get("FDIFFTYPE"),
                    ruleMap.get("FDEDUCTPROJECT"),
                    ruleMap.get("FRULEPURPOSE"),
                    "1",
                    RuleTypeStrategyEnum.DIFF.getGroupId(),
                    currUserId,
                    currUserId,
                    new Date(),
                    new Date()
            });
        }
        return paramsList;
    }

    /**
     * Values follow the sixteen placeholders of insertRuleSql in order; the final '1' fills
     * fminswitch, and creator and modifier are both the current user.
     */
    private List<Object[]> packageInsertParamsList(List<Map<String, Object>> ruleList) {
        List<Object[]> paramsList = new ArrayList<>(ruleList.size());
        long currUserId = RequestContext.getOrCreate().getCurrUserId();
        for (Map<String, Object> ruleMap : ruleList) {
            paramsList.add(new Object[]{
                    ruleMap.get("FID"),
                    ruleMap.get("FNUMBER"),
                    "A",
                    "1",
                    ruleMap.get("FORGID"),
                    ruleMap.get("FRULETYPE"),
                    ruleMap.get("FTAXPAYERTYPE"),
                    ruleMap.get("FDIFFTYPE"),
                    ruleMap.get("FDEDUCTPROJECT"),
                    ruleMap.get("FDEDUCTIONTYPE"),
                    ruleMap.get("FRULEPURPOSE"),
                    currUserId,
                    currUserId,
                    new Date(),
                    new Date(),
                    "1"
            });
        }
        return paramsList;
    }
    /**
     * Each name row gets FID from the rule, a new string FPKID generated under the key tableName,
     * and locale zh_CN. The name is the FVALUE of the first diff type row whose FENTRYID equals
     * the rule's FDIFFTYPE, followed by the localized '_实际扣除额' suffix, so a diff type value X
     * gives 'X_实际扣除额'.
     */
    private List<Object[]> packageInsertLParamsList(List<Map<String, Object>> ruleList, List<Map<String, Object>> diffTypeList, String tableName) {
        List<Object[]> paramsList = new ArrayList<>(ruleList.size());
        for (Map<String, Object> ruleMap : ruleList) {
            String diffName = diffTypeList.stream().filter(d -> d.get("FENTRYID").equals(ruleMap.get("FDIFFTYPE"))).findFirst().orElseGet(HashMap::new).get("FVALUE").toString();
            paramsList.add(new Object[]{
                    ruleMap.get("FID"),
                    DB.genStringId(tableName),
                    "zh_CN",
                    diffName.concat(ResManager.loadKDString("_实际扣除额","DiffRuleUpgradeService_0","taxc-tcvat", new Object[0]))
            });
        }
        return paramsList;
    }

    /**
     * Each entry gets a fresh long entry id, and FSEQ is not carried over. Copies from
     * t_tcvat_rule_entry hold the key FFCONDITIONJSON, while copies from the diff entry table hold
     * FCONDITIONJSON, so whichever key is present fills FCONDITIONJSON.
     */
    private List<Object[]> packageInsertEntryParamsList(List<Map<String, Object>> ruleList) {
        List<Object[]> paramsList = new ArrayList<>(ruleList.size());
        for (Map<String, Object> ruleMap : ruleList) {
            paramsList.add(new Object[]{
                    ruleMap.get("FID"),
                    DB.genLongId("t_tcvat_rule_diff_entry1"),
                    ruleMap.get("FBIZNAME"),
                    ruleMap.get("FTABLE"),
                    ruleMap.get("FAMOUNTFIELD"),
                    ruleMap.get("FABSOLUTE"),
                    ruleMap.get("FDATATYPE"),
                    ruleMap.get("FDATADIRECTION"),
                    ruleMap.get("FFILTERCONDITION"),
                    ruleMap.containsKey("FFCONDITIONJSON") ? ruleMap.get("FFCONDITIONJSON") : ruleMap.get("FCONDITIONJSON")
            });
        }
        return paramsList;
    }

    /**
     * True when at least one diff entry row has this FID; fid is the receiver of equals, so it
     * must not be null.
     */
    private Boolean isExistsEntry(Object fid, List<Map<String, Object>> ruleDiffEntryList) {
        return ruleDiffEntryList.stream().filter(r -> fid.equals(r.get("FID"))).findFirst().isPresent();
    }

    /**
     * Runs when one org, rule type and diff type group holds rules with more than one purpose.
     * Single-purpose rules are handled first, so that rules carrying both purposes can add their
     * entries to those same new rules instead of creating duplicates. A purpose that matches
     * neither pattern, such as a null purpose read as 'null', produces no new rule.
     */
    private void doGenerateRuleByPurpose(Map<Object, List<Map<String, Object>>> rulePurposeMap, List<Map<String, Object>> ruleEntryList, List<Map<String, Object>> ruleDiffEntryList, List<Map<String, Object>> deductRules, List<Map<String, Object>> entryList) {
        Map<Object, Map<String, Object>> currentRuleMap = new HashMap<>();
        //先为单一用途(nssb或sjjt)的规则生成新规则
        rulePurposeMap.forEach((k, v) -> {
            // Commas are stripped, so ',nssb,' becomes 'nssb'. Only the first rule of that purpose
            // supplies the new header, but the entries of every rule with that purpose are copied
            // to it.
            String rulePurpose = String.valueOf(k).replace(",", "").trim();
            if (rulePurpose.equals("nssb") || rulePurpose.equals("sjjt")) {
                Map<String, Object> rule = v.get(0);
                Map<String, Object> newRule = doNewRule(rule);
                deductRules.add(newRule);
                // Stored under the stripped purpose so the second pass can find it.
                currentRuleMap.put(rulePurpose, newRule);
                v.forEach(x -> doAddRuleEntry(ruleEntryList, ruleDiffEntryList, entryList, x, newRule));
            }
        });
        //生成另外两种
        rulePurposeMap.forEach((k, v) -> {
            // Here ',nssb,sjjt,' becomes 'nssbsjjt'. The entries of such rules are copied into
            // both the nssb rule and the sjjt rule, so a combined rule feeds two new rules.
            String rulePurpose = String.valueOf(k).replace(",", "");
            if (rulePurpose.contains("nssbsjjt") || rulePurpose.contains("sjjtnssb")) {
                Map<String, Object> newNssbRule;
                if (currentRuleMap.containsKey("nssb")) {
                    newNssbRule = currentRuleMap.get("nssb");
                } else {
                    // With no single-purpose nssb rule in the group, a new one is copied from the
                    // first combined rule. Its purpose is narrowed to ',nssb,' because the copy
                    // inherits the combined value.
                    newNssbRule = doNewRule(v.get(0));
                    newNssbRule.put("FRULEPURPOSE", ",nssb,");
                    deductRules.add(newNssbRule);
                }
                v.forEach(x -> doAddRuleEntry(ruleEntryList, ruleDiffEntryList, entryList, x, newNssbRule));
                Map<String, Object> newSjjtRule;
                if (currentRuleMap.containsKey("sjjt")) {
                    newSjjtRule = currentRuleMap.get("sjjt");
                } else {
                    // Same as the nssb case, but narrowed to ',sjjt,'.
                    newSjjtRule = doNewRule(v.get(0));
                    newSjjtRule.put("FRULEPURPOSE", ",sjjt,");
                    deductRules.add(newSjjtRule);
                }
                v.forEach(x -> doAddRuleEntry(ruleEntryList, ruleDiffEntryList, entryList, x, newSjjtRule));
            }
        });
    }

    /**
     * A rule with FQZKCE '1' takes its entries from t_tcvat_rule_entry; any other rule takes them
     * from t_tcvat_rule_diff_entry. A rule with no entries adds nothing.
     */
    private void doAddRuleEntry(List<Map<String, Object>> ruleEntryList, List<Map<String, Object>> ruleDiffEntryList, List<Map<String, Object>> entryList, Map<String, Object> rule, Map<String, Object> newRule) {
        if ("1".equals(rule.get("FQZKCE"))) {
            List<Map<String, Object>> currentRuleEntry = ruleEntryList.stream().filter(r -> r.get("FID").equals(rule.get("FID"))).collect(Collectors.toList());
            copyEntry(entryList, currentRuleEntry, newRule.get("FID"));
        } else {
            List<Map<String, Object>> currentRuleEntry = ruleDiffEntryList.stream().filter(r -> r.get("FID").equals(rule.get("FID"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(currentRuleEntry)) {
                copyEntry(entryList, currentRuleEntry, newRule.get("FID"));
            }
        }
    }

    /**
     * Copies every key of the source rule, including org, rule type, diff type, purpose and
     * deduction type, into a new map. It then replaces the id, takes a code-rule number and sets
     * the deduct project to 'bqsjkce', so the source map keeps its own values.
     */
    private Map<String, Object> doNewRule(Map<String, Object> rule) {
        long id = DBUtils.getLongId("t_tcvat_rule_diff");
        Map<String, Object> result = new HashMap<>();
        rule.forEach(result::put);
        result.put("FID", id);
        result.put("FNUMBER", getNumber());
        result.put("FDEDUCTPROJECT", "bqsjkce");
        return result;
    }

    /**
     * Asks the code rule service for the next tcvat_rule_diff number, passing an empty object of
     * that entity; this runs once per new rule.
     */
    private Object getNumber() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tcvat_rule_diff");
        DynamicObject newKceRule = new DynamicObject(entityType);
        return CodeRuleServiceHelper.getNumber("tcvat_rule_diff", newKceRule, null);
    }

    /**
     * Each source entry is copied into a new map with FID pointed at the new rule, and the source
     * maps are left unchanged.
     */
    private void copyEntry(List<Map<String, Object>> target, List<Map<String, Object>> source, Object id) {
        source.forEach(s -> {
            Map<String, Object> entry = new HashMap<>();
            s.forEach(entry::put);
            entry.put("FID", id);
            target.add(entry);
        });
    }

    /**
     * Handles rules with FJZJT '1' except VAT_CEKCLX_008. The originals get 'bqfse', and new
     * 'bqsjkce' rules are built for them, with deductRules and entryList as outputs.
     */
    private void doUpdateJzjtRules(List<Map<String, Object>> ruleList, List<Map<String, Object>> ruleEntryList, List<Map<String, Object>> ruleDiffEntryList, List<Map<String, Object>> deductRules, List<Map<String, Object>> entryList) {
        List<Map<String, Object>> jzjtRules = ruleList.stream()
                .filter(o -> o.get("FJZJT").equals("1") && !"VAT_CEKCLX_008".equals(DiffRuleTypeEnum.getNumberById(o.get("FDIFFTYPE"))))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(jzjtRules)) {
            return;
        }
        // Every matching rule gets 'bqfse', including the rules dropped below for having no
        // entries.
        jzjtRules.forEach(j -> j.put("FDEDUCTPROJECT", "bqfse"));
        //只保留有取数分录的规则
        List<Map<String, Object>> notEmptyRules = jzjtRules.stream().filter(j -> "1".equals(j.get("FQZKCE")) || isExistsEntry(j.get("FID"), ruleDiffEntryList)).collect(Collectors.toList());
        // For example, org 100, rule type R and diff type 5 give the key '100#R#5'; rules sharing
        // a key are merged into the same new rule or rules.
        Map<String, List<Map<String, Object>>> group = notEmptyRules.stream().collect(Collectors.groupingBy(n -> n.get("FORGID") + "#" + n.get("FRULETYPE") + "#" + n.get("FDIFFTYPE")));
        //生成规则和分录
        group.forEach((k, v) -> {
            Map<Object, List<Map<String, Object>>> rulePurposeMap = v.stream().collect(Collectors.groupingBy(r -> r.get("FRULEPURPOSE")));
            // When every rule in the group has one purpose, a single new rule is copied from the
            // group's first rule and receives the entries of all rules in the group.
            if (rulePurposeMap.size() == 1) {
                Map<String, Object> newRule = doNewRule(v.get(0));
                deductRules.add(newRule);
                v.forEach(x -> doAddRuleEntry(ruleEntryList, ruleDiffEntryList, entryList, x, newRule));
            } else {
                doGenerateRuleByPurpose(rulePurposeMap, ruleEntryList, ruleDiffEntryList, deductRules, entryList);
            }
        });
    }

    /**
     * Rules with FJZJT '0' that are not VAT_CEKCLX_008 get 'bqfse' and no new rule.
     */
    private void doUpdateNotJzjtRules(Collection<Map<String, Object>> ruleList) {
        List<Map<String, Object>> notJzjtRules = ruleList.stream()
                .filter(o -> o.get("FJZJT").equals("0") && !"VAT_CEKCLX_008".equals(DiffRuleTypeEnum.getNumberById(o.get("FDIFFTYPE"))))
                .collect(Collectors.toList());
        notJzjtRules.forEach(j -> j.put("FDEDUCTPROJECT", "bqfse"));
    }

    /**
     * VAT_CEKCLX_008 类型的规则，扣除项目设为 fseandkce
     */
    private void doUpdateNoTaxDiffRules(List<Map<String, Object>> ruleList) {
        // VAT_CEKCLX_008 rules are matched whatever their FJZJT is, and the other two steps
        // exclude them, so no new rule is built for them.
        List<Map<String, Object>> noTaxDiffRules = ruleList.stream()
                .filter(r -> "VAT_CEKCLX_008".equals(DiffRuleTypeEnum.getNumberById(r.get("FDIFFTYPE"))))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(noTaxDiffRules)) {
            return;
        }
        noTaxDiffRules.forEach(n -> n.put("FDEDUCTPROJECT", "fseandkce"));
    }
}
