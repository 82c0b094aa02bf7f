/*
 * Copies share-plan data from older source tables into three target plan tables, as an upgrade
 * step run before SQL execution. beforeExecuteSqlWithResult handles three table pairs in turn: the
 * sbx, prepay and tz plans. Each pair is migrated only when both its target and source tables
 * exist and the target's main table is empty. In that case the target's four tables are cleared
 * and the matching syn* method runs. Each syn* method fills the targets with INSERT ... SELECT
 * statements and then reads rows back to write generated plan numbers; the prepay one also writes
 * organization, name, status and project organization row by row. All three append to one shared
 * StringBuilder that becomes the result log.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

/**
 * 分享计划数据迁移
 */
public class SharePlanSynUpgradeService implements IUpgradeService {


    /**
     * The result is marked successful from the start and no branch sets it false; exceptions from
     * the SQL calls are not caught in this method.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder( "SharePlanSynUpgradeService update start" );
        long startTime = System.currentTimeMillis();
        //是否存在配置的表
        if(DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_sbx_shareplan")){
            //是否存在要迁移的表
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_sharingplan")) {
                String t_tcvat_sbx_shareplanSql = "select fid from t_tcvat_sbx_shareplan;";
                // Only whether the target holds any row matters; the fids themselves are never
                // read.
                DataSet t_tcvat_sbx_shareplan = DB.queryDataSet("SharePlanSynUpgradeService", DBRoute.of("taxc"), t_tcvat_sbx_shareplanSql);
                //如果有数据不执行
                if (!t_tcvat_sbx_shareplan.isEmpty()) {
                    // A non-empty target table skips this migration only; the ones after it still run.
                    message.append("plan is updated");
                    result.setLog(message.toString());
                    t_tcvat_sbx_shareplan.close();
                } else {
                    // The DataSet is closed before the deletes and the migration run.
                    t_tcvat_sbx_shareplan.close();

                    //如果没有数据 先把表内可能存在的数据删除
                    String clearTable = "delete from t_tcvat_sbx_shareplan;";
                    String clearTable_l = "delete from t_tcvat_sbx_shareplan_l;";
                    String clearTable_rule = "delete from t_tcvat_sbx_shareplan_rul;";
                    String clearTable_org = "delete from t_tcvat_sbx_shareplan_org;";
                    // The main table is already empty here, but the name, rule and organization
                    // tables may still hold rows, so clearing all four leaves only migrated rows
                    // in them.
                    DBUtils.execute(clearTable);
                    DBUtils.execute(clearTable_l);
                    DBUtils.execute(clearTable_rule);
                    DBUtils.execute(clearTable_org);

                    //存在配置的表和迁移的表 开始迁移
                    synPlanToSbxConfig(message);
                }
            }
        }

        //是否存在配置的表
        if(DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_prepay_shareplan")) {
            //是否存在要迁移的表
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_preshareplan_edit")) {
                String t_tcvat_prepay_shareplan = "select fid from t_tcvat_prepay_shareplan;";
                DataSet t_tcvat_prepay_shareplanData = DB.queryDataSet("SharePlanSynUpgradeService", DBRoute.of("taxc"), t_tcvat_prepay_shareplan);
                //如果有数据不执行
                if (!t_tcvat_prepay_shareplanData.isEmpty()) {
                    // This is the same skip as in the first block: it only logs, and the tz block
                    // below still runs.
                    message.append("plan is updated");
                    result.setLog(message.toString());
                    t_tcvat_prepay_shareplanData.close();
                } else {
                    t_tcvat_prepay_shareplanData.close();

                    //如果没有数据 先把表内可能存在的数据删除
                    String clearTable = "delete from t_tcvat_prepay_shareplan;";
                    String clearTable_l = "delete from t_tcvat_prepay_shareplan_l;";
                    String clearTable_rule = "delete from t_tcvat_perpay_share_pri;";
                    String clearTable_org = "delete from t_tcvat_perpay_share_rule;";
                    DBUtils.execute(clearTable);
                    DBUtils.execute(clearTable_l);
                    DBUtils.execute(clearTable_rule);
                    DBUtils.execute(clearTable_org);

                    //存在配置的表和迁移的表 开始迁移
                    synPrepayPlanToSbxConfig(message);
                }
            }
        }

        //是否存在配置的表
        if(DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_tz_shareplan")) {
            //是否存在要迁移的表
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_tzshareplan_edit")) {
                String t_tcvat_tz_shareplan = "select fid from t_tcvat_tz_shareplan;";
                DataSet t_tcvat_tz_shareplanData = DB.queryDataSet("SharePlanSynUpgradeService", DBRoute.of("taxc"), t_tcvat_tz_shareplan);
                //如果有数据不执行
                if (!t_tcvat_tz_shareplanData.isEmpty()) {
                    message.append("plan is updated");
                    result.setLog(message.toString());
                    t_tcvat_tz_shareplanData.close();
                    // Unlike the first two blocks, a non-empty tz target ends the method here, so
                    // the completion line with elapsed time is not appended to the log.
                    return result;
                } else {
                    t_tcvat_tz_shareplanData.close();
                }

                //如果没有数据 先把表内可能存在的数据删除
                String clearTable = "delete from t_tcvat_tz_shareplan;";
                String clearTable_l = "delete from t_tcvat_tz_shareplan_l;";
                String clearTable_rule = "delete from t_tcvat_tz_shareplan_rule;";
                String clearTable_org = "delete from t_tcvat_tz_shareplan_org;";
                DBUtils.execute(clearTable);
                DBUtils.execute(clearTable_l);
                DBUtils.execute(clearTable_rule);
                DBUtils.execute(clearTable_org);

                //存在配置的表和迁移的表 开始迁移
                synTzPlanToSbxConfig(message);
            }
        }

        // The elapsed time is the milliseconds since startTime, covering all three blocks.
        message.append("\nSharePlanSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        result.setLog(message.toString());
        return result;
    }

    /**
     * Only plans whose taxpayer type is not a single space are migrated. Each source entry id
     * becomes the target fid, and the organization comes from the edit-table row with the same
     * fid. Names, organizations and rules are copied without that filter, keyed by entry id, and
     * their detail ids become the target entry ids.
     */
    private void synPlanToSbxConfig(StringBuilder message) {
        //同步 分享计划
        String updatePlan = "insert into t_tcvat_sbx_shareplan (fid,fcreateorgid,ftaxpayertype,fautoshar,fcreatetime,fcreatorid,fmodifierid,fmodifytime,fmasterid) " +
                "select s.fentryid ,e.forgid,s.ftaxpayertype,s.fautoshar,s.fcreatetime,s.fcreatorid,fmodifierid,fmodifytime,fmasterid from t_tcvat_sharingplan_edit e " +
                "inner join t_tcvat_sharingplan s on e.fid = s.fid and s.ftaxpayertype != ' ';";
        DBUtils.execute(updatePlan);
        //同步 名称（多语言）
        String updateName = "INSERT INTO t_tcvat_sbx_shareplan_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_sharingplan_l;";
        DBUtils.execute(updateName);
        //同步 适用组织
        String updatePlanOrg = "insert into t_tcvat_sbx_shareplan_org (fid,forg,fentryid,fseq) select fentryid,forgid,fdetailid,fseq from t_tcvat_sharingplan_orgs;";
        DBUtils.execute(updatePlanOrg);
        //同步 预置规则
        String updatePlanRule = "insert into t_tcvat_sbx_shareplan_rul (fid,frule,fentryid,fseq) select fentryid,fruleid,fdetailid,fseq from t_tcvat_sharingplan_rules;";
        DBUtils.execute(updatePlanRule);

        //设置分享计划编码
        String sql = "select fentryid from t_tcvat_sharingplan";
        // Numbers follow the order this query returns, which has no ORDER BY. Source rows left out
        // by the taxpayer-type filter still use up an index, because their update matches no
        // target row.
        DataSet data = DB.queryDataSet("SharePlanSynUpgradeService", DBRoute.of("taxc"), sql);
        // With no source rows, nothing is numbered and no success text is added to the message.
        if (data.isEmpty()) {
            data.close();
            return;
        }
        int index = 1;
        while (data.hasNext()) {
            Row row = data.next();
            // %06d zero-pads the counter to six digits, so index 7 gives VAT-GXSB-000007.
            String number = String.format("VAT-GXSB-%06d", index);
            DBUtils.execute("update t_tcvat_sbx_shareplan set fnumber = '" + number + "' where fid =" + row.getLong("FENTRYID") + ";");
            index++;
        }
        data.close();
        message.append("sbx  SharePlanSynUpgradeService update sucess");
    }

