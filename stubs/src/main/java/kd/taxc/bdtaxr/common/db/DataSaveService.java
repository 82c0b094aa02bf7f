// Tax-base module replacement: cell values written into a declaration's report rows (see
// TemplateUtils: the declaration entity, and per form one row per ewblxh with the columns).
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataSaveService {

    /**
     * The values ("form#row#col") into the rows of the declaration of the declaration entity whose
     * id the values hold under "sbbid" (FormulaService.cal); a missing row is added.
     */
    public static void mapToTable(String declareEntity, Map<String, String> values) {
        Object sbbid = values.get("sbbid");
        if (sbbid == null || BusinessDataServiceHelper.loadSingle(sbbid, declareEntity) == null) {
            return;
        }
        values.forEach((cellId, value) -> {
            String[] cell = cellId.split("#");
            if (cell.length < 3) {
                return;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(cell[0], new QFilter[]{new QFilter("sbbid", "=", sbbid),
                    new QFilter("ewblxh", "=", cell[1])});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(cell[0]);
                row.set("sbbid", sbbid);
                row.set("ewblxh", cell[1]);
            }
            row.set(cell[2], value);
            SaveServiceHelper.save(new DynamicObject[]{row});
        });
    }
}
