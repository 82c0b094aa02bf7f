// Tax-base module replacement: the pages of the declaration steps, each with the form it opens.
package kd.taxc.bdtaxr.common.taxdeclare;

public enum DeclarePageType {
    TCVAT_YBHZ_POLICY_CONFIRM("tcvat_ybhz_policy_confirm"),
    TCVAT_YBHZ_ACCOUNT("tcvat_ybhz_accdetail_list"),
    TCVAT_YBHZ_TAX_CALCULATE("tcvat_ybhz_tax_claculate"),
    TCVAT_YBHZ_ZLB("tcvat_zlb_zzsybnsr_ybhz"),
    TCVAT_YBNSR_PAGE2_ACCOUNT_TAB("tcvat_account_tab");

    private final String entity;

    DeclarePageType(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