    /**
     * Unlike the other two methods, the first insert copies only the ids. The remaining plan
     * fields are written one row at a time further down, from maps built out of the source
     * queries.
     */
    private void synPrepayPlanToSbxConfig(StringBuilder message) {
        //同步 分享计划
        String updatePlan = "insert into t_tcvat_prepay_shareplan (fid) select fentryid from t_tcvat_preshareplan;";
        DBUtils.execute(updatePlan);

        //同步 名称（多语言）
        String updateName = "INSERT INTO t_tcvat_prepay_shareplan_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_preshareplan_l;";
        DBUtils.execute(updateName);

        //同步 预缴项目
        String updatePlanProject = "insert into t_tcvat_perpay_share_pri (fid,fentryid,fseq,fprepayproject) " +
                "select fentryid,fdetailid,fseq,fprepayproject from t_tcvat_preshareplan_prj;";
        DBUtils.execute(updatePlanProject);

        //同步 预置规则
        String updatePlanRule = "insert into t_tcvat_perpay_share_rule (fid,fentryid,fseq,frule) " +
                "select fentryid ,fdetailid ,fseq ,fruleid from t_tcvat_preshareplan_rule;";
        DBUtils.execute(updatePlanRule);

        //查询出生成后主表id
        String leftPlan = "select fid,fentryid,fcreatetime from t_tcvat_preshareplan";
        // Each source entry id, which is now a target plan fid, is mapped to its source fid and
        // its creation time.
        DataSet leftPlanData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), leftPlan);
        if (leftPlanData.isEmpty()) {
            leftPlanData.close();
            return;
        }
        // The count runs on a copy, so leftPlanData itself is still unread for the loop below; the
        // count only sizes the map.
        Map<String, String> fentryidToFid = new HashMap<>(leftPlanData.copy().count("FENTRYID", false) );
        Map<String, Date> fentryidToFcreatetime = new HashMap<>(leftPlanData.copy().count("FENTRYID", false));
        while(leftPlanData.hasNext()) {
            Row row = leftPlanData.next();
            fentryidToFid.put(row.getString("FENTRYID"), row.getString("FID"));
            fentryidToFcreatetime.put(row.getString("FENTRYID"), row.getDate("fcreatetime"));
        }
        leftPlanData.close();

        //获取主表的组织
        String mainPlan = "select fid,forgid from t_tcvat_preshareplan_edit";
        DataSet mainPlanData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), mainPlan);
        // Any of these empty-result returns also skips the numbering and the success message.
        if (mainPlanData.isEmpty()) {
            mainPlanData.close();
            return;
        }
        // This maps each edit-table fid to its organization, which plans reach through the source
        // fid stored in fentryidToFid.
        Map<String, String> idToForgidMap = new HashMap<>(mainPlanData.copy().count("fid", true) );
        while (mainPlanData.hasNext()) {
            Row row = mainPlanData.next();
            idToForgidMap.put(row.getString("FID"),row.getString("FORGID"));
        }
        mainPlanData.close();

        //获取主表的名称
        String mainPlan_l = "select fid,fname from t_tcvat_prepay_shareplan_l";
        // Names are read back from the target name table just filled, whose fid is the source
        // entry id, so they share the key of fentryidToFid. When a plan has rows for several
        // locales, the last row read wins.
        DataSet mainPlan_l_Data = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), mainPlan_l);
        if (mainPlan_l_Data.isEmpty()) {
            mainPlan_l_Data.close();
            return;
        }
        Map<String, String> idToFNameMap = new HashMap<>(mainPlan_l_Data.copy().count("fid", true) );
        while (mainPlan_l_Data.hasNext()) {
            Row row = mainPlan_l_Data.next();
            idToFNameMap.put(row.getString("FID"),row.getString("FNAME"));
        }
        mainPlan_l_Data.close();

        //重新保存主表其他信息
        int index = 1;
        // HashMap iteration order is unspecified, so which plan receives which VAT-GXYJ number is
        // not tied to any table order.
        for (Map.Entry<String, String> entry : fentryidToFid.entrySet()) {
            String orgId = idToForgidMap.get(entry.getValue());
            String number = String.format("VAT-GXYJ-%06d", index);
            // 名称中的单引号需转义
            String name = String.valueOf(idToFNameMap.get(entry.getKey())).replace("'", "''");
            // Each plan is saved with status C, enabled '1', its own id as master id, and the
            // creation time taken from its source row.
            DBUtils.execute("update t_tcvat_prepay_shareplan set  fcreateorg = " + Long.valueOf(orgId) + ",fname = '"+name+"',fstatus = 'C',fenable = '1',fmasterid = " + Long.valueOf(entry.getKey()) + ",fcreatetime = '" + fentryidToFcreatetime.get(entry.getKey()) + "' ,fnumber = '" + number + "' where fid = " + Long.valueOf(entry.getKey()) + ";");
            index++;
        }

        String shareProjectSql = "select fentryid,fprepayproject from t_tcvat_perpay_share_pri";
        DataSet shareProjectData = DB.queryDataSet("synPrepayPlanToSbxConfig", DBRoute.of("taxc"), shareProjectSql);
        if (shareProjectData.isEmpty()) {
            shareProjectData.close();
            return;
        }
        // A project referenced by several rows is added once per row; the IN list below tolerates
        // the duplicates.
        List<Long> prepayProjectId = new ArrayList<>(shareProjectData.copy().count("FENTRYID", false) );
        while (shareProjectData.hasNext()) {
            Row row = shareProjectData.next();
            prepayProjectId.add(row.getLong("FPREPAYPROJECT"));
        }
        shareProjectData.close();

        // All referenced project ids go into one IN list. Each project found then sets its
        // organization on every prepay-project row that points at it.
        String prepayProjectSql = "select fid,forg from t_tcvat_prepay_project where fid in ("+StringUtil.join(prepayProjectId, ",")+")";
        List<Map<String, Object>> prepayProjectList = DBUtils.query(prepayProjectSql);
        for (Map<String, Object> prepayProject : prepayProjectList) {
            DBUtils.execute("update t_tcvat_perpay_share_pri set  forg = " + prepayProject.get("FORG") + " where fprepayproject =" + prepayProject.get("FID") + ";");
        }
        message.append("sbx  SharePlanSynUpgradeService update sucess");
    }

    /**
     * This follows the same pattern as synPlanToSbxConfig for tz plans, but copies fewer plan
     * columns.
     */
    private void synTzPlanToSbxConfig(StringBuilder message) {
        //同步 分享计划
        String updatePlan = "insert into t_tcvat_tz_shareplan (fid,fcreateorgid,ftaxpayertype,fcreatetime) " +
                "select s.fentryid ,e.forgid,s.ftaxpayertype,s.fcreatetime from t_tcvat_tzshareplan_edit e " +
                "inner join t_tcvat_tzsharingplan s on e.fid = s.fid and s.ftaxpayertype != ' ';";
        DBUtils.execute(updatePlan);
        //同步 名称（多语言）
        String updateName = "INSERT INTO t_tcvat_tz_shareplan_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fentryid, flocaleid, fname FROM t_tcvat_tzsharingplan_l;";
        DBUtils.execute(updateName);
        //同步 预置规则
        String updatePlanRule = "INSERT INTO t_tcvat_tz_shareplan_rule (fid, fentryid, fseq, frule) " +
                "select fentryid, fdetailid, fseq, fruleid from t_tcvat_tzshareplan_rules;";
        DBUtils.execute(updatePlanRule);
        //同步 适用组织
        String updatePlanOrg = "INSERT INTO t_tcvat_tz_shareplan_org (fid, fentryid, fseq, forg) " +
                "select fentryid, fdetailid, fseq, forgid from t_tcvat_tzshareplan_orgs;";
        DBUtils.execute(updatePlanOrg);

        //设置分享计划编码
        String sql = "select fid from t_tcvat_tz_shareplan";
        // Unlike the sbx numbering, this reads ids from the target table, so only migrated plans
        // are numbered and the VAT-GXTZ sequence has no gaps.
        DataSet data = DB.queryDataSet("SharePlanSynUpgradeService", DBRoute.of("taxc"), sql);
        if (data.isEmpty()) {
            data.close();
            return;
        }
        int index = 1;
        while (data.hasNext()) {
            Row row = data.next();
            String number = String.format("VAT-GXTZ-%06d", index);
            DBUtils.execute("update t_tcvat_tz_shareplan set  fnumber = '" + number + "' where fid =" + row.getLong("FID") + ";");
            index++;
        }
        data.close();
        message.append("sbx  SharePlanSynUpgradeService update sucess");
    }


}
