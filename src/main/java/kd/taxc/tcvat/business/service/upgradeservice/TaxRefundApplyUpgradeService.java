/*
 * Copies approved VAT retained-credit refund applications into the refund info table during a
 * database upgrade. beforeExecuteSqlWithResult first checks that the three tables exist and that
 * the target table holds no tcvat_taxrefund rows yet. It then reads each application joined to its
 * declaration header and turns each row into an 18-value parameter array through dealParams. The
 * arrays are batch inserted. dealParams looks up the tax office through getTaxoffice, which caches
 * results per organisation in the taxoffices map; the upgrade method clears that map at the start
 * of each run. Any exception turns the preset success result into a failure.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

/**
 * @description: 留抵退税退税申请表历史数据升级
 */
public class TaxRefundApplyUpgradeService extends AbstractUpgradeFormPlugin {
    private Log LOGGER = LogFactory.getLog(TaxRefundApplyUpgradeService.class);
    private String TAXC = "taxc";
    private JzjtService jzjtService = new JzjtService();
    /**
     * Organisation id to tax office id cache, filled by getTaxoffice.
     */
    private Map<Long, Long> taxoffices = new HashMap<>();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as success, so the early returns for missing tables or existing data
        // report success without writing anything.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：留抵退税退税申请表历史数据升级处理成功！", "TaxRefundApplyUpgradeService_0", "taxc-tcvat"));
        try {
            LOGGER.info("开始执行增值税：留抵退税退税申请表历史数据升级===>>>>>>");
            //判断相关表是否存在
            if (!DB.exitsTable(DBRoute.of(TAXC), "t_tpo_tax_refund_info")
                    || !DB.exitsTable(DBRoute.of(TAXC), "t_tcvat_refund_apply")
                    || !DB.exitsTable(DBRoute.of(TAXC), "t_tpo_declare_main_tsd")) {
                return result;
            }
            //判断是否需要进行升级操作
            if (!isRefundUpgradeNeeded()) {
                return result;
            }
            LOGGER.info("存在需要升级的留抵退税退税申请表历史数据===>>>>>>");
            //对升级的原始数据进行处理
            String query = "select d.fskssqq,d.fskssqz,d.forgid,d.fbillno,a.fbqsqthdclldse,a.fbqsqthdzlldse,a.fbljd from t_tpo_declare_main_tsd d inner join t_tcvat_refund_apply a on d.fid = a.fid where ftemplatetype = 'tcvat_taxrefund' and ftaxtype = '0' and fbillstatus = 'C' and a.fbljd in ('ysq','yts');";
            DataSet dataSet = DBUtils.queryDataSet("TaxRefundApplyUpgradeService", query, null);
            List<Object[]> insertParams = new ArrayList<>(32);
            //此处缓存组织对应的税务机关，防止频繁查库
            taxoffices = new HashMap<>();
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    insertParams.add(dealParams(row));
                }
            } finally {
                dataSet.close();
            }
            LOGGER.info("存在需要升级的留抵退税退税申请表历史数据个数为" + insertParams.size());
            //对升级的数据进行插入
            String insert = "INSERT INTO t_tpo_tax_refund_info (fid,forgid,fbillno,fbillstatus,fmodifytime,fcreatetime,fstartdate,fenddate,ftaxcategory,fcurrency,ftaxoffice,frefundableamount,factualrefundamount,fdeclaretype,fdeclarenum,fdatasource,ftaxrefundstatus,fisvoucher) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";
            // With no rows, executeBatch is not called and zero is logged; otherwise the count is
            // the length of the batch result array.
            int insertNum = CollectionUtils.isNotEmpty(insertParams) ? DBUtils.executeBatch(insert, insertParams).length : 0;
            LOGGER.info("成功升级的留抵退税退税申请表历史数据个数为" + insertNum);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(ResManager.loadKDString("留抵退税退税申请表历史数据升级失败！", "TaxRefundApplyUpgradeService_1", "taxc-tcvat"));
            LOGGER.error("TaxRefundApplyUpgradeService FAILURE", e);
        }
        return result;
    }

    /**
     * Builds one parameter array whose order must match the column list of the INSERT statement,
     * from fid through fisvoucher.
     */
    private Object[] dealParams(Row row) {
        boolean isYts = "yts".equals(row.getString("fbljd"));
        BigDecimal actualrefundamount = BigDecimal.ZERO;
        BigDecimal fbqsqthdclldse = row.getBigDecimal("fbqsqthdclldse");
        BigDecimal fbqsqthdzlldse = row.getBigDecimal("fbqsqthdzlldse");
        // The refundable amount is the sum of the two applied amounts, scaled to 10 places half
        // up; for example 100.5 and 20.25 give 120.7500000000. A null amount would make add throw
        // and fail the upgrade.
        BigDecimal refundableamount = fbqsqthdclldse.add(fbqsqthdzlldse).setScale(10, BigDecimal.ROUND_HALF_UP);
        // Only stage yts counts as refunded: the actual amount equals the refundable amount and
        // the status is "1". Stage ysq keeps the actual amount at zero and the status at "0".
        if (isYts) {
            actualrefundamount = refundableamount;
        }
        // A new bill number is generated for the refund record per organisation, while the
        // application's own bill number is kept in fdeclarenum.
        String fbillno = DeclareServiceHelper.generateSBBNo("tpo_tax_refund_info", String.valueOf(row.getLong("forgid")));
        String fbillstatus = "C";
        Date fmodifytime = new Date();
        Date fcreatetime = new Date();
        Date fstartdate = row.getDate("fskssqq");
        Date fenddate = row.getDate("fskssqz");
        Long ftaxcategory = 1L;
        Long fcurrency = 1L;
        Long ftaxoffice = getTaxoffice(row.getLong("forgid"));
        BigDecimal frefundableamount = refundableamount;
        BigDecimal factualrefundamount = actualrefundamount;
        String fdeclaretype = "tcvat_taxrefund";
        String fdeclarenum = row.getString("fbillno");
        String fdatasource = "0";
        String ftaxrefundstatus = isYts ? "1" : "0";
        String fisvoucher = "0";
        Long fid = DBUtils.getLongId("t_tpo_tax_refund_info");
        Long forgid = row.getLong("forgid");
        return new Object[]{fid, forgid, fbillno, fbillstatus, fmodifytime,
                fcreatetime, fstartdate, fenddate, ftaxcategory, fcurrency,
                ftaxoffice, frefundableamount, factualrefundamount, fdeclaretype, fdeclarenum,
                fdatasource, ftaxrefundstatus, fisvoucher};
    }

    /**
     * 获取组织对应的税务机关，已查询过的从缓存中取
     * @return 税务机关id
     */
    private Long getTaxoffice(Long orgid) {
        // A null stored for an organisation passes the isNull check again, so that organisation is
        // looked up again on its next row.
        Long taxoffice = taxoffices.get(orgid);
        if (Objects.isNull(taxoffice)) {
            taxoffice = jzjtService.getTaxoffice(orgid);
            taxoffices.put(orgid, taxoffice);
        }
        return taxoffice;
    }

    /**
     * 获取是否存在需要升级的数据
     * @return 退税信息表中尚无留抵退税数据时返回true
     */
    private boolean isRefundUpgradeNeeded() {
        String isExists = "select fid from t_tpo_tax_refund_info where fdeclaretype = 'tcvat_taxrefund';";
        // Any returned fid means tcvat_taxrefund rows already exist and the upgrade is skipped.
        return CollectionUtils.isEmpty(DBUtils.query(isExists));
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
