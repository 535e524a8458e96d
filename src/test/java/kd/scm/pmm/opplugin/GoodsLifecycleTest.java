/*
 * Runs the goods entity's operations against the Store test host. Each test seeds rows with row(),
 * which returns the new id, and runs an operation with op(), passing options as name-value pairs.
 * It then checks stored records with find() and Store.dump(), and checks the joined error texts
 * with messages(). Tests passing isStrict "false" check that valid records succeed next to refused
 * ones, through getSuccessPkIds.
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The goods lifecycle of pmm_prodmanage: save, submit, audit, unaudit, unsubmit, delete and information change. */
public class GoodsLifecycleTest {

    private static final String GOODS = "pmm_prodmanage";

    @Before
    public void setUp() {
        // Resetting before seeding keeps the counts asserted below, such as pool and goods totals,
        // independent of other tests.
        Store.reset();
        // Category mappings exist per platform: two rows for category 20, none for 21.
        row("pmm_prodmatmapping", "id", 30L, "category", 20L, "platform", "1");
        row("pmm_prodmatmapping", "id", 31L, "category", 20L, "platform", "2");
    }

    private static DynamicObject newGoods(Object... fieldsAndValues) {
        return record(GOODS, fieldsAndValues);
    }

    @SafeVarargs
    private static List<Map<String, Object>> rows(Map<String, Object>... rows) {
        return Arrays.asList(rows);
    }

    /**
     * Values come back as strings, which is why numeric fields such as price and goods ids are
     * compared with strings in the tests.
     */
    private static String spuRowField(long spuId, int index, String field) {
        return find("pmm_spu", spuId).getDynamicObjectCollection("spuskumapentry").get(index).getString(field);
    }

    @Test
    public void saveMapsCategoriesMovesTextToTagsAndGivesEachGoodsOnePool() {
        DynamicObject pen = newGoods("number", "G1", "name", "Pen", "category", 20L, "content", "ink");
        DynamicObject paper = newGoods("number", "G2", "name", "Paper", "category", 21L, "specification", "A4");
        OperationResult result = op("save", GOODS, new DynamicObject[] {pen, paper});
        assertTrue(messages(result), result.isSuccess());
        assertTrue(op("save", GOODS, new Object[] {pen.getPkValue()}).isSuccess());
        DynamicObject savedPen = find(GOODS, (Long) pen.getPkValue());
        // The tax price was never given, yet it is expected stored as zero. compareTo is used so a
        // different scale still matches.
        assertEquals(0, BigDecimal.ZERO.compareTo(savedPen.getBigDecimal("taxprice")));
        // Of the two rows seeded for category 20, the pen is expected to get row 30, the one with
        // platform "1".
        assertEquals(30L, savedPen.getLong("prodmatmapping"));
        assertEquals("1", savedPen.getString("prodmatmappingstatus"));
        assertEquals("category", savedPen.getString("prodmatmappingtype"));
        // Text fields are moved to their tag fields, and the original is left empty: content "ink"
        // becomes content_tag "ink" with content "".
        assertEquals("ink", savedPen.getString("content_tag"));
        assertEquals("", savedPen.getString("content"));
        DynamicObject savedPaper = find(GOODS, (Long) paper.getPkValue());
        // Paper's category 21 has no mapping row, so its status stays "0" and its type stays null.
        assertEquals("0", savedPaper.getString("prodmatmappingstatus"));
        assertNull(savedPaper.getString("prodmatmappingtype"));
        assertEquals("A4", savedPaper.getString("specification_tag"));
        // The pen was saved twice: still one protocol-less pool per goods, audited.
        assertEquals(2, Store.dump("pmm_prodpool").size());
        DynamicObject pool = savedPen.getDynamicObjectCollection("protocolentry").get(0).getDynamicObject("prodpool");
        assertEquals("C", pool.getString("status"));
        assertEquals(1, savedPen.getDynamicObjectCollection("protocolentry").size());
    }

