/*
 * Builds the rows of a dynamic list from saved declaration drafts. query reads the organization,
 * period and template from the extend parameters and chooses between import-template drafts and
 * hand-entered drafts. It then loads each matching draft's detail cells and turns them into one
 * result map per row. Detail cells are flat records of dynrowno, index, cellnumber and value: the
 * import path groups them by row index and copies values one to one, while the entry path derives
 * quantities by subtracting draft cells.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.ObjectUtils;

public class TcvatGjncpzjxsFetchDataPlugin extends AbstractDynamicListBasePlugin {
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    public static final String TPO_DECLARE_DETAIL_TSD = "tpo_declare_detail_tsd";
    /**
     * Template ids grouped into FROMIMPORT below; only a templateId in this set can take the
     * import path in query.
     */
    private static final Long VAT202206_A  = 1389922186361365504L;
    private static final Long VAT202206_HUNAN = 1447826235349590016L;
    private static final Long VAT202206_HNGX = 1636309081566231552L;
    // 取导入数据的模板
    public static final Set<Long> FROMIMPORT = Sets.newHashSet(VAT202206_A, VAT202206_HUNAN, VAT202206_HNGX);
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String orgId = (String) extendParams.get("orgId");
        String startDate = (String) extendParams.get("startdate");
        String endDate = (String) extendParams.get("enddate");
        Long templateId = (Long) extendParams.get("templateId");
        // Any missing parameter yields an empty list rather than an exception; the casts above
        // expect orgId and the dates as String and templateId as Long, so another type throws
        // ClassCastException.
        if(ObjectUtils.anyNull(orgId, startDate, endDate, templateId)){
            return maps;
        }
        boolean isFromImport = false;
        // The import path needs both a template in FROMIMPORT and this organization's system
        // parameter to be on; if either is false, the entry path is used.
        if (FROMIMPORT.contains(templateId) && SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", Long.parseLong(orgId))) {
            isFromImport = true;
        }
        boolean isSpecialProvince = isSpecialProvince(Long.valueOf(orgId));
        // Organizations matched by isSpecialProvince only get data from imported drafts; on the
        // entry path they get an empty list.
        if (isSpecialProvince && !isFromImport) {
            return maps;
        }
        // 草稿
        List<DynamicObjectCollection> draftDetailCollections = getDraftDetailCollection(Long.valueOf(orgId),
                DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), isFromImport);
        for (DynamicObjectCollection draftDetailCollection : draftDetailCollections) {
            // 将动态行转为单行
            if (isFromImport) {
                // Each dynamic row becomes one result map; i + 1 is passed because the cell keys
                // read in getResultMap2 embed the 1-based row number.
                List<Map<String, String>> list1 = packDynrow(draftDetailCollection, "ncphdkcjsdk3_dth#1");
                for (int i = 0; i < list1.size(); i++) {
                    Map<String, Object> resultMap = getResultMap2(draftDetailCollection, list1.get(i), i + 1);
                    maps.add(resultMap);
                }
            } else {
                // packRow always returns a single map, so each entered draft contributes exactly
                // one row, numbered 1.
                List<Map<String, String>> list = packRow(draftDetailCollection, "jxsedeggdh#");
                for (int i = 0; i < list.size(); i++) {
                    Map<String, Object> resultMap = getResultMap(draftDetailCollection, list.get(i), i + 1);
                    maps.add(resultMap);
                }
            }
        }
        return maps;
    }

    /**
     * 获取草稿
     * @param orgId 组织
     * @param skssqq 开始时间
     * @param skssqz 结束时间
     * @param flag 是否取导入模板的草稿
     * @return 草稿集合
     */
    public List<DynamicObjectCollection> getDraftDetailCollection(Long orgId, Date skssqq, Date skssqz, boolean flag) {
        List<DynamicObjectCollection> result = new ArrayList<>();
        // flag switches the template number filter and the template type filter together, so
        // imported and entered drafts never mix in one call.
        String templateid = flag ? "NCP_HDKC_DG_IMPORT" : "NCP_HDKC_DG";
        String templatetype = flag ? "ncpdg_import" : "ncpdg";
        QFilter q1 = new QFilter("org", "=", orgId);
        // Only drafts whose whole tax period lies inside the given range match; a draft whose
        // period starts before skssqq or ends after skssqz is left out.
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);
        QFilter q3 = new QFilter("skssqz", "<=", skssqz);
        QFilter q4 = new QFilter("templateid.number", "=", templateid);
        QFilter q5 = new QFilter("templatetype.number", "=", templatetype);
        // 草稿单据
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD,
                "id", new QFilter[]{q1,q2,q3,q4, q5}, "billno");
        // With no draft, an empty list is returned, which query then turns into an empty result.
        if (ObjectUtils.isEmpty(draftCollection)) {
            return result;
        }
        // 界面录入数据行
        for (DynamicObject ncphdkcDraft : draftCollection) {
            // Runs one detail query per draft, ordered by index so each dynamic row's cells arrive
            // in row order; the list keeps the billno order of the drafts.
            result.add(QueryServiceHelper.query(TPO_DECLARE_DETAIL_TSD,
                    "dynrowno,index,cellnumber,value", new QFilter[]{new QFilter("entryid", "=", ncphdkcDraft.getLong("id"))},
                    "index"));
        }
        return result;
    }

    /**
     * 判断是否是特殊省份
     * @return true是
     */
    public boolean isSpecialProvince(Long orgId) {
        // A tax main record with no data counts as not special.
        TaxResult<DynamicObject> taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (EmptyCheckUtils.isNotEmpty(taxMain.getData())){
            String registeradd = taxMain.getData().getString("registeraddress");
            // Tests the registered address against two fixed division codes at target level "1"; a
            // match on either makes the organization special.
            boolean isLiaoning = AdminDivisionUtils.isSameTargetLevel("1", "2215", registeradd);
            boolean isJiLin = AdminDivisionUtils.isSameTargetLevel("1", "2147", registeradd);
            return isLiaoning || isJiLin;
        }
        return false;
    }

    /**
     * 包装动态行数据
     * 按行号组装成多行
     * @param collection 动态行原始数据
     * @return 每行一个Map
     */
    public List<Map<String, String>> packDynrow(DynamicObjectCollection collection, String dynrowno) {
        // 获取行数
        long count = collection.stream()
                .filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .map(e -> e.getInt("index"))
                .distinct().count();
        // count is the number of distinct index values, so rows must be numbered 1..count without
        // gaps; an index of 0 or above count makes list.get throw IndexOutOfBoundsException.
        List<Map<String, String>> list = new ArrayList<>((int) count);
        for (int i = 0; i < count; i++) {
            list.add(new HashMap<>());
        }
        // Cells are placed by their 1-based index, e.g. a cell with index 2 and cellnumber X lands
        // in the second map under key X; a repeated cellnumber in the same row keeps the last
        // value seen.
        collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .forEach(e -> list.get(e.getInt("index")-1).put(e.getString("cellnumber"), e.getString("value")));
        return list;
    }
    public List<Map<String, String>> packRow(DynamicObjectCollection collection, String row) {
        List<Map<String, String>> list = new ArrayList<>(1);
        Map<String, String> map = new HashMap<>();
        // Cells are matched only by cellnumber prefix, so every matching cell of the draft is
        // merged into one map, and a later duplicate overwrites an earlier one.
        collection.stream()
                .filter(e -> e.getString("cellnumber").startsWith(row))
                .forEach(e -> {
            map.put(e.getString("cellnumber"), e.getString("value"));
        });
        list.add(map);
        return list;
    }
    /**
     * 组装取数结果Map
     *
     * @param draftDetailCollection 草稿行集合
     * @param map 原始
     * @return 结果
     */
    public Map<String, Object> getResultMap(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index) {
        // Only the name and kcl come from map, which holds the cells filtered by the jxsedeggdh#
        // prefix; every quantity and price is looked up in the whole draft through
        // getDraftBigDecimalValue, so an absent cell counts as zero.
        HashMap<String, Object> resultMap = new HashMap<>();
        // 名称
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#cpmc", Long.valueOf(map.getOrDefault("jxsedeggdh#jxse_sbcpmc", "0")));
        // Derived from three draft cells, each defaulting to zero: e.g. values 100, 30 and 5 give
        // 100 - 30 - 5 = 65.
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqxsncpsl",
                getDraftBigDecimalValue(draftDetailCollection, "gjzjxsbqxjgdh#gjzj_sl")
                        .subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsqmhjgdh#gjzj_sl"))
                        .subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsgdh#gjzj_sl")));
        // The cell subtracted last in the previous value is reported on its own here.
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#shsl", getDraftBigDecimalValue(draftDetailCollection, "gjzjxsgdh#gjzj_sl"));
        // Purchase quantity and current purchase quantity (dqgjncpsl) use the same formula: the
        // current-period amount minus the opening amount, which is also the value of qckcncpsl.
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#ncpgjsl",
                getDraftBigDecimalValue(draftDetailCollection, "gjzjxsbqxjgdh#gjzj_sl")
                        .subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl")));
        // 期初库存农产品数量
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#qckcncpsl", getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl"));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#qcpjmj", getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_pjgmdj"));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqgjncpsl",
                getDraftBigDecimalValue(draftDetailCollection, "gjzjxsbqxjgdh#gjzj_sl")
                        .subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl")));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqmj", getDraftBigDecimalValue(draftDetailCollection, "gjzjxsqmhjgdh#gjzj_dqmj"));
        // 扣除率
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#kcl", BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_kcl", "0")));
        return resultMap;
    }
    public Map<String, Object> getResultMap2(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index) {
        // Every field is copied from map with no arithmetic. Keys are built as prefix + row number
        // + field suffix, so index must be the same 1-based row used by packDynrow; e.g. index 3
        // reads ncphdkcjsdk3_dth#3#ncphdkcjsdklw3_shsl. Missing cells default to 0.
        HashMap<String, Object> resultMap = new HashMap<>();
        // 名称
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#cpmc", Long.valueOf(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_cpmc", "0")));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqxsncpsl",
                BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_dqxsncpsl", "0"))
                );
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#shsl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_shsl", "0")));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#ncpgjsl",
                BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_ncpgjsl", "0")
                )
        );
        // 期初库存农产品数量
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#qckcncpsl",
                BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_qckcncpsl", "0")
                ));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#qcpjmj", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_qcpjmj", "0")));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqgjncpsl",
                BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_dqgjncpsl", "0")
                ));
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#dqmj", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_dqmj", "0")));
        // 扣除率
        resultMap.put("tcvat_ybnsr_gjncpzjxshd#kcl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk3_dth#" + index + "#ncphdkcjsdklw3_kcl", "0")));
        return resultMap;
    }

    /**
     * Returns the value of the first cell whose cellnumber matches exactly, or zero when no such
     * cell exists; later cells with the same number are ignored.
     */
    public BigDecimal getDraftBigDecimalValue(DynamicObjectCollection draftDetailCollection, String cellnumber) {
        BigDecimal result = BigDecimal.ZERO;
        Optional<DynamicObject> optional = draftDetailCollection.stream()
                .filter(e -> cellnumber.equals(e.getString("cellnumber")))
                .findFirst();
        if (optional.isPresent()) {
            result = BigDecimalUtil.toBigDecimal(optional.get().getString("value"));
        }
        return result;
    }

}
