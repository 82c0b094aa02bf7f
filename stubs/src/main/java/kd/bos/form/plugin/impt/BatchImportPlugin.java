// Stand-in for the host platform's BatchImportPlugin: the hooks of a batch import; the import
// saves the rows that beforeSave leaves (host.Run's import flow).
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {

    protected int getBatchImportSize() {
        return 100;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
