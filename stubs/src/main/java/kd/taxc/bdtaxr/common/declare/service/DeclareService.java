// Tax-base module replacement: the tax risk control (tctrc) results of a declaration: rows of the
// store entity tctrc_result (org, templatetype, skssqq, skssqz, description).
package kd.taxc.bdtaxr.common.declare.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareService {

    /** Each result as its id and description. */
    public List<Map<String, String>> queryTctrcResult(String orgId, String templateType, String skssqq, String skssqz) {
        List<Map<String, String>> results = new ArrayList<>();
        QueryServiceHelper.query("tctrc_result", "id,description", new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId)),
                new QFilter("templatetype", "=", templateType), new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz))}).forEach(row -> {
                    Map<String, String> result = new LinkedHashMap<>();
                    result.put("id", row.getString("id"));
                    result.put("description", row.getString("description"));
                    results.add(result);
                });
        return results;
    }
}
