/*
 * Builds a read-only grid of the summary return's ybxm and jzjtxm amounts when the form opens, and
 * sends each edited cell through the formula engine. afterCreateNewData finds the return record
 * for the org and the skssqq–skssqz period, makes one entry row per top-level projectname combo
 * value, maps each value to a display row according to the layout, loads stored amounts and
 * unlocks chosen cells only when the cached edit flag is "true". propertyChanged turns an edited
 * cell into a formula cell id, recalculates, saves, refreshes and flags the parent view. Both
 * handlers share state through the grandparent view's page cache when there is one.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;

import org.apache.commons.collections.CollectionUtils;

/**
 * Both handlers use the grandparent view's page cache when a parent and a grandparent exist, and
 * otherwise this view's own cache, so edit, draftId and the loaded formulas live in one place for
 * the whole form tree.
 */
public class YbTaxCalculateFormPlugin extends AbstractListPlugin {



    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The purpose read here from the metadata DTO chooses the template type and the row
        // layout; propertyChanged reads the raw draftpurpose parameter instead.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String draftPurpose = metaData.getDraftPurpose();

        // The sjjt purpose has its own template type; every other purpose uses the default one,
        // both here and in propertyChanged.
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftPurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }
        Object orgid = customParams.get("orgid");
        IDataModel model = this.getModel();

        String edit = "";
        // The edit flag is read once here and only checked after the grid is built, to decide
        // whether any cell gets unlocked.
        if(this.getView().getParentView()!=null&&this.getView().getParentView().getParentView()!=null){
            edit = this.getView().getParentView().getParentView().getPageCache().get("edit");
        }else {
            edit = this.getPageCache().get("edit");
        }

        // If no return record exists for this org and period, nothing below runs: the grid stays
        // empty and the parent view is not notified.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid.toString(), templateType, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), null);

        if(null != dyo) {
            Date startDate = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date endDate = DateUtils.stringToDate2((String) customParams.get("skssqz"));
            // The template is used only to pick the old layout for nssb below; a null template
            // also counts as the old layout.
            DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, orgid.toString(), startDate, endDate);

            String id = dyo.getString("id");
            // Stored amounts are child rows linked to the return record through sbbid; grouping
            // them by ewblxh lets each combo value find its stored row by its string value.
            QFilter sbbidFilter = new QFilter("sbbid", "=", id);
            // 构造QFilter过滤器
            DynamicObjectCollection genericObjects = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz", "ewblxh,ybxm,jzjtxm,org",
                    new QFilter[] { sbbidFilter });
            // 以EWBLXH进行分组
            Map<String, List<DynamicObject>> group = genericObjects.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("ewblxh")));

            // The purpose check ignores case here, while the branches below compare "nssb"
            // exactly.
            boolean nssbOld = "nssb".equalsIgnoreCase(draftPurpose)&&(template==null || "VAT_DRAFT_YBNSR_YBHZ_01".equals(template.getString("number")));

            //动态获取combo的值
            MainEntityType met = MetadataServiceHelper.getDataEntityType("tcvat_ybhz_tax_claculate");
            ComboProp prop = (ComboProp) met.findProperty("projectname");
            List<ValueMapItem> comboItems = prop.getComboItems();

            // Between beginInit and endInit the setValue calls fill the model without firing
            // propertyChanged, so building the grid triggers no formula recalculation or save.
            model.beginInit();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                // 跳过带"-"的子项
                if(value.contains("-")){
                    continue;
                }
                // From here row is the display position used for sorting and for the cell rules
                // below, while rowStr keeps the combo value as the shown label unless it is
                // relabelled; a value that is not an integer would throw here.
                int row = Integer.parseInt(value);
                String rowStr=String.valueOf(row);
                if ("nssb".equals(draftPurpose)) {
                    if (nssbOld) {
                        // With these ranges only combo values up to 31 pass in the old layout, so
                        // they keep their own number as the row.
                        if ((row>31&&row<65)||(row>100)||( row > 31 &&row<38 )||( row > 64 &&row<138 )) {
                            continue;
                        }
                        // Values 31 and 30 keep rows 31 and 30 but are labelled "31-1" and "30-1";
                        // propertyChanged swaps such labels back to the type value to build the
                        // cell id.
                        if(row==31){
                            rowStr="31-1";
                        }else if(row==30){
                            rowStr="30-1";
                        }else if (row >= 138){
                            row = row - 100;
                        }else if (row >= 60){
                            row = row - 1;
                        } else if (row >= 52) {
                            row = row - 3;
                        } else if (row >= 44) {
                            row = row - 5;
                        } else if (row > 37) {
                            row = row - 6;
                        }
                    }else{
                        // The new nssb layout keeps values up to 29, 32, 33, 38–64, 112, 129 and
                        // 138 upward, and drops 30, 31, 34–37 and the other gaps.
                        if ((nssbOld&&((row>33&&row<65)||(row>100))) ||(row>33&&row<38) ||( row > 64 &&row<112 )
                                ||( row > 112 &&row<129 ) ||( row > 129 &&row<138 ) ||( row==30 ||row==31 )) {
                            continue;
                        }
                        //如果row为12,29 则需要特殊处理
                        if(row==112){
                            row = 12;
                        }else if (row==129){
                            row = 29;
                        }else if(row==33){
                            rowStr="31-1";
                        }else if(row==32){
                            rowStr="30-1";
                        }else if (row >= 138){
                            row = row - 98;
                        }else if (row >= 60){
                            row = row + 1;
                        } else if (row >= 52) {
                            row = row - 1;
                        } else if (row >= 44) {
                            row = row - 3;
                        }  else if (row > 37) {
                            row = row - 4;
                        }else if (row >= 28){
                            row = row + 2;
                        }else if (row >= 12){
                            row = row + 1;
                        }
                    }

                }else{
                    // All other purposes, sjjt included, drop only 35–37 and 65.
                    if (( row > 34 &&row<38 )||(row ==65)) {
                        continue;
                    }
                    // Checked in order, so 112 and 129 are caught before the general "66 and
                    // above" rule. Examples: 138 becomes 45, 112 becomes 12, 66 becomes 37, 100
                    // becomes 71, 60 becomes 66, 52 becomes 56, 38 becomes 39, 28 becomes 30, 12
                    // becomes 13; 44–51 and 1–11 keep their number.
                    if (row >= 138){
                        row = row - 93;
                    }else if(row==112){
                        row = 12;
                    }else if (row==129){
                        row = 29;
                    }else if (row >= 66){
                        row = row - 29;
                    }else if (row >= 60){
                        row = row + 6;
                    } else if (row >= 52) {
                        row = row + 4;
                    }else if (row >= 38 &&row<=43){
                        row = row +1;
                    }else if (row >= 28){
                        row = row + 2;
                    }else if (row >= 12){
                        row = row + 1;
                    }

                }

                // Every kept value gets a row with zero amounts first, so values with no stored
                // data still show up as zeros.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("type",value,index);
                model.setValue("projectname",rowStr,index);
                model.setValue("row",row,index);
                model.setValue("ybxm", BigDecimal.ZERO,index);
                model.setValue("jzjtxm", BigDecimal.ZERO,index);

                // A missing key gives null, which the emptiness check below treats like an empty
                // list; only the first stored row per value is used.
                List<DynamicObject> dynamicObjects = group.get(value);



