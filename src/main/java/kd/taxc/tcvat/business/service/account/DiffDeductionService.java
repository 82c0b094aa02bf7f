/*
 * Saves edited rows back onto their stored account records and updates a status entry, both inside
 * one transaction. The rows are loaded by the id1 values of the entries, and each gets org, ynse
 * and jzjtynse from its entry. StatusService.updateStatus then receives the org, the period,
 * status code "2" and names taken from the same DraftMetaDataDTO.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

/**
 * 进项税额差额抵减 入库
 */
public class DiffDeductionService {
    /**
     * customParams must hold orgid, an skssqq of at least seven characters, and whatever
     * getMetaDataByCustomParam reads. An empty entry collection makes the call do nothing.
     */
    public static void save(Map<String, Object> customParams, DynamicObjectCollection entryentity) {
        if (!entryentity.isEmpty()) {
            Object orgid = customParams.get("orgid");
            // Keeps only the first seven characters of skssqq, which are passed to StatusService
            // as the period.
            String taxperiod = ((String) customParams.get("skssqq")).substring(0, 7);
            DraftMetaDataDTO diffDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            // Only stored rows found for these ids are updated. An id1 with no stored row is
            // skipped.
            DynamicObject[] storedRows = BusinessDataServiceHelper.load(entryentity.stream().map(o -> o.getLong("id1")).toArray(),
                    MetadataServiceHelper.getDataEntityType(diffDeductionMetaData.getDiffDeduct().getAccountMetaDataName()));
            // 按分录中的 id1 匹配已入库的数据行
            Map<Long, DynamicObject> updateMap = entryentity.stream().collect(Collectors.toMap(o -> o.getLong("id1"), o -> o, (o1, o2) -> o1));
            for (DynamicObject storedRow : storedRows) {
                // When two entries share an id1, the map keeps the first, so its values win.
                DynamicObject editedRow = updateMap.get(storedRow.getLong("id"));
                storedRow.set("org", orgid);
                storedRow.set("ynse", editedRow.get("ynse"));
                storedRow.set("jzjtynse", editedRow.get("jzjtynse"));
            }
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(storedRows);
                    StatusService.updateStatus(orgid.toString(), taxperiod, "2", diffDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), diffDeductionMetaData.getDraftPurpose());
                } catch (Throwable t) {
                    // Rolling back on any Throwable undoes the row save if the status update
                    // fails. The error still reaches the caller.
                    h.markRollback();
                    throw t;
                }
            }
        }
    }
}
