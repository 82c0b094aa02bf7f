/*
 * Mirrors rule changes into tcvat_all_rule_config once the operation's transaction ends. For
 * disable or enable, it loads the config records by the rules' ids, gives them one enable value
 * and saves them together. For save, it builds a config object from each rule without its entry
 * rows, marks it non-system and sets its group from the rule's form id. It then updates that
 * object when a config with the rule's primary key exists and saves it as new otherwise.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

/**
 *  规则数据同步插件
 **/
public class RuleDataSynOp extends AbstractOperationServicePlugIn {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if("disable".equals(operationKey) || "enable".equals(operationKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // Config records are loaded with the same ids as the rules, so each rule and its
            // config copy share a primary key.
            DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("tcvat_all_rule_config"));
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : sbxRuleArray) {
                // The enable value comes from the first data entity and is applied to every loaded
                // config. For example, disabling three rules in one call writes the first rule's
                // enable value to all three configs.
                rule.set("enable",e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if("save".equals(operationKey)){
            // Each data entity is copied into tcvat_all_rule_config.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                Object pkValue = dataEntity.getPkValue();
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_all_rule_config");
                // Only header fields are copied; entry rows of the rule are not carried into the
                // config object.
                BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, dynamicObject);
                //新增的规则全是非系统数据
                dynamicObject.set("issystem", "0");
                //根据表单标识获取规则分组
                String formId = dataEntity.getDataEntityType().getName();
                // The group is looked up from the rule's own form id, so each concrete rule form
                // maps to its group in the unified config.
                Long groupId = RuleTypeStrategyEnum.getGroupIdByFormId(formId);
                dynamicObject.set("group",groupId);
                // The existence check uses the rule's primary key, so the second save of the same
                // rule goes through update instead of adding another config row.
                if (QueryServiceHelper.exists("tcvat_all_rule_config", pkValue)){
                    SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                }else {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }
            }

        }

    }
}
