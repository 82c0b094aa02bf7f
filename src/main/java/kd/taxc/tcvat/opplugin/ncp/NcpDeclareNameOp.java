/*
 * Validates saves of NCP declare name records in two passes; other operation keys are not checked.
 * First, each bill's tax org must be among the taxpayer orgs the current user has permission for.
 * Then each bill is compared with the stored records of those orgs: where its validity period
 * overlaps another record of the same org, it may not share that record's number or name. Each
 * bill gets at most one duplicate error.
 */
package kd.taxc.tcvat.opplugin.ncp;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ArrayUtils;

public class NcpDeclareNameOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                if ("save".equals(operateKey)) {
                    // 保存校验
                    DynamicObject[] dataEntities = e.getDataEntities();
                    if (ArrayUtils.isNotEmpty(dataEntities)) {
                        // If the query returns nothing, orgNumberSet stays empty and every bill
                        // fails the permission check.
                        TaxResult<List<DynamicObject>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), 1L);
                        Set<String> orgNumberSet = new HashSet<>(8);
                        if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
                            // Rows without an org are dropped; orgs are compared by number here,
                            // not id.
                            orgNumberSet = listTaxResult.getData().stream().filter(l -> null != l.getDynamicObject("org"))
                                    .map(l -> l.getDynamicObject("org").getString("number")).collect(Collectors.toSet());
                        }

                        // 收集有权限的组织
                        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                        for (int i = 0; i < dataEntities.length; i++) {
                            DynamicObject dyo = dataEntities[i];
                            // 组织
                            String orgNumber = dyo.getDynamicObject("orgid").getString("number");
                            if (!orgNumberSet.contains(orgNumber)) {
                                this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("无当前税务组织权限，请联系管理员。", "NcpDeclareNameOp_3", "taxc-tcvat", new Object[0]));
                            } else {
                                // Only permitted orgs feed the query below, so a bill from an
                                // unpermitted org finds no stored record of its own org in the
                                // duplicate pass.
                                orgIdSet.add(dyo.getDynamicObject("orgid").getLong("id"));
                            }
                        }
                        DynamicObjectCollection result = QueryServiceHelper.query("tcvat_ncp_declare_name"
                                , "id,number,name,startdate,enddate,orgid"
                                , new QFilter[]{new QFilter("orgid", "in", orgIdSet)});
                        // With no stored records in these orgs, there is nothing to clash with.
                        if (result.size() > 0) {
                            // 有效期重叠时，编码或名称不能重复
                            for (int i = 0; i < dataEntities.length; i++) {
                                DynamicObject dyo = dataEntities[i];
                                Date startdate = dyo.getDate("startdate");
                                Date enddate = dyo.getDate("enddate");
                                String name = dyo.getString("name");
                                String number = dyo.getString("number");
                                // An open end date is replaced by the far-future constant for the
                                // overlap test.
                                if (null == enddate) {
                                    enddate = DateUtils.stringToDate2("9999-12-31");
                                }
                                LABEL:
                                for (DynamicObject dynamicObject : result) {
                                    // Skip the stored copy of this same bill, so re-saving it does
                                    // not clash with itself, and the records of other orgs.
                                    if (dynamicObject.getString("id").equals(dyo.getString("id"))
                                            || dynamicObject.getLong("orgid") != dyo.getLong("orgid.id")) {
                                        continue;
                                    }
                                    // Periods are skipped only when wholly apart. Because before
                                    // and after are strict, sharing a single day counts as
                                    // overlap: a bill ending on day D against a record starting on
                                    // D passes neither test, so the record is compared. A stored
                                    // record without an end date is treated as ending far in the
                                    // future.
                                    if (enddate.before(dynamicObject.getDate("startdate")) || startdate.after(null == dynamicObject.getDate("enddate") ? new Date(9999, 12, 31) : dynamicObject.getDate("enddate"))) {
                                        continue;
                                    }
                                    // A matching number is reported in preference to a matching
                                    // name. The first clash ends the search for this bill only,
                                    // since the label names the inner loop.
                                    if (number.equals(dynamicObject.getString("number"))) {
                                        this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税务组织、编码都相同）。", "NcpDeclareNameOp_0", "taxc-tcvat", new Object[0]));
                                        break LABEL;
                                    } else if (name.equals(dynamicObject.getString("name"))) {
                                        this.addErrorMessage(getDataEntities()[i], ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税务组织、名称都相同）。", "NcpDeclareNameOp_1", "taxc-tcvat", new Object[0]));
                                        break LABEL;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        });
    }
}
