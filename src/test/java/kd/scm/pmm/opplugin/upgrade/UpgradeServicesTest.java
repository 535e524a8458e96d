/*
 * Tests the purchase-mall upgrade services by running each one through the scenario runner's
 * upgrade step against rows that the test writes into the embedded database, then reading columns
 * back as text. Each test seeds tables with sql, runs one service with upgrade, and compares
 * column output such as "[200, 0]". Store.reset before each test clears the rows and settings, so
 * no test sees another's data. Failing services show up in two ways: some return a result with
 * isSuccess false, and some throw KDBizException out of the step.
 */
package kd.scm.pmm.opplugin.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.Store;
import kd.bos.service.upgrade.UpgradeResult;

/** The upgrade services, run as the runner's upgrade step on rows put into the embedded database. */
public class UpgradeServicesTest {

    /**
     * The same route is used for seeding and reading, and it matches the "pur" dbKey in the
     * upgrade step, so all three work on one database.
     */
    private static final DBRoute ROUTE = DBRoute.of("pur");

    @Before
    public void setUp() {
        // Without this reset, settings such as rootOrgId and rows inserted by earlier tests would
        // change the results here.
        Store.reset();
    }

    @Test
    public void commentOrgGetsRootOrgFromOrgService() {
        sql("insert into t_mal_commentstrategy values (1692788541291215872, 0)",
                "insert into t_mal_commenttemplate values (100, 0), (101, 0)");
        Store.putSetting("rootOrgId", 200L);
        assertTrue(upgrade("upgrade.PmmCommentOrgUpgradeService").isSuccess());
        // The strategy row is expected to take the rootOrgId setting (200). Template 100 takes 200
        // as well, but template 101 is expected to stay at 0.
        assertEquals("[200]", column("select fcreateorgid from t_mal_commentstrategy"));
        assertEquals("[200, 0]", column("select fcreateorgid from t_mal_commenttemplate order by fid"));
    }

    @Test
    public void commentOrgFallsBackToOrgStructureThenDefault() {
        sql("insert into t_mal_commenttemplate values (100, 0)");
        // With no rootOrgId setting and an empty t_org_structure, the template is expected to get
        // the default 100000.
        upgrade("upgrade.PmmCommentOrgUpgradeService");
        assertEquals("[100000]", column("select fcreateorgid from t_mal_commenttemplate"));
        sql("insert into t_org_structure values (300, 0, 15), (400, 0, 16), (500, 300, 15)");
        upgrade("upgrade.PmmCommentOrgUpgradeService");
        // A second run overwrites the 100000 from the first run, choosing 300 from among the
        // seeded structure rows.
        assertEquals("[300]", column("select fcreateorgid from t_mal_commenttemplate"));
    }

    @Test
    public void prodOrgTakesOrgOfConfirmedSupplierAdmission() {
        sql("insert into t_mal_prod (fid, fsource, fsupplierid) values (1, '1', 11), (2, '1', 12), (3, '2', 11), (4, '1', 11)",
                "insert into t_mal_prod_a values (1, 0), (2, 0), (3, 0), (4, 777)",
                "insert into t_mal_supenter values (11, 501, 'B'), (12, 502, 'A')");
        assertTrue(upgrade("upgrade.PmmProdOrgUpgradeService").isSuccess());
        // Goods 1 (source '1', supplier 11, admission status 'B') takes org 501. Goods 2 stays 0
        // because supplier 12's admission is 'A', and goods 3 stays 0 because its source is '2'.
        // Goods 4 keeps the 777 it already had.
        assertEquals("[501, 0, 0, 777]", column("select fcreateorgid from t_mal_prod_a order by fid"));
    }

    @Test
    public void prodOrgWithoutGoodsToUpgradeSucceedsWithoutWrites() {
        sql("insert into t_mal_prod (fid, fsource, fsupplierid) values (1, '1', 11)",
                "insert into t_mal_prod_a values (1, 777)", "insert into t_mal_supenter values (11, 501, 'B')");
        UpgradeResult result = upgrade("upgrade.PmmProdOrgUpgradeService");
        assertTrue(result.isSuccess());
        // Success with nothing to do must also leave the error info unset.
        assertEquals(null, result.getErrorInfo());
        assertEquals("[777]", column("select fcreateorgid from t_mal_prod_a"));
    }

    @Test
    public void prodPoolAddsSelfBuiltGoodsNotYetInProtocolEntries() {
        sql("insert into t_mal_prod (fid, fnumber, fname, fsource, fmallstatus, fstatus) values "
                        + "(1, 'ABCDEF', 'pen', '1', 'B', 'C'), (2, 'AB', 'ink', '1', 'X', 'A'), "
                        + "(3, 'OLD1', 'old', '1', 'A', 'C'), (4, 'JD01', 'jd', '2', 'A', 'C')",
                "insert into t_mal_prod_a values (1, 501), (2, 502)",
                "insert into t_mal_prodentry (fentryid, fid) values (9, 3)");
        assertTrue(upgrade("upgrade.PmmProdPoolUpgradeService").isSuccess());
        assertEquals("[1 ABCC20230101-DEF A 1 501 C, 2 ABC20230101 D 0 502 C]", column(
                "select concat_ws(' ', fid, fnumber, fsalestatus, fgoodsid, fcreateorgid, fstatus) from t_mal_protocolprodpool order by fid"));
        assertEquals("[1 zh_CN pen, 2 zh_CN ink]",
                column("select concat_ws(' ', fpkid, flocaleid, fname) from t_mal_protocolprodpool_l order by fid"));
        // Goods 1 and 2 get new entries that point at their pool rows. The existing entry for
        // goods 3 keeps pool id 0, and goods 4, with source '2', gets neither a pool row nor an
        // entry.
        assertEquals("[1 1, 2 2, 3 0]", column("select concat_ws(' ', fid, fprodpoolid) from t_mal_prodentry order by fid"));
        // Three distinct entry ids show that the new entries did not reuse id 9 or each other's
        // ids.
        assertEquals("[3]", column("select count(distinct fentryid) from t_mal_prodentry"));
    }

