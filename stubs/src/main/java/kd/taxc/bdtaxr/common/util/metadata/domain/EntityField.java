// Tax-base module replacement: the display settings of a declaration cell (type, format, scale).
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

public class EntityField {

    private String fieldId;
    private String fieldType;
    private List<Object> comboItems;
    private String formatStr;
    private int scale;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<Object> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<Object> comboItems) {
        this.comboItems = comboItems;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
