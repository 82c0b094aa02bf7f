// Stand-in for the host platform's OrgEdit: an org reference field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    public OrgEdit(String key) {
        super(key);
    }
}
