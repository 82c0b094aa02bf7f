// Stand-in for the host platform's AbstractBasePlugIn: a form plug-in of base data.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
