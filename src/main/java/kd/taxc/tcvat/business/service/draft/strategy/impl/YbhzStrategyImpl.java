package kd.taxc.tcvat.business.service.draft.strategy.impl;

import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;

/**
 * 采用基础策略
 */
public class YbhzStrategyImpl extends TcvatStrategy {
}
