// Tax-base module replacement: the report template configured for a template type and period
// (store entity tctb_template: templatetype, number, startdate = in force from).
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateUtilsOld {

    /** The template in force at the period's start (the latest started), or null. */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("tctb_template", "id,number,startdate", new QFilter[]{
                new QFilter("templatetype", "=", templateType), new QFilter("startdate", "<=", startDate)}, "startdate desc");
        return templates.length == 0 ? null : templates[0];
    }
}
