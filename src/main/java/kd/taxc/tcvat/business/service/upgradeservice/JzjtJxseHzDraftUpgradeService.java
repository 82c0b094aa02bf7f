/*
 * Backfills the 即征即退进项税额 draft tables for summary-draft ranges that have none, once for the
 * regular summary tables and once for the 省局 tables. beforeExecuteSqlWithResult first checks that
 * four draft tables and four metadata entities exist. update then finds (org, start date, end
 * date, taxpayer type) ranges present in a summary draft but missing from the matching jzjt draft,
 * and hands their orgs to batchUpdate in partitions of 50. batchUpdate reads the summary rows, the
 * 进项抵扣 details linked by serial number and, for the regular tables, the policy-confirm levels;
 * buildParams and buildAdjRecordParams turn these into INSERTMAINTABLE_SQL parameter rows. The
 * rows of one partition are inserted in one batch inside their own new transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 升级处理：为已有汇总底稿中尚无即征即退进项税额汇总底稿的范围补充生成底稿数据
 *
 */

public class JzjtJxseHzDraftUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * Instance logger, also handed back through getLogger.
     */
    private Log LOGGER = LogFactory.getLog(JzjtJxseHzDraftUpgradeService.class);

    /**
     * Route key for every DB call here: the table-existence checks, the raw SQL queries and the
     * batch inserts.
     */
    private String TAXC = "taxc";

    //【可用】增值税：汇总
    private static final String TCVAT_DEDUCTION_SUMMARY = "tcvat_hz_deduction_sum";

    //【可用】增值税：汇总-省局
    private static final String TCVAT_DEDUCTION_SUMMARY_SJJT = "tcvat_hz_deduction_sum_jt";

    //【可用】增值税：进项抵扣申报明细
    public static final String TCVAT_DEDUCT_INPUT_AUTH = "tcvat_hz_deduct_inpu_au";

    //【底稿】增值税：汇总数据
    private static final String T_TCVAT_DEDUCTION_SUMMARY = "t_tcvat_hz_deduction_sum";

    //【底稿】增值税：汇总-省局
    private static final String T_TCVAT_DEDUCTION_SUMMARY_SJJT = "t_tcvat_hz_deduct_sum_jt";

    //【底稿】增值税：即征即退进项税额汇总
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY = "t_tcvat_hz_jzjt_jxse_sum";

    //【底稿】增值税：即征即退进项税额-省局专用
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY_SJJT = "t_tcvat_hz_jzjt_jxse_sjjt";

    //【可用】增值税：有备抵汇总申报定税结果确认表
    public static final String YBHZ_HZ_POLICY_CONFIRM = "tcvat_ybhz_policy_confirm";

    /**
     * batchUpdate reads only summary rows whose taxpayertype is one of these three values, so
     * other ranges found by update produce no rows.
     */
    private static final Set<String> HZ_TAXPAYER_TYPE = Sets.newHashSet("zzsybnsr_yz_zjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg");

    /**
     * Field list for the regular summary entity; serialno later links each summary row to its 进项抵扣
     * details.
     */
    private static final String DEDUCT_FIELDS = "org,startdate,enddate,taxpayertype,serialno,deductiontype,count,amount,taxamount,inputtaxamount,description";

    /**
     * 省局专用，额外查询suborg归属企业、declaretype、levelname
     */
    private static final String DEDUCT_FIELDS_JT = "org,startdate,enddate,taxpayertype,serialno,deductiontype,count,amount,taxamount,inputtaxamount,description,suborg,declaretype,levelname";

    /**
     * Anti-join: the left join matches on org, taxpayer type and both dates, and b.fid is null
     * keeps only summary ranges with no jzjt draft row; org ids of 0 or below are dropped.
     */
    private static final String QUERY_TIGHT_RANGE_DRAFT = "select distinct a.forgid  as forgid,a.fstartdate as fstartdate,a.fenddate  as fenddate,a.ftaxpayertype as ftaxpayertype from %s a left join %s b on a.forgid =b.forgid and a.ftaxpayertype =b.ftaxpayertype  and a.fstartdate =b.fstartdate and a.fenddate =b.fenddate  where b.fid is null and a.forgid > 0";

    /**
     * Same anti-join with suborg, declare type and level name also selected, though query copies
     * only the four key columns into each map.
     */
    private static final String QUERY_TIGHT_RANGE_DRAFT_JT = "select distinct a.forgid  as forgid,a.fstartdate as fstartdate,a.fenddate  as fenddate,a.ftaxpayertype as ftaxpayertype,a.fsuborgid as fsuborgid,a.fdeclaretype as fdeclaretype,a.flevelname as flevelname from %s a left join %s b on a.forgid =b.forgid and a.ftaxpayertype =b.ftaxpayertype  and a.fstartdate =b.fstartdate and a.fenddate =b.fenddate  where b.fid is null and a.forgid > 0";

    /**
     * The second %s takes the comma-joined org ids built in batchUpdate.
     */
    private static final String QUERY_JZJT_JXSE_DRAFT = "SELECT distinct forgid,fstartdate,fenddate,ftaxpayertype FROM %s WHERE forgid in (%s)";

    /**
     * Nineteen placeholders; every row array built below must follow this column order, and the
     * rounding correction in batchUpdate relies on finputtax being index 12 and fjzjtjxtax index
     * 16.
     */
    private static final String INSERTMAINTABLE_SQL = "INSERT INTO %s (fid,forgid,fserialno,fruleid,fstartdate,fenddate,ftaxpayertype,fsuborgid,fdeclaretype,flevelname,fbizname,fjzjtlx,finputtax,fjzjtamount,famountsum,fsplitrate,fjzjtjxtax,fcreaterid,fmodifierid) "
            + "VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Runs the backfill before the upgrade SQL. A missing table or metadata entity ends the run
     * with success still true and only a log note, while any exception turns the result into a
     * failure carrying the stack trace.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Success is preset so that the early returns below report success.
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：即征即退进项税额汇总底稿升级处理成功！", "JzjtJxseHzDraftUpgradeService_0", "taxc-tcvat"));
        try {

            LOGGER.info("开始执行增值税：即征即退进项税额底稿升级处理===>>>>>>");

            List<String> tables = Arrays.asList(T_TCVAT_DEDUCTION_SUMMARY, T_TCVAT_DEDUCTION_SUMMARY_SJJT, T_TCVAT_JZJT_JXSE_SUMMARY, T_TCVAT_JZJT_JXSE_SUMMARY_SJJT);
            // One missing table is enough to skip all processing, since both table pairs are
            // needed.
            for (String s : tables) {
                // 判断表是否存在
                if (!DB.exitsTable(DBRoute.of(TAXC), s)) {
                    result.setLog("Not exist table,no run process," + JsonUtil.toJson(tables));
                    return result;
                }
            }

            List<String> metas = Arrays.asList(TCVAT_DEDUCTION_SUMMARY, YBHZ_HZ_POLICY_CONFIRM, TCVAT_DEDUCT_INPUT_AUTH, TCVAT_DEDUCTION_SUMMARY_SJJT);

            for (String meta : metas) {

                // metaIsExist is inherited from AbstractUpgradeFormPlugin; a false result for any
                // of the four entities skips the whole upgrade.
                if (!metaIsExist(meta)) {
                    LOGGER.info(">>>>>>元数据不存在");
                    result.setLog("Not exist metadata,no run process," + JsonUtil.toJson(metas));
                    return result;
                }
            }

            LOGGER.info(">>>>>>开始升级");
            // The regular tables run first; if they throw, the 省局 pass is never reached.
            update(T_TCVAT_JZJT_JXSE_SUMMARY, T_TCVAT_DEDUCTION_SUMMARY, TCVAT_DEDUCTION_SUMMARY);
            update(T_TCVAT_JZJT_JXSE_SUMMARY_SJJT, T_TCVAT_DEDUCTION_SUMMARY_SJJT, TCVAT_DEDUCTION_SUMMARY_SJJT);

        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("即征即退进项税额汇总底稿升级处理失败！", "JzjtJxseHzDraftUpgradeService_1", "taxc-tcvat"));
            LOGGER.error("JzjtJxseHzDraftUpgradeService FAILURE", e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }

        return result;
    }

    /**
     * Finds summary ranges that lack a jzjt draft and processes their orgs in partitions of at
     * most 50, which keeps each IN list and each insert batch bounded; an empty result ends the
     * method with nothing written.
     */
    private void update(String jzjtDraftTable, String deductionDraftTable, String deductionSummaryKey) {

        List<Map<String, Object>> range;
        // 查询汇总底稿中尚无即征即退底稿的范围
        if (deductionDraftTable.equals(T_TCVAT_DEDUCTION_SUMMARY_SJJT)) {
            range = query(TAXC, String.format(QUERY_TIGHT_RANGE_DRAFT_JT, deductionDraftTable, jzjtDraftTable));
        } else {
            range = query(TAXC, String.format(QUERY_TIGHT_RANGE_DRAFT, deductionDraftTable, jzjtDraftTable));
        }

        if (range.size() == 0) {
            return;
        }

        // The cast holds because query stores FORGID as the Long returned by getLong.
        Map<Long, List<Map<String, Object>>> rangeGroup = range.stream().collect(Collectors.groupingBy(k -> (Long) k.get("FORGID")));
        List<Long> orgs = new ArrayList<>(rangeGroup.keySet());
        // For example, 120 orgs give partitions of 50, 50 and 20, each a separate batchUpdate call
        // and transaction.
        List<List<Long>> partition = Lists.partition(orgs, 50);
        for (List<Long> orgPart : partition) {
            batchUpdate(orgPart, rangeGroup, jzjtDraftTable, deductionDraftTable, deductionSummaryKey);
        }

    }

    /**
     * Builds and inserts jzjt draft rows for one partition of orgs. A summary group keyed by org,
     * start, end and taxpayer type gets rows only when the jzjt table has none under the same key
     * and its rounded input tax total is not zero. For the regular tables each detail suborg gets
     * a jzjt and a 无法划分 row, plus one 手工调整 row per group; for 省局 each summary suborg gets all
     * three.
     */
    private void batchUpdate(List<Long> orgPart, Map<Long, List<Map<String, Object>>> rangeGroup, String jzjtDraftTable, String deductionDraftTable, String deductionSummaryKey) {

        boolean isSjjt = deductionDraftTable.equals(T_TCVAT_DEDUCTION_SUMMARY_SJJT);

        // 第1步，查询增值税：汇总
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgPart), new QFilter("taxpayertype", "in", HZ_TAXPAYER_TYPE)};
        // The 省局 entity also yields suborg, declaretype and levelname, which buildParams copies
        // onto the rows.
        String fileds = isSjjt ? DEDUCT_FIELDS_JT : DEDUCT_FIELDS;
        DynamicObjectCollection deductionDrafts = QueryServiceHelper.query(deductionSummaryKey, fileds, filters);
        // No matching summary rows for these orgs means nothing to insert and no transaction is
        // opened.
        if (deductionDrafts.size() == 0) {
            return;
        }

        // 第2步，查询有备抵汇总申报定税结果确认表
        Map<String, List<DynamicObject>> policyConfirmGroup = new HashMap<>();
        // Policy levels are used only for the regular tables, so the 省局 pass leaves this map
        // empty.
        if (!isSjjt) {
            QFilter[] policyFilters = new QFilter[]{new QFilter("orgid", "in", orgPart), new QFilter("draftpurpose", "=", "nssb")};
            DynamicObjectCollection policyConfirm = QueryServiceHelper.query(YBHZ_HZ_POLICY_CONFIRM, "orgid,startdate,enddate,hzentryentity.assignorg assignorg,hzentryentity.levelname levelname", policyFilters);
            // The key is org, start and end joined with underscores and yyyy-MM-dd dates, without
            // taxpayer type, and must match pcKey built below.
            policyConfirmGroup = policyConfirm.stream().collect(Collectors.groupingBy(k -> k.get("orgid") + "_"
                    + DateUtils.format(k.getDate("startdate"), "yyyy-MM-dd") + "_"
                    + DateUtils.format(k.getDate("enddate"), "yyyy-MM-dd")));
        }
        // 第3步，按（企业+起始日期+截止日期+纳税人类型）分组
        Map<String, List<DynamicObject>> deductionGroup = deductionDrafts.stream().collect(
                Collectors.groupingBy(k -> k.get("org") + "_"
                        + DateUtils.format(k.getDate("startdate"), "yyyy-MM-dd") + "_"
                        + DateUtils.format(k.getDate("enddate"), "yyyy-MM-dd") + "_"
                        + k.get("taxpayertype"))
        );

        // Joined from the Long org ids; for example, orgs 101 and 102 give "101,102", which fills
        // the IN list of QUERY_JZJT_JXSE_DRAFT.
        String orgstr = orgPart.stream().map(org -> org.toString()).collect(Collectors.joining(","));

        // 第4步，查询底稿的即征即退进项税额汇总，按同样的四个关键字分组
        List<Map<String, Object>> jzjtDgList = query(TAXC, String.format(QUERY_JZJT_JXSE_DRAFT, jzjtDraftTable, orgstr));
        // These keys must be formatted exactly like the deductionGroup keys, or an existing draft
        // would not be recognised and its rows would be inserted again.
        Map<String, List<Map<String, Object>>> jzjtGroup = jzjtDgList.stream().collect(
                Collectors.groupingBy(k -> k.get("FORGID") + "_"
                        + DateUtils.format(k.get("FSTARTDATE"), "yyyy-MM-dd") + "_"
                        + DateUtils.format(k.get("FENDDATE"), "yyyy-MM-dd") + "_"
                        + k.get("FTAXPAYERTYPE")));

        // 第5步，跳过已有即征即退底稿的分组，其余拼装参数并写入底稿
        List<Object[]> paramList = new ArrayList(256);
        for (Map.Entry<String, List<DynamicObject>> entry : deductionGroup.entrySet()) {
            String key = entry.getKey();
            // The check is repeated per key because the anti-join in update ran on the draft
            // tables, while these groups come from the summary entity.
            if (jzjtGroup.containsKey(key)) {
                continue;
            }
            List<DynamicObject> jxdkDrafts = entry.getValue();

            // Each row is rounded to two places before summing, so this total can differ from a
            // sum that is rounded once; the 省局 branch corrects that gap.
            BigDecimal inputtaxamountSum = jxdkDrafts.stream().map(k -> k.getBigDecimal("inputtaxamount").setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);

            // A group whose rounded total is zero writes no rows at all.
            if (inputtaxamountSum.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 省局专用单独处理
            if (isSjjt) {
                // 按suborg分组
                Map<Object, List<DynamicObject>> suborgGroup = jxdkDrafts.stream().collect(Collectors.groupingBy(k -> k.get("suborg")));
                // Running total of the per-suborg rounded sums, compared with the group total on
                // the last suborg.
                BigDecimal inputtaxamountSumTemp = BigDecimal.ZERO;
                //标记索引
                int i = 0;
                for (Map.Entry<Object, List<DynamicObject>> suborgEntry : suborgGroup.entrySet()) {
                    List<DynamicObject> value = suborgEntry.getValue();
                    // Unlike the group total, this sums first and rounds once.
                    BigDecimal inputtaxamountSumSub = value.stream().map(k -> k.getBigDecimal("inputtaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
                    inputtaxamountSumTemp = inputtaxamountSumTemp.add(inputtaxamountSumSub);
                    // Details are fetched per suborg, using only the serial numbers of that
                    // suborg's summary rows.
                    DynamicObjectCollection detailDatas = queryDkDetail(value);
                    // Passing the suborg sum makes its 手工调整 row equal that sum minus the suborg's
                    // jzjt and 无法划分 amounts; level null leaves the summary row's own levelname in
                    // place.
                    buildParams(jzjtDraftTable, deductionDraftTable, paramList, value, detailDatas, inputtaxamountSumSub, null);
                    //用最后一个值来弥补误差
                    if (i + 1 == suborgGroup.size()) {
                        // Positive when per-row rounding raised the group total above the
                        // per-suborg sums, negative when it lowered it.
                        BigDecimal difference = inputtaxamountSum.subtract(inputtaxamountSumTemp);
                        Object[] objects = paramList.get(paramList.size() - 1);
                        // Adds the rounding gap to the last row built, which for 省局 is the 手工调整
                        // row. Indexes 12 and 16 are finputtax and fjzjtjxtax in INSERTMAINTABLE_SQL column
                        // order. For example, rows of 1.005 and 1.005 sum to 2.02 when each row is
                        // rounded first, but to 2.01 when summed and then rounded, so 0.01 is
                        // added here.
                        objects[12] = difference.add((BigDecimal) objects[12]);
                        objects[16] = difference.add((BigDecimal) objects[16]);
                    }
                    // i counts suborgs so that only the final one receives the correction.
                    i++;
                }

            } else {

                // Every draft in the group shares org and dates, because both are part of the
                // grouping key.
                Object org = jxdkDrafts.get(0).get("org");
                Date startdate = jxdkDrafts.get(0).getDate("startdate");
                Date enddate = jxdkDrafts.get(0).getDate("enddate");
                String pcKey = org + "_"
                        + DateUtils.format(startdate, "yyyy-MM-dd") + "_"
                        + DateUtils.format(enddate, "yyyy-MM-dd");

                // Missing policy data gives an empty map, so every level falls back to the one
                // buildParams derives.
                List<DynamicObject> policyRs = policyConfirmGroup.getOrDefault(pcKey, new ArrayList<>());
                // <suborg, levelname>
                Map<String, String> orgToLeveMap = policyRs.stream().collect(Collectors.toMap(k -> k.get("assignorg").toString(), k -> k.getString("levelname"), (v1, v2) -> v1));

                // Details for the whole group are fetched at once and split by each detail's own
                // suborg, whereas the 省局 branch splits by the summary rows' suborg.
                DynamicObjectCollection detailDatas = queryDkDetail(jxdkDrafts);
                Map<Object, List<DynamicObject>> detailGroup = detailDatas.stream().collect(Collectors.groupingBy(k -> k.get("suborg")));
                BigDecimal preInputtaxamountSum = BigDecimal.ZERO;
                for (Map.Entry<Object, List<DynamicObject>> suborgEntry : detailGroup.entrySet()) {
                    String suborg = suborgEntry.getKey().toString();
                    String level = orgToLeveMap.get(suborg);

                    List<DynamicObject> details = suborgEntry.getValue();
                    // Each call gets the whole summary group, so org, dates and taxpayer type come
                    // from its first row; the return is that suborg's rounded 无法划分 plus jzjt
                    // amounts.
                    BigDecimal preInputtaxamount = buildParams(jzjtDraftTable, deductionDraftTable, paramList, jxdkDrafts, details, inputtaxamountSum, level);
                    // Accumulates what the suborg rows already account for, so the single 手工调整 row
                    // can take the remainder.
                    preInputtaxamountSum = preInputtaxamountSum.add(preInputtaxamount);
                }

                // 处理手工调整数据
                buildAdjRecordParams(jzjtDraftTable, deductionDraftTable, paramList, jxdkDrafts, inputtaxamountSum, preInputtaxamountSum);
            }

        }

        //须开启事务
        TXHandle h = TX.requiresNew("JzjtJxseHzDraftUpgradeService");
        // Each partition commits in its own new transaction; a failure rolls back this partition's
        // batch and is rethrown, ending the upgrade with a failure result.
        try {
            // An empty list, for example when every group was skipped, still opens and closes the
            // transaction but runs no SQL.
            if (EmptyCheckUtils.isNotEmpty(paramList)) {
                //执行插入
                String sql = String.format(INSERTMAINTABLE_SQL, jzjtDraftTable);
                DBUtils.executeBatch(TAXC, sql, paramList);
            }
        } catch (Throwable e) {
            h.markRollback();
            LOGGER.error("save error", e);
            throw e;
        } finally {
            // Closing the handle in finally ends the transaction whether the batch succeeded or
            // was marked for rollback.
            h.close();
        }

    }

    /**
     * Appends the 即征即退 and 无法划分 rows for one suborg's details to paramList, plus a 手工调整 row for
     * 省局, and returns the rounded 无法划分 jzjt amount plus the rounded jzjt amount. Details with
     * consumertype 4 feed the jzjt row, type 5 feeds the 无法划分 row, and any other type is ignored.
     */
    private BigDecimal buildParams(String jzjtDraftTable, String deductionDraftTable, List<Object[]> paramList, List<DynamicObject> jxdkDrafts, List<DynamicObject> detailDatas, BigDecimal inputtaxamountSum, String level) {
        // 即征即退的进项税额
        String jzjtBizname = ResManager.loadKDString("即征即退的进项税额", "JzjtJxseHzDraftUpgradeService_2", "taxc-tcvat");
        String wfhfBizname = ResManager.loadKDString("无法划分的进项税额", "JzjtJxseHzDraftUpgradeService_3", "taxc-tcvat");
        String sgtzBizname = ResManager.loadKDString("手工调整", "JzjtJxseHzDraftUpgradeService_4", "taxc-tcvat");
        // 公式1 明细中consumertype=5的金额求和（currentsigntaxamount）
        BigDecimal wfhfJxse = BigDecimal.ZERO;
        // 公式2 明细中consumertype=5的金额求和（jzjsjxse）
        BigDecimal wfhfJzjtJxse = BigDecimal.ZERO;

        // 即征即退的进项税额 公式：明细中consumertype=4的金额求和（jzjsjxse）
        BigDecimal jzjtJzjtJxse = BigDecimal.ZERO;

        // Holds the last type-5 detail seen; its sales and ratio fields fill the 无法划分 row, so with
        // several type-5 details only the last one's values are written.
        DynamicObject wfhfOne = null;
        for (DynamicObject detailData : detailDatas) {
            String consumertype = detailData.getString("consumertype");
            // consumertype=5 无法划分，consumertype=4 即征即退
            if ("5".equals(consumertype)) {
                wfhfJxse = wfhfJxse.add(detailData.getBigDecimal("currentsigntaxamount"));
                wfhfJzjtJxse = wfhfJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));
                wfhfOne = detailData;
            } else if ("4".equals(consumertype)) {
                jzjtJzjtJxse = jzjtJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));
            }
        }

        // The two jzjs sums are rounded to two places, while wfhfJxse keeps its full scale in
        // finputtax.
        wfhfJzjtJxse = wfhfJzjtJxse.setScale(2, RoundingMode.HALF_UP);
        jzjtJzjtJxse = jzjtJzjtJxse.setScale(2, RoundingMode.HALF_UP);

        // Three ids are reserved per call; ids[2] goes to the 省局 手工调整 row.
        long[] ids = DB.genLongIds(jzjtDraftTable, 3);

        // jxdkDrafts is non-empty because it comes from a grouping, and its first row supplies the
        // key fields.
        Object org = jxdkDrafts.get(0).get("org");
        Object startdate = jxdkDrafts.get(0).get("startdate");
        Object enddate = jxdkDrafts.get(0).get("enddate");
        Object taxpayertype = jxdkDrafts.get(0).get("taxpayertype");
        // With no type-5 detail, these three amounts are written as zero.
        BigDecimal jzjtxse = wfhfOne != null ? wfhfOne.getBigDecimal("jzjtxse") : BigDecimal.ZERO;
        BigDecimal xsehe = wfhfOne != null ? wfhfOne.getBigDecimal("xsehe") : BigDecimal.ZERO;
        BigDecimal hfbl = wfhfOne != null ? wfhfOne.getBigDecimal("hfbl") : BigDecimal.ZERO;

        // Each row gets its own random value for fserialno.
        String uuid = UUID.randomUUID();
        String uuid1 = UUID.randomUUID();
        String uuid2 = UUID.randomUUID();

        // Defaults: suborg is the org itself, with empty declare type and level name, which
        // regular tables keep when there are no details.
        Object suborg = org;
        Object declaretype = "";
        Object levelname = "";

        boolean isSjjt = deductionDraftTable.equals(T_TCVAT_DEDUCTION_SUMMARY_SJJT);
        if (isSjjt) {
            // For 省局 the values come from the first summary row of the suborg group, so all three
            // rows share that suborg.
            suborg = jxdkDrafts.get(0).get("suborg");
            declaretype = jxdkDrafts.get(0).get("declaretype");
            levelname = jxdkDrafts.get(0).get("levelname");
        } else {
            if (detailDatas.size() > 0) {
                // 取第一条明细的【归属企业】字段值
                suborg = detailDatas.get(0).get("suborg");
                // Example: org 100 with detail suborg 100 gives declaretype "2" and levelname "1";
                // suborg 200 gives declaretype "1" and levelname "2".
                declaretype = Objects.equals(suborg, org) ? "2" : "1";
                levelname = "2".equals(declaretype) ? "1" : "2";
            }
            // A policy-confirm level for this suborg overrides the derived one, even when there
            // are no details.
            levelname = level == null ? levelname : level;
        }

        // jzjt row: the jzjt amount fills both finputtax and fjzjtjxtax, with sales, sales total
        // and ratio at zero.
        paramList.add(new Object[]{ids[0], org, uuid, 0L, startdate, enddate, taxpayertype, suborg, declaretype, levelname, jzjtBizname, "jzjt", jzjtJzjtJxse, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, jzjtJzjtJxse, 0L, 0L});

        // 无法划分 row: finputtax holds the unrounded type-5 tax, then the sales, sales total and
        // ratio of the last type-5 detail, and the type-5 jzjs amount as fjzjtjxtax.
        paramList.add(new Object[]{ids[1], org, uuid1, 0L, startdate, enddate, taxpayertype, suborg, declaretype, levelname, wfhfBizname, "wfhf", wfhfJxse, jzjtxse, xsehe, hfbl, wfhfJzjtJxse, 0L, 0L});

        // 省局专用，进项合计 - 即征即退的进项 - 无法划分的进项
        if (isSjjt) {
            // Example: a total of 100.00 with 30.00 无法划分 and 20.00 jzjt gives an adjustment of
            // 50.00; here the total is the suborg sum passed by batchUpdate.
            BigDecimal adjAmount = inputtaxamountSum.subtract(wfhfJzjtJxse).subtract(jzjtJzjtJxse);
            paramList.add(new Object[]{ids[2], org, uuid2, 0L, startdate, enddate, taxpayertype, suborg, declaretype, levelname, sgtzBizname, "jzjt", adjAmount, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, adjAmount, 0L, 0L});
        }

        // For regular tables, batchUpdate adds these returns across suborgs to derive the 手工调整
        // remainder.
        return wfhfJzjtJxse.add(jzjtJzjtJxse);
    }

    /**
     * Adds the single 手工调整 row for a regular-table group, carrying whatever part of the group
     * total the per-suborg rows did not account for; for 省局 it adds nothing, since buildParams
     * already wrote those rows.
     */
    private void buildAdjRecordParams(String jzjtDraftTable, String deductionDraftTable, List<Object[]> paramList, List<DynamicObject> jxdkDrafts, BigDecimal inputtaxamountSum, BigDecimal preInputtaxamountSum) {

        // 手工调整
        String sgtzBizname = ResManager.loadKDString("手工调整", "JzjtJxseHzDraftUpgradeService_4", "taxc-tcvat");


        boolean isSjjt = deductionDraftTable.equals(T_TCVAT_DEDUCTION_SUMMARY_SJJT);
        if (!isSjjt) {
            // 进项合计 - 即征即退的进项 - 无法划分的进项
            BigDecimal adjAmount = inputtaxamountSum.subtract(preInputtaxamountSum).setScale(2, RoundingMode.HALF_UP);
            long[] ids = DB.genLongIds(jzjtDraftTable, 3);
            Object org = jxdkDrafts.get(0).get("org");
            Object startdate = jxdkDrafts.get(0).get("startdate");
            Object enddate = jxdkDrafts.get(0).get("enddate");
            Object taxpayertype = jxdkDrafts.get(0).get("taxpayertype");

            String uuid2 = UUID.randomUUID();

            // The adjustment row is booked on the org itself as declare type "2" with level "1",
            // matching what buildParams derives when suborg equals org.
            Object suborg = org;
            Object declaretype = "2";
            Object levelname = "1";

            // Example: a total of 100.00 with 70.00 returned by the buildParams calls gives 30.00
            // in both finputtax and fjzjtjxtax; with no details at all, the whole total lands
            // here.
            paramList.add(new Object[]{ids[2], org, uuid2, 0L, startdate, enddate, taxpayertype, suborg, declaretype, levelname, sgtzBizname, "jzjt", adjAmount, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, adjAmount, 0L, 0L});
        }
    }

    /**
     * 按流水号查询进项抵扣明细
     */
    private DynamicObjectCollection queryDkDetail(List<DynamicObject> jxdkDrafts) {
        // Collecting into a set drops repeated serial numbers before they enter the IN filter.
        Set<String> serialno = jxdkDrafts.stream().map(k -> k.getString("serialno")).collect(Collectors.toSet());
        // buildParams reads suborg, consumertype and the amount fields from these rows; the
        // remaining fields are fetched alongside.
        return QueryServiceHelper.query(TCVAT_DEDUCT_INPUT_AUTH,
                "org,suborg,type,startdate,enddate,consumertype,currentsigntaxamount,jzjtxse,jzjsjxse,xsehe,hfbl",
                new QFilter[]{new QFilter("taxaccountserialno", "in", serialno)});
    }

    /**
     * If the query fails, the transaction is rolled back and the error goes on to the caller.
     */
    public static List<Map<String, Object>> query(String dbKey, String sql) {

        // TX.required joins a caller's transaction when one is open, otherwise it starts one.
        List<Map<String, Object>> list = new ArrayList<>(10);
        TXHandle h = TX.required();
        try {
            // Each row keeps only FORGID, FSTARTDATE, FENDDATE and FTAXPAYERTYPE, so any extra
            // selected columns are dropped, and every SQL passed here must return those four
            // column names.
            list = DB.query(DBRoute.of(dbKey), sql, (ResultSet resultSet) -> {
                List<Map<String, Object>> rows = new ArrayList<>(16);
                while (resultSet.next()) {
                    Map<String, Object> hm = new HashMap<>();
                    // getLong turns a SQL null into 0 and gives the Long that update and
                    // batchUpdate rely on.
                    hm.put("FORGID", resultSet.getLong("FORGID"));
                    hm.put("FSTARTDATE", resultSet.getDate("FSTARTDATE"));
                    hm.put("FENDDATE", resultSet.getDate("FENDDATE"));
                    hm.put("FTAXPAYERTYPE", resultSet.getString("FTAXPAYERTYPE"));
                    rows.add(hm);
                }
                return rows;
            });
        } catch (Exception e) {
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
        return list;
    }

    /**
     * getService and getLogger let the inherited upgrade plumbing use this instance and its
     * logger.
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
