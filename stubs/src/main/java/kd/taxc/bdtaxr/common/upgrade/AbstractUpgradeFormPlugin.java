// Tax-base module replacement: an upgrade service that is also a form plug-in (so that a form can
// run it by hand). It keeps the run's log for its subclasses and checks entity metadata.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {

    protected static final String INFO = "INFO";
    protected static final String SUCCESS_INFO = "DATA UPGRADE SUCCESS";
    protected static final String ERROR_INFO = "DATA UPGRADE FAILURE";

    /** The log of this run, line by line. */
    protected final StringBuilder logs = new StringBuilder();

    /** When this run started, heading its error texts. */
    protected String currentData = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected void addLog(String level, String message) {
        getLogger().info(message);
        logs.append('[').append(level).append("] ").append(message).append('\n');
    }

    protected String getStackTraceMessage(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    protected boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return true;
        } catch (Exception e) {
            getLogger().error(e);
            return false;
        }
    }
}
