/*
 * Builds the rows for a list of output invoice items and their jzjt sign records. Filter panel and
 * quick filter input is first sorted into named condition lists. Invoice items are then queried
 * and left-joined to signed records, and the result is filtered and repacked into a dataset with
 * plugin-defined columns. getFilterMap must run first, because collectDataSet takes only its map
 * and reads the six keys that getInitFilterMap creates. Conditions on invoice fields go into the
 * invoice query itself, while sign-field, quick-filter and ek conditions are applied later as
 * where strings. Extension plugins can add ek conditions, edit each packed row and define the
 * output columns.
 */
package kd.taxc.tcvat.business.service.identification.output;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.IOutputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.impl.DefaultOutputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

import org.apache.commons.lang3.ObjectUtils;

public class OuputInvoiceJzjtSignQueryService {
    /**
     * Entity queried for invoices and their items; the same text is the map key for conditions
     * that are pushed into that query.
     */
    private static final String SIM_VATINVOICE = "sim_vatinvoice";
    /**
     * Entity holding sign records; as a map key it holds sign-field conditions, which
     * collectDataSet applies to the joined data rather than to the sign query.
     */
    private static final String TCVAT_OUTPUT_INVOICE_SIGN = "tcvat_output_invoice_sign";

    /**
     * One instance shared by all callers, used only to fetch the permitted organisations in
     * queryIvoiceDataSet.
     */
    private static OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();

    /**
     * 21 output column names, in the same order as the values packObject puts into each row, with
     * id at index 0.
     */
    private static String[] FIELDS = {"id","field_subid","field_mainid","field_taxorg","field_baseinvoicetype","field_invoiceno","field_invoicecode","field_buyername","field_issuetime","field_invoicestatus","field_goodsname","field_specification","field_taxrate","field_currency","field_amount","field_tax","field_jzjtsign","field_signedtax","field_jzjtproduct","field_signtime","field_operator"};
    /**
     * One type per FIELDS entry, position for position, so the two arrays must change together.
     */
    private static DataType[] DATATYPES = {DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,
            DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.BigDecimalType,DataType.BigDecimalType,DataType.StringType,
            DataType.BigDecimalType,DataType.StringType,DataType.TimestampType,DataType.StringType};
    /**
     * Key passed to both queries and to Algo.create, so every dataset built in one call shares it.
     */
    public static final String ALGO_KEY = "kd.taxc.tcvat.formplugin.identification.output.OuputInvoiceJzjtSignQueryPlugin";

