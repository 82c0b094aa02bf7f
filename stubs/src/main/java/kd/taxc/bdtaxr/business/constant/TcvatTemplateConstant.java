// Tax-base module replacement: VAT template ids. FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID: the templates
// whose surcharge form has no VAT reduction-amount cell; the one id the code names.
package kd.taxc.bdtaxr.business.constant;

import java.util.Collections;
import java.util.Set;

public class TcvatTemplateConstant {

    public static final Set<Long> FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID = Collections.singleton(1421817293482273792L);
}
