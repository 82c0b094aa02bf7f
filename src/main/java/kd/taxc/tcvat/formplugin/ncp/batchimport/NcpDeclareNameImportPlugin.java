/*
 * Validates each row of a declare-name batch import before it is saved, and logs a failure and
 * drops every row that breaks a rule. beforeSave makes two passes over the batch. The first checks
 * that the validity period covers whole months and does not run backwards, and it gathers the
 * rows' org numbers. The second looks up tax main data and stored declare names for those orgs,
 * then checks taxation org status, audit state, the user's org permission and clashes with stored
 * records. Rows are dropped through the shared iterator by remove, so the second pass sees only
 * first-pass survivors.
 */
package kd.taxc.tcvat.formplugin.ncp.batchimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @description: 申报名称批量导入校验
 */
public class NcpDeclareNameImportPlugin extends BatchImportPlugin {

    /**
     * A batch of one row means excelOrgNumberSet holds at most one org number, so reading only the
     * first tax main record in the second pass refers to that row's org.
     */
    @Override
    protected int getBatchImportSize() {
        // 设置导入时单次处理的数据量为1条
        return 1;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        Iterator<ImportBillData> billDataIterator = billdatas.iterator();

        // These are the taxpayer taxation orgs the current user has permission on; their org
        // numbers form orgNumberSet for the permission check in the second pass.
        TaxResult<List<DynamicObject>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgByIsTaxpayerWithPerm(
                RequestContext.get().getCurrUserId(),1L);
        Set<String> orgNumberSet = new HashSet<>(8);
        // A null result, null data or an empty list leaves orgNumberSet empty, so any row that
        // reaches the permission check fails it.
        if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
            // Entries without an org object are filtered out first, so getString is never called
            // on null.
            orgNumberSet = listTaxResult.getData().stream().filter(l -> null != l.getDynamicObject("org")).map(l -> l.getDynamicObject("org").getString("number")).collect(Collectors.toSet());
        }

        Set<String> excelOrgNumberSet = new HashSet<>(1);

        while (billDataIterator.hasNext()) {
            ImportBillData data = billDataIterator.next();
            Integer index = data.getStartIndex();
            String orgNumber = (String) data.getData().getJSONObject("orgid").get("number");

            Date startdate = null;
            Date enddate = null;
            // 有效期需填整月
            try {
                String startdateStr = data.getData().getString("startdate");
                String enddateStr = data.getData().getString("enddate");
                startdate = DateUtils.stringToDate2(startdateStr);
                enddate = DateUtils.stringToDate2(enddateStr);

                // Example: a start of 2024-03-15 has a first-of-month of 2024-03-01, so the
                // comparison is non-zero and the row fails; a start of 2024-03-01 passes.
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startdate);
                if(0 != startdate.compareTo(firstDateOfMonth)){
                    logger.log(index, ResManager.loadKDString("请录入完整的月份。", "NcpDeclareNameImportPlugin_1", "taxc-tcvat", new Object[0])).fail();
                    remove(billdatas, billDataIterator);
                    continue;
                }
                // An empty end date means an open-ended period, so only an end date that is
                // present must fall on the last day of its month.
                if(null != enddate) {
                    Date lastDateOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(enddate));
                    if (0 != enddate.compareTo(lastDateOfMonth)) {
                        logger.log(index, ResManager.loadKDString("请录入完整的月份。", "NcpDeclareNameImportPlugin_1", "taxc-tcvat", new Object[0])).fail();
                        remove(billdatas, billDataIterator);
                        continue;
                    }
                }

