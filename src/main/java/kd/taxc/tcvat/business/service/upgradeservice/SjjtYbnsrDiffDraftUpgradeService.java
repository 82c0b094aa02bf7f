/*
 * Moves nonzero draft deduction amounts from t_tcvat_diffdeduct_sjjt into the summary table
 * t_tcvat_sjkce_summ_sjjt as an upgrade step. The drafts taken exclude row numbers VAT_CEKCLX_008
 * and 009. beforeExecuteSqlWithResult runs update only when both tables exist, and turns any
 * throwable into a failed result. update reads the drafts and has packageParamsList merge them per
 * deadline, organization and type into one row per month or per quarter. Each period is padded
 * with zero rows for any missing type. The summary rows are then inserted and the drafts zeroed in
 * one transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/*
 * 将一般纳税人差额扣除草稿数据升级到汇总表
 */
public class SjjtYbnsrDiffDraftUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SjjtYbnsrDiffDraftUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Success stays true unless update throws. In that case the log and the error info carry
     * currentData with the error text or stack trace, and the exception is logged, not rethrown.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "YbnsrDiffDraftUpgradeService DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            DBRoute taxc = DBRoute.of("taxc");
            // If either table is missing, nothing is migrated and the result still reports
            // success.
            if (DB.exitsTable(taxc, "t_tcvat_diffdeduct_sjjt") && DB.exitsTable(taxc, "t_tcvat_sjkce_summ_sjjt")) {
                update();
            }
        } catch (Throwable e) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }
        addLog(INFO, String.format("YbnsrDiffDraftUpgradeService DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * The select and the zeroing update use the same filter, so the drafts whose amounts are
     * copied are the ones set to 0.
     */
    private void update() {
        // 不是简易征收的草稿
        String queryDraftSql = "select fid,fserialno,forgid,ftaxperiod,fdeductamount,fdifftypeid,fdeadline,fruleid" +
                " from t_tcvat_diffdeduct_sjjt" +
                " where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009')" +
                " and fdeductamount is not null and fdeductamount != 0" +
                " and fjzjt = '1'";

        String insertSummarySql = "INSERT INTO t_tcvat_sjkce_summ_sjjt(fid,fserialno,forgid,ftaxperiod,fdeductamount," +
                "fdifftypeid,fdeadline,fruleid) VALUES (?,?,?,?,?,?,?,?)";
        String updateDraftSql = "update t_tcvat_diffdeduct_sjjt" +
                " set fdeductamount = 0" +
                " where fid in (select fid from t_tcvat_diffdeduct_sjjt where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009')" +
                " and fdeductamount is not null and fdeductamount != 0" +
                " and fjzjt = '1')";
        List<Map<String, Object>> draftList = DBUtils.query(queryDraftSql);
        // With no matching drafts, nothing is inserted and no draft is changed.
        if (CollectionUtils.isEmpty(draftList)) {
            return;
        }
        // 插入汇总数据
        try (TXHandle h = TX.required()) {
            try {
                DBUtils.executeBatch(insertSummarySql, packageParamsList(draftList));
                // 设置该草稿表原申报结果金额为0
                DBUtils.execute(updateDraftSql);
            } catch (Throwable e) {
                // Marking rollback before rethrowing undoes the batch insert if the zeroing fails,
                // so a failure leaves neither change. The rethrow reaches the catch in
                // beforeExecuteSqlWithResult.
                h.markRollback();
                LOGGER.info("YbnsrDiffDraftUpgradeService FAILURE", e);
                throw e;
            }
        }
    }

    /**
     * The grouping keys are plain string concatenations with no separator. The draft maps are
     * changed in place: amounts are replaced by sums, and some periods are rewritten.
     */
    private List<Object[]> packageParamsList(List<Map<String, Object>> draftList) {
        List<Map<String, Object>> updateList = new ArrayList<>();
        // 分类 FDEADLINE FORGID FDIFFTYPEID需要一样
        Map<String, List<Map<String, Object>>> map = draftList.stream().collect(Collectors.groupingBy(d ->
                String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FDIFFTYPEID")));
        map.forEach((k, allTimeDraft) -> {
            // 包月
            if (k.startsWith("aysb")) {
                List<Map<String, Object>> monthList = groupByMonth(allTimeDraft);
                updateList.addAll(monthList);
            } else {
                // 按季
                List<Map<String, Object>> seasonList = groupBySeason(allTimeDraft);
                updateList.addAll(seasonList);
            }
        });
        // 组装成批量插入需要的格式
        // 按照FDEADLINE和FORGID和申报期分类  不够的补0
        Map<String, List<Map<String, Object>>> updateMap = updateList.stream().collect(Collectors.groupingBy(d ->
                String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FTAXPERIOD")));
        List<Object[]> paramsList = new ArrayList<>();
        List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
        // Each group emits one row per merged draft, each with a fresh id from DB.genLongId. For
        // example, if the type list held five types and a group held two, three zero rows would be
        // added.
        updateMap.forEach((k, v) -> {
            List<DiffRuleTypeEnum> upgradeType = new ArrayList<>(8);
            for (Map<String, Object> draftMap : v) {
                paramsList.add(new Object[]{DB.genLongId("t_tcvat_sjkce_summ_sjjt"), draftMap.get("FSERIALNO"),
                        draftMap.get("FORGID"), draftMap.get("FTAXPERIOD"), draftMap.get("FDEDUCTAMOUNT"),
                        draftMap.get("FDIFFTYPEID"), draftMap.get("FDEADLINE"), draftMap.get("FRULEID")});
                upgradeType.add(DiffRuleTypeEnum.getEnumById(draftMap.get("FDIFFTYPEID")));
            }
            // 补充缺失的类型
            Map<String, Object> firstDraft = v.get(0);
            for (DiffRuleTypeEnum typeEnum : ybnsrDiffTypeList) {
                if (!upgradeType.contains(typeEnum)) {
                    paramsList.add(new Object[]{DB.genLongId("t_tcvat_sjkce_summ_sjjt"), "",
                            firstDraft.get("FORGID"), firstDraft.get("FTAXPERIOD"), BigDecimal.ZERO, typeEnum.getId(),
                            firstDraft.get("FDEADLINE"), 0L});
                }
            }
        });
        return paramsList;
    }

    // 月按照申报期和drawDiffType来合并唯一
    private List<Map<String, Object>> groupByMonth(List<Map<String, Object>> allTimeDraft) {
        // A single row is returned as is, without regrouping.
        if (allTimeDraft.size() == 1) {
            return allTimeDraft;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> periodMap = allTimeDraft.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXPERIOD"))));
        periodMap.forEach((k, v) -> {
            // 取第一条,把金额替换成累加的金额
            Map<String, Object> first = v.get(0);
            // The first row of each period keeps the sum and the others are dropped; rows of 100
            // and 50 in one period leave a single row with 150.
            v.stream().map(x -> (BigDecimal) x.get("FDEDUCTAMOUNT")).reduce(BigDecimal::add)
                    .ifPresent(sum -> first.put("FDEDUCTAMOUNT", sum));
            result.add(first);
        });
        return result;
    }

    // 季按照drawDiffType和当期来合并唯一
    private List<Map<String, Object>> groupBySeason(List<Map<String, Object>> allTimeDraft) {
        // A row in a quarter's first month starts that quarter; a quarter without one starts at
        // its first row below.
        List<Map<String, Object>> seasonList = new ArrayList<>();
        // 缓存已经处理过的 防止重复操作
        List<Object> pool = new ArrayList<>();
        // Each quarter-first-month period is summed once, on its first row; the pool stops later
        // rows of the same period from adding a second total.
        for (Map<String, Object> map : allTimeDraft) {
            // 当前月份在季首个月月份 1,4,7,10
            if (firstMonthInSeason(map) && !pool.contains(map.get("FTAXPERIOD"))) {
                seasonList.add(sumSeasonMap(map, allTimeDraft));
                pool.add(map.get("FTAXPERIOD"));
            }
        }
        // A quarter with no first-month row is summed on its first row, which takes the
        // quarter's first month as its period.
        for (Map<String, Object> map : allTimeDraft) {
            String period = (String) map.get("FTAXPERIOD");
            // This derives the quarter's first month from the period. For month 05, (5-1)/3*3+1 =
            // 4, giving "-04"; for month 12, 11/3*3+1 = 10.
            String firstMonth = String.format("%s%02d", period.substring(0, 5), (Integer.parseInt(period.substring(5)) - 1) / 3 * 3 + 1);
            if (!pool.contains(firstMonth)) {
                // Rewriting the period makes this row the quarter's first month, so aseason
                // measures the quarter from there and the summary row is stored under that month.
                map.put("FTAXPERIOD", firstMonth);
                seasonList.add(sumSeasonMap(map, allTimeDraft));
                pool.add(firstMonth);
            }
        }
        return seasonList;
    }

    /**
     * The sum covers every row whose period lies from this row's month up to two months later in
     * the same year, this row included, and is written onto this row.
     */
    private Map<String, Object> sumSeasonMap(Map<String, Object> firstMonthDraft, List<Map<String, Object>> alltimeDraft) {
        alltimeDraft.stream().filter(draft -> aseason(firstMonthDraft, draft)).map(d -> (BigDecimal) d.get("FDEDUCTAMOUNT"))
                .reduce(BigDecimal::add).ifPresent(bigDecimal -> firstMonthDraft.put("FDEDUCTAMOUNT", bigDecimal));
        return firstMonthDraft;
    }

    // 判断其它申报期在同一季内
    private boolean aseason(Map<String, Object> firstMonthDraft, Map<String, Object> draft) {
        // Periods are read with the year in the first four characters and the month from index 5
        // on; for example, month 04 against month 06 in the same year gives a difference of 2,
        // which counts as the same quarter.
        String firstMonthDraftPeriod = (String) firstMonthDraft.get("FTAXPERIOD");
        String otherPeriod = (String) draft.get("FTAXPERIOD");
        int firstYear = Integer.parseInt(firstMonthDraftPeriod.substring(0, 4));
        int otherYear = Integer.parseInt(otherPeriod.substring(0, 4));
        int firstMonth = Integer.parseInt(firstMonthDraftPeriod.substring(5));
        int otherMonth = Integer.parseInt(otherPeriod.substring(5));
        return (firstYear == otherYear) && (otherMonth - firstMonth >= 0 && otherMonth - firstMonth <= 2);
    }

    // 判断当前月份在季首个月月份 1,4,7,10
    private boolean firstMonthInSeason(Map<String, Object> map) {
        // Only the month suffix is checked; the year plays no part.
        String ftaxperiod = (String) map.get("FTAXPERIOD");
        return ftaxperiod.endsWith("-01") || ftaxperiod.endsWith("-04")
                || ftaxperiod.endsWith("-07") || ftaxperiod.endsWith("-10");
    }
}
