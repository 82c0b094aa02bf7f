// Tax-base module replacement: the rule filter service.
package kd.taxc.bdtaxr.mservice.api.ruleEngine;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

public interface RuleFilterService {

    void setQueryDateByAdvanceConf(RuleTimeFilterDto ruleTimeFilterDto);
}
