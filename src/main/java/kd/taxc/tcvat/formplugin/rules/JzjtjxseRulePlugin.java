/*
 * Manages a rule form with two entry grids, "entryentity" and "entryentity1", where jzjtlx decides
 * which panel is shown. Operation keys carry a grid suffix ("" or "1") that is appended to control
 * and field names, so one handler serves both grids. newentry copies the header name into new
 * rows. setadvancedconf opens a modal config page with the focused row's VAT rate, and
 * closedCallBack writes the returned rate back. Table pickers are limited to pull rules of the
 * rule type derived from the form id, and a save passes rows to VatRateSetHandler.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

public class JzjtjxseRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

   private static final List<String> TABLE_FIELDS = Lists.newArrayList(new String[]{"table","table1"});
   private static final String ENTRYENTITY = "entryentity";
   private static final String TCVAT_ADVANCE_CONFIG = "tcvat_advance_config";
   private static final String TCTB_DATASOURCE_PKRULES = "tctb_datasource_pkrules";

   @Override
   public void registerListener(EventObject event) {
      TABLE_FIELDS.forEach(s -> {
         BasedataEdit tableEdit = this.getControl(s);
         tableEdit.addBeforeF7SelectListener(this);
      });
   }

   /**
    * Seeds org from the caller's createorg parameter when present; otherwise org keeps its
    * default.
    */
   @Override
   public void afterCreateNewData(EventObject e) {
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      Object createorg  = customParams.get("createorg");
      if(null != createorg){
         this.getModel().setValue("org",createorg);
      }
   }

   /**
    * Running after binding makes panel visibility match jzjtlx for stored records too, not only
    * after edits.
    */
   @Override
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      this.controlEntryShow();
   }

   @Override
   public void propertyChanged(PropertyChangedArgs e) {
      String name = e.getProperty().getName();
      if("jzjtlx".equals(name)){
         this.controlEntryShow();
      }
   }

   /**
    * "jzjt" shows advconap and clears entryentity1, and "wfhf" shows advconap1 and clears
    * entryentity. Any other value, null included, hides both panels and leaves both grids as they
    * are. Rows of the hidden grid are deleted, so only the shown grid holds rows.
    */
   public void controlEntryShow(){
      String jzjtlx = (String)this.getModel().getValue("jzjtlx");
      if("jzjt".equals(jzjtlx)){
         this.getView().setVisible(Boolean.TRUE,new String[]{"advconap"});
         this.getView().setVisible(Boolean.FALSE,new String[]{"advconap1"});
         // The row-count check skips the delete on an already empty grid.
         if(this.getModel().getEntryRowCount("entryentity1") > 0){
            this.getModel().deleteEntryData("entryentity1");
         }
      }else if("wfhf".equals(jzjtlx)){
         this.getView().setVisible(Boolean.TRUE,new String[]{"advconap1"});
         this.getView().setVisible(Boolean.FALSE,new String[]{"advconap"});
         if(this.getModel().getEntryRowCount(ENTRYENTITY) > 0){
            this.getModel().deleteEntryData(ENTRYENTITY);
         }
      }else{
         this.getView().setVisible(Boolean.FALSE,new String[]{"advconap","advconap1"});
      }
   }

   /**
    * Example: key "newentry1" gives suffix "1", so the selected rows of entryentity1 get bizname1
    * set to the header name; "newentry" alone targets entryentity and bizname. This relies on the
    * new rows being the grid's selected rows after the operation.
    */
   @Override
   public void afterDoOperation(AfterDoOperationEventArgs args) {
      String operateKey = args.getOperateKey();
      if(operateKey.startsWith("newentry")){
         String suffix = operateKey.replace("newentry", "");
         EntryGrid entryGrid = this.getControl(ENTRYENTITY + suffix);
         int[] selectRows = entryGrid.getSelectRows();
         for (int selectRow : selectRows) {
            this.getModel().setValue("bizname" + suffix,this.getModel().getValue("name"),selectRow);
         }
      }
   }

   @Override
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      // setadvancedconf keys are matched only on Donothing operations. The full key becomes the
      // callback action id, so closedCallBack can recover the suffix.
      if (args.getSource() instanceof Donothing){
         String operateKey = ((Donothing)args.getSource()).getOperateKey();
         String entitySuffix = "";
         if (operateKey.startsWith("setadvancedconf")) {
            entitySuffix = operateKey.replace("setadvancedconf", "");
            EntryGrid entryentity = this.getControl(ENTRYENTITY + entitySuffix);
            int focusRow = entryentity.getEntryState().getFocusRow();
            BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate" + entitySuffix,focusRow);
            String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
            // Rows whose datatype equals the ZJQS code need no advanced config, so a tip is shown
            // and the page stays closed.
            if(datatype.equals(DataType.ZJQS.getCode())){
               this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。","JzjtjxseRulePlugin_0",
                       "taxc-tcvat"));
               return;
            }
            // toPlainString avoids exponent notation; for example, a rate of 1.3E+1 is passed as
            // "13".
            this.openAdvancedConfPage(vatrate.toPlainString(), operateKey);
         }
      }
      //保存时处理取数方式为直接取数的行的税率
      if (args.getSource() instanceof Save) {
         VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_JZJTSE);
      }
   }

   /**
    * Opens tcvat_advance_config as a modal with the rate in the "vatrate" custom parameter, and
    * its result comes back through closedCallBack under actionId.
    */
   private void openAdvancedConfPage(String vatrate, String actionId){
      FormShowParameter formshowParameter = new FormShowParameter();
      formshowParameter.setFormId(TCVAT_ADVANCE_CONFIG);
      CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
      formshowParameter.setCloseCallBack(closeCallBack);
      formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
      formshowParameter.getCustomParams().put("vatrate", vatrate);
      this.getView().showForm(formshowParameter);
   }

   @Override
   public void beforeF7Select(BeforeF7SelectEvent evt) {
      ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
      String name = evt.getProperty().getName();
      // Both "table" and "table1" match. The list is scoped to the org and limited to pull-rule
      // rows whose base data bill number equals the rule type that RuleCodeEnum gives for this
      // form id.
      if (name.startsWith("table")) {
         DynamicObject org = (DynamicObject) this.getModel().getValue("org");
         if (org != null) {
            formShowParameter.setUseOrgId(org.getLong("id"));
         }
         String formId = this.getView().getFormShowParameter().getFormId();
         String ruleType = RuleCodeEnum.getRuleType(formId);
         QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
         DynamicObjectCollection collection = QueryServiceHelper.query(TCTB_DATASOURCE_PKRULES, "id", new QFilter[]{filter});
         formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
      }
   }

   /**
    * Null return data leaves the row unchanged. Otherwise the rate goes to the current row of the
    * grid named by the suffix; for example, "setadvancedconf1" writes vatrate1 in entryentity1.
    */
   @Override
   public void closedCallBack(ClosedCallBackEvent evt) {
      String actionId = evt.getActionId();
      if (actionId.startsWith("setadvancedconf")){
         Map<String, Object> filterData = (Map)evt.getReturnData();
         if (filterData != null) {
            String entitySuffix = actionId.replace("setadvancedconf", "");
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY + entitySuffix);
            this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"),currentRowIndex);
         }
      }
   }
}
