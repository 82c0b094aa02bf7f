/*
 * Blocks the operation for every bill unless at least one of the seven provision items numbered
 * JTSX-0045 to JTSX-0051 is enabled.
 */
package kd.taxc.tcvat.opplugin.draft.vatrta;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验增值税计提事项是否启用
 */
public class VatRtaCreateProvisionValidateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // 查询计提事项是否启用
                List<String> numbers = Arrays.asList("JTSX-0045", "JTSX-0046", "JTSX-0047", "JTSX-0048", "JTSX-0049", "JTSX-0050", "JTSX-0051");
                QFilter number = new QFilter("number", "in", numbers);
                QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
                // Only whether any row comes back matters; the taxtype column is fetched but not
                // read.
                DynamicObjectCollection taxtype = QueryServiceHelper.query("itp_proviston_item", "taxtype", new QFilter[]{number, enable});
                // An empty result fails each bill with the same fatal message; one enabled item
                // among the seven lets all bills through.
                if (CollectionUtils.isEmpty(taxtype)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("计提事项未启用。", "VatRtaCreateProvisionValidateOp_0", "taxc-tcvat", new Object[0]));
                    }
                }
            }
        });
    }
}
