// Stand-in for the host platform's ImportLogger: the messages of a batch import by row index, and
// the rows that failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final List<Integer> failed = new ArrayList<>();
    private Integer last;

    public ImportLogger log(Integer index, String message) {
        messages.computeIfAbsent(index, i -> new ArrayList<>()).add(message);
        last = index;
        return this;
    }

    /** Marks the row last logged as failed. */
    public ImportLogger fail() {
        failed.add(last);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public List<Integer> getFailed() {
        return failed;
    }
}