    /**
     * Every key that collectDataSet reads must be present with a list, because it calls isEmpty or
     * stream on each value without a null check.
     */
    public  Map<String, List<QFilter>> getInitFilterMap(){
        Map<String, List<QFilter>> map = new HashMap<>();
        map.put(SIM_VATINVOICE,new ArrayList<>());
        map.put(TCVAT_OUTPUT_INVOICE_SIGN,new ArrayList<>());
        map.put("empty_invoice_sign",new ArrayList<>());
        map.put("time_invoice_sign",new ArrayList<>());
        map.put("allFastFilter",new ArrayList<>());
        map.put("ek_filter",new ArrayList<>());
        return map;
    }
    /**
     * 设置过滤条件
     */
    public Map<String, List<QFilter>> getFilterMap(FilterInfo filterInfo) {
        Map<String, List<QFilter>> map = getInitFilterMap();
        setPanelFilter(filterInfo,map);
        setFastFilter(filterInfo,map);
        List<QFilter> ekFilter = map.get("ek_filter");
        // The ek_filter list is handed to plugins so they can append to it; those conditions run
        // last, against the repacked columns.
        PluginProxy<IOutputJzjtTagListQuerySubPlugin> pluginProxy = getPluginProxy();
        pluginProxy.callAfter(plugin -> {plugin.AfterFillQueryFilters(filterInfo,map,ekFilter); return null;});
        return map;
    }
    public void setPanelFilter(FilterInfo filterInfo,Map<String, List<QFilter>> map){
        List<OutputJzjtSignFieldEnum> mainInvoiceFieldList = OutputJzjtSignFieldEnum.getMainInvoiceFieldList();
        List<OutputJzjtSignFieldEnum> jzjtSignFieldList = OutputJzjtSignFieldEnum.getJzjtSignFieldList();
        List<QFilter> mainFilter = map.get(SIM_VATINVOICE);
        List<QFilter> signFilter = map.get(TCVAT_OUTPUT_INVOICE_SIGN);
        List<QFilter> emptyFilter = map.get("empty_invoice_sign");
        List<QFilter> timeFilter = map.get("time_invoice_sign");
        //筛选面板字段
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo filterItem : filterItems) {
            // Panel items spell the sub-entry path with items_; converting it lets the enum lookup
            // and the query use the field path, e.g. items_goodsname becomes items.goodsname.
            String name = filterItem.getPropName().replace("items_","items.");
            OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
            // For an is-empty item on a sign field, the stored value is the field's type from the
            // enum rather than a value; getEmptyString later reads it to choose the string or the
            // number form of the empty test.
            if(jzjtSignFieldList.contains(instance)&&(filterItem.getValue() instanceof QEmptyValue)){
                emptyFilter.add(new QFilter(name,filterItem.getCompareType(),instance.getType()));
            }
            // A set sign time is kept as formatted text; collectDataSet substitutes it, in order,
            // for each TimePlaceHolder written into the matching compiled filter below.
            if ("signtime".equals(name) && null !=filterItem.getValue() && !(filterItem.getValue() instanceof QEmptyValue)){
                timeFilter.add(new QFilter(name,filterItem.getCompareType(),DateUtils.format((Date)filterItem.getValue())));
            }
        }
        // These are the compiled filters of the same panel; each is routed to the invoice or sign
        // list by its field, and fields the enum maps to DEFAULT are dropped.
        List<QFilter> qFilters = filterInfo.getQFilters();
        for (QFilter qFilter : qFilters) {
            String name = qFilter.getProperty().replace("items_", "items.");
            OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
            if(OutputJzjtSignFieldEnum.DEFAULT == instance) {
               continue;
            }
            // The sign time value, nested filters included, becomes placeholder text, so the
            // filter's string form carries 'TimePlaceHolder' where collectDataSet will insert a
            // to_date call.
            if ("signtime".equals(name) && null !=qFilter.getValue()){
                qFilter.__setValue("TimePlaceHolder");
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if(nests !=null && !nests.isEmpty()){
                    nests.stream().forEach(e->e.getFilter().__setValue("TimePlaceHolder"));
                }
            }
            // Renaming the property, nests included, makes items_ fields address the invoice item
            // sub-entry when the filter reaches the invoice query.
            if(name.startsWith("items")){
                qFilter.__setProperty(name);
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if(nests !=null && !nests.isEmpty()){
                    nests.stream().forEach(e->e.getFilter().__setProperty(name));
                }
            }
              //放发票qfilter
             if(mainInvoiceFieldList.contains(instance)){
                mainFilter.add(qFilter);
                continue;
            }else if(jzjtSignFieldList.contains(instance)){
                //放签名qfilter
                 signFilter.add(qFilter);
            }

        }

    }

    /**
     * 构建快速过滤条件
     */
    public void setFastFilter(FilterInfo filterInfo,Map<String, List<QFilter>> map) {
        FastFilter fastFilter = filterInfo.getFastFilter();
        if (ObjectUtils.isNotEmpty(fastFilter) && ObjectUtils.isNotEmpty(fastFilter.getFastFilter())) {

            //  循环多个字段快速过滤条件
            for (Map<String, List<Object>> fastMap : fastFilter.getFastFilter()) {
                List<Object> fieldList = fastMap.get("FieldName");
                List<Object> valueList = fastMap.get("Value");
                List<QFilter> filters = null;
                String field = (String) fieldList.get(0);
                if(fieldList.size() > 1){
                    filters = map.get("allFastFilter");
                }else if(field.contains("taxorg")){
                    //纳税组织
                    filters =map.get(SIM_VATINVOICE);
                }else if(field.contains("invoiceno")){
                    filters =map.get(SIM_VATINVOICE);
                }else if(field.contains("jzjtproduct")){
                    filters =map.get(TCVAT_OUTPUT_INVOICE_SIGN);
                }else{
                    continue;
                }
                if (valueList.isEmpty()) {
                    continue;
                } else {
                    // 1 != 1 is always false, so the combined filter matches only rows hit by one
                    // of the OR-ed likes; e.g. values A and B on invoiceno give (1 != 1) or
                    // invoiceno like %A% or invoiceno like %B%.
                    QFilter qFilter = new QFilter("1", "!=", 1);
                    for (Object o : valueList) {
                        String value = (String) o;
                        if(fieldList.size() > 1){
                            qFilter.or(new QFilter("taxorg.name", "like",  "%"+value+"%").or("invoiceno", "like", "%"+value+"%").or("jzjtproduct.name", "like", "%"+value+"%"));
                        }else if(field.contains("taxorg")){
                            //纳税组织
                            qFilter.or(new QFilter("taxorg.name", "like",  "%"+value+"%"));
                        }else if(field.contains("invoiceno")){
                            qFilter.or(new QFilter("invoiceno", "like", "%"+value+"%"));
                        }else if(field.contains("jzjtproduct")){
                            qFilter.or(new QFilter("jzjtproduct.name", "like", "%"+value+"%"));
                        }
                    }
                    filters.add(qFilter);
                }
            }
        }
    }

    /**
     *查询出过滤出的数据
     */
    public DataSet collectDataSet(Map<String, List<QFilter>> filterMap) {
        //1.查询全部发票明细 left join outputinvoice
        DataSet mainDataSet = queryIvoiceDataSet(filterMap.get(SIM_VATINVOICE));
        // Only records with jzjtsign = 1 are read, so an item whose sign record holds another
        // value joins as unsigned.
        DataSet signDataSet = querySignDataSet(mainDataSet);
        // A left join keeps every invoice item; items without a matching signed record carry nulls
        // in the sign columns.
        DataSet dataSet = mainDataSet.join(signDataSet, JoinType.LEFT).on("subId", "subinvoiceid").select(
                new String[]{"subId", "mainId", "goodsname", "specification", "taxrate", "amount", "tax", "taxorg.id", "taxorg.name", "baseinvoicetype.id", "baseinvoicetype.name", "baseinvoicetype", "invoiceno", "invoicecode", "buyername", "issuetime", "invoicestatus"},
                new String[]{"subinvoiceid", "jzjtsign", "signedtax", "signtime", "jzjtproduct", "jzjtproduct.id", "jzjtproduct.name", "operator", "operator.id", "operator.name"}
        ).finish();
        //2.fastfilter过滤
        if(!filterMap.get("allFastFilter").isEmpty()){
            // The quick filters are joined with " and " into one condition string.
            dataSet = dataSet.where(filterMap.get("allFastFilter").stream().map(filter -> "(" + filter + ")").collect(Collectors.joining(" and ")));
        }
        // Sign conditions are each wrapped in parentheses and joined with and, and every [ and ]
        // is removed from the text, including any inside filter values.
        String sql = filterMap.get(TCVAT_OUTPUT_INVOICE_SIGN).stream().map(filter -> "(" + filter + ")").collect(Collectors.joining(" and ")).replace("[", "").replace("]", "");
        if (!filterMap.get("empty_invoice_sign").isEmpty()) {
            // The n-th 'EMPTY' in the text is replaced by the text for the n-th empty filter, so
            // both must come in the same field order; for a string field, name = 'EMPTY' becomes
            // name = '' or name =' ' or name is null, and the surrounding parentheses keep the or
            // inside that condition.
            for (QFilter qFilter : filterMap.get("empty_invoice_sign")) {
                sql = sql.replaceFirst("'EMPTY'", getEmptyString(qFilter));
            }
        }
        if (!filterMap.get("time_invoice_sign").isEmpty()) {
            for (QFilter qFilter : filterMap.get("time_invoice_sign")) {
                // Each 'TimePlaceHolder' is swapped, in order, for a to_date call on the stored
                // text, so panel items and compiled filters for sign time must line up; the
                // yyyy-MM-dd pattern has to match the form that DateUtils.format produced.
                sql = sql.replaceFirst("'TimePlaceHolder'", " to_date('" + qFilter.getValue() + "','yyyy-MM-dd') ");
            }
        }
        //过滤
        if (StringUtil.isNotBlank(sql)) {
            dataSet = dataSet.where(sql);
        }
         // Repacking happens before the ek filter, so ek conditions must name the repacked columns
         // rather than query aliases such as subId.
         dataSet = packObject(dataSet);
        //过滤
        if(!filterMap.get("ek_filter").isEmpty()){
            String ekSql = filterMap.get("ek_filter").stream().map(Objects::toString).collect(Collectors.joining(" and ")).replace("[", "").replace("]", "");
            dataSet = dataSet.where(ekSql);
        }
        return dataSet;
    }


    /**
     * Returns the text that replaces 'EMPTY'; for a number field, name = 'EMPTY' becomes name = 0
     * or name is null, and any other type yields an empty string.
     */
    private String getEmptyString(QFilter qFilter){
        if(DataType.StringType.equals(qFilter.getValue())){
            return "'' or "+ qFilter.getProperty() +" =' ' or " + qFilter.getProperty() + " is null";
        }else if(DataType.LongType.equals(qFilter.getValue())){
            return "0 or "+ qFilter.getProperty() + " is null";
        }
        return "";
    }



    /**
     * 查询执行发票表,关联从表
     */
    public DataSet queryIvoiceDataSet(List<QFilter> invoicefilter) {
        // If the tax main data lookup fails or returns nothing, the list stays empty and the
        // taxorg condition below receives an empty list.
        List<Long> list = new ArrayList<>();
        List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            list = result.getData();
        }
        // Both conditions are added to the caller's list, so the map passed to collectDataSet is
        // changed, and reusing that map adds them again.
        invoicefilter.add(new QFilter("invoicestatus", "in", Arrays.asList("0", "3")));
        invoicefilter.add(new QFilter("taxorg","in",list));
        // Each result row is one invoice item: header columns repeat for every item, and the item
        // id is exposed as subId for the join.
        return QueryServiceHelper.queryDataSet(ALGO_KEY, SIM_VATINVOICE, "id mainId,taxorg,taxorg.id,taxorg.name,baseinvoicetype,baseinvoicetype.id,baseinvoicetype.name,invoiceno,invoicecode,buyername," +
                        "issuetime,invoicestatus,items.id as subId,items.goodsname as goodsname,items.specification as specification,items.taxrate as taxrate," +
                        "items.amount as amount,items.tax as tax",
                invoicefilter.toArray(new QFilter[]{}), null);
    }

    /**
     * 生成签名纳税表
     */
    public DataSet querySignDataSet(DataSet subDataSet) {
        List<QFilter> signFilter = new ArrayList<>();
        signFilter.add(new QFilter("jzjtsign","=","1"));
        DataSet signDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                TCVAT_OUTPUT_INVOICE_SIGN, "id,subinvoiceid,jzjtsign,signedtax,signtime,jzjtproduct,jzjtproduct.id,jzjtproduct.name,operator,operator.id,operator.name",
               signFilter.toArray(new QFilter[0]), null);
        //查询签收表生成tcvat_output_invoice_sign视图
        return signDataSet;
    }



    /**
     * 构建数据,打包到插件数据集,返回插件数据集
     */
    private DataSet packObject(DataSet dataSet) {
        Collection<List<Object>> dataShowRows = new ArrayList<>();
        PluginProxy<IOutputJzjtTagListQuerySubPlugin> pluginProxy =getPluginProxy();
        // Every row becomes 21 values in a fixed order, which the column list returned by the
        // plugins must match by name and type, position for position.
        for (Row row : dataSet) {
            // id is always 0 here, and currency is fixed at 1.
            Long id = 0L;
            Long subId = row.getLong("subId");
            Long mainId = row.getLong("mainId");
            Long taxorg = row.getLong("taxorg.id");
            Long baseinvoicetype = row.getLong("baseinvoicetype.id");
            String invoiceno = row.getString("invoiceno");
            String invoicecode = row.getString("invoicecode");
            String buyername = row.getString("buyername");
            // Issue time is stored as epoch milliseconds, or 0 when it is missing.
            Long  issuetime = ObjectUtils.isNotEmpty(row.getDate("issuetime")) ? row.getDate("issuetime").getTime() : 0L;
            String invoicestatus = row.getString("invoicestatus");
            String goodsname = row.getString("goodsname");
            String specification = row.getString("specification");
            String taxrate =row.getString("taxrate");
            Long  currency = 1L;
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal tax = row.getBigDecimal("tax");
            String jzjtsign = row.getString("jzjtsign");
            BigDecimal signedtax = row.getBigDecimal("signedtax");
            Long jzjtproduct = row.getLong("jzjtproduct.id");
            Date signtime = row.getDate("signtime");
            // A missing operator, as on an item left unsigned by the join, becomes -1.
            Long operator =  Optional.ofNullable(row.getLong("operator.id")).orElse(-1L);
            //顺序非常重要
            List<Object> dataShowList = Lists.newArrayList(new Object[]{id,subId,mainId, taxorg, baseinvoicetype,
                    invoiceno,invoicecode,buyername,issuetime,invoicestatus,
                    goodsname,specification,taxrate,currency,amount,
                    tax,jzjtsign,signedtax,jzjtproduct,signtime,operator});
            AfterQueryDataSetFieldDataArgs afterQueryDataArgs = new AfterQueryDataSetFieldDataArgs();
            afterQueryDataArgs.setOneRowOfDataSet(row);
            afterQueryDataArgs.setDataShowList(dataShowList);
            // The plugin gets the source row and the live list, so it may change or add values in
            // place before the row is stored.
            pluginProxy.callReplace(plugin -> {
                plugin.afterQueryDataSetFieldData(afterQueryDataArgs);return null;});
            dataShowRows.add(dataShowList);
        }
        // The output column names and types come only from what the plugins put into these args;
        // the row values above are not checked against them.
        BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();
        pluginProxy.callAfter(plugin -> {
            plugin.beforeQuerySetFieldsAndDataTypes(args);
            return null;
        });
        List<String> fieldNameList = args.getFieldNameList();
        List<DataType> dataTypeList = args.getDataTypeList();
        // Plugins may then rework all rows together, with the final names and types in view.
        pluginProxy.callReplace(plugin -> { plugin.afterQueryDataSetFieldDataBatch(dataShowRows, fieldNameList, dataTypeList);
            return null;});
        //构建数据集
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNameList.toArray(new String[fieldNameList.size()]),
                dataTypeList.toArray(new DataType[dataTypeList.size()]));
        // Each list becomes an array as it stands, so its length must equal the number of column
        // names.
        Collection<Object[]> coll = dataShowRows.stream().map(objs -> objs.toArray()).collect(Collectors.toList());
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The result is sorted by field_invoiceno descending, so the plugin column list must
        // contain that name.
        DataSet result = Algo.create(ALGO_KEY).createDataSet(inputs);
        //排序
        return  result.orderBy(new String[]{"field_invoiceno desc"});
    }

    /**
     * A new proxy is created on every call, wrapping the default plugin together with any
     * extensions registered under this key.
     */
    private PluginProxy<IOutputJzjtTagListQuerySubPlugin> getPluginProxy(){
        return PluginProxy.create(new DefaultOutputJzjtTagListQuerySubPlugin(), IOutputJzjtTagListQuerySubPlugin.class,
                "TAXC_TCVAT_OUTPUT_SIGN_REPORT_EXTPLUGIN",null);
    }
}
