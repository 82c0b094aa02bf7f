// Tax-base module replacement: the operation log of a dialog (written to the log).
package kd.taxc.bdtaxr.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OperatorDialogUtils {

    private static final Log LOG = LogFactory.getLog(OperatorDialogUtils.class);

    public static void operateDialog(String taxName, String formId, String operateName, String operateDescription) {
        LOG.info("operation log: {} {} {} {}", taxName, formId, operateName, operateDescription);
    }
}
