/*
 * Generic mutable base holding an org id and a start and end date, with the key and date types
 * chosen by the subclass or user; all three start null.
 */
package kd.taxc.tcvat.common.dto.base;

/**
 * dto基类：组织与所属期间
 *
 * @param <K> 组织id类型
 * @param <D> 日期类型
 */
public class BaseDto<K, D> {
    private K orgId;
    private D startDate;
    private D endDate;

    public K getOrgId() {
        return orgId;
    }

    public void setOrgId(K orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
