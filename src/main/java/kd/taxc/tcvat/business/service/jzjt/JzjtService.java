/*
 * Instant tax refund helpers. One finds an organization's tax office from its tax master data.
 * Another lists the user's permitted general-taxpayer organizations, with orgid and name columns.
 * A third merges those organizations into the organization filter's dropdown items. The last loads
 * a refund application with its bill number and linked draft.
 */
package kd.taxc.tcvat.business.service.jzjt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 即征即退服务
 */
public class JzjtService {

    /**
     * 组织的主管税务机关：取组织税务主数据的税务机关
     *
     * @return 税务机关id，组织无税务主数据或未设置税务机关时为null
     */
    public Long getTaxoffice(Long orgId) {
        TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // No master data and no tax office both return null, not an exception.
        if (Objects.isNull(main.getData()) || Objects.isNull(main.getData().getDynamicObject("taxoffice"))) {
            return null;
        }
        return main.getData().getDynamicObject("taxoffice").getLong("id");
    }

    /**
     * 用户有权限的一般纳税人组织
     *
     * @return 每个组织一行：orgid（组织）、name（组织名称）
     */
    public List<DynamicObject> queryYbnsrOrgIdsWithPerm(long userId, String appId, String entityId) {
        // Two steps: the organizations the user is permitted for, then only those the master data
        // marks as general taxpayers.
        List<Long> permOrgIds = PermDataServiceHelper.getUserHasPermOrgs(userId, "40").getData();
        List<Long> ybnsrOrgIds = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgIds).getData();
        // Aliases the tax organization and its name as orgid and name for the callers.
        return QueryServiceHelper.query(TaxcMainConstant.ENTITYNAME, "taxorg orgid,taxorg.name name",
                new QFilter[]{new QFilter("taxorg", "in", ybnsrOrgIds)});
    }

    /**
     * 组织过滤的下拉项：保留原有项中有权限的组织，再补充其余有权限的一般纳税人
     */
    public List<ComboItem> buildOrgComboItems(List<ComboItem> comboItems, List<DynamicObject> taxpayers, Set<Long> orgIdSet) {
        List<ComboItem> items = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A null item list starts the result empty; each item value must be numeric text, as it is
        // parsed to a long.
        if (comboItems != null) {
            // Kept items stay in their original order; items whose organization is not in orgIdSet
            // are dropped.
            comboItems.stream().filter(item -> orgIdSet.contains(Long.valueOf(item.getValue()))).forEach(item -> {
                items.add(item);
                values.add(item.getValue());
            });
        }
        for (DynamicObject taxpayer : taxpayers) {
            String value = String.valueOf(taxpayer.getLong("orgid.id"));
            // values prevents duplicates: with kept items "1" and "2", orgIdSet {1} and taxpayers
            // 1 and 3, the result is "1" then "3".
            if (!values.contains(value)) {
                items.add(new ComboItem(new LocaleString(taxpayer.getString("name")), value));
                values.add(value);
            }
        }
        return items;
    }

    /**
     * 即征即退退税申请表：单据编号及关联的即征即退底稿 jzjtdraft
     */
    public DynamicObject loadSingleTssqb(Object pk) {
        // Only the billno and jzjtdraft fields are loaded.
        return BusinessDataServiceHelper.loadSingle(pk, "tpo_declare_main_tsd", "billno,jzjtdraft");
    }
}
