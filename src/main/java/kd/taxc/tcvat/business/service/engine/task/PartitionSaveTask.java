/*
 * Saves a list of dynamic objects in batches of at most 1000 per save call, walking the list in
 * order, and returns null as its task result.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

/**
 * 分批保存底稿数据(可含多种实体)
 */
public class PartitionSaveTask implements Task {

    private static final int PARTITION_SIZE = 1000;

    private final List<DynamicObject> dataList;

    public PartitionSaveTask(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    @Override
    public Object call() {
        // With 2500 objects the batches are 0–999, 1000–1999 and 2000–2499; an empty list makes no
        // save call.
        for (int from = 0; from < dataList.size(); from += PARTITION_SIZE) {
            // Math.min keeps the last, shorter batch inside the list bounds.
            List<DynamicObject> partition = dataList.subList(from, Math.min(from + PARTITION_SIZE, dataList.size()));
            SaveServiceHelper.save(partition.toArray(new DynamicObject[0]));
        }
        return null;
    }
}
