// Tax-base module replacement: the multi-table declarations; a model is the form of its declaration page.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    TSD001("tpo_declare_multi_tsd");

    private final String model;

    MultiTableEnum(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
