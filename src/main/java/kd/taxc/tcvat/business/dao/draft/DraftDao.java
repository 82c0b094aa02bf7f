/*
 * Reads draft-box data through QueryServiceHelper. It offers single-row and multi-row lookups from
 * filter lists the caller builds, a lookup of sjjt-template drafts for one organisation and
 * period, and the newest running scheduled task of a job. The methods keep no state and can be
 * called in any order.
 */
package kd.taxc.tcvat.business.dao.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 用于查询草稿箱的数据
 */
public class DraftDao {

    /**
     * 查询单个草稿箱
     * @param filterList 过滤条件
     * @return 单个草稿数据
     */
    public DynamicObject queryOneDraft(List<QFilter> filterList) {
        // Returns only the first matching row of tctb_draft_main, with id, bill number, status and
        // template type.
        return QueryServiceHelper.queryOne("tctb_draft_main", "id,billno,billstatus,templatetype", filterList.toArray(new QFilter[]{}));
    }

    /**
     * 查询所有草稿箱
     * @param filterList 过滤条件集合
     * @return 草稿数据集合
     */
    public DynamicObjectCollection querAllDraft(List<QFilter> filterList) {
        // Unlike queryOneDraft, this reads the tcvat_query_ybnsr entity and returns every matching
        // row.
        return QueryServiceHelper.query("tcvat_query_ybnsr", "templatetype,startdate,enddate,accrualplan", filterList.toArray(new QFilter[]{}));
    }

    /**
     * 查询所有 sjjt 类型模板的草稿箱
     */
    public DynamicObjectCollection querAllSjjtDraft(DraftDto draftDto) {
        Long orgId = draftDto.getOrgId();
        Date startDate = draftDto.getStartDate();
        Date endDate = draftDto.getEndDate();

        // The deadline code decides how the tax period is matched below.
        String deadLine = TaxDeclareHelper.getDeadLine(draftDto.getDraftPurpose(), orgId.toString(), startDate, endDate);
        List<QFilter> filterList = new ArrayList<>();
        QFilter and = new QFilter("org", "=", orgId).and(new QFilter("templatetype", "in", Arrays.asList("draft_zzsybnsr_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_yz_fzjg_Sjjt", "draft_zzsybnsr_sjjt", "draft_zzsxgmnsr_sjjt", "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_hz_zjg_sjjt")));
        filterList.add(and);
        // For "aysb" a draft matches if its period equals the requested period exactly or equals
        // the whole quarter around it. For example, a request for one month of a quarter also
        // finds a draft covering that full quarter.
        if ("aysb".equals(deadLine)) {
            QFilter season = new QFilter("skssqq", "=", DateUtils.getFirstDateOfSeason(startDate)).and(new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfSeason(endDate))));
            QFilter month = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
            filterList.add(month.or(season));
        } else {
            // Any other deadline keeps drafts whose period lies wholly inside the requested range.
            filterList.add((new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqz", "<=", endDate))));
        }
        return QueryServiceHelper.query("tcvat_sjjt_draft_query", "templatetype,skssqq,skssqz", filterList.toArray(new QFilter[]{}));
    }


    /**
     * 查询正在执行的调度任务
     */
    public DynamicObjectCollection queryRunninSchTaskByJobId(String jobId) {
        // Sorting by dispatchtime descending with a limit of 1 gives at most the latest BEGIN task
        // of the job, and an empty collection when none is running.
        return QueryServiceHelper.query("sch_task", "id",
                new QFilter[]{new QFilter("job", "=", jobId), new QFilter("status", "=", "BEGIN")}, "dispatchtime desc",  1);
    }
}
