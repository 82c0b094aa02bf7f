// Tax-base module replacement: the multi-table declarations; a model is the form of its declaration
// page, with the main table of its drafts.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("tpo_declare_multi_tsd", "tpo_declare_main_tsd");

    private final String model;
    private final String declareMainTable;

    MultiTableEnum(String model, String declareMainTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum table : values()) {
            if (table.model.equals(model)) {
                return table;
            }
        }
        return null;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }
}
