// Stand-in for the host platform's DateEdit: a date field with a lowest date the user may pick.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public DateEdit(String key) {
        super(key);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMinDate() {
        return minDate;
    }
}
