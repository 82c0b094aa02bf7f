/*
 * Plain mutable bean for a share plan: a number, the rules it assigns and the org ids they apply
 * to. Fields start null, and the setters keep the given lists themselves, so later changes made by
 * the caller show through.
 */
package kd.taxc.tcvat.common.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 共享方案：编码、分配的规则与税务组织
 */
public class SharePlanEntity {
    private String number;
    private List<DynamicObject> rules;
    private List<Long> orgIds;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }

    public void setRules(List<DynamicObject> rules) {
        this.rules = rules;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