    @Test
    public void saveRefreshesTheSpuRowsOfMulmodelGoods() {
        long red = row(GOODS, "number", "G1", "name", "Red pen", "spunumber", "SPU1", "mulmodel", true, "price", 5);
        // The SPU row starts with the stale name "old" and price 1. Saving the multi-model goods
        // should copy its name and its price 5 into that row.
        long spu = row("pmm_spu", "number", "SPU1", "spuskumapentry", rows(values("goods", red, "skuname", "old", "price", 1)));
        assertTrue(op("save", GOODS, new Object[] {red}).isSuccess());
        assertEquals("Red pen", spuRowField(spu, 0, "skuname"));
        assertEquals("5", spuRowField(spu, 0, "price"));
    }

    @Test
    public void saveRefusesBarcodesOfOtherGoodsOfTheSupplierAndOfOpenChangeBills() {
        // Supplier 10 holds barcode 111 on a goods with origin "2" and barcode 222 on one with
        // origin "1". Supplier 11 holds 444, and a change bill of supplier 10 with cfmstatus "A"
        // proposes 333.
        row(GOODS, "number", "P1", "supplier", 10L, "barcode", "111", "origin", "2");
        row(GOODS, "number", "S1", "supplier", 10L, "barcode", "222", "origin", "1");
        row(GOODS, "number", "X1", "supplier", 11L, "barcode", "444", "origin", "2");
        row("pmm_prodchange_manage", "billno", "CHG1", "supplier", 10L, "cfmstatus", "A",
                "entryentity", rows(values("fieldname", "barcode", "newvalue", "333")));
        OperationResult result = op("save", GOODS, new DynamicObject[] {newGoods("supplier", 10L, "barcode", "111"),
                newGoods("supplier", 10L, "barcode", "222"), newGoods("supplier", 10L, "barcode", "333"),
                newGoods("supplier", 10L, "barcode", "444")}, "isStrict", "false");
        // The expected wording differs by the seeded goods' origin: P1 (origin "2") gives a flat
        // refusal, and S1 (origin "1") asks to contact the supplier.
        assertEquals("已存在相同条形码的商品“P1”，不允许重复。\n已存在相同条形码的商品“S1”，请联系供应商查询处理。\n"
                + "商品条形码“333”与商品变更单“CHG1”维护的条形码重复，请修改。\n", messages(result));
        // One success out of four: barcode 444, held only by a goods of another supplier.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    public void submitMapsGoodsOfACategoryWithTwoMappingsAndSubmitsSpuSiblings() {
        long pen = row(GOODS, "number", "G1", "status", "A", "category", 20L, "spunumber", "SPU1", "mulmodel", true, "specification", "5mm");
        long draft = row(GOODS, "number", "G2", "status", "A", "spunumber", "SPU1");
        long audited = row(GOODS, "number", "G3", "status", "C", "spunumber", "SPU1");
        row("pmm_spu", "number", "SPU1", "spuskumapentry", rows(values("goods", pen), values("goods", draft), values("goods", audited)));
        // With batchspulinkgoods "true" the operation also reaches the pen's SPU siblings. Draft
        // G2 follows the pen to "B", while audited G3 stays "C".
        OperationResult result = op("submit", GOODS, new Object[] {pen}, "batchspulinkgoods", "true");
        assertTrue(messages(result), result.isSuccess());
        assertEquals("B", find(GOODS, pen).getString("status"));
        assertEquals(30L, find(GOODS, pen).getLong("prodmatmapping"));
        assertEquals("category", find(GOODS, pen).getString("prodmatmappingtype"));
        assertEquals("5mm", find(GOODS, pen).getString("specification_tag"));
        // After submit the pen holds exactly one protocolentry row.
        assertEquals(1, find(GOODS, pen).getDynamicObjectCollection("protocolentry").size());
        assertEquals("B", find(GOODS, draft).getString("status"));
        assertEquals("C", find(GOODS, audited).getString("status"));
    }

