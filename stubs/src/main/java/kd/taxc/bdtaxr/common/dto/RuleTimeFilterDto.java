// Tax-base module replacement: the fetch period of a rule setting.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleTimeFilterDto {

    private final Date startdate;
    private final Date enddate;

    public RuleTimeFilterDto(String entryEntityConf, Date startdate, Date enddate, List<QFilter> filters, String fieldSubName, Map<String, String> fieldMap,
                             String entityName) {
        this.startdate = startdate;
        this.enddate = enddate;
    }

    public Date getStartdate() {
        return startdate;
    }

    public Date getEnddate() {
        return enddate;
    }
}
