/*
 * Tests saving and deleting pmm_unitmapping rows and the goods-unit event they raise on
 * pbd_mallgoods. setUp stores tenant t1, units PCS and BOX, and an enabled pmm_ecadmit row for
 * platform "2" with default unit PCS; platform "3" has no such row. A saved mapping moves that
 * platform's goods with the same ecunit to the mapped unit. A deleted mapping moves them back to
 * the platform default. Goods on a platform without a default, and goods whose save is refused,
 * keep their unit while the remaining goods are still processed.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.find;
import static kd.scm.pmm.opplugin.JobTestSupport.messages;
import static kd.scm.pmm.opplugin.JobTestSupport.op;
import static kd.scm.pmm.opplugin.JobTestSupport.record;
import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/** Unit mapping save/delete and the goods-unit event they raise through the host's event delivery. */
public class UnitMappingTest {

    /**
     * Keys of the two measure units that setUp stores; goods start on one and the tests check
     * whether they move.
     */
    private static final long PCS = 100L;
    private static final long BOX = 101L;

    @Before
    public void setUp() {
        Store.reset();
        Store.putSetting("tenantId", "t1");
        row("bd_measureunits", "id", PCS, "number", "PCS");
        row("bd_measureunits", "id", BOX, "number", "BOX");
        row("pmm_ecadmit", "name", "JD Mall", "platform", "2", "enable", "1", "openstatus", "2", "tenantid", "t1",
                "mesureunits", PCS);
    }

    private static long goods(String platform, String ecunit, long unit) {
        return row("pbd_mallgoods", "source", platform, "ecunit", ecunit, "unitid", unit);
    }

    private static DynamicObject mapping(String platform, String ecunit, Long unit) {
        return record("pmm_unitmapping", "platform", platform, "ecunit", ecunit, "unit", unit);
    }

    private static long unitOf(long goodsId) {
        // unitid_id holds the key of the referenced unit, compared against PCS and BOX.
        return find("pbd_mallgoods", goodsId).getLong("unitid_id");
    }

    @Test
    public void saveMarksResultAndMovesPlatformGoodsToMappedUnit() {
        long box1 = goods("2", "box", PCS);
        long box2 = goods("2", "box", PCS);
        long bag = goods("2", "bag", PCS);
        long otherPlatform = goods("3", "box", PCS);
        DynamicObject mapped = mapping("2", "box", BOX);
        DynamicObject unmapped = mapping("2", "bag", null);
        OperationResult result = op("save", "pmm_unitmapping", new DynamicObject[] {mapped, unmapped});
        assertTrue(messages(result), result.isSuccess());
        // A mapping with a unit gets mappingresult "1"; one without a unit gets "2" and moves no
        // goods.
        assertEquals("1", find("pmm_unitmapping", mapped.getLong("id")).getString("mappingresult"));
        assertEquals("2", find("pmm_unitmapping", unmapped.getLong("id")).getString("mappingresult"));
        assertEquals(BOX, unitOf(box1));
        assertEquals(BOX, unitOf(box2));
        assertEquals(PCS, unitOf(bag));
        // Goods on platform "3" with the same ecunit are untouched, since the move is per
        // platform.
        assertEquals(PCS, unitOf(otherPlatform));
    }

    @Test
    public void saveRefusesUnitNameMappedByAnotherRecordOnSamePlatform() {
        long existing = row("pmm_unitmapping", "platform", "2", "ecunit", "box", "unit", BOX);
        OperationResult refused = op("save", "pmm_unitmapping", new DynamicObject[] {mapping("2", "box", PCS)});
        assertFalse(refused.isSuccess());
        // The message names the platform from pmm_ecadmit and the refused unit name; messages ends
        // each message with "\n".
        assertEquals("电商平台：JD Mall，已存在名称为“box”的计量单位，不允许引入。\n", messages(refused));
        // its own stored row and the same name on another platform pass
        OperationResult resaved = op("save", "pmm_unitmapping", new DynamicObject[] {find("pmm_unitmapping", existing),
                mapping("3", "box", BOX)});
        assertTrue(messages(resaved), resaved.isSuccess());
    }

    @Test
    public void keyThatDoesNotSplitIntoPlatformAndUnitIsSkipped() {
        long bigBox = goods("2", "big_box", PCS);
        long box = goods("2", "box", PCS);
        // big_box goods keep PCS while box goods move to BOX in the same save, so skipping one key
        // does not stop the others.
        op("save", "pmm_unitmapping", new DynamicObject[] {mapping("2", "big_box", BOX), mapping("2", "box", BOX)});
        assertEquals(PCS, unitOf(bigBox));
        assertEquals(BOX, unitOf(box));
    }

    /**
     * The timeout fails the test if the delete event does not finish.
     */
    @Test(timeout = 10000)
    public void deleteMovesGoodsBackToPlatformDefaultUnit() {
        long box = goods("2", "box", BOX);
        long bag = goods("2", "bag", PCS);
        long boxMapping = row("pmm_unitmapping", "platform", "2", "ecunit", "box", "unit", BOX);
        // a mapping to the default unit changes nothing (and must not loop)
        long bagMapping = row("pmm_unitmapping", "platform", "2", "ecunit", "bag", "unit", PCS);
        OperationResult result = op("delete", "pmm_unitmapping", new Object[] {boxMapping, bagMapping});
        assertTrue(messages(result), result.isSuccess());
        assertEquals(PCS, unitOf(box));
        assertEquals(PCS, unitOf(bag));
        // The mapping row itself is gone after delete.
        assertEquals(null, find("pmm_unitmapping", boxMapping));
    }

    @Test
    public void deleteOnAPlatformWithoutDefaultUnitLeavesItsGoodsAndGoesOn() {
        long other = goods("3", "box", BOX);
        long bag = goods("2", "bag", BOX);
        long otherMapping = row("pmm_unitmapping", "platform", "3", "ecunit", "box", "unit", BOX);
        long bagMapping = row("pmm_unitmapping", "platform", "2", "ecunit", "bag", "unit", BOX);
        assertTrue(op("delete", "pmm_unitmapping", new Object[] {otherMapping, bagMapping}).isSuccess());
        // Platform "3" has no default unit, so its goods keep BOX while the platform "2" goods
        // still go back to PCS.
        assertEquals(BOX, unitOf(other));
        assertEquals(PCS, unitOf(bag));
    }

    @Test(timeout = 10000)
    public void goodsWhoseSaveIsRefusedEndTheEvent() {
        long box = goods("2", "box", PCS);
        Map<String, Object> registration = Metadata.operation("pbd_mallgoods", "save");
        Object validators = registration.get("validators");
        // The pbd_mallgoods save validators are swapped for one that refuses; finally puts the old
        // list back so later tests see the usual registration.
        registration.put("validators", Collections.singletonList(MallSettingsTest.RefuseUpload.class.getName()));
        try {
            assertTrue(op("save", "pmm_unitmapping", new DynamicObject[] {mapping("2", "box", BOX)}).isSuccess());
        } finally {
            registration.put("validators", validators);
        }
        // The mapping save still succeeds, but the refused goods keep PCS.
        assertEquals(PCS, unitOf(box));
    }
}
