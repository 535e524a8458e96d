/*
 * Tests the "enable" operation on pmm_compconfig, run through OperationServiceHelper against the
 * in-memory Store. Before each test the Store is emptied and three configs are stored, and only C1
 * is enabled. One test checks that enabling another config leaves only that config enabled. The
 * other checks that selecting two configs cancels the operation and changes no row.
 */
package kd.scm.pmm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PmmCompConfigOpTest {

    /**
     * Key of C1, the only config stored with enable "1"; the tests check whether the operation
     * turns it off.
     */
    private long enabled;
    private long other;
    private long third;

    @Before
    public void setUp() {
        // Emptying the Store first keeps each test down to these three rows, whatever an earlier
        // test saved.
        Store.reset();
        enabled = config("C1", "1");
        other = config("C2", "0");
        third = config("C3", "0");
    }

    /**
     * Stores one pmm_compconfig row and returns the key that Store.insert hands back; enable is
     * the string "1" or "0", the form the assertions read.
     */
    private static long config(String number, String enable) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("enable", enable);
        return Store.insert("pmm_compconfig", row);
    }

    @Test
    public void enablingOneDisablesTheOneEnabledBefore() {
        OperationResult result = OperationServiceHelper.executeOperate("enable", "pmm_compconfig", new Object[] {other}, null);
        assertTrue(result.isSuccess());
        assertEquals("0", Store.find("pmm_compconfig", enabled).getString("enable"));
        assertEquals("1", Store.find("pmm_compconfig", other).getString("enable"));
    }

    @Test
    public void selectingTwoIsCancelled() {
        // Two keys at once: the operation refuses the whole selection, so C1 stays "1" and C2
        // stays "0".
        OperationResult result = OperationServiceHelper.executeOperate("enable", "pmm_compconfig", new Object[] {other, third}, null);
        assertFalse(result.isSuccess());
        assertEquals("请选择一条数据。", result.getMessage());
        assertEquals("1", Store.find("pmm_compconfig", enabled).getString("enable"));
        assertEquals("0", Store.find("pmm_compconfig", other).getString("enable"));
    }
}