                if(null != enddate && startdate.after(enddate)){
                    logger.log(index, ResManager.loadKDString("“有效期起”需小于“有效期止”。", "NcpDeclareNameImportPlugin_2", "taxc-tcvat", new Object[0])).fail();
                    remove(billdatas, billDataIterator);
                }
            } catch (NumberFormatException e) {
                logger.log(index, ResManager.loadKDString("日期格式错误,请使用正确格式yyyy-MM-DD。", "NcpDeclareNameImportPlugin_3", "taxc-tcvat", new Object[0])).fail();
                remove(billdatas, billDataIterator);
            }

            // Rows dropped by the two month checks skip this add because of their continue; rows
            // failing the order check or the format catch still reach it.
            excelOrgNumberSet.add(orgNumber);
        }

        // The taxorg ids on the returned tax main records decide which stored declare names are
        // loaded for the clash check.
        TaxResult<List<DynamicObject>> taxMainResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNumbersWithNoStatus(new ArrayList<>(excelOrgNumberSet), 1L);

        // When no tax main record is found, the second pass still runs: the status check is then
        // skipped, and the permission and duplicate checks stand.
        if (null != taxMainResult && taxMainResult.getData() != null) {
            List<Long> orgidList = taxMainResult.getData().stream().map(l -> l.getDynamicObject("taxorg").getLong("id")).collect(Collectors.toList());

            // 查询已存在的申报名称信息
            DynamicObjectCollection result = QueryServiceHelper.query(
                    "tcvat_ncp_declare_name",
                    "id,number,name,startdate,enddate,orgid", new QFilter[]{new QFilter("orgid", "in", orgidList)});

            // 重新遍历剩余的导入数据
            billDataIterator = billdatas.iterator();
            // Only rows that survived the first pass remain, and their dates parsed there without
            // error, so this re-parse is not guarded.
            while (billDataIterator.hasNext()) {
                ImportBillData data = billDataIterator.next();
                Integer index = data.getStartIndex();
                String orgNumber = (String) data.getData().getJSONObject("orgid").get("number");

                String startdateStr = data.getData().getString("startdate");
                String enddateStr = data.getData().getString("enddate");
                Date startdate = DateUtils.stringToDate2(startdateStr);
                Date enddate = DateUtils.stringToDate2(enddateStr);

                // Stays 0 when the tax main data is empty; the clash loop then compares stored
                // records against 0.
                Long orgid = 0L;
                if (null != taxMainResult && taxMainResult.getData() != null && taxMainResult.getData().size() > 0) {
                    String enable = taxMainResult.getData().get(0).getDynamicObject("taxorg").getString("status");
                    // A taxation org status of "0" fails the row as unavailable, and the message
                    // tells the user where to enable the org.
                    if("0".equals(enable)){
                        logger.log(index, ResManager.loadKDString("当前税务组织不可用，请前往税务云→基础设置→税务组织管理→税务组织信息中启用。", "NcpDeclareNameImportPlugin_4", "taxc-tcvat", new Object[0])).fail();
                        remove(billdatas, billDataIterator);
                        continue;
                    }

                    String status = taxMainResult.getData().get(0).getString("billstatus");
                    // Only bill status "C" counts as audited; any other value, including null,
                    // fails the row.
                    if (!"C".equals(status)) {
                        logger.log(index, ResManager.loadKDString("当前纳税主体信息不为已审核状态，请前往税务云→基础设置→税务组织管理→纳税主体信息中审核。", "NcpDeclareNameImportPlugin_5", "taxc-tcvat", new Object[0])).fail();
                        remove(billdatas, billDataIterator);
                        continue;
                    }
                    orgid = taxMainResult.getData().get(0).getDynamicObject("taxorg").getLong("id");
                }


                // 判断税务组织数据权限
                if (!orgNumberSet.contains(orgNumber)) {
                    logger.log(index, ResManager.loadKDString("无当前税务组织权限，请联系管理员。", "NcpDeclareNameImportPlugin_0", "taxc-tcvat", new Object[0])).fail();
                    remove(billdatas, billDataIterator);
                    continue;
                }

                String ncpName = data.getData().getString("name");
                String ncpNumber = data.getData().getString("number");
                // An open end becomes 9999-12-31, so the overlap test can compare it like any
                // other date.
                if (null == enddate) {
                    enddate = DateUtils.stringToDate2("9999-12-31");
                }
                for (DynamicObject dynamicObject : result) {
                    if (orgid.compareTo(dynamicObject.getLong("orgid")) == 0) {
                        // Two periods overlap unless one ends before the other starts; the empty
                        // branch lets non-overlapping records pass. Example: a stored record for
                        // 2024-01-01 to 2024-06-30 and an import from 2024-03-01 with no end
                        // (9999-12-31) overlap, so their number and name are compared.
                        if (enddate.before(dynamicObject.getDate("startdate")) || startdate.after(null == dynamicObject.getDate("enddate") ? new Date(9999, 12, 31) : dynamicObject.getDate("enddate"))) {
                        } else {
                            // A matching number is checked before a matching name, and either
                            // match fails the row; break ends the scan so the row is not removed a
                            // second time.
                            if (ncpNumber.equals(dynamicObject.getString("number"))) {
                                logger.log(index, ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税务组织、编码都相同）。", "NcpDeclareNameOp_0", "taxc-tcvat", new Object[0])).fail();
                                remove(billdatas, billDataIterator);
                                break;
                            }
                            if (ncpName.equals(dynamicObject.getString("name"))) {
                                logger.log(index, ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税务组织、名称都相同）。", "NcpDeclareNameOp_1", "taxc-tcvat", new Object[0])).fail();
                                remove(billdatas, billDataIterator);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The iterator has just returned an element, so the list is never empty when the passes call
     * this. Removing through the iterator keeps both loops valid while the list shrinks.
     */
    private void remove(List<ImportBillData> data, Iterator<ImportBillData> billDataIterator) {
        if (CollectionUtils.isNotEmpty(data)) {
            billDataIterator.remove();
        }
    }
}
