// Tax-base module replacement: sends a tax refund message. There is no message queue here; each
// message is kept as a row of the store entity host_mq (type, event, entity, the objects' ids).
package kd.taxc.bdtaxr.common.mq.taxrefund;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxRefundMQSender {

    public static void sendMQ(List<DynamicObject> objects, String type, String event) {
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("host_mq");
        message.set("type", type);
        message.set("event", event);
        message.set("entity", objects.isEmpty() ? null : objects.get(0).getDataEntityType().getName());
        message.set("ids", objects.stream().map(o -> String.valueOf(o.getPkValue())).collect(Collectors.joining(",")));
        Store.save(message);
    }
}