    @Test
    public void prodPoolWithoutSelfBuiltGoodsSucceedsWithoutWrites() {
        sql("insert into t_mal_prod (fid, fsource) values (4, '2')");
        assertTrue(upgrade("upgrade.PmmProdPoolUpgradeService").isSuccess());
        assertEquals("[0, 0]", column("select count(*) from t_mal_protocolprodpool union all select count(*) from t_mal_prodentry"));
    }

    @Test
    public void prodPoolFailureThrowsWithProgress() {
        sql("insert into t_mal_prod (fid, fnumber, fsource) values (1, 'ABCDEF', '1')",
                "insert into t_mal_protocolprodpool (fid) values (1)");
        try {
            upgrade("upgrade.PmmProdPoolUpgradeService");
            // The pre-seeded pool row with fid 1 collides with the row generated for goods 1.
            fail("duplicate pool row must fail the upgrade");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("商品更新数量为1"));
        }
        // Entries are not written once the pool insert has failed.
        assertEquals("[0]", column("select count(*) from t_mal_prodentry"));
    }

    @Test
    public void prodPoolFailedBatchLeavesNoPoolRowsSoARerunSucceeds() {
        sql("insert into t_mal_prod (fid, fnumber, fsource) values (1, 'ABCDEF', '1')",
                "insert into t_mal_protocolprodpool_l (fpkid, fid, flocaleid) values ('1', 99, 'zh_CN')");
        try {
            upgrade("upgrade.PmmProdPoolUpgradeService");
            fail("duplicate multilingual row must fail the upgrade");
        } catch (KDBizException e) {
            // The clash is on the multilingual table, yet the pool table is still empty, so the
            // pool rows of the failed batch are not kept.
            assertEquals("[0]", column("select count(*) from t_mal_protocolprodpool"));
        }
        // Removing the clashing row is all a rerun needs to succeed.
        sql("delete from t_mal_protocolprodpool_l");
        assertTrue(upgrade("upgrade.PmmProdPoolUpgradeService").isSuccess());
        assertEquals("[1]", column("select count(*) from t_mal_prodentry"));
    }

    @Test
    public void matMappingMarksGoodsByCategoryThenByGoods() {
        sql("insert into t_mal_prod (fid, fclassid) values (1, 7), (2, 7), (3, 8)",
                "insert into t_mal_prodmatmapping (fid, fgoodsid, fcategory) values (100, 0, 7), (101, 2, 0)");
        UpgradeResult result = upgrade("PmmProdMatMappingUpgradeOp");
        assertTrue(result.isSuccess());
        assertTrue(result.getLog(), result.getLog().endsWith("商品管理物料关系数据升级完毕。"));
        // The category mapping 100 marks both class-7 goods, then mapping 101 for goods 2 replaces
        // it with type prod. Goods 3 (class 8) matches no mapping and keeps 0, 0 and an empty
        // type.
        assertEquals("[1 100 1 category, 2 101 1 prod, 3 0 0  ]", column("select concat_ws(' ', fid, fprodmatmappingid, "
                + "fprodmatmappingstatus, fprodmatmappingtype) from t_mal_prod order by fid"));
    }

    @Test
    public void matMappingFailedStepRollsBackOnlyItself() {
        sql("insert into t_mal_prod (fid, fclassid) values (1, 7), (2, 7)",
                "insert into t_mal_prodmatmapping (fid, fgoodsid, fcategory) values (100, 0, 7), (101, 1, 0), (102, 2, 0)",
                "alter table t_mal_prod add constraint no_prod_2 check (fid <> 2 or fprodmatmappingtype <> 'prod')");
        UpgradeResult result = upgrade("PmmProdMatMappingUpgradeOp");
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo(), result.getErrorInfo().contains("更新商品下的物料关系异常。"));
        assertEquals("[1 100 category, 2 100 category]",
                column("select concat_ws(' ', fid, fprodmatmappingid, fprodmatmappingtype) from t_mal_prod order by fid"));
    }

    @Test
    public void ecadmitUpgradeSucceeds() {
        // Runs with no seeded rows and is expected to succeed with exactly this log text.
        UpgradeResult result = upgrade("PmmEcadmitUpgradeOp");
        assertTrue(result.isSuccess());
        assertEquals("电商授权数据升级完毕。", result.getLog());
    }

    /**
     * The class is looked up under kd.scm.pmm.opplugin. The runner's printed output goes into a
     * discarded buffer, and an exception thrown by the service passes out of this method uncaught.
     */
    private static UpgradeResult upgrade(String service) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("upgrade", "kd.scm.pmm.opplugin." + service);
        step.put("dbKey", "pur");
        return (UpgradeResult) new ScenarioRunner(new PrintStream(new ByteArrayOutputStream())).step(step);
    }

    private static void sql(String... statements) {
        for (String statement : statements) {
            DB.execute(ROUTE, statement);
        }
    }

    /** First column of each row, as text. */
    private static String column(String sql) {
        List<String> values = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", ROUTE, sql)) {
            for (Row row : dataSet) {
                // Reads the row through the host's MapRow to reach its first value without knowing
                // the column name. A null value becomes the text "null".
                values.add(String.valueOf(((kd.bos.host.MapDataSet.MapRow) row).getValues().values().iterator().next()));
            }
        }
        // List.toString gives the bracketed, comma-separated form that the assertions compare
        // against.
        return values.toString();
    }
}
