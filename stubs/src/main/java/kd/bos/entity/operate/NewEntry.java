// Stand-in for the host platform's NewEntry operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {

    public NewEntry(String operateKey) {
        super(operateKey);
    }
}
