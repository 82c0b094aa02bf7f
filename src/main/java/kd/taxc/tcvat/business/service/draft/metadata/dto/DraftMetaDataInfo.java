/*
 * Describes one kind of working paper: a summary entity plus an ordered map from detail key to the
 * detail entity for one purpose.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一类底稿的元数据：汇总表，及以申报用途标识为键的明细表
 */
public class DraftMetaDataInfo {

    private final String accountMetaDataName;
    /**
     * Insertion order is kept, so iteration follows the order of the constructor arguments.
     */
    private final Map<String, String> detailMetaDataNameMap = new LinkedHashMap<>();

    /**
     * @param accountMetaDataName 汇总表
     * @param details 明细表标识与本用途的明细表，依次成对
     */
    public DraftMetaDataInfo(String accountMetaDataName, String... details) {
        this.accountMetaDataName = accountMetaDataName;
        // Arguments are read in pairs, so a trailing unpaired argument is dropped. No details
        // gives an empty map, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < details.length; i += 2) {
            detailMetaDataNameMap.put(details[i], details[i + 1]);
        }
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    public Map<String, String> getDetailMetaDataNameMap() {
        // The map itself is returned, so changes made by callers show up in this object.
        return detailMetaDataNameMap;
    }
}
