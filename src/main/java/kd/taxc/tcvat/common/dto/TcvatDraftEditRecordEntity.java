/*
 * Immutable value object for one draft edit record, set once through the ten-argument constructor
 * and read only through getters. Argument order needs care: eight parameters are String and two
 * (tzszq, tzszh) are BigDecimal, so neighbouring values of the same type could be swapped without
 * a compile error.
 */
package kd.taxc.tcvat.common.dto;

import java.math.BigDecimal;

/**
 * 底稿修改记录：调整类型、项目、组织、调整前后的值、调整说明与所在底稿的单元格
 */
public class TcvatDraftEditRecordEntity {
    private final String adjusttype;
    private final String itemname;
    private final String taxorg;
    private final BigDecimal tzszq;
    private final BigDecimal tzszh;
    private final String tzsm;
    private final String draftid;
    private final String drafttype;
    private final String rowcode;
    private final String draftnumber;

    /**
     * No validation is done; null arguments are stored as given.
     */
    public TcvatDraftEditRecordEntity(String adjusttype, String itemname, String taxorg, BigDecimal tzszq, BigDecimal tzszh,
                                      String tzsm, String draftid, String drafttype, String rowcode, String draftnumber) {
        this.adjusttype = adjusttype;
        this.itemname = itemname;
        this.taxorg = taxorg;
        this.tzszq = tzszq;
        this.tzszh = tzszh;
        this.tzsm = tzsm;
        this.draftid = draftid;
        this.drafttype = drafttype;
        this.rowcode = rowcode;
        this.draftnumber = draftnumber;
    }

    public String getAdjusttype() {
        return adjusttype;
    }

    public String getItemname() {
        return itemname;
    }

    public String getTaxorg() {
        return taxorg;
    }

    public BigDecimal getTzszq() {
        return tzszq;
    }

    public BigDecimal getTzszh() {
        return tzszh;
    }

    public String getTzsm() {
        return tzsm;
    }

    public String getDraftid() {
        return draftid;
    }

    public String getDrafttype() {
        return drafttype;
    }

    public String getRowcode() {
        return rowcode;
    }

    public String getDraftnumber() {
        return draftnumber;
    }
}