    @Test
    public void auditMapsMaterialLinksPoolsAndAuditsSubmittedSiblings() {
        long pool = row("pmm_prodpool", "number", "G1");
        // The pen already has a pool row. Its source "1" and material 90 feed the mapping checked
        // below.
        long pen = row(GOODS, "number", "G1", "status", "B", "source", "1", "materiel", 90L, "spunumber", "SPU1",
                "mulmodel", true, "protocolentry", rows(values("prodpool", pool)));
        long sibling = row(GOODS, "number", "G2", "status", "B", "spunumber", "SPU1");
        long draft = row(GOODS, "number", "G3", "status", "A", "spunumber", "SPU1");
        row("pmm_spu", "number", "SPU1", "spuskumapentry", rows(values("goods", pen), values("goods", sibling), values("goods", draft)));
        OperationResult result = op("audit", GOODS, new Object[] {pen}, "batchspulinkgoods", "true");
        assertTrue(messages(result), result.isSuccess());
        assertEquals("C", find(GOODS, pen).getString("status"));
        // Auditing writes the goods id into the pool. This matches createProdPool, which fills
        // goods only for goods that are already audited.
        assertEquals(pen, find("pmm_prodpool", pool).getLong("goods"));
        DynamicObject mapping = find(GOODS, pen).getDynamicObject("prodmatmapping");
        assertEquals(90L, mapping.getLong("material"));
        assertEquals(pen, mapping.getLong("goods"));
        assertEquals("C", find(GOODS, sibling).getString("status"));
        // Only submitted siblings follow the audit; draft G3 keeps "A".
        assertEquals("A", find(GOODS, draft).getString("status"));
    }

    @Test
    public void unauditRefusesBlockedGoodsAndClearsAuditMarksAndPoolLinksOfTheOthers() {
        long protocolPool = row("pmm_prodpool", "number", "P0");
        long listedPool = row("pmm_prodpool", "mallstatus", "B");
        // The first six goods are each set up to trip one refusal, in message order: supplier
        // origin, a protocol on the row, a pool with mall status "B", a listing request,
        // membership in an SPU with origin "1", and a change bill.
        long supplierGoods = row(GOODS, "status", "C", "origin", "1");
        long withProtocol = row(GOODS, "status", "C", "origin", "2",
                "protocolentry", rows(values("protocol", 200L, "prodpool", protocolPool)));
        long listed = row(GOODS, "status", "C", "origin", "2", "protocolentry", rows(values("prodpool", listedPool)));
        long requested = row(GOODS, "status", "C", "origin", "2", "protocolentry", rows(values("prodpool", row("pmm_prodpool"))));
        long inSpu = row(GOODS, "status", "C", "origin", "2", "protocolentry", rows(values("prodpool", row("pmm_prodpool"))));
        long changed = row(GOODS, "status", "C", "origin", "2", "protocolentry", rows(values("prodpool", row("pmm_prodpool"))));
        // Fixed ids 900 and 901 let the pool point at the free goods before that goods row exists.
        long freePool = row("pmm_prodpool", "id", 900L, "mallstatus", "C", "goods", 901L);
        long free = row(GOODS, "id", 901L, "status", "C", "origin", "2", "auditor", 7L, "auditdate", "2024-01-02",
                "spunumber", "SPU2", "mulmodel", true, "protocolentry", rows(values("prodpool", freePool)));
        long sibling = row(GOODS, "status", "C", "origin", "2", "spunumber", "SPU2");
        row("pmm_prodaudit", "billno", "PA1", "cfmstatus", "E", "entryentity", rows(values("goods", requested)));
        row("pmm_spu", "number", "SPU1", "origin", "1", "status", "C", "spuskumapentry", rows(values("goods", inSpu)));
        row("pmm_spu", "number", "SPU2", "origin", "2", "status", "C", "spuskumapentry", rows(values("goods", free), values("goods", sibling)));
        row("pmm_prodchange_manage", "billno", "CHG1", "prod", changed);
        // The expected messages follow the order of the ids passed in.
        OperationResult result = op("unaudit", GOODS, new Object[] {supplierGoods, withProtocol, listed, requested, inSpu, changed, free},
                "batchspulinkgoods", "true", "isStrict", "false");
        assertEquals("不能反审核供应商维护的商品。\n商品已关联协议，不允许反审核。\n商品待上架/已上架，不允许反审核。\n"
                + "商品已发起上架申请，不允许反审核，请走商品信息变更流程。\n商品已被SPU“SPU1”关联，不允许反审核。\n"
                + "商品已关联商品变更管理单，不允许反审核。\n", messages(result));
        // Only the free goods is unaudited. Its SPU2 sibling returns to "A" as well, and its pool
        // loses the goods link.
        assertEquals(Arrays.asList((Object) free), result.getSuccessPkIds());
        assertEquals("A", find(GOODS, free).getString("status"));
        assertNull(find(GOODS, free).get("auditor"));
        assertNull(find(GOODS, free).get("auditdate"));
        assertNull(find("pmm_prodpool", freePool).get("goods"));
        assertEquals("A", find(GOODS, sibling).getString("status"));
        assertEquals("C", find(GOODS, listed).getString("status"));
    }

