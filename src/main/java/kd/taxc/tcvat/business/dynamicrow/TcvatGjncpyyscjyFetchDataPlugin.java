/*
 * Fills the national agricultural-product market-trade dynamic rows from imported draft data.
 * query reads orgId, startdate, enddate and templateId from the extend parameters, and goes on
 * only for the listed templates when the organisation's ncpjzjtsbbyr parameter is on.
 * getDraftDetailCollection then loads the detail cells of each matching import draft. packDynrow
 * groups those cells into rows by index, and getResultMap turns each row into a map keyed by the
 * target table's columns. Rows from all drafts are appended to one list, in draft bill-number
 * order.
 */
package kd.taxc.tcvat.business.dynamicrow;

import com.google.common.collect.Sets;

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
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description: 国家农产品应用市场交易-故动态行不加默认行-1-动态行-国家农产品应用市场交易-(反显)获取数据-导入获取 插件
 **/
public class TcvatGjncpyyscjyFetchDataPlugin extends AbstractDynamicListBasePlugin {

    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    public static final String TPO_DECLARE_DETAIL_TSD = "tpo_declare_detail_tsd";

    /**
     * Template ids for which import is allowed; query checks the templateId parameter against this
     * set.
     */
    private static final Long VAT202206_A = 1389922186361365504L;
    private static final Long VAT202206_HUNAN = 1447826235349590016L;
    private static final Long VAT202206_HNGX = 1636309081566231552L;

    // 可按导入获取数据的模板
    public static final Set<Long> FROMIMPORT = Sets.newHashSet(VAT202206_A, VAT202206_HUNAN, VAT202206_HNGX);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {

        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        // 参数
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

        // 组织
        String orgId = (String) extendParams.get("orgId");
        // 开始时间
        String startDate = (String) extendParams.get("startdate");
        // 结束时间
        String endDate = (String) extendParams.get("enddate");

        // Any missing parameter ends with an empty list. The casts expect strings, and orgId must
        // parse as a number later on.
        if (ObjectUtils.anyNull(orgId, startDate, endDate)) {
            return maps;
        }
        // 模板
        Long templateId = (Long) extendParams.get("templateId");
        // templateId is tested after the first check, so a missing template also yields no rows.
        if (ObjectUtils.anyNull(orgId, startDate, endDate, templateId)) {
            return maps;
        }

        //获取配置项
        boolean isFromImport = false;
        if (FROMIMPORT.contains(templateId)) {
            // The per-organisation parameter must be on; a listed template with the switch off
            // still returns nothing.
            boolean switchStatus = SystemParamUtil.getZeroDeclareParameter("tcvat", "ncpjzjtsbbyr", Long.parseLong(orgId));
            if (switchStatus) {
                isFromImport = true;
            }
        }
        //如果不是按导入获取
        if (!isFromImport) {
            return maps;
        }

        List<DynamicObjectCollection> draftDetailCollections = getDraftDetailCollection(Long.valueOf(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));

        //解析草稿数据，根据每个序号以及每一列的cellnumber找到value填充到resultMap中
        for (DynamicObjectCollection draftDetailCollection : draftDetailCollections) {
            // Only cells of dynamic row ncphdkcjsdk4_dth#1 are grouped, and each list element is
            // one row.
            List<Map<String, String>> list = packDynrow(draftDetailCollection, "ncphdkcjsdk4_dth#1");

            // 根据每个序号以及每一列的cellnumber找到对应的值
            for (int i = 0; i < list.size(); i++) {
                // Row numbers restart at 1 for each draft, because i + 1 builds the cell keys read
                // in getResultMap.
                Map<String, Object> resultMap = getResultMap(draftDetailCollection, list.get(i), i + 1);
                maps.add(resultMap);
            }
        }
        return maps;
    }


