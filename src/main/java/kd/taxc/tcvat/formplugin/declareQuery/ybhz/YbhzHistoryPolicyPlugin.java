/*
 * Shows the historical policy settings for a summary declaration of one org and month. The org id
 * and the "yyyy-MM" period come from the form's custom parameters and set the month's start and
 * end dates. RuleHistoryService fills in the policy items. If a saved policy confirmation with
 * purpose "nssb" falls within the month, its summary fields, label text and entry rows are copied
 * into the form; otherwise RuleHistoryService fills in the summary data.
 */
package kd.taxc.tcvat.formplugin.declareQuery.ybhz;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.rule.RuleHistoryService;

/**
 * 历史政策
 */
public class YbhzHistoryPolicyPlugin extends AbstractFormPlugin {
    private static final String ORG = "orgid";
    private static final String TAXPERIOD = "taxperiod";
    private static final String ENTITY_POLICY = "tcvat_ybhz_policy_confirm";

    /**
     * Fields copied into each entry row. Any name containing "org" other than "belongsorg" gets
     * the suborg's id instead of the raw value.
     */
    private static final String[] fields = {"suborg", "servicedesc", "taxation", "jzjt", "rate", "belongsorg"};


    @Override
    public void initialize() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The org id must be a numeric string, because it is later parsed with Long.parseLong.
        String orgId = (String) customParams.get(ORG);
        String period = (String) customParams.get(TAXPERIOD);
        init(orgId, period);
    }


    private void init(String orgId, String period) {
        //月份默认值
        Date date = DateUtils.stringToDate(period, "yyyy-MM");
        Date startDate = date;
        Date endDate = DateUtils.getLastDateOfMonth(date);
        //优惠事项
        RuleHistoryService.initPolicy(orgId, startDate, endDate, this.getModel());

        getModel().setValue("declareType", ResManager.loadKDString("汇总申报", "YbhzHistoryPolicyPlugin_11", "taxc-tcvat", new Object[0]));

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Matches only records lying wholly within the month: the start is on or after the first
        // day's start of day, and the end is on or before the last day's end of day.
        DynamicObject policy = QueryServiceHelper.queryOne(ENTITY_POLICY, "id", new QFilter[]{
                new QFilter("orgid", "=", Long.parseLong(orgId)).and("startdate", ">=",
                        DateUtils.getDayFirst(startDate)).and("enddate", "<=", DateUtils.getDayLast(endDate)).and("draftpurpose", "=", "nssb")
        });
        if (policy != null) {
            doSetHzInfoFromDraft(customParams, policy);
        } else {
            RuleHistoryService.initPolicyHz(orgId, startDate, endDate, this.getModel());
        }

    }

    private void doSetHzInfoFromDraft(Map<String, Object> customParams, DynamicObject policy) {
        // Loads the full record, because the query above returned only the id and the entry rows
        // are needed.
        DynamicObject policyConfirm = BusinessDataServiceHelper.loadSingle(Long.valueOf(policy.getLong("id")), ENTITY_POLICY);
        getModel().setValue("hzqylx", policyConfirm.getString("hzqylx"));
        getModel().setValue("hzfs", policyConfirm.getString("hzfs"));

        //显示标签内容
        boolean isapplicableplus = "true".equals(customParams.get("show_adddeduction"));
        boolean applicablediffer = "true".equals(customParams.get("show_diffdeduction"));
        //获得标签信息
        Label codeTitle = this.getControl("labelaprule");
        // The four combinations of the two flags give both rules, one of them, or an empty label.
        if (isapplicableplus && applicablediffer) {
            codeTitle.setText(ResManager.loadKDString("适用：加计抵减进项税，差额扣除。", "YbhzHistoryPolicyPlugin_12", "taxc-tcvat", new Object[0]));
        } else if (isapplicableplus && !applicablediffer) {
            codeTitle.setText(ResManager.loadKDString("适用：加计抵减进项税。", "YbhzHistoryPolicyPlugin_13", "taxc-tcvat", new Object[0]));
        } else if (!isapplicableplus && applicablediffer) {
            codeTitle.setText(ResManager.loadKDString("适用：差额扣除。", "YbhzHistoryPolicyPlugin_14", "taxc-tcvat", new Object[0]));

        } else {
            codeTitle.setText("");
        }

        DynamicObjectCollection entryRows = policyConfirm.getDynamicObjectCollection("entryentity");
        // Existing rows are deleted and one new row is made for each draft row, so the draft
        // replaces the rows filled in by initPolicy.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", entryRows.size());
        int rowIndex = 0;
        for (DynamicObject d : entryRows) {
            for (String s : fields) {
                // For example, "suborg" is set to the draft row's suborg id, while "belongsorg"
                // and the other fields take the draft value unchanged.
                getModel().setValue(s, s.contains("org") && !"belongsorg".equals(s) ? d.getDynamicObject("suborg").getLong("id") : d.get(s), rowIndex);
            }
            rowIndex++;
        }
        getModel().endInit();
        // The values were set between beginInit and endInit, so the view is refreshed to show
        // them.
        getView().updateView();
    }
}
