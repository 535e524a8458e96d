// Stand-in for the host platform's kd.bos.service.upgrade.IUpgradeService: a data upgrade step run before an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** Runs the step on the database of {@code dbKey}; the result says whether it succeeded and what it did. */
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
