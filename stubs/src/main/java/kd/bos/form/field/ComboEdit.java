// Stand-in for the host platform's ComboEdit: a field with a list of items.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
