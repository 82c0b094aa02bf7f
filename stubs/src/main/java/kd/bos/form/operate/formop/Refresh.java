// Stand-in for the host platform's Refresh operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {

    public Refresh(String operateKey) {
        super(operateKey);
    }
}
