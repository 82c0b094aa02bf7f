// Tax-base module replacement: the tax name of an app.
package kd.taxc.bdtaxr.common.taxorg;

import kd.taxc.bdtaxr.common.constant.TaxAppEnum;

public class TaxNameUtil {

    public static String getTaxName(String appId) {
        TaxAppEnum app = TaxAppEnum.getEnumInstanceByAppid(appId);
        return app == null ? null : app.getTaxName();
    }
}
