// Stand-in for the host platform's PermUpgradeService: the base of permission upgrade services.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class PermUpgradeService {

    protected String printMyStatckTrace(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
