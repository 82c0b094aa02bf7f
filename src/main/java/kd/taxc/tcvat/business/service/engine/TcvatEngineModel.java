/*
 * Extends the shared engine model with helpers over its custom-parameter map, such as draft
 * metadata and declare type. It also holds a page cache that falls back to an in-memory one when
 * none is injected, an accumulating map of duplicate-fetch errors, and a set of entry ids.
 * getEngineList supplies the engine groups that run against one model. Groups run in list order,
 * and later groups read what earlier ones saved.
 */
package kd.taxc.tcvat.business.service.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.IncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.TaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrIncomeEngine;

/**
 * 增值税底稿引擎模型：组织、所属期及自定义参数(taxPayerType、draftpurpose、deadLine 等)
 */
public class TcvatEngineModel extends EngineModel {

    private IPageCache pageCache;
    /**
     * Only filled through addErrorMap's putAll, so an error key reported twice keeps the later
     * value.
     */
    private final Map<String, Map<String, Object>> errorMap = new HashMap<>();
    private Set<String> entryIds = new HashSet<>();

    /**
     * 按纳税人类型取底稿引擎分组：组内引擎互不依赖(收入引擎与分维度收入引擎按是否有计提方案二选一)，
     * 后一组读取前一组生成的底稿(如销售额)
     */
    @SuppressWarnings("unchecked")
    public static List<EngineTask<TcvatEngineModel, DynamicObject>[]> getEngineList(String type) {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineList = new ArrayList<>();
        // A null type fails this test and gets the two-group list. Only a prefix of "zzsybnsr_"
        // yields the single summary-declaration input-tax group.
        if (type != null && type.startsWith("zzsybnsr_")) {
            engineList.add(new EngineTask[]{new YbhzJzjtJxseEngine()});
        } else {
            engineList.add(new EngineTask[]{new IncomeEngine(), new YbnsrIncomeEngine()});
            engineList.add(new EngineTask[]{new DiffDeductionEngine(), new RollOutEngine(), new TaxReductionEngine(), new YbnsrJzjtJxseEngine()});
        }
        return engineList;
    }

    public DraftMetaDataDTO getDraftMetaDataDTO() {
        // Rebuilt from the custom map on every call, so values added through addCustom are seen by
        // the next call.
        return DraftMetaDataDTO.getMetaDataByCustomParam(getCustom());
    }

    public void addCustom(String key, Object value) {
        getCustom().put(key, value);
    }

    public Object getCustomValue(String key) {
        return getCustom().get(key);
    }

    /** 申报类型(纳税人类型) */
    public String getDeclareType() {
        return (String) getCustom().get("taxPayerType");
    }

    public IPageCache getPageCache() {
        // Created only when no cache was set. It is backed by a plain HashMap captured by the
        // anonymous class, so its entries live only as long as this model.
        if (pageCache == null) {
            Map<String, String> values = new HashMap<>();
            pageCache = new IPageCache() {
                public String get(String key) {
                    return values.get(key);
                }

                public void put(String key, String value) {
                    values.put(key, value);
                }

                public void remove(String key) {
                    values.remove(key);
                }
            };
        }
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** 记录重复取数的发票明细 */
    public void addErrorMap(Map<String, Map<String, Object>> errors) {
        errorMap.putAll(errors);
    }

    /**
     * Returns the live set, so callers that add to it change the model's state directly.
     */
    public Set<String> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<String> entryIds) {
        // Copies the argument, so later changes to the caller's set are not seen here.
        this.entryIds = new HashSet<>(entryIds);
    }
}
