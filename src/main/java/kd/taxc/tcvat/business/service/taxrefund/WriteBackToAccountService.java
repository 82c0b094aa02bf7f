/*
 * Clears the application data written back onto a refund account object, leaving the save to the
 * caller.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 留抵退税申请回写退税台账
 */
public class WriteBackToAccountService {

    /**
     * 回写到台账的申请数据：本期申请退还的增量、存量留抵退税额，申请退还项目，申请表编码，办理进度和转已退税时间
     */
    private static final String[] WRITE_BACK_FIELDS = {"bqsqthzlldtse", "bqsqthclldtse", "sqthxm", "ldtssqbbm", "tsbljd", "zytssj"};

    /**
     * 删除台账上回写的申请数据（在对象上清空，调用方保存）
     */
    public static void deleteData(DynamicObject account) {
        // Every listed field, including tsbljd and zytssj, is set to null on the in-memory object.
        for (String field : WRITE_BACK_FIELDS) {
            account.set(field, null);
        }
    }
}