    @Test
    public void unauditChecksRequestsOfGoodsWithoutProtocolEntries() {
        // This goods has no protocolentry rows, so the listing-request check must work without
        // any.
        long requested = row(GOODS, "status", "C", "origin", "2");
        // A request with cfmstatus "A" is enough to refuse; in the previous test, status "E" also
        // refused.
        row("pmm_prodaudit", "billno", "PA1", "cfmstatus", "A", "entryentity", rows(values("goods", requested)));
        OperationResult result = op("unaudit", GOODS, new Object[] {requested});
        assertEquals("商品已发起上架申请，不允许反审核，请走商品信息变更流程。\n", messages(result));
        assertEquals("C", find(GOODS, requested).getString("status"));
    }

    @Test
    public void unsubmitTakesSubmittedSpuSiblingsBack() {
        long pen = row(GOODS, "status", "B", "spunumber", "SPU1", "mulmodel", true);
        long submitted = row(GOODS, "status", "B", "spunumber", "SPU1");
        long audited = row(GOODS, "status", "C", "spunumber", "SPU1");
        row("pmm_spu", "number", "SPU1", "spuskumapentry", rows(values("goods", pen), values("goods", submitted), values("goods", audited)));
        // Unsubmitting the multi-model pen also returns the submitted sibling to "A", while the
        // audited sibling stays "C".
        assertTrue(op("unsubmit", GOODS, new Object[] {pen}, "batchspulinkgoods", "true").isSuccess());
        assertEquals("A", find(GOODS, pen).getString("status"));
        assertEquals("A", find(GOODS, submitted).getString("status"));
        assertEquals("C", find(GOODS, audited).getString("status"));
    }

    @Test
    public void deleteIsCancelledWhileAnOrderStockAdjustmentOrAuditedListingRequestUsesTheGoods() {
        long ordered = row(GOODS, "number", "G1");
        long stocked = row(GOODS, "number", "G2");
        long listed = row(GOODS, "number", "G3");
        row("mal_order", "entryentity", rows(values("goods", ordered)));
        row("ent_instock", "entryentity", rows(values("goods", stocked)));
        // A request with billstatus "C" blocks deletion; in the next test, billstatus "A" does
        // not.
        row("ent_prodrequest", "billstatus", "C", "entryentity", rows(values("goods", listed)));
        // The order and stock messages name the goods by number, while the listing message carries
        // the goods id rather than G3.
        assertEquals("商品G1\n有关联商城订单，不允许删除。", op("delete", GOODS, new Object[] {ordered}).getMessage());
        assertEquals("商品G2\n有关联库存调整，不允许删除。", op("delete", GOODS, new Object[] {stocked}).getMessage());
        assertEquals("商品" + listed + "\n已关联上架申请单，不允许删除。", op("delete", GOODS, new Object[] {listed}).getMessage());
        assertEquals(3, Store.dump(GOODS).size());
    }

