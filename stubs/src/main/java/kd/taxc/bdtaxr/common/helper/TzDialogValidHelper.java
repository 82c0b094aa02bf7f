// Tax-base module replacement: the adjustment pop-up's rule that a changed amount needs a note.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public class TzDialogValidHelper {

    /** False, with a tip, when a row's total differs from its origin and its note is empty. */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String tzsmKey, String totalKey, String originKey) {
        IDataModel model = plugin.getModel();
        for (int row = 0; row < model.getEntryRowCount(entryKey); row++) {
            BigDecimal total = BigDecimalUtil.toBigDecimal(model.getValue(totalKey, row));
            BigDecimal origin = BigDecimalUtil.toBigDecimal(model.getValue(originKey, row));
            if (total.compareTo(origin) != 0 && StringUtils.isBlank((String) model.getValue(tzsmKey, row))) {
                plugin.getView().showTipNotification("调整后的值与原始值不同，请填写调整说明。");
                return false;
            }
        }
        return true;
    }
}
