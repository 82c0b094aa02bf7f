/*
 * Saves prepay project records. It asks the framework to load the tax-item checkbox, ratio, zone
 * and basis fields. It registers a validator that checks project numbers against
 * tcvat_prepay_project_info. Before the save transaction, it zeroes the ratio of every unchecked
 * tax item so the stored ratios agree with the checkboxes.
 */
package kd.taxc.tcvat.opplugin.prepay.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 预缴项目
 */
public class ProjectSaveOp extends AbstractOperationServicePlugIn {



    /**
     * Entity queried by the validator when looking for another project with the same number.
     */
    private static final String ENTITY_NAME = "tcvat_prepay_project_info";


    /**
     * 操作字段加入集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read here, in beforeExecuteOperationTransaction or by ProjectSaveValidator
        // (cswhjss, zone) is listed so it is loaded into the data entities the operation hands
        // over.
        e.getFieldKeys().add("personaltax");
        e.getFieldKeys().add("personalratio");
        e.getFieldKeys().add("yhs");
        e.getFieldKeys().add("yhsratio");
        e.getFieldKeys().add("cswhjss");
        e.getFieldKeys().add("zone");
        e.getFieldKeys().add("hjbhs");
        e.getFieldKeys().add("hjbhsratio");
        e.getFieldKeys().add("ghjf");
        e.getFieldKeys().add("ghjfratio");
        e.getFieldKeys().add("sljsjj");
        e.getFieldKeys().add("sljsjjratio");
        e.getFieldKeys().add("yhstaxbasis");
        e.getFieldKeys().add("sljsjjbillingbasis");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //防止重复保存
        e.getValidators().add(new ProjectSaveValidator(ENTITY_NAME));

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The checkbox and ratio pairs are personaltax/personalratio, hjbhs/hjbhsratio,
        // ghjf/ghjfratio, yhs/yhsratio and sljsjj/sljsjjratio; cswhjss has no ratio and is left as
        // it is.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 未勾选的项目，比例清零
        for (DynamicObject dataEntity : dataEntities) {
            boolean personaltax = dataEntity.getBoolean("personaltax");
            // For example, yhs unchecked with yhsratio 0.03 is saved with yhsratio 0, while a
            // checked item keeps its ratio untouched.
            if (!personaltax) {
                dataEntity.set("personalratio", BigDecimal.ZERO);
            }
            boolean hjbhs = dataEntity.getBoolean("hjbhs");
            if (!hjbhs) {
                dataEntity.set("hjbhsratio", BigDecimal.ZERO);
            }
            boolean ghjf = dataEntity.getBoolean("ghjf");
            if (!ghjf) {
                dataEntity.set("ghjfratio", BigDecimal.ZERO);
            }
            boolean yhs = dataEntity.getBoolean("yhs");
            if (!yhs) {
                dataEntity.set("yhsratio", BigDecimal.ZERO);
            }
            boolean sljsjj = dataEntity.getBoolean("sljsjj");
            if (!sljsjj) {
                dataEntity.set("sljsjjratio", BigDecimal.ZERO);
            }


        }

    }

}