//                判空
                if(CollectionUtils.isNotEmpty(dynamicObjects)){
                    DynamicObject dynamicObject = dynamicObjects.get(0);
                    // type is rewritten from the stored ewblxh as an int, which becomes the value
                    // propertyChanged reads for relabelled rows.
                    model.setValue("type",dynamicObject.getInt("ewblxh"),index);
                    model.setValue("projectname",rowStr,index);
                    model.setValue("row",row,index);
                    model.setValue("ybxm",dynamicObject.getBigDecimal("ybxm"),index);
                    model.setValue("jzjtxm",dynamicObject.getBigDecimal("jzjtxm"),index);

                    //将需置空的值置空
                    if("sjjt".equals(draftPurpose)){
                        // These checks compare the remapped row, not the combo value: in sjjt,
                        // value 66 maps to row 37 and value 100 maps to row 71, so their ybxm is
                        // cleared. They run only when a stored row exists.
                        if ((row > 36 && row < 39) || (row == 71)) {
                            model.setValue("ybxm", null,index);
                        }
                        if (row == 12 || row == 29) {
                            model.setValue("jzjtxm", null,index);
                        }
                    }
                    //不是新表 并且是 纳税申报
                    if (!nssbOld&&"nssb".equals(draftPurpose)) {
                        // The same clearing applies to the new nssb layout, also keyed on the
                        // remapped row.
                        if (row == 66) {
                            model.setValue("ybxm", null,index);
                        }
                        if (row == 12 || row == 29) {
                            model.setValue("jzjtxm", null,index);
                        }
                    }
                }
                // Both amount cells are locked on every row; the edit branch below unlocks only
                // chosen cells.
                this.getView().setEnable(false,index,new String[]{"ybxm","jzjtxm"});
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Sorting by row puts the grid in display order instead of combo order, so the indexes
            // used in the edit branch below point at positions in this sorted list.
            entryentity.sort(Comparator.comparingInt(o -> o.getInt("row")));

            // 打印每个 DynamicObject 的 "row" 和 "projectname" 值
            for (DynamicObject dynamicObject : entryentity) {
                // Writes each row/label pair to standard output as a map-put statement.
                System.out.println("rowToProjectMap.put(\""+dynamicObject.getString("row") +"\",\""+dynamicObject.getString("projectname") +"\");");
            }

            model.endInit();
            // The view is refreshed only after endInit, so the whole sorted entry shows at once.
            this.getView().updateView("entryentity");

            // The unlock calls use fixed positions in the sorted grid, not row values, so any
            // change to the filtering or mapping above shifts which cells become editable.
            if ("true".equals(edit)){
                if(nssbOld){
                    this.getView().setEnable(true,2,new String[]{"ybxm"});
                    this.getView().setEnable(true,6,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,10,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,11,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,15,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,20,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,23,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,26,new String[]{"jzjtxm"});
                    this.getView().setEnable(true,29,new String[]{"ybxm","jzjtxm"});

                }else{
                    this.getView().setEnable(true,2,new String[]{"ybxm"});
                    this.getView().setEnable(true,6,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,10,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,11,new String[]{"ybxm"});
                    this.getView().setEnable(true,12,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,16,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,21,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,24,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,27,new String[]{"jzjtxm"});
                    this.getView().setEnable(true,28,new String[]{"ybxm"});
                    this.getView().setEnable(true,31,new String[]{"ybxm","jzjtxm"});
                }
                // sjjt unlocks more positions on top of the layout set above; other purposes add
                // positions only in the new layout.
                if("sjjt".equals(draftPurpose)){
                    this.getView().setEnable(true,32,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,33,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,34,new String[]{"ybxm","jzjtxm"});
                    this.getView().setEnable(true,38,new String[]{"ybxm"});
                    this.getView().setEnable(true,39,new String[]{"ybxm"});
                    this.getView().setEnable(true,43,new String[]{"ybxm"});
                    this.getView().setEnable(true,44,new String[]{"ybxm"});
                    this.getView().setEnable(true,45,new String[]{"ybxm"});
                    this.getView().setEnable(true,47,new String[]{"ybxm"});
                    this.getView().setEnable(true,48,new String[]{"ybxm"});
                    this.getView().setEnable(true,52,new String[]{"ybxm"});
                    this.getView().setEnable(true,53,new String[]{"ybxm"});
                    this.getView().setEnable(true,54,new String[]{"ybxm"});
                    this.getView().setEnable(true,55,new String[]{"ybxm"});
                    this.getView().setEnable(true,57,new String[]{"ybxm"});
                    this.getView().setEnable(true,58,new String[]{"ybxm"});
                    this.getView().setEnable(true,62,new String[]{"ybxm"});
                    this.getView().setEnable(true,63,new String[]{"ybxm"});
                    this.getView().setEnable(true,64,new String[]{"ybxm"});
                    this.getView().setEnable(true,65,new String[]{"ybxm"});
                    this.getView().setEnable(true,67,new String[]{"ybxm"});
                    this.getView().setEnable(true,68,new String[]{"ybxm"});
                    this.getView().setEnable(true,70,new String[]{"jzjtxm"});
                }else{
                    if (!nssbOld) {
                        this.getView().setEnable(true,33,new String[]{"ybxm"});
                        this.getView().setEnable(true,34,new String[]{"ybxm"});
                        this.getView().setEnable(true,38,new String[]{"ybxm"});
                        this.getView().setEnable(true,39,new String[]{"ybxm"});
                        this.getView().setEnable(true,40,new String[]{"ybxm"});
                        this.getView().setEnable(true,42,new String[]{"ybxm"});
                        this.getView().setEnable(true,43,new String[]{"ybxm"});
                        this.getView().setEnable(true,47,new String[]{"ybxm"});
                        this.getView().setEnable(true,48,new String[]{"ybxm"});
                        this.getView().setEnable(true,49,new String[]{"ybxm"});
                        this.getView().setEnable(true,50,new String[]{"ybxm"});
                        this.getView().setEnable(true,52,new String[]{"ybxm"});
                        this.getView().setEnable(true,53,new String[]{"ybxm"});
                        this.getView().setEnable(true,57,new String[]{"ybxm"});
                        this.getView().setEnable(true,58,new String[]{"ybxm"});
                        this.getView().setEnable(true,59,new String[]{"ybxm"});
                        this.getView().setEnable(true,60,new String[]{"ybxm"});
                        this.getView().setEnable(true,62,new String[]{"ybxm"});
                        this.getView().setEnable(true,63,new String[]{"ybxm"});
                        this.getView().setEnable(true,65,new String[]{"jzjtxm"});
                    }
                }
            }



            if(null != this.getView().getParentView()) {
                // When a parent view exists, a client callback with id "0" and delay 0 is
                // registered on it, and the parent's pending actions are sent so it reacts to the
                // grid having loaded.
                this.getView().getParentView().addClientCallBack("0", 0);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        // This reads the purpose from the raw draftpurpose parameter, unlike afterCreateNewData,
        // which reads it through the metadata DTO.
        String draftpurpose = (String) customParams.get("draftpurpose");
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftpurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }

        String propertyName = e.getProperty().getName();
        //获取改变的新值
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // For normal rows the label is the combo value itself, so for example an edit to label
        // "138" targets "tcvat_zlb_zzsybnsr_ybhz#138#ybxm", whatever its display row is.
        String ewblxh = (String)this.getModel().getValue("projectname",changeData.getRowIndex());
        // A label like "31-1" stands for the combo value kept in "type" (31 in the old layout, 33
        // in the new one), so the cell id is, for example, "tcvat_zlb_zzsybnsr_ybhz#33#ybxm". It is
        // not the displayed row number.
        if(ewblxh.contains("-")){
            ewblxh = String.valueOf(this.getModel().getValue("type",changeData.getRowIndex()));
        }
        String cellId = "tcvat_zlb_zzsybnsr_ybhz#"+ewblxh +"#" + propertyName;

        IFormView parentView = this.getView().getParentView();
        IFormView ppView = null;
        if (parentView != null) {
            ppView = this.getView().getParentView().getParentView();
        }
        // This uses the same cache choice as afterCreateNewData, so the formulas, the draftId and
        // the edit flag all come from one shared cache.
        IPageCache ppCache = this.getPageCache();
        if (ppView != null) {
            ppCache = ppView.getPageCache();
        }
        // Formulas are loaded into the shared cache before cal reads them. A cleared cell makes
        // newValue null, and is calculated as 0.
        FormulaService.query(ppCache, templateType, orgid, startDate, endDate, false);
        // cal returns the changed cells, the edited one and the ones derived from it, as a map
        // that drives the save, the risk check and the strategy update below.
        Map<String, String> newData = FormulaService.cal(ppCache,cellId, newValue == null ? BigDecimal.ZERO.toString() : newValue.toString());

        //获取草稿id

        String draftId = ppCache.get("draftId");
        // The recalculated values are written to tcvat_nsrxx before the risk calculation and the
        // refresh, so both see the new figures.
        DataSaveService.mapToTable("tcvat_nsrxx", newData);
        DraftService draftService = new DraftService();
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgid, startDate, endDate, templateType, newData, ppCache);

        //数据装载到表格,重载页面数据
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());

        // The strategy is chosen by taxpayer type and pre-levy rate, and the same two values are
        // passed on so it can update related data for this org and period.
        TcvatStrategy strategy = TcvatDraftService.getStrategy((String) customParams.get("taxpayertype"), (String) customParams.get("prelevyrate"));
        strategy.changeZlbData(newData, orgid, startDate, endDate, (String) customParams.get("taxpayertype"), (String) customParams.get("prelevyrate"));
        if (parentView != null) {
            // The zlbChanged flag in the parent's cache tells the parent that the data changed.
            parentView.getPageCache().put("zlbChanged", Boolean.TRUE.toString());
        }

    }




}
