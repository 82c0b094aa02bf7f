// Tax-base module replacement: a unit of work handed to the thread pools service.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.concurrent.Callable;

public interface Task extends Callable<Object> {
}
