/*
 * Tests material mapping saves and deletes, category mapping saves and category union saves,
 * reading back each goods' mapping id, status and type. setUp seeds materials, category mapping 30
 * (class 20 to material 41), own goods 60 tied to goods mapping 31, own goods 61 on category
 * mapping 30, and platform goods 50 with four pools. It also registers SoldPublish as the plugin
 * of the pool republish operation, so each test can see which pools its save republished; tearDown
 * empties that registration again. Union tests add classes under two standards and check the text
 * stored on the linked classes.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.find;
import static kd.scm.pmm.opplugin.JobTestSupport.messages;
import static kd.scm.pmm.opplugin.JobTestSupport.op;
import static kd.scm.pmm.opplugin.JobTestSupport.record;
import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static kd.scm.pmm.opplugin.JobTestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/** Goods and category material mappings (save, delete), category mapping and category union saves. */
public class MaterialMappingTest {

    /**
     * Standard id given to the self-built "S" classes; a self class outside it is refused in the
     * invalid-union test.
     */
    private static final long SELF_STANDARD = 944841720602823680L;

    /** The mall app's pmm_prodpool.soldpublish, registered for these tests to record the pools it republishes. */
    public static class SoldPublish extends AbstractOperationServicePlugIn {
        /**
         * Static and shared by every test; setUp clears it so each test sees only the pools its
         * own operation passed in.
         */
        static final List<Object> POOLS = new ArrayList<>();

        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            for (DynamicObject pool : e.getDataEntities()) {
                POOLS.add(pool.getPkValue());
            }
        }
    }

    @Before
    public void setUp() {
        Store.reset();
        SoldPublish.POOLS.clear();
        // Mutates the host's shared registration map; tearDown puts an empty plugin list back.
        Metadata.operation("pmm_prodpool", "soldpublish").put("plugins", Arrays.asList(SoldPublish.class.getName()));
        row("bd_material", "id", 40L, "number", "M40");
        row("bd_material", "id", 41L, "number", "M41");
        row("pmm_prodmatmapping", "id", 30L, "category", 20L, "material", 41L, "platform", "1");
        // Goods 60 point at mapping 31, which setUp does not create; the tests that need it insert
        // it themselves.
        row("pmm_prodmanage", "id", 60L, "name", "Own pen", "source", "1", "category", 20L, "prodmatmapping", 31L,
                "prodmatmappingstatus", "1", "prodmatmappingtype", "prod", "materiel", 40L);
        row("pmm_prodmanage", "id", 61L, "source", "1", "category", 20L, "prodmatmapping", 30L,
                "prodmatmappingstatus", "1", "prodmatmappingtype", "category", "materiel", 41L);
        row("pbd_mallgoods", "id", 50L, "number", "EG50", "name", "JD pen", "source", "2", "group", 20L);
        // Pools 70 to 72 are status "B" and pool 73 is "A"; only "B" pools of affected goods are
        // expected to be republished, never 73.
        row("pmm_prodpool", "id", 70L, "goods", 60L, "mallstatus", "B");
        row("pmm_prodpool", "id", 71L, "goods", 61L, "mallstatus", "B");
        row("pmm_prodpool", "id", 72L, "goods", 50L, "mallstatus", "B");
        row("pmm_prodpool", "id", 73L, "goods", 50L, "mallstatus", "A");
    }

    @After
    public void tearDown() {
        Metadata.operation("pmm_prodpool", "soldpublish").put("plugins", Collections.emptyList());
    }

    private static DynamicObject mapping(Object... fieldsAndValues) {
        return record("pmm_prodmatmapping", fieldsAndValues);
    }

    private static void assertMapped(long goodsId, Object mappingId, String status, String type) {
        DynamicObject goods = find("pmm_prodmanage", goodsId);
        assertEquals(mappingId, goods.getLong("prodmatmapping_id"));
        assertEquals(status, goods.getString("prodmatmappingstatus"));
        assertEquals(type, goods.getString("prodmatmappingtype"));
    }

    @Test
    public void saveSyncsEcGoodsAndMapsGoodsRepublishingOnlyChangedMaterial() {
        row("pmm_prodmatmapping", "id", 31L, "goods", 60L, "material", 40L, "platform", "1");
        DynamicObject ecMapping = mapping("ecgoods", 50L, "material", 40L, "platform", "2");
        // One new platform-goods mapping saved together with the stored goods mapping 31.
        OperationResult result = op("save", "pmm_prodmatmapping",
                new DynamicObject[] {ecMapping, Store.find("pmm_prodmatmapping", 31L)});
        assertTrue(messages(result), result.isSuccess());
        // The new mapping has its id only after the save, so it is read from the object passed in.
        long ecMappingId = ecMapping.getLong("id");
        // The save copies the platform goods into the goods field and keeps platform "2".
        assertEquals(50L, find("pmm_prodmatmapping", ecMappingId).getLong("goods_id"));
        assertEquals("2", find("pmm_prodmatmapping", ecMappingId).getString("platform"));
        // Goods 50, read through pmm_prodmanage and pmm_mallgoods, are expected to carry the new
        // mapping id, status "1", type "prod" and material 40.
        assertMapped(50L, ecMappingId, "1", "prod");
        assertEquals(40L, find("pmm_prodmanage", 50L).getLong("materiel_id"));
        assertMapped(60L, 31L, "1", "prod");
        assertEquals(ecMappingId, find("pmm_mallgoods", 50L).getLong("prodmatmapping_id"));
        assertEquals(40L, find("pmm_mallgoods", 50L).getLong("material_id"));
        // goods 60 keeps material 40: not republished; the listed pool of the newly mapped goods is
        assertEquals(Arrays.asList(72L), SoldPublish.POOLS);
    }

    @Test
    public void categoryMappingCoversCategoryGoodsButNotGoodsMappedThemselves() {
        DynamicObject category = Store.find("pmm_prodmatmapping", 30L);
        // Changing class 20's material from 41 to 40 changes the material of goods 61, which
        // follow this mapping, so pool 71 is republished; goods 60 keep their own mapping.
        category.set("material", 40L);
        assertTrue(op("save", "pmm_prodmatmapping", new DynamicObject[] {category}).isSuccess());
        assertMapped(61L, 30L, "1", "category");
        assertMapped(60L, 31L, "1", "prod");
        assertEquals(Arrays.asList(71L), SoldPublish.POOLS);
    }

    @Test
    public void goodsRemovedFromMappingFallBackToCategoryMappingAndMallGoodsAreCleared() {
        row("pmm_prodmatmapping", "id", 31L, "goods", 60L, "material", 40L, "platform", "1");
        row("pbd_mallgoods", "id", 51L, "source", "1", "prodmatmapping", 31L, "material", 40L);
        // goods 62 has no category mapping to fall back to: its goods mapping is cleared
        row("pmm_prodmatmapping", "id", 32L, "goods", 62L, "material", 40L, "platform", "1");
        row("pmm_prodmanage", "id", 62L, "category", 22L, "prodmatmapping", 32L, "prodmatmappingstatus", "1", "prodmatmappingtype", "prod");
        DynamicObject goodsMapping = Store.find("pmm_prodmatmapping", 31L);
        // Clearing the goods of mappings 31 and 32 unlinks goods 60 and 62. Goods 60 fall back to
        // class 20's mapping 30, and their material changes from 40 to 41, so pool 70 is
        // republished.
        goodsMapping.set("goods", null);
        DynamicObject otherMapping = Store.find("pmm_prodmatmapping", 32L);
        otherMapping.set("goods", null);
        assertTrue(op("save", "pmm_prodmatmapping", new DynamicObject[] {goodsMapping, otherMapping}).isSuccess());
        assertMapped(60L, 30L, "1", "category");
        assertMapped(62L, 0L, "0", "");
        // The mapping left without goods gets an empty platform, and mall goods 51 that referred
        // to it lose mapping and material.
        assertEquals("", find("pmm_prodmatmapping", 31L).getString("platform"));
        assertEquals(0L, find("pmm_mallgoods", 51L).getLong("prodmatmapping_id"));
        assertEquals(0L, find("pmm_mallgoods", 51L).getLong("material_id"));
        assertEquals(Arrays.asList(70L), SoldPublish.POOLS);
    }

    @Test
    public void goodsOfAnotherPlatformAreRefused() {
        row("pbd_mallgoods", "id", 51L, "name", "JD ink", "source", "2");
        // A platform goods mapping under platform "1" and an own goods mapping under platform "2"
        // are both refused, named by their goods names.
        OperationResult result = op("save", "pmm_prodmatmapping", new DynamicObject[] {
                mapping("ecgoods", 51L, "material", 40L, "platform", "1"),
                mapping("goods", 60L, "material", 40L, "platform", "2")});
        assertFalse(result.isSuccess());
        assertEquals("商品JD ink不属于自建商城商品，请修改。\n商品Own pen不属于京东商品，请修改。\n", messages(result));
        // After the refusal goods 51 are not copied into pmm_prodmanage, unlike goods 50 in the
        // successful save.
        assertNull(find("pmm_prodmanage", 51L));
    }

    @Test
    public void deleteFallsBackToCategoryMappingOrClearsGoods() {
        row("pmm_prodmatmapping", "id", 31L, "goods", 60L, "material", 40L, "platform", "1");
        // Goods mapping 32 also carries the category of its goods: the goods are not re-pointed at it.
        row("pmm_prodmatmapping", "id", 32L, "goods", 62L, "category", 22L, "material", 40L, "platform", "1");
        row("pmm_prodmatmapping", "id", 34L, "category", 23L, "material", 41L, "platform", "1");
        row("pmm_prodmatmapping", "id", 35L, "goods", 64L, "material", 40L, "platform", "1");
        // A second mapping of category 20 (as an import could once add): goods 60 still falls back to the first.
        row("pmm_prodmatmapping", "id", 36L, "category", 20L, "material", 41L, "platform", "");
        row("pmm_prodmanage", "id", 62L, "category", 22L, "prodmatmapping", 32L, "prodmatmappingstatus", "1", "prodmatmappingtype", "prod");
        row("pmm_prodmanage", "id", 63L, "category", 23L, "prodmatmapping", 34L, "prodmatmappingstatus", "1", "prodmatmappingtype", "category");
        row("pmm_prodmanage", "id", 64L, "category", 23L, "prodmatmapping", 35L, "prodmatmappingstatus", "1", "prodmatmappingtype", "prod");
        row("pmm_prodpool", "id", 74L, "goods", 64L, "mallstatus", "B");
        row("pbd_mallgoods", "id", 51L, "source", "2", "prodmatmapping", 31L, "material", 40L);
        // Deletes 31, 32 and 34. Goods 60 fall back to mapping 30, while 62 and 63 have no class
        // mapping left and are cleared. Goods 64 keep mapping 35, so their pool 74 is not
        // republished.
        OperationResult result = op("delete", "pmm_prodmatmapping", new Object[] {31L, 32L, 34L});
        assertTrue(messages(result), result.isSuccess());
        assertMapped(60L, 30L, "1", "category");
        assertMapped(62L, 0L, "0", "");
        assertMapped(63L, 0L, "0", "");
        assertMapped(64L, 35L, "1", "prod");
        assertEquals(0L, find("pmm_mallgoods", 51L).getLong("prodmatmapping_id"));
        assertEquals(0L, find("pmm_mallgoods", 51L).getLong("material_id"));
        assertEquals(Arrays.asList(70L), SoldPublish.POOLS);
    }

    @Test
    public void categoryAlreadyMappedByAnotherRecordIsRefused() {
        row("mdr_goodsclass", "id", 20L, "number", "GC20", "name", "Office");
        long existing = row("pmm_categorymatmapping", "goodscategory", 20L, "materialgroup", 80L);
        DynamicObject other = record("pmm_categorymatmapping", "goodscategory", 20L);
        OperationResult result = op("save", "pmm_categorymatmapping", new DynamicObject[] {other});
        // A new record for a class already mapped by a stored record is refused, with the class
        // number and name in the message.
        assertEquals("商品分类（分类编码：GC20，分类名称：Office）已关联物料分类，无法关联其他物料分类。\n", messages(result));
        // Saving the stored record itself again does not count as a conflict.
        assertTrue(op("save", "pmm_categorymatmapping", new Object[] {existing}).isSuccess());
    }

    @Test
    public void categoryMappedByAStoredRecordIsRefusedToEachNewRecordOfTheBatch() {
        row("mdr_goodsclass", "id", 20L, "number", "GC20", "name", "Office");
        long existing = row("pmm_categorymatmapping", "goodscategory", 20L, "materialgroup", 80L);
        OperationResult result = op("save", "pmm_categorymatmapping", new DynamicObject[] {
            record("pmm_categorymatmapping", "goodscategory", 20L), find("pmm_categorymatmapping", existing)});
        // The stored record saved in the same batch is not refused; the new record is, so one
        // message and one stored row remain.
        assertEquals("商品分类（分类编码：GC20，分类名称：Office）已关联物料分类，无法关联其他物料分类。\n", messages(result));
        assertEquals(1, Store.loadAll("pmm_categorymatmapping").size());
    }

    private static void goodsClass(long id, String number, long standard, int level, String status, String enable) {
        // Names are "N" plus the number; a union save writes the self class's name onto the linked
        // platform class.
        row("mdr_goodsclass", "id", id, "number", number, "name", "N" + number, "standard", standard, "level", level,
                "status", status, "enable", enable);
    }

    private static DynamicObject union(long ecClass, long selfClass, String platform) {
        return record("pmm_categoryunion", "ecclass", ecClass, "selfclass", selfClass, "platform", platform);
    }

    private void unionSetUp() {
        Store.putSetting("tenantId", "t1");
        // Only platform "2" is opened, with standard 11 named "JD", so platform "3" unions and
        // classes of other standards are refused.
        row("pmm_ecadmit", "enable", true, "openstatus", "2", "tenantid", "t1", "standard", 11L, "platform", "2", "name", "JD");
        goodsClass(20, "E20", 11, 3, "C", "1");
        goodsClass(21, "E21", 11, 3, "C", "1");
        goodsClass(22, "E22", 11, 3, "C", "1");
        goodsClass(30, "S30", SELF_STANDARD, 3, "C", "1");
        goodsClass(31, "S31", SELF_STANDARD, 3, "C", "1");
        // Seeded unions: 40 links platform class 21 to self class 31, and 41 links 22 to 30.
        row("pmm_categoryunion", "id", 40L, "ecclass", 21L, "selfclass", 31L, "platform", "2");
        row("pmm_categoryunion", "id", 41L, "ecclass", 22L, "selfclass", 30L, "platform", "2");
    }

    @Test
    public void unionNamesEcClassAndClearsClassesItNoLongerLinks() {
        unionSetUp();
        DynamicObject edited = Store.find("pmm_categoryunion", 40L);
        // Moving union 40 from class 21 to 20 writes "NS31" onto 20, puts the linked marker on
        // self class 31, and clears the old class 21.
        edited.set("ecclass", 20L);
        assertTrue(op("save", "pmm_categoryunion", new DynamicObject[] {edited}).isSuccess());
        assertEquals("NS31", find("mdr_goodsclass", 20L).getString("selfclassification"));
        assertEquals("已对应", find("mdr_goodsclass", 31L).getString("selfclassification"));
        assertNull(find("mdr_goodsclass", 21L).get("selfclassification"));
    }

    @Test
    public void unionClearsTheSelfClassItNoLongerLinks() {
        unionSetUp();
        DynamicObject edited = Store.find("pmm_categoryunion", 40L);
        // Moving union 40 to self class 30 clears the text on 31, which no union links any more.
        edited.set("selfclass", 30L);
        assertTrue(op("save", "pmm_categoryunion", new DynamicObject[] {edited}).isSuccess());
        assertNull(find("mdr_goodsclass", 31L).get("selfclassification"));
    }

    @Test
    public void unionWithSeveralEcClassesCreatesTheirUnionsAndDeletesStaleOnes() {
        unionSetUp();
        goodsClass(23, "E23", 11, 3, "C", "1");
        DynamicObject union = union(20, 30, "2");
        // The multi-select list names platform classes 20 and 23 for self class 30.
        union.getDynamicObjectCollection("mulecclass").addNew().set("fbasedataid", 20L);
        union.getDynamicObjectCollection("mulecclass").addNew().set("fbasedataid", 23L);
        assertTrue(op("save", "pmm_categoryunion", new DynamicObject[] {union}).isSuccess());
        // Union 41 linked 22 to the same self class 30 but is not in the list, so it is deleted.
        assertNull(find("pmm_categoryunion", 41L));
        List<String> unions = new ArrayList<>();
        for (DynamicObject row : Store.loadAll("pmm_categoryunion")) {
            unions.add(row.getLong("ecclass_id") + ">" + row.getLong("selfclass_id") + " " + row.getString("platform"));
        }
        // Seeded union 40 stays first, followed by one new union per listed class, each with the
        // header's platform.
        assertEquals(Arrays.asList("21>31 2", "20>30 2", "23>30 2"), unions);
        assertEquals("NS30", find("mdr_goodsclass", 23L).getString("selfclassification"));
        assertEquals("已对应", find("mdr_goodsclass", 30L).getString("selfclassification"));
    }

    @Test
    public void unionWithSeveralEcClassesIsNotCheckedAsASingleUnion() {
        unionSetUp();
        goodsClass(23, "E23", 11, 3, "C", "1");
        DynamicObject several = record("pmm_categoryunion", "selfclass", 31L, "platform", "2");
        several.getDynamicObjectCollection("mulecclass").addNew().set("fbasedataid", 23L);
        // The multi-class record has no single platform class, and it passes in the same batch as
        // a plain union to self class 30.
        OperationResult result = op("save", "pmm_categoryunion", new DynamicObject[] {union(20, 30, "2"), several});
        assertTrue(messages(result), result.isSuccess());
    }

    @Test
    public void invalidUnionsAreRefused() {
        unionSetUp();
        goodsClass(23, "E23", 11, 3, "A", "1");
        goodsClass(24, "E24", 11, 3, "C", "1");
        goodsClass(25, "E25", 11, 2, "C", "1");
        goodsClass(26, "E26", 12, 3, "C", "1");
        goodsClass(32, "S32", SELF_STANDARD, 3, "C", "0");
        // Record outcomes: 23 is not approved, self class 32 is disabled, 25 is level 2 and
        // platform "3" is not opened. Class 26 lies under standard 12, classes 21 and 22 are
        // already linked, and E20 is not under the self standard.
        OperationResult result = op("save", "pmm_categoryunion", new DynamicObject[] {
                union(23, 30, "2"), union(24, 32, "2"), union(25, 30, "2"), union(20, 30, "3"), union(26, 30, "2"),
                union(21, 30, "2"), union(22, 30, "2"), union(22, 20, "2")}, "isStrict", "false");
        // The expected list is grouped by check, not by record: E26 is reported twice by different
        // checks, and E22 twice for the stored link and twice as a batch duplicate.
        assertEquals(Arrays.asList(
                "商品分类编码E23未核准，请检查。", "商品分类编码“S32”已禁用，请检查。", "商品分类编码E25非三级商品分类，请检查。",
                "电商平台还未开通,请开通。", "电商分类“E26”在“JD”分类标准中不存在，请检查。",
                "电商分类“E21”已关联自建分类，无法关联其他自建分类。",
                "电商分类“E22”已关联自建分类，无法关联其他自建分类。", "电商分类“E22”已关联自建分类，无法关联其他自建分类。",
                "电商分类编码“E26”在电商分类标准不存在或已禁用。",
                "电商分类“E22”关联的自建分类存在多条数据，请保证一个电商分类只能关联一个自建分类。",
                "电商分类“E22”关联的自建分类存在多条数据，请保证一个电商分类只能关联一个自建分类。",
                "自建分类编码“E20”在自建分类标准不存在或已禁用。"), Arrays.asList(messages(result).split("\n")));
        // Nothing from the batch is saved: only the two seeded unions remain.
        assertEquals(2, Store.loadAll("pmm_categoryunion").size());
    }
}
