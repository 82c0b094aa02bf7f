// Stand-in for the host platform's BaseShowParameter: a base data form's show parameter.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    public BaseShowParameter getShowParameter() {
        return this;
    }
}
