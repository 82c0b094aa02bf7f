/*
 * Decides whether the prepay rule's tax rate is required by scanning every entry collection on the
 * form's data entity.
 */
package kd.taxc.tcvat.business.service.prepay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 预缴项目规则
 */
public class PrepayRuleService {

    /**
     * Both fetch-method fields are checked on every entry row.
     */
    private static final String[] DATA_TYPE_FIELDS = {"datatype", "deductiondatatype"};

    /**
     * 税率是否必录：任一分录行的取数方式（datatype/deductiondatatype）已选且不是直接取数时必录
     */
    public static boolean mustInput(IDataModel model) {
        // Values that are not entry collections are skipped, so only entry rows are looked at.
        for (Object value : model.getDataEntity().getDataStorage().values()) {
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                for (String field : DATA_TYPE_FIELDS) {
                    String dataType = row.getString(field);
                    // Returns true at the first row with a non-blank method other than direct
                    // fetch (ZJQS); with no entries, or only blank or direct-fetch rows, it
                    // returns false.
                    if (StringUtil.isNotBlank(dataType) && !DataType.ZJQS.getCode().equals(dataType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
