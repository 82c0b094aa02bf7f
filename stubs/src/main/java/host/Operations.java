// Host stand-in internals: runs an operation the way the platform does: prepare the fields, add and
// run the validators, then, on the objects that no error names, the transaction hooks around the
// operation's own work (save, delete, enable, disable, audit, unaudit; other keys change no data).
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

/**
 * All plugins share one result and one set of event arguments. A warning leaves success as it was,
 * while any error sets it false. An error drops the object whose index it names, or every object
 * when it names none. If nothing passes after an error, the hooks are skipped. A cancel in
 * beforeExecuteOperationTransaction stops the run before any work. The ids of all passed objects
 * go into successPkIds, deleted ones included. An empty input with no errors still runs every hook
 * on an empty array.
 */
public final class Operations {

    private Operations() {
    }

    /** Runs the operation on the stored objects of the entity with these ids. */
    public static OperationResult run(List<AbstractOperationServicePlugIn> plugins, String key, String entity, List<Object> ids) {
        List<DynamicObject> objects = Store.find(entity, new QFilter[]{new QFilter("id", "in", ids)});
        return run(plugins, key, entity, objects.toArray(new DynamicObject[0]));
    }

    public static OperationResult run(List<AbstractOperationServicePlugIn> plugins, String key, String entity, DynamicObject[] objects) {
        OperationResult result = new OperationResult();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        validators.setDataEntities(objects);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(EntityMetadataCache.getDataEntityType(entity), result);
            plugin.onPreparePropertys(prepare);
            plugin.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOperateKey(key);
            validator.validate();
            for (AbstractValidator.ValidationMessage message : validator.getMessages()) {
                boolean warning = message.getLevel() == ErrorLevel.Warning;
                (warning ? result.getWarnings() : result.getErrors()).add(message.getMessage());
                result.setSuccess(result.isSuccess() && warning);
                if (!warning) {
                    // A message without its entity refuses them all.
                    for (int i = 0; i < objects.length; i++) {
                        if (message.getDataEntity() == null || message.getDataEntity().getDataEntityIndex() == i) {
                            refused.add(i);
                        }
                    }
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!refused.contains(i)) {
                passed.add(objects[i]);
            }
        }
        if (passed.isEmpty() && !result.isSuccess()) {
            return result;
        }
        objects = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(key, objects);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objects);
        plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
        perform(key, entity, objects);
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objects);
        plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(key, objects);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void perform(String key, String entity, DynamicObject[] objects) {
        if ("delete".equals(key)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject object : objects) {
                ids.add(object.getPkValue());
            }
            Store.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
            return;
        }
        if ("enable".equals(key) || "disable".equals(key)) {
            for (DynamicObject object : objects) {
                object.set("enable", "enable".equals(key) ? "1" : "0");
            }
        } else if ("audit".equals(key) || "unaudit".equals(key)) {
            for (DynamicObject object : objects) {
                object.set("billstatus", "audit".equals(key) ? "C" : "A");
            }
        } else if (!"save".equals(key)) {
            return;
        }
        Store.save(objects);
    }
}
