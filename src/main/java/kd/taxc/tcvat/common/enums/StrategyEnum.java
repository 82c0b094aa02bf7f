/*
 * Pairs each taxpayer-type key with the draft strategy that handles it, and resolves a key to its
 * constant. Each constant builds its strategy object once, when the enum is initialized, and every
 * caller then shares that same instance. Lookup goes through the constants in declaration order
 * and stops at the first match, falling back to the general-taxpayer entry for unknown keys. The
 * same strategy class can sit behind several keys.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.impl.XgmnsrStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzZjgStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.Ybhzyz3StrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzyzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbnsrStrategyImpl;

/**
 * @Description: 纳税人类别与该纳税人类别的基础策略实现
 */
public enum StrategyEnum {
    /**
     * Each new here runs once during enum initialization, so any state a strategy keeps is shared
     * by every caller of the constant.
     */
    ZZSYBNSR("zzsybnsr", new YbnsrStrategyImpl()),
    ZZSXGMNSR("zzsxgmnsr", new XgmnsrStrategyImpl()),
    /**
     * Uses its own XgmnsrStrategyImpl instance, separate from ZZSXGMNSR's, though both are of the
     * same class.
     */
    DRAFT_ZZSXGMNSR("draft_zzsxgmnsr", new XgmnsrStrategyImpl()),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", new YbhzStrategyImpl()),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", new YbhzZjgStrategyImpl()),
    /**
     * Head-office and branch keys both resolve to YbhzZjgStrategyImpl, each with its own instance.
     */
    ZZSYBNSR_HZ_FZJG("zzsybnsr_hz_fzjg", new YbhzZjgStrategyImpl()),

    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", new YbhzyzStrategyImpl()),//增值税一般纳税人(异地预缴)总机构

    /**
     * Shares the key zzsybnsr_yz_zjg with ZZSYBNSR_YZ_ZJG; since lookup stops at the first match,
     * getByTaxPayerType returns the earlier constant, and this strategy is reached only by naming
     * the constant directly.
     */
    ZZSYBNSR_YZ_ZJG3("zzsybnsr_yz_zjg", new Ybhzyz3StrategyImpl())

    ;

    private String taxPayerType;

    private TcvatStrategy strategy;

    StrategyEnum(String taxPayerType, TcvatStrategy strategy) {
        this.taxPayerType = taxPayerType;
        this.strategy = strategy;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public TcvatStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(TcvatStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Matching is exact and case-sensitive; null, unknown or differently cased keys all return
     * ZZSYBNSR.
     */
    public static StrategyEnum getByTaxPayerType(String taxPayerType) {
        for (StrategyEnum value : values()) {
            if (value.taxPayerType.equals(taxPayerType)) {
                return value;
            }
        }
        return ZZSYBNSR;
    }
}
