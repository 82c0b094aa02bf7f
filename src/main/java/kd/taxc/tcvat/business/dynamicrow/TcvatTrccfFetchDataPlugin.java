/*
 * Builds the rows of a dynamic list from saved declaration drafts. query reads organisation,
 * period and template from the extend parameters and picks import drafts or ordinary drafts.
 * getDraftDetailCollection loads the detail cells of every matching draft. packDynrow or packRow
 * then groups those cells into one map per row, and the getResultMap overloads map each row onto
 * the tcvat_ybnsr_trccfhdncp# output keys. Missing cells become zero throughout, so a sparse draft
 * still yields complete rows.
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

public class TcvatTrccfFetchDataPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Entity names queried below: the main entity holds draft headers, and the detail entity holds
     * one record per cell, keyed by entryid.
     */
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    public static final String TPO_DECLARE_DETAIL_TSD = "tpo_declare_detail_tsd";
    private final static Long VAT202206_A = 1389922186361365504L;
    private final static Long VAT202206_HUNAN = 1447826235349590016L;
    private final static Long VAT202206_HNGX = 1636309081566231552L;
    /**
     * Templates whose rows are read from import drafts, but only when the system parameter checked
     * in query is also on for the organisation.
     */
    public final static Set<Long> FROMIMPORT = Sets.newHashSet(VAT202206_A, VAT202206_HUNAN, VAT202206_HNGX);

    /**
     * Returns an empty list when any of the four required parameters is missing. Otherwise it
     * returns the rows of all matching drafts, one draft after another, in the order the drafts
     * were loaded.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo paramsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        //解析参数
        Map<String, Object> extendParams = paramsVo.getExtendParams();
        // The casts require orgId and both dates to be Strings and templateId to be a Long; a
        // value of another type throws ClassCastException.
        String orgId = (String) extendParams.get("orgId");
        String startDate = (String) extendParams.get("startdate");
        String endDate = (String) extendParams.get("enddate");
        Long templateId = (Long) extendParams.get("templateId");
        if (ObjectUtils.anyNull(orgId, startDate, endDate, templateId)) {
            return maps;
        }
        //模板在导入模板范围内且开启了参数时，数据取自导入的草稿
        boolean isFromImport = false;
        // Long.parseLong throws NumberFormatException if orgId is not numeric, so the same applies
        // to the Long.valueOf calls that follow.
        if (FROMIMPORT.contains(templateId) && SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", Long.parseLong(orgId))) {
            isFromImport = true;
        }
        boolean isSpecialProvince = isSpecialProvince(Long.valueOf(orgId));//是否是地方申报免税农产品附加增值税的省份：辽宁，吉林

        // 获取草稿所有明细表行
        List<DynamicObjectCollection> draftDetailCollections = getDraftDetailCollection(Long.valueOf(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), isFromImport);
        // Each collection holds the cells of one draft, so rows from several drafts are simply
        // concatenated.
        for (DynamicObjectCollection draftDetailCollection : draftDetailCollections) {
            if (isFromImport) {
                //获取明细表行dynrowno：ncphdkcjsdk2_dth#1
                List<Map<String, String>> list1 = packDynrow(draftDetailCollection, "ncphdkcjsdk2_dth#1");
                // Row numbers passed on are list position plus one, which matches the index value
                // packDynrow used to place each row.
                for (int i = 0; i < list1.size(); i++) {
                    Map<String, Object> resultMap = getResultMap(draftDetailCollection, list1.get(i), i + 1);
                    maps.add(resultMap);
                }
            } else {
                // 明细表行dynrowno：jxsejsdgdth#1
                List<Map<String, String>> list1 = packDynrow(draftDetailCollection, "jxsejsdgdth#1");
                for (int i = 0; i < list1.size(); i++) {
                    Map<String, Object> resultMap = getResultMap(draftDetailCollection, list1.get(i), i + 1, false);
                    maps.add(resultMap);
                }
                //获取明细表行cellnumber：jxsedeggdh#，只有辽宁吉林才有,且只有一行
                List<Map<String, String>> list2 = new ArrayList<>();
                // packRow always returns exactly one map, so this branch adds exactly one extra
                // row per draft, even when no cell matches.
                if (isSpecialProvince) {
                    list2 = packRow(draftDetailCollection, "jxsedeggdh#");
                }
                // The index argument is passed but not used when the flag is true, because the
                // fixed row's keys carry no row number.
                for (int i = 0; i < list2.size(); i++) {
                    Map<String, Object> resultMap = getResultMap(draftDetailCollection, list2.get(i), i+1, true);
                    maps.add(resultMap);
                }
            }
        }
        return maps;
    }

    /**
     * Matches drafts of the organisation whose tax period lies inside [skssqq, skssqz], with the
     * template code and type chosen by flag. It returns one detail collection per draft, ordered
     * by index, and an empty list when no draft matches.
     */
    public List<DynamicObjectCollection> getDraftDetailCollection(Long orgId, Date skssqq, Date skssqz, boolean flag) {
        ArrayList<DynamicObjectCollection> result = new ArrayList<>();
        // The import and ordinary drafts differ only in these two codes; the filters are otherwise
        // identical.
        String templateid = flag ? "NCP_HDKC_DG_IMPORT" : "NCP_HDKC_DG";// 模板编码
        String templatetype = flag ? "ncpdg_import" : "ncpdg";// 模板类型
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);
        QFilter q3 = new QFilter("skssqz", "<=", skssqz);
        QFilter q4 = new QFilter("templateid.number", "=", templateid);
        QFilter q5 = new QFilter("templatetype.number", "=", templatetype);
        // Sorting by billno fixes the order in which drafts, and therefore their rows, reach the
        // caller.
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD, "id", new QFilter[]{q1, q2, q3, q4, q5}, "billno");
        if (ObjectUtils.isEmpty(draftCollection)) {
            return result;
        }
        // Each draft costs one more query; the detail rows are linked to it through entryid equal
        // to the draft id.
        for (DynamicObject ncphdkcDraft : draftCollection) {
            result.add(QueryServiceHelper.query(TPO_DECLARE_DETAIL_TSD, "dynrowno,index,cellnumber,value", new QFilter[]{new QFilter("entryid", "=", ncphdkcDraft.getLong("id"))}, "index"));
        }
        return result;
    }

    /**
     * 是否是地方申报免税农产品附加增值税的省份：辽宁，吉林
     */
    public boolean isSpecialProvince(Long orgId) {
        // Returns false when no tax master data exists for the organisation.
        TaxResult<DynamicObject> taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (EmptyCheckUtils.isNotEmpty(taxMain.getData())) {
            String registeradd = taxMain.getData().getString("registeraddress");
            // Both checks compare the registered address against a fixed division code through
            // AdminDivisionUtils, and either match makes the result true.
            boolean isLiaoning = AdminDivisionUtils.isSameTargetLevel("1", "2215", registeradd);//是否辽宁
            boolean isJiLin = AdminDivisionUtils.isSameTargetLevel("1", "2147", registeradd);//是否吉林省
            return isLiaoning || isJiLin;
        }
        return false;
    }

    /**
     * Groups the cells of one dynamic row group into one map per row, keyed by cellnumber. The row
     * count is the number of distinct index values. Placing each cell at index-1 expects those
     * values to run from 1 to the count without gaps; for example, indexes 1 and 3 give a count of
     * 2, and index 3 would fall outside the list.
     */
    public List<Map<String, String>> packDynrow(DynamicObjectCollection collection, String dynrowno) {
        // 统计动态表行数，即index去重后的数量
        long count = collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno"))).map(e -> e.getInt("index")).distinct().count();
        List<Map<String, String>> list = new ArrayList<>((int) count);
        // 初始化map
        for (int i = 0; i < count; i++) {
            // Each map is pre-created so that every row exists before the cells are distributed
            // into it.
            list.add(new HashMap());
        }
        // 将草稿动态表的 cellnumber 与 value 放入map
        // index属性为行号，从1开始，减1后作为列表下标
        collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .forEach(e -> list
                        .get(e.getInt("index") - 1)
                        .put(e.getString("cellnumber"), e.getString("value")));
        return list;
    }

    /**
     * Collects into a single map every cell whose cellnumber starts with the given prefix,
     * whatever its dynrowno. The list therefore always has one element, which may be an empty map.
     */
    public List<Map<String, String>> packRow(DynamicObjectCollection collection, String row) {
        List<Map<String, String>> list = new ArrayList<>(1);
        HashMap<String, String> map = new HashMap<>();
        // Cells with the same cellnumber overwrite each other, so the last one in collection order
        // wins.
        collection.stream().filter(e -> e.getString("cellnumber").startsWith(row)).forEach(e -> {
            map.put(e.getString("cellnumber"), e.getString("value"));
        });
        // Wrapping the map in a list lets query use the same loop shape for this branch and the
        // dynamic-row branch.
        list.add(map);
        return list;
    }

    /**
     * 取值转换
     *
     * @param draftDetailCollection 明细所有值
     * @param map                   动态表中的某一行
     * @param index                 动态表中的行号，从1开始
     */
    public Map<String, Object> getResultMap(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // Keys follow the pattern group#row#field; for row 2 the first key is
        // ncphdkcjsdk2_dth#2#ncphdkcjsdklw2_cpmc. Absent cells default to "0", and a non-numeric
        // value in a Long field throws NumberFormatException.
        resultMap.put("tcvat_ybnsr_trccfhdncp#cpmc", Long.valueOf(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_cpmc", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#hyncpmc", Long.valueOf(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_hyncpmc", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#hddhsl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_hddhsl", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#qckcncpsl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_qckcncpsl", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#qcpjmj", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_qcpjmj", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqgjncpsl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_dqgjncpsl", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqmj", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_dqmj", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqxshwsl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_dqxshwsl", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#kcl", BigDecimalUtil.toBigDecimal(map.getOrDefault("ncphdkcjsdk2_dth#" + index + "#ncphdkcjsdklw2_kcl", "0")));
        return resultMap;
    }

    /**
     * Maps one row to the output keys, choosing between the fixed single row (flag true) and the
     * numbered dynamic row (flag false). Four fields are read from whole-draft cells through
     * getDraftBigDecimalValue rather than from the row map, so every row of a draft gets the same
     * values for them.
     */
    public Map<String, Object> getResultMap(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index, boolean isSpecialProvince) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // In the fixed row the keys have no row number, for example jxsedeggdh#jxse_sbcpmc. In the
        // dynamic row they do, for example jxsejsdgdth#1#jxse_sbcpmc for row 1.
        resultMap.put("tcvat_ybnsr_trccfhdncp#cpmc", isSpecialProvince ? Long.valueOf(map.getOrDefault("jxsedeggdh#jxse_sbcpmc", "0")) : Long.valueOf(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbcpmc", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#hyncpmc", isSpecialProvince ? Long.valueOf(map.getOrDefault("jxsedeggdh#jxse_sbhyncpmc", "0")) : Long.valueOf(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbhyncpmc", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#hddhsl", isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_sbdh", "0")) : BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbdh", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#qckcncpsl", isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl") : getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_sl"));
        resultMap.put("tcvat_ybnsr_trccfhdncp#qcpjmj", isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_pjgmdj") : getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_pjgmdj"));
        // Difference of two draft cells, each zero when absent. For example, 120 in the first cell
        // and 20 in the second give 100; the second cell is the same one stored under qckcncpsl
        // above.
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqgjncpsl", isSpecialProvince ? (getDraftBigDecimalValue(draftDetailCollection, "gjzjxsbqxjgdh#gjzj_sl").subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl"))) : (getDraftBigDecimalValue(draftDetailCollection, "sjgbqxjgdh#sjg_sl").subtract(getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_sl"))));
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqmj", isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsqmhjgdh#gjzj_dqmj") : getDraftBigDecimalValue(draftDetailCollection, "sjgqmhjgdh#sjg_dqmj"));
        // Like the first fields, these come from the row map, with the same "0" default.
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqxshwsl", isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_dqxshwsl", "0")) : BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_dqxshwsl", "0")));
        resultMap.put("tcvat_ybnsr_trccfhdncp#kcl", isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_kcl", "0")) : BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_kcl", "0")));
        return resultMap;
    }

    /**
     * Returns the value of the first detail cell whose cellnumber equals the argument exactly,
     * converted with BigDecimalUtil, or zero when no cell matches.
     */
    public BigDecimal getDraftBigDecimalValue(DynamicObjectCollection draftDetailCollection, String cellNumber) {
        BigDecimal result = BigDecimal.ZERO;// 结果默认 0
        // The cellnumber is compared exactly rather than by prefix, and findFirst keeps the
        // earliest match in the collection's index order.
        Optional<DynamicObject> optional = draftDetailCollection.stream().filter(e -> cellNumber.equals(e.getString("cellnumber"))).findFirst();
        if (optional.isPresent())
            result = BigDecimalUtil.toBigDecimal(optional.get().getString("value"));
        return result;
    }
}
