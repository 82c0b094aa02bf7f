// Stand-in for the host platform's IUpgradeService: the hooks the host calls around an upgrade's
// SQL files; a service overrides the ones it needs (the others report nothing).
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