    /**
     * 查询草稿箱明细表数据
     *
     * @param orgId  组织
     * @param skssqq 开始时间
     * @param skssqz 结束时间
     */
    public List<DynamicObjectCollection> getDraftDetailCollection(Long orgId, Date skssqq, Date skssqz) {
        ArrayList<DynamicObjectCollection> result = new ArrayList<>();
        // 组织
        QFilter q1 = new QFilter("org", "=", orgId);
        // 开始时间
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);
        // 结束时间
        QFilter q3 = new QFilter("skssqz", "<=", skssqz);
        // 模板
        QFilter q4 = new QFilter("templateid.number", "=", "NCP_HDKC_DG_IMPORT");
        // 模板类型
        QFilter q5 = new QFilter("templatetype.number", "=", "ncpdg_import");
        // 查询草稿主表
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD,
                "id", new QFilter[]{q1, q2, q3, q4, q5}, "billno");
        // No matching draft gives an empty list, so query returns no rows.
        if (ObjectUtils.isEmpty(draftCollection)) {
            return result;
        }
        // 根据草稿主表id查询对应的明细表数据
        for (DynamicObject ncphdkcDraft : draftCollection) {
            // One detail collection is loaded per draft, each sorted by index.
            result.add(QueryServiceHelper.query(TPO_DECLARE_DETAIL_TSD,
                    "dynrowno,index,cellnumber,value", new QFilter[]{new QFilter("entryid", "=", ncphdkcDraft.getLong("id"))}, "index"));
        }
        return result;
    }

    /**
     * 将查询出来的明细表数据拆开每一行
     * 列表的形式展现，每一行都已map的形式。key:cellnumber（列 ）,value(值)
     *
     * @param dynrowno   传入一个固定值
     */
    public List<Map<String, String>> packDynrow(DynamicObjectCollection collection, String dynrowno) {
        // 几行
        long count = collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .map(e -> e.getInt("index"))
                .distinct()
                .count();
        // count is the number of distinct index values, so cells with index 1, 1 and 2 give two
        // rows. Indexes must run from 1 to count without gaps, or list.get(index - 1) below
        // throws.
        List<Map<String, String>> list = new ArrayList<>((int) count);

        // 构造对应行数量空集合
        for (int i = 0; i < count; i++) {
            list.add(new HashMap<>());
        }

        // Each cell goes into its row's map under its cellnumber; a repeated cellnumber in one row
        // keeps the last value.
        collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .forEach(e -> list.get(e.getInt("index") - 1).put(e.getString("cellnumber"), e.getString("value")));
        return list;
    }


    /**
     * 根据每个序号以及每一列的cellnumber找到对应的值
     *
     * @param draftDetailCollection 草稿箱明细表数据
     * @param map                   cellumber:涉及到设计器里的列（后面的#没有序号，要+上序号）
     * @param index                 序号数量
     */
    public Map<String, Object> getResultMap(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index) {

        HashMap<String, Object> resultMap = new HashMap<>();

        // Keys join the row number and the column, so row 2 reads
        // ncphdkcjsdk4_dth#2#ncphdkcjsdklw4_cpmc. A missing name id becomes 0, and a non-numeric
        // value makes Long.valueOf throw.
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#cpmc", Long.valueOf(map.getOrDefault("ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_cpmc", "0")));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#hyncpmc", Long.valueOf(map.getOrDefault("ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_hyncpmc", "0")));
        // Numeric columns are searched in the whole draft collection rather than the row map, and
        // default to zero when absent.
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#dqhyncpsl", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_dqhyncpsl"));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#qckcncpsl", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_qckcncpsl"));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#qcpjmj", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_qcpjmj"));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#dqgjncpsl", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_dqgjncpsl"));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#dqmj", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_dqmj"));
        resultMap.put("tcvat_ybnsr_gjncpyyscjy#kcl", getDraftBigDecimalValue(draftDetailCollection, "ncphdkcjsdk4_dth#" + index + "#ncphdkcjsdklw4_kcl"));
        return resultMap;
    }

    //获取对应草稿列的value值
    public BigDecimal getDraftBigDecimalValue(DynamicObjectCollection draftDetailCollection, String cellNumber) {
        BigDecimal result = BigDecimal.ZERO;
        // The first cell with a matching cellnumber wins, and its text is converted by
        // BigDecimalUtil.
        Optional<DynamicObject> optional = draftDetailCollection.stream().filter(e -> cellNumber.equals(e.getString("cellnumber")))
                .findFirst();
        if (optional.isPresent()) {
            result = BigDecimalUtil.toBigDecimal(optional.get().getString("value"));
        }
        return result;
    }

}
