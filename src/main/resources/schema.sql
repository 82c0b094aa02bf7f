-- The physical tables and columns that the given raw SQL reads and writes (H2, created on first use).

-- share plans (SharePlanSynUpgradeService)
CREATE TABLE t_tcvat_sbx_shareplan (fid BIGINT, fcreateorgid BIGINT, ftaxpayertype VARCHAR, fautoshar VARCHAR, fcreatetime TIMESTAMP, fcreatorid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP, fmasterid BIGINT, fnumber VARCHAR);
CREATE TABLE t_tcvat_sbx_shareplan_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_sbx_shareplan_rul (fid BIGINT, frule BIGINT, fentryid BIGINT, fseq INT);
CREATE TABLE t_tcvat_sbx_shareplan_org (fid BIGINT, forg BIGINT, fentryid BIGINT, fseq INT);
CREATE TABLE t_tcvat_sharingplan (fid BIGINT, fentryid BIGINT, ftaxpayertype VARCHAR, fautoshar VARCHAR, fcreatetime TIMESTAMP, fcreatorid BIGINT, fmodifierid BIGINT, fmodifytime TIMESTAMP, fmasterid BIGINT);
CREATE TABLE t_tcvat_sharingplan_edit (fid BIGINT, forgid BIGINT);
CREATE TABLE t_tcvat_sharingplan_l (fpkid VARCHAR, fentryid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_sharingplan_orgs (fentryid BIGINT, forgid BIGINT, fdetailid BIGINT, fseq INT);
CREATE TABLE t_tcvat_sharingplan_rules (fentryid BIGINT, fruleid BIGINT, fdetailid BIGINT, fseq INT);
CREATE TABLE t_tcvat_prepay_shareplan (fid BIGINT, fcreateorg BIGINT, fname VARCHAR, fstatus VARCHAR, fenable VARCHAR, fmasterid BIGINT, fcreatetime TIMESTAMP, fnumber VARCHAR);
CREATE TABLE t_tcvat_prepay_shareplan_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_perpay_share_pri (fid BIGINT, fentryid BIGINT, fseq INT, fprepayproject BIGINT, forg BIGINT);
CREATE TABLE t_tcvat_perpay_share_rule (fid BIGINT, fentryid BIGINT, fseq INT, frule BIGINT);
CREATE TABLE t_tcvat_preshareplan (fid BIGINT, fentryid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE t_tcvat_preshareplan_edit (fid BIGINT, forgid BIGINT);
CREATE TABLE t_tcvat_preshareplan_l (fpkid VARCHAR, fentryid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_preshareplan_prj (fentryid BIGINT, fdetailid BIGINT, fseq INT, fprepayproject BIGINT);
CREATE TABLE t_tcvat_preshareplan_rule (fentryid BIGINT, fdetailid BIGINT, fseq INT, fruleid BIGINT);
CREATE TABLE t_tcvat_prepay_project (fid BIGINT, forg BIGINT);
CREATE TABLE t_tcvat_tz_shareplan (fid BIGINT, fcreateorgid BIGINT, ftaxpayertype VARCHAR, fcreatetime TIMESTAMP, fnumber VARCHAR);
CREATE TABLE t_tcvat_tz_shareplan_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_tz_shareplan_rule (fid BIGINT, fentryid BIGINT, fseq INT, frule BIGINT);
CREATE TABLE t_tcvat_tz_shareplan_org (fid BIGINT, fentryid BIGINT, fseq INT, forg BIGINT);
CREATE TABLE t_tcvat_tzshareplan_edit (fid BIGINT, forgid BIGINT);
CREATE TABLE t_tcvat_tzsharingplan (fid BIGINT, fentryid BIGINT, ftaxpayertype VARCHAR, fcreatetime TIMESTAMP);
CREATE TABLE t_tcvat_tzsharingplan_l (fpkid VARCHAR, fentryid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_tzshareplan_rules (fentryid BIGINT, fdetailid BIGINT, fseq INT, fruleid BIGINT);
CREATE TABLE t_tcvat_tzshareplan_orgs (fentryid BIGINT, fdetailid BIGINT, fseq INT, forgid BIGINT);

-- 即征即退进项税额 drafts (JzjtJxseHzDraftUpgradeService)
CREATE TABLE t_tcvat_hz_deduction_sum (forgid BIGINT, fstartdate DATE, fenddate DATE, ftaxpayertype VARCHAR);
CREATE TABLE t_tcvat_hz_deduct_sum_jt (forgid BIGINT, fstartdate DATE, fenddate DATE, ftaxpayertype VARCHAR, fsuborgid BIGINT, fdeclaretype VARCHAR, flevelname VARCHAR);
CREATE TABLE t_tcvat_hz_jzjt_jxse_sum (fid BIGINT, forgid BIGINT, fserialno VARCHAR, fruleid BIGINT, fstartdate DATE, fenddate DATE, ftaxpayertype VARCHAR, fsuborgid BIGINT, fdeclaretype VARCHAR, flevelname VARCHAR, fbizname VARCHAR, fjzjtlx VARCHAR, finputtax DECIMAL(23, 10), fjzjtamount DECIMAL(23, 10), famountsum DECIMAL(23, 10), fsplitrate DECIMAL(23, 10), fjzjtjxtax DECIMAL(23, 10), fcreaterid BIGINT, fmodifierid BIGINT);
CREATE TABLE t_tcvat_hz_jzjt_jxse_sjjt (fid BIGINT, forgid BIGINT, fserialno VARCHAR, fruleid BIGINT, fstartdate DATE, fenddate DATE, ftaxpayertype VARCHAR, fsuborgid BIGINT, fdeclaretype VARCHAR, flevelname VARCHAR, fbizname VARCHAR, fjzjtlx VARCHAR, finputtax DECIMAL(23, 10), fjzjtamount DECIMAL(23, 10), famountsum DECIMAL(23, 10), fsplitrate DECIMAL(23, 10), fjzjtjxtax DECIMAL(23, 10), fcreaterid BIGINT, fmodifierid BIGINT);

-- difference deduction rules (YbnsrDiffRuleUpgradeService)
CREATE TABLE t_tcvat_rule_diff (fid BIGINT, fnumber VARCHAR, fstatus VARCHAR, fenable VARCHAR, forgid BIGINT, fruletype VARCHAR, ftaxpayertype VARCHAR, fqzkce VARCHAR, fdifftype BIGINT, fdeductproject VARCHAR, fdeductiontype VARCHAR, frulepurpose VARCHAR, fjzjt VARCHAR DEFAULT '0' NOT NULL, fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fminswitch VARCHAR);
CREATE TABLE t_tcvat_rule_diff_l (fid BIGINT, fpkid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_rule_entry (fid BIGINT, fentryid BIGINT, fseq INT, fbizname VARCHAR, ftable BIGINT, famountfield BIGINT, fabsolute VARCHAR, fdatatype VARCHAR, fdatadirection VARCHAR, ffiltercondition VARCHAR, ffconditionjson VARCHAR);
CREATE TABLE t_tcvat_rule_diff_entry (fid BIGINT, fentryid BIGINT, fseq INT, fbizname VARCHAR, ftable BIGINT, famountfield BIGINT, fabsolute VARCHAR, fdatatype VARCHAR, fdatadirection VARCHAR, ffiltercondition VARCHAR, fconditionjson VARCHAR);
CREATE TABLE t_tcvat_rule_diff_entry1 (fid BIGINT, fentryid BIGINT, fbizname VARCHAR, ftable BIGINT, famountfield BIGINT, fabsolute VARCHAR, fdatatype VARCHAR, fdatadirection VARCHAR, ffiltercondition VARCHAR, fconditionjson VARCHAR);
CREATE TABLE t_tcvat_all_rule_config (fid BIGINT, fnumber VARCHAR, fstatus VARCHAR, fenable VARCHAR, forg BIGINT, fruletype VARCHAR, ftaxpayertype VARCHAR, fdifftype BIGINT, fdeductproject VARCHAR, frulepurpose VARCHAR, fissystem VARCHAR, fgroupid BIGINT, fcreatorid BIGINT, fmodifierid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE t_tcvat_all_rule_config_l (fid BIGINT, fpkid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tpo_tcvat_bizdefentry (fentryid BIGINT, fvalue VARCHAR, fnumber VARCHAR);

-- invoices whose type points at the invoice type base data (InvoiceTypeUpgradeService)
CREATE TABLE t_sim_vatinvoice (fid BIGINT, fbaseinvoicetype BIGINT);

-- 留抵退税 (TaxRefundApplyUpgradeService)
CREATE TABLE t_tpo_tax_refund_info (fid BIGINT, forgid BIGINT, fbillno VARCHAR, fbillstatus VARCHAR, fmodifytime TIMESTAMP, fcreatetime TIMESTAMP, fstartdate DATE, fenddate DATE, ftaxcategory BIGINT, fcurrency BIGINT, ftaxoffice BIGINT, frefundableamount DECIMAL(23, 10), factualrefundamount DECIMAL(23, 10), fdeclaretype VARCHAR, fdeclarenum VARCHAR, fdatasource VARCHAR, ftaxrefundstatus VARCHAR, fisvoucher VARCHAR);
CREATE TABLE t_tcvat_refund_apply (fid BIGINT, fbqsqthdclldse DECIMAL(23, 10), fbqsqthdzlldse DECIMAL(23, 10), fbljd VARCHAR);
CREATE TABLE t_tpo_declare_main_tsd (fid BIGINT, fskssqq DATE, fskssqz DATE, forgid BIGINT, fbillno VARCHAR, ftemplatetype VARCHAR, ftaxtype VARCHAR, fbillstatus VARCHAR);

-- 差额扣除 drafts and summaries (YbnsrDiffDraftUpgradeService, SjjtYbnsrDiffDraftUpgradeService)
CREATE TABLE t_tcvat_diffdeduct (fid BIGINT, fserialno VARCHAR, forgid BIGINT, ftaxperiod VARCHAR, fdeductamount DECIMAL(23, 10), fdifftypeid BIGINT, fdeadline VARCHAR, fruleid BIGINT, frowno VARCHAR, fjzjt VARCHAR);
CREATE TABLE t_tcvat_diffdeduct_sjjt (fid BIGINT, fserialno VARCHAR, forgid BIGINT, ftaxperiod VARCHAR, fdeductamount DECIMAL(23, 10), fdifftypeid BIGINT, fdeadline VARCHAR, fruleid BIGINT, frowno VARCHAR, fjzjt VARCHAR);
CREATE TABLE t_tcvat_sjkce_summary (fid BIGINT, fserialno VARCHAR, forgid BIGINT, ftaxperiod VARCHAR, fdeductamount DECIMAL(23, 10), fdifftypeid BIGINT, fdeadline VARCHAR, fruleid BIGINT);
CREATE TABLE t_tcvat_sjkce_summ_sjjt (fid BIGINT, fserialno VARCHAR, forgid BIGINT, ftaxperiod VARCHAR, fdeductamount DECIMAL(23, 10), fdifftypeid BIGINT, fdeadline VARCHAR, fruleid BIGINT);

-- 农产品 names (NcpAndHyncpmcUpgradeDataService)
CREATE TABLE t_tcvat_ncp_declare_name (fid BIGINT, fnumber VARCHAR, fname VARCHAR, forgid BIGINT, fstatus VARCHAR, fenable VARCHAR, fstartdate DATE, fmasterid BIGINT, fnametype VARCHAR);
CREATE TABLE t_tcvat_ncp_declare_name_l (fpkid VARCHAR, fid BIGINT, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tpo_tcvat_assistentry (fentryid BIGINT, fvalue VARCHAR, fid BIGINT);

-- 分次预缴 rules (PartialPrepayRuleUpgradeService)
CREATE TABLE t_tcvat_rule_perpre (fid BIGINT, fnumber VARCHAR, fname VARCHAR, fstatus VARCHAR, fcreatorid BIGINT, fmodifierid BIGINT, fenable VARCHAR, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fruletype VARCHAR, forgid BIGINT, frulepurpose VARCHAR, fperpreproduct BIGINT, ftaxpayertype VARCHAR, fissystem VARCHAR);
CREATE TABLE t_tcvat_rule_perpre_l (fid BIGINT, fpkid VARCHAR, flocaleid VARCHAR, fname VARCHAR);
CREATE TABLE t_tcvat_perpre_bqfse (fid BIGINT, fentryid BIGINT, fseq INT, fdatadirection VARCHAR, fbizname VARCHAR, fdatatype VARCHAR, ffconditionjson VARCHAR, ffiltercondition VARCHAR, famountfield BIGINT, ftable BIGINT, fabsolute VARCHAR);
CREATE TABLE t_tctb_tax_main (forgid BIGINT);

-- summaries with a period date (PeriodDateDraftUpgradeService)
CREATE TABLE t_tcvat_income_sum_sjjt (fid BIGINT, ftaxperiod VARCHAR, ftaxperioddate DATE);
CREATE TABLE t_tcvat_roll_out_sum_sjjt (fid BIGINT, ftaxperiod VARCHAR, ftaxperioddate DATE);
CREATE TABLE t_tcvat_income_add_tem_jt (fid BIGINT, ftaxperiod VARCHAR, ftaxperioddate DATE);
CREATE TABLE t_tcvat_taxreduc_sum_sjjt (fid BIGINT, ftaxperiod VARCHAR, ftaxperioddate DATE);
CREATE TABLE t_tcvat_deduction_sum_jt (fid BIGINT, ftaxperiod VARCHAR, ftaxperioddate DATE, fdeductiontype VARCHAR, fdeductiontypebase BIGINT);
