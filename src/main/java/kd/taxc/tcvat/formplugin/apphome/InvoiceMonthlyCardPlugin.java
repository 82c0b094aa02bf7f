/*
 * Totals this month's invoice counts from rim_invoice_sum for one organisation and writes six
 * totals into the card's model fields. The org comes from the parent view's "org" value when there
 * is one, otherwise from the request context. Each matching summary row is reloaded in full, and
 * its input type id is tested against fixed id groups to decide which pairs of counters its
 * received, pending, certified and uncertified counts are added to.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.formplugin.apphome.abstractOrganization.abstractOrganization;

/**
 * 本月收票及认证发票统计
 */
public class InvoiceMonthlyCardPlugin extends abstractOrganization {
    /**
     * Entity holding per-type invoice summary rows with their received and certification counts.
     */
    private static final String RIM_INVOICE_SUM = "rim_invoice_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the card once, when its data model is first created.
        setModelData("0");//默认本月份
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("allinvoice","commoninvoice","majorinvoice","labelap4");
    }

    public void setModelData(String statisticstype){

        // Puts the card in view status so the displayed totals are read-only.
        this.getView().setStatus(OperationStatus.VIEW);

        // Fallback org when there is no parent view or it has no org selected.
        long orgId = RequestContext.get().getOrgId();
        //获取父本中的组织
        if(getView().getParentView() != null){
            DynamicObject org = (DynamicObject) getView().getParentView().getModel().getValue("org");
            if(org != null){
                orgId = org.getLong("id");
            }
        }
        // Lower bound only: rows created from the first day of the current month onward are
        // counted.
        QFilter filter = new QFilter("create_date", ">=", DateUtils.getFirstDateOfMonth(new Date()))
                .and("org","=",orgId);
        
        //查询当月发票查询表中的发票
        DynamicObject[] objs = BusinessDataServiceHelper.load(RIM_INVOICE_SUM, "id", filter.toArray());
        int receivedEInvoice = 0;//已收电子发票
        int unreceivedEInvoice = 0;//待收电子发票
        int receivedPaperInvoice = 0;//已收纸质发票
        int unreceivedPaperInvoice = 0;//待收纸质发票
        int authedInvoice = 0;//已认证发票
        int unauthedInvoice = 0;//待认证发票
        for (DynamicObject obj:objs) {

            if(!ObjectUtils.isEmpty(obj)){
                // 加载完整对象
                obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),RIM_INVOICE_SUM);
                Long inputType = obj.getLong("input_invoice_type_id");                //输入类型
                int receivedCount = obj.getInt("received_count");                     //已收
                int unreceivedCount = obj.getInt("unreceive_count");               //待收
                int certifiedCount = obj.getInt("certified_count");                   //已认证
                int uncertifiedCount = obj.getInt("uncertified_count");               //待认证

                //判断发票类型
                Boolean isEInvoice = (961634333825754112L == inputType) || (961639304377984000L == inputType) || (961642468384760832L == inputType);
                Boolean isSpecialInvoice = 961640097369875456L == inputType;
                Boolean isVATInvoice = (961639304377984000L == inputType) || (961640097369875456L == inputType) || (961641829533496320L == inputType) || (961642468384760832L == inputType);

                if(isEInvoice){
                    receivedEInvoice += receivedCount;                              //已收电子发票
                    unreceivedEInvoice += unreceivedCount;                          //待收电子发票
                }

                if(isSpecialInvoice){
                    // The paper counters are fed only by the single special id.
                    receivedPaperInvoice += receivedCount;                          //已收纸质发票
                    unreceivedPaperInvoice += unreceivedCount;                      //待收纸质发票
                }

                if (isVATInvoice){
                    authedInvoice += certifiedCount;                              //已认证发票
                    unauthedInvoice += uncertifiedCount;                          //待认证发票
                }
            }
        }
        
        // All six totals stay 0 when no row matches.
        this.getModel().setValue("received_einvoice",receivedEInvoice);                        //已收电子发票
        this.getModel().setValue("unreceived_einvoice",unreceivedEInvoice);                    //待收电子发票
        this.getModel().setValue("received_paper_invoice",receivedPaperInvoice);               //已收纸质发票
        this.getModel().setValue("unreceived_paper_invoice",unreceivedPaperInvoice);           //待收纸质发票
        this.getModel().setValue("authed_invoice",authedInvoice);                              //已认证发票
        this.getModel().setValue("unauthed_invoice",unauthedInvoice);                          //待认证发票

    }


}
