/*
 * Moves nonzero difference deduction drafts flagged fjzjt '1' into the difference summary table
 * and then zeroes those drafts. beforeExecuteSqlWithResult runs update only when both tables
 * exist, and turns any Throwable into a failed result with the stack trace in its error info.
 * update reads the drafts, and packageParamsList merges them per deadline, organisation and
 * difference type. Deadlines starting with aysb are merged by month; all others are merged by
 * quarter through groupBySeason, sumSeasonMap and aseason. packageParamsList then adds zero-amount
 * rows for missing difference types. The insert and the zeroing share one transaction, and the
 * grouping helpers change the draft maps in place, writing summed amounts and rewritten quarter
 * periods.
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

/**
 * 一般纳税人的差异草稿升级成 差异汇总 的升级服务
 *
 */
public class YbnsrDiffDraftUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(YbnsrDiffDraftUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        final boolean[] res = {true};
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "YbnsrDiffDraftUpgradeService DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            DBRoute key = DBRoute.of("taxc");
            if (DB.exitsTable(key, "t_tcvat_diffdeduct")
                    && DB.exitsTable(key, "t_tcvat_sjkce_summary")) {
                update();
            }
        } catch (Throwable t) {
            // On any Throwable, currentData goes into both texts, followed by ERROR_INFO in the
            // log and by the stack trace in the error info.
            res[0] = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("YbnsrDiffDraftUpgradeService DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        // The success or error text is appended to logs, and the whole buffer becomes the result
        // log.
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(res[0]);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Drafts with row numbers VAT_CEKCLX_008 or VAT_CEKCLX_009, or with null or zero amounts,
        // are left out.
        String queryDraftSql = "select fid,fserialno,forgid,ftaxperiod,fdeductamount,fdifftypeid,fdeadline,fruleid " +
                "from t_tcvat_diffdeduct " +
                "where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009') " +
                "and fdeductamount is not null and fdeductamount != 0  and fjzjt = '1'";

        String insertSummarySql = "INSERT INTO t_tcvat_sjkce_summary(fid,fserialno,forgid,ftaxperiod,fdeductamount,fdifftypeid,fdeadline,fruleid) VALUES (?,?,?,?,?,?,?,?)";

        // The subquery repeats the read filter, so the selected drafts are the ones zeroed.
        // Because zero amounts are filtered out, a rerun finds no drafts and inserts no duplicate
        // summaries.
        String updateDraftSql = "update t_tcvat_diffdeduct set fdeductamount = 0 where fid in " +
                "(select fid from t_tcvat_diffdeduct where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009') and fdeductamount is not null and fdeductamount != 0  and fjzjt = '1')";

        List<Map<String, Object>> draftList = DBUtils.query(queryDraftSql);
        // With nothing to move, no transaction is opened and nothing is written.
        if (CollectionUtils.isEmpty(draftList)) {
            return;
        }
        // The summary insert and the zeroing run in one transaction; on failure both roll back and
        // the error goes on to the caller, so the upgrade reports the failure.
        try (TXHandle h = TX.required()) {
            try {
                DBUtils.executeBatch(insertSummarySql, packageParamsList(draftList));
                DBUtils.execute(updateDraftSql);
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.info("YbnsrDiffDraftUpgradeService FAILURE", t);
                throw t;
            }
        }
    }

    private List<Object[]> packageParamsList(List<Map<String, Object>> draftList) {
        List<Map<String, Object>> updateList = new ArrayList<>();
        // The key joins deadline, organisation id and type id as strings; because the deadline
        // comes first, startsWith("aysb") tests the deadline code.
        Map<String, List<Map<String, Object>>> map = draftList.stream().collect(Collectors.groupingBy(d ->
                String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FDIFFTYPEID")));
        // 1 期限一样, 2 会计主体一样, 3 差异类型一样
        map.forEach((k, allTimeDraft) -> {
            // 按月申报的按月合并，其余按季合并
            if (k.startsWith("aysb")) {
                List<Map<String, Object>> monthList = groupByMonth(allTimeDraft);
                updateList.addAll(monthList);
            } else {
                List<Map<String, Object>> seasonList = groupBySeason(allTimeDraft);
                updateList.addAll(seasonList);
            }
        });
        // Merged rows are regrouped by deadline, organisation and period, so each summary period
        // can be checked for missing types.
        Map<String, List<Map<String, Object>>> updateMap = updateList.stream().collect(Collectors.groupingBy(d ->
                String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FTAXPERIOD")));

        List<Object[]> paramsList = new ArrayList<>();
        List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
        // 将升级之后的差异汇总再回写进表,补充差异类型为0金额的差异汇总
        updateMap.forEach((k, v) -> {
            List<DiffRuleTypeEnum> upgradeType = new ArrayList<>(8);
            for (Map<String, Object> draftMap : v) {
                // Each merged draft becomes one summary row with a new id, keeping its serial
                // number and rule id.
                paramsList.add(
                        new Object[]{
                                DB.genLongId("t_tcvat_sjkce_summary"),
                                draftMap.get("FSERIALNO"),
                                draftMap.get("FORGID"),
                                draftMap.get("FTAXPERIOD"),
                                draftMap.get("FDEDUCTAMOUNT"),
                                draftMap.get("FDIFFTYPEID"),
                                draftMap.get("FDEADLINE"),
                                draftMap.get("FRULEID")
                        });
                upgradeType.add(DiffRuleTypeEnum.getEnumById(draftMap.get("FDIFFTYPEID")));
            }
            // 补充缺失差异类型的0金额数据
            Map<String, Object> firstDraft = v.get(0);
            for (DiffRuleTypeEnum typeEnum : ybnsrDiffTypeList) {
                if (!upgradeType.contains(typeEnum)) {
                    paramsList.add(new Object[]{
                            DB.genLongId("t_tcvat_sjkce_summary"),
                            "",
                            firstDraft.get("FORGID"),
                            firstDraft.get("FTAXPERIOD"),
                            BigDecimal.ZERO,
                            typeEnum.getId(),
                            firstDraft.get("FDEADLINE"),
                            0L
                    });
                }
            }
        });
        return paramsList;
    }

    private List<Map<String, Object>> groupByMonth(List<Map<String, Object>> allTimeDraft) {
        // A single draft covers one period, so it is returned unchanged.
        if (allTimeDraft.size() == 1) {
            return allTimeDraft;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> periodMap = allTimeDraft.stream().collect(Collectors.groupingBy(d ->
                String.valueOf(d.get("FTAXPERIOD"))));
        periodMap.forEach((k, v) -> {
            // The first draft of each period is reused as the merged row: its amount is
            // overwritten with the period's sum and its other fields are kept.
            Map<String, Object> first = v.get(0);
            v.stream().map(x -> (BigDecimal) x.get("FDEDUCTAMOUNT"))
                    .reduce(BigDecimal::add).ifPresent(sum -> first.put("FDEDUCTAMOUNT", sum));
            result.add(first);
        });
        return result;
    }

    private List<Map<String, Object>> groupBySeason(List<Map<String, Object>> allTimeDraft) {
        List<Map<String, Object>> seasonList = new ArrayList<>();
        List<Object> pool = new ArrayList<>();
        for (Map<String, Object> map : allTimeDraft) {
            // First pass: each quarter-start row (month 01, 04, 07 or 10) not yet pooled gets its
            // quarter's sum, and its period is pooled so the quarter is not summed twice.
            if (firstMonthInSeason(map) && !pool.contains(map.get("FTAXPERIOD"))) {
                seasonList.add(sumSeasonMap(map, allTimeDraft));
                pool.add(map.get("FTAXPERIOD"));
            }
        }
        // A quarter with no first-month row is summed on its first row, which takes the
        // quarter's first month as its period.
        for (Map<String, Object> map : allTimeDraft) {
            String period = (String) map.get("FTAXPERIOD");
            // The year and dash are kept and the month is mapped to its quarter's first month:
            // "2023-05" gives (5-1)/3*3+1 = 4, so "2023-04"; months 10 to 12 give "10".
            String firstMonth = String.format("%s%02d", period.substring(0, 5), (Integer.parseInt(period.substring(5)) - 1) / 3 * 3 + 1);
            if (!pool.contains(firstMonth)) {
                // Rewriting the period first lets aseason count this row in its own quarter. Later
                // rows of that quarter find the first month in pool and are skipped.
                map.put("FTAXPERIOD", firstMonth);
                seasonList.add(sumSeasonMap(map, allTimeDraft));
                pool.add(firstMonth);
            }
        }
        return seasonList;
    }

    /**
     * Sums the amounts of every draft in the same quarter, including the first-month draft itself,
     * so there is always at least one match. The sum is written into that draft, which is returned
     * as the quarter's row.
     */
    private Map<String, Object> sumSeasonMap(Map<String, Object> firstMonthDraft, List<Map<String, Object>> alltimeDraft) {
        alltimeDraft.stream().filter(draft -> aseason(firstMonthDraft, draft))
                .map(d -> (BigDecimal) d.get("FDEDUCTAMOUNT"))
                .reduce(BigDecimal::add)
                .ifPresent(bigDecimal -> firstMonthDraft.put("FDEDUCTAMOUNT", bigDecimal));
        return firstMonthDraft;
    }

    private boolean aseason(Map<String, Object> firstMonthDraft, Map<String, Object> draft) {
        String firstMonthDraftPeriod = (String) firstMonthDraft.get("FTAXPERIOD");
        String otherPeriod = (String) draft.get("FTAXPERIOD");
        int firstYear = Integer.parseInt(firstMonthDraftPeriod.substring(0, 4));
        int otherYear = Integer.parseInt(otherPeriod.substring(0, 4));
        // 期间格式为 yyyy-MM，月份从下标5开始
        int firstMonth = Integer.parseInt(firstMonthDraftPeriod.substring(5));
        int otherMonth = Integer.parseInt(otherPeriod.substring(5));
        // Matches the same year with a month 0 to 2 after the start month; for example, 2023-04
        // matches 2023-04 to 2023-06 but not 2023-07 or 2022-05.
        return firstYear == otherYear && (otherMonth - firstMonth >= 0) && (otherMonth - firstMonth <= 2);
    }

    private boolean firstMonthInSeason(Map<String, Object> map) {
        String ftaxperiod = (String) map.get("FTAXPERIOD");
        // Checks by suffix only, so it relies on the two-digit month of the yyyy-MM format.
        return ftaxperiod.endsWith("-01") || ftaxperiod.endsWith("-04") || ftaxperiod.endsWith("-07") || ftaxperiod.endsWith("-10");
    }
}
