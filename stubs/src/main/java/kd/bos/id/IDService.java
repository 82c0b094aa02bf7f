// Stand-in for the host platform's IDService: long ids from the store's sequence.
package kd.bos.id;

import host.Store;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return Store.newId();
    }
}
