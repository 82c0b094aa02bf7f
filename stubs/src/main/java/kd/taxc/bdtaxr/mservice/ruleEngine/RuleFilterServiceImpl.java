// Tax-base module replacement: moves a fetch period by its data source's advance settings. No
// advance settings are kept here, so the period stays as given.
package kd.taxc.bdtaxr.mservice.ruleEngine;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;

public class RuleFilterServiceImpl implements RuleFilterService {

    @Override
    public void setQueryDateByAdvanceConf(RuleTimeFilterDto dto) {
    }
}