    @Test
    public void deleteRemovesPoolsAndHistoryAndClearsRowsOfAutoBuiltSpus() {
        long pool = row("pmm_prodpool", "number", "G1");
        // The pen has a pool, a request with billstatus "A" and a row in SPU1 (origin "2"). Paper
        // sits in SPU2 (origin "1").
        long pen = row(GOODS, "spunumber", "SPU1", "protocolentry", rows(values("prodpool", pool)));
        long paper = row(GOODS, "spunumber", "SPU2");
        long other = row(GOODS, "number", "G3");
        row("ent_prodrequest", "billstatus", "A", "entryentity", rows(values("goods", pen)));
        row("mal_browsinghistory", "goods", pen);
        long kept = row("mal_browsinghistory", "goods", other);
        long auto = row("pmm_spu", "number", "SPU1", "origin", "2",
                "spuskumapentry", rows(values("goods", pen, "skuname", "a", "confirmstatus", "B"), values("goods", other, "skuname", "b")));
        long manual = row("pmm_spu", "number", "SPU2", "origin", "1", "spuskumapentry", rows(values("goods", paper, "skuname", "c")));
        OperationResult result = op("delete", GOODS, new Object[] {pen, paper});
        assertTrue(messages(result), result.isSuccess());
        assertEquals(1, Store.dump(GOODS).size());
        assertNull(find("pmm_prodpool", pool));
        assertEquals(1, Store.dump("mal_browsinghistory").size());
        assertEquals(kept, ((Number) Store.dump("mal_browsinghistory").get(0).get("id")).longValue());
        // In SPU1 the pen's row is cleared rather than removed: goods and skuname become null and
        // confirmstatus moves from "B" to "C". The other goods' row keeps "b".
        assertNull(spuRowField(auto, 0, "goods"));
        assertNull(spuRowField(auto, 0, "skuname"));
        assertEquals("C", spuRowField(auto, 0, "confirmstatus"));
        assertEquals("b", spuRowField(auto, 1, "skuname"));
        // The SPU2 row keeps paper's id, compared as a string.
        assertEquals(String.valueOf(paper), spuRowField(manual, 0, "goods"));
    }

    @Test
    public void changeRefusesUnauditedGoodsGoodsOnOpenRequestsAndGoodsHeldBySpus() {
        long draft = row(GOODS, "status", "A");
        long requested = row(GOODS, "status", "C");
        long held = row(GOODS, "status", "C");
        long confirmed = row(GOODS, "status", "C");
        long voided = row(GOODS, "status", "C");
        // PA1 with cfmstatus "A" blocks a change. PA2 with "C" does not, so the confirmed goods
        // passes this check.
        row("pmm_prodaudit", "billno", "PA1", "cfmstatus", "A", "entryentity", rows(values("goods", requested)));
        row("pmm_prodaudit", "billno", "PA2", "cfmstatus", "C", "entryentity", rows(values("goods", confirmed)));
        // In SPU1 (status "C"), a row with confirmstatus "A" blocks its goods and "B" does not.
        // SPU2 has status "E", so its "A" row does not block the voided goods.
        row("pmm_spu", "number", "SPU1", "status", "C",
                "spuskumapentry", rows(values("goods", held, "confirmstatus", "A"), values("goods", confirmed, "confirmstatus", "B")));
        row("pmm_spu", "number", "SPU2", "status", "E", "spuskumapentry", rows(values("goods", voided, "confirmstatus", "A")));
        OperationResult result = op("change", GOODS, new Object[] {draft, requested, held, confirmed, voided}, "isStrict", "false");
        assertEquals("未审核的数据无需走变更，请直接修改。\n存在未完结的上架申请单:PA1，不允许发起变更。\n"
                + "商品已被SPU“SPU1”选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。\n", messages(result));
        // Two of five pass: the goods whose request is confirmed and whose SPU row is "B", and the
        // goods held only by the status-"E" SPU.
        assertEquals(Arrays.asList((Object) confirmed, voided), result.getSuccessPkIds());
    }
}
