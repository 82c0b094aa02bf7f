// Tax-base module replacement: the declaration models and the main table of each one's drafts.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("TSD001", "tpo_declare_main_tsd");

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
