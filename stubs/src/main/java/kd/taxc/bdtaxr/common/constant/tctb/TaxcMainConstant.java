// Tax-base module replacement: names of the tax main data.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {
    public static final String ENTITYNAME = "tctb_tax_main";
    public static final String TAXC_MAIN_CARD_FILED = "id,taxorg,taxoffice,registeraddress,taxationsys,categoryentryentity.taxtype,categoryentryentity.taxpayertype,categoryentryentity.deadline";
}
