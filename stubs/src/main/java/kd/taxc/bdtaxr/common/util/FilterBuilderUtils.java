// Tax-base module replacement: a rule's condition as a filter. The condition is JSON text: a list
// of {"field", "op", "value"} conditions that must all hold (op as QFilter takes it, "=" when none).
package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /** The conditions of the JSON text as one filter; null when there is none. */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        QFilter filter = null;
        for (Object item : JSON.parseArray(conditionJson)) {
            JSONObject condition = (JSONObject) item;
            QFilter next = new QFilter(condition.getString("field"), condition.getString("op") == null ? "=" : condition.getString("op"), condition.get("value"));
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }
}
