/*
 * Declaration-period helpers: lists the months of a period and gives the scale used for the refund
 * input-tax split rate.
 */
package kd.taxc.tcvat.business.service.draft;

import java.util.List;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报期间服务
 */
public class TaxDeclarationService {

    /** 即征即退进项税额划分比例的小数位数 */
    private static final int JZJT_JXSE_SPLIT_RATE_SCALE = 4;

    /**
     * 所属期起止("yyyy-MM-dd")内各月份("yyyy-MM")，底稿按月生成
     */
    public static List<String> getRealQuarter(String draftPurpose, String orgId, String skssqq, String skssqz) {
        // Both strings must parse with DateUtils.stringToDate. A period from month 4 to month 6
        // gives three labels.
        return PeriodService.getPeriodList(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
    }

    public static int getJzjtJxseSplitRateScale(Long orgId) {
        // The same value, 4, is returned for any org.
        return JZJT_JXSE_SPLIT_RATE_SCALE;
    }
}
