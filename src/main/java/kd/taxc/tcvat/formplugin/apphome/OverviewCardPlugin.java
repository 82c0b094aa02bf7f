/*
 * Fills a home-page card for the org id stored in the parent page cache with the VAT burden rate,
 * the tax payable in units of ten thousand, and each value's change from the previous period.
 * Taxpayer type and filing deadline come from the first category entry of the org's main VAT data.
 * Small-scale taxpayers go through xgmCardData, which takes its period from PeriodService. All
 * other types get a quarterly or monthly window counted back from today. Both paths find the
 * period's return with DeclareReportDao.queryNsrxx, sum amounts from its detail rows and write
 * labels sfl, depre_amount11, tbbh1 and tbbh2.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;

public class OverviewCardPlugin extends AbstractFormPlugin {

    /**
     * Resolved lazily from the parent view, so the card must be opened inside a parent page.
     */
    private IPageCache parentPageCache;
    private DeclareReportDao declareReportDao = new DeclareReportDao();

    private IPageCache getParentPageCache() {
        if (parentPageCache == null) {
            parentPageCache = getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	// The parent cache holds the org id as text; when it is absent the method does nothing and
    	// the labels keep their designed text.
    	String orgid = getParentPageCache().get("org");
        
        if (orgid != null){
            // Queried for a single org; only the first returned record and its first category
            // entry are used.
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgid)));
            
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
                if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                    DynamicObject dy = categoryentryentity.get(0);
                    String taxpayertype = dy.getString("taxpayertype");
                    String deadline = dy.getString("deadline");
                    // Stays null for taxpayer types other than "ybnsr", and is passed to
                    // queryNsrxx as it is.
                    QFilter typefilter = null;
                    //小规模纳税人单独取数
                    if ("xgmnsr".equals(taxpayertype)){
                        xgmCardData(orgid);
                        return;
                    }else if("ybnsr".equals(taxpayertype)){
                        typefilter=new QFilter("type", "=","zzsybnsr");
                    }
                    Date startdate = null;
                    Date enddate = null;
                    Date lastStartdate = null;
                    Date lastEnddate = null;
                    
                    if ("ajsb".equals(deadline)) {
                        // "ajsb" gives quarterly windows: go back three months from today and take
                        // that quarter; for example, today in month 5 gives months 1 to 3, and the
                        // previous window is months 10 to 12 of the year before.
                        Date perioddate = DateUtils.addMonth(new Date(), -3);
                        startdate = DateUtils.getFirstDateOfSeason(perioddate);
                        enddate = DateUtils.getLastDateOfSeason(perioddate);
                        lastStartdate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(perioddate,-3));
                        lastEnddate = DateUtils.getLastDateOfSeason(DateUtils.addMonth(perioddate,-3));
                    }else{
                        // Any other deadline gives monthly windows: today in month 5 gives month
                        // 4, and the previous window is month 3.
                        Date perioddate = DateUtils.addMonth(new Date(), -1);
                        startdate = DateUtils.getFirstDateOfMonth(perioddate);
                        enddate = DateUtils.getLastDateOfMonth(perioddate);
                        lastStartdate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(perioddate,-1));
                        lastEnddate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(perioddate,-1));
                    }
                    DynamicObject nsrxx = declareReportDao.queryNsrxx(orgid, startdate, enddate,typefilter, deadline);
                    // Scale 2 so the defaults show as 0.00.
                    BigDecimal rate1 = BigDecimal.ZERO.setScale(2);
                    BigDecimal taxAmount1 = BigDecimal.ZERO.setScale(2);
                    // When no return exists for the current window, no label is set and the
                    // previous window is not queried.
                    if (nsrxx!= null) {
                        DynamicObjectCollection ybnsrZb = declareReportDao.queryZzsZb(nsrxx.getString("id"));
                        // Payable tax and sales are summed over all detail rows of the return.
                        BigDecimal ynsehj = ybnsrZb.stream().map(a -> a.getBigDecimal("ynsehj")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal yssr = ybnsrZb.stream().map(a -> a.getBigDecimal("xse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        
                        if (yssr.compareTo(BigDecimal.ZERO) != 0)
                        {
                            // Rate = tax × 100 / sales, half-up to two decimals; tax 13000 on
                            // sales 100000 gives 13.00. Negative results are clamped to 0.00, and
                            // zero sales leaves 0.00.
                            rate1 = ynsehj.multiply(new BigDecimal(100)).divide(yssr,2,BigDecimal.ROUND_HALF_UP);
                            if(rate1.compareTo(BigDecimal.ZERO)<0)
                                rate1 = BigDecimal.ZERO.setScale(2);
                        }
                        
                        Label sfl = this.getControl("sfl");
                        sfl.setText(rate1+"%");

                        // Converted to units of ten thousand: 13000 becomes 1.30.
                        taxAmount1 = ynsehj.divide(new BigDecimal(10000),2,RoundingMode.HALF_UP);
                        Label depreamount = this.getControl("depre_amount11");
                        depreamount.setText(taxAmount1.toString());
                        DynamicObject lastNsrxx = declareReportDao.queryNsrxx(orgid, lastStartdate, lastEnddate, typefilter, deadline);
                        // tbbh1 and tbbh2 are written only when the previous window also has a
                        // return.
                        if (lastNsrxx != null) {
                            DynamicObjectCollection ybnsrZblast = declareReportDao.queryZzsZb(lastNsrxx.getString("id"));
                            BigDecimal ynsehjlast = ybnsrZblast.stream().map(a -> a.getBigDecimal("ynsehj")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            BigDecimal yssrlast = ybnsrZblast.stream().map(a -> a.getBigDecimal("xse")).reduce(BigDecimal.ZERO, BigDecimal::add);

                            BigDecimal rate2 = BigDecimal.ZERO;
                            if (yssrlast.compareTo(BigDecimal.ZERO) != 0)
                            {
                                rate2 = ynsehjlast.multiply(new BigDecimal(100)).divide(yssrlast,2,BigDecimal.ROUND_HALF_UP);
                                if(rate2.compareTo(BigDecimal.ZERO)<0)
                                    rate2 = BigDecimal.ZERO.setScale(2);
                            }
                            Label tbbd1 = this.getControl("tbbh1");
                            // Change in percentage points; 13.00 now against 10.50 before shows
                            // 2.50%.
                            tbbd1.setText(rate1.subtract(rate2) + "%");

                            BigDecimal taxAmount2 = ynsehjlast.divide(new BigDecimal(10000),2,RoundingMode.HALF_UP);
                            Label tbbd2 = this.getControl("tbbh2");
                            String suffix = ResManager.loadKDString("万元","OverviewCardPlugin_0","taxc-tcvat");
                            // Difference of the two already-rounded amounts, followed by the
                            // localized unit text.
                            tbbd2.setText(taxAmount1.subtract(taxAmount2) + suffix);
                        }        
                    } 
                }
            }
        }
    }
    
    private void xgmCardData (String orgid) {
        // The current period comes from PeriodService for "nssb" relative to today; its end date
        // is truncated by DateUtils.trunc before the deadline is looked up for that period.
        Map<String, Date> preMap = PeriodService.getPreTaxPeriod("nssb", orgid, new Date());
        Date startDate = preMap.get("startDate");
        Date endDate = DateUtils.trunc(preMap.get("endDate"));
        String deadLine = TaxDeclareHelper.getDeadLine("nssb", orgid, startDate, endDate);
        
        
        //当前期数据
        QFilter typefilter=new QFilter("type", "=","zzsxgmnsr");
        DynamicObject nsrxx = declareReportDao.queryNsrxx(orgid, startDate, endDate, typefilter, deadLine);
        // Zero defaults mean all four labels still show 0.00 when a return is missing.
        BigDecimal rate1 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        BigDecimal rate2 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        BigDecimal bqybtse1 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        BigDecimal bqybtse2 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        if (nsrxx!= null){
            DynamicObjectCollection collection = declareReportDao.queryXgmZb(nsrxx.getString("id"));
            // reduce with orElse gives zero for a return with no detail rows.
            bqybtse1 = collection.stream().map(o -> o.getBigDecimal("bqybtse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal xse = collection.stream().map(o -> o.getBigDecimal("xse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (xse.compareTo(BigDecimal.ZERO) != 0)
            {
                rate1 = bqybtse1.multiply(new BigDecimal(100)).divide(xse,2,BigDecimal.ROUND_HALF_UP);
                if (rate1.compareTo(BigDecimal.ZERO) < 0)
                    rate1 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
            }

        }
        Date preStartDate, preEndDate;
        // The previous window is counted back from this period's start: three months back, ending
        // with that quarter, for "ajsb", and otherwise one month back, ending with that month.
        if ("ajsb".equals(deadLine)){
            preStartDate = DateUtils.addMonth(startDate,-3);
            preEndDate = DateUtils.getLastDateOfSeason(preStartDate);
        }else{
            preStartDate = DateUtils.addMonth(startDate,-1);
            preEndDate = DateUtils.getLastDateOfMonth(preStartDate);
        }
        //前1期数据
        DynamicObject preNsrxx = declareReportDao.queryNsrxx(orgid, preStartDate, preEndDate, typefilter, deadLine);
        if (preNsrxx != null) {
            DynamicObjectCollection collection = declareReportDao.queryXgmZb(preNsrxx.getString("id"));

            bqybtse2 = collection.stream().map(o -> o.getBigDecimal("bqybtse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal xse = collection.stream().map(o -> o.getBigDecimal("xse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            if (xse.compareTo(BigDecimal.ZERO) != 0)
            {
                rate2 = bqybtse2.multiply(new BigDecimal(100)).divide(xse,2,BigDecimal.ROUND_HALF_UP);
                if (rate2.compareTo(BigDecimal.ZERO)<0)
                    rate2 = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
            }

        }
        // Unlike the general path, all four labels are always written here.
        Label sfl = this.getControl("sfl");
        sfl.setText(rate1 + "%");

        Label tbbd1 = this.getControl("tbbh1");
        tbbd1.setText(rate1.subtract(rate2) + "%");

        Label depreamount = this.getControl("depre_amount11");
        depreamount.setText(bqybtse1.divide(new BigDecimal(10000),2,RoundingMode.HALF_UP).toString());
        Label tbbd2 = this.getControl("tbbh2");
        // The difference is taken on the unrounded sums before scaling; 25000 against 18000 gives
        // 7000, shown as 0.70 with no unit text.
        tbbd2.setText(bqybtse1.subtract(bqybtse2).divide(new BigDecimal(10000),2,RoundingMode.HALF_UP).toString());
    }
}
