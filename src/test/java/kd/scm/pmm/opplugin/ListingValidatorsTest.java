/*
 * Exercises the pmm validators by seeding an in-memory store, running platform operations and
 * imports, and checking what they report. Each operation test stores bills with `row` and `goods`,
 * then submits, deletes or enables them all in one `op` call with "isStrict" set to false. It then
 * checks each bill's messages through `msg`, the list of ids that passed, and the status saved for
 * a passing bill. The import tests build nested maps that name base data by number, name or bill
 * number. They pass these maps to `ScenarioRunner.importRows` and check the `ImportLogger`
 * messages and failed rows, and which goods exist afterwards.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.find;
import static kd.scm.pmm.opplugin.JobTestSupport.op;
import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static kd.scm.pmm.opplugin.JobTestSupport.values;
import static kd.scm.pmm.opplugin.ProtocolValidatorsTest.msg;
import static kd.scm.pmm.opplugin.ProtocolValidatorsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Listing request, change bill, price request, surcharge and comment template validators; listing and stock imports. */
public class ListingValidatorsTest {

    @Before
    public void setUp() {
        // Clears the store so each test sees only the rows it seeds itself.
        Store.reset();
        // Supplier 10, numbered S01, is the owner of most seeded goods, and imports resolve the
        // supplier "S01" to it.
        row("bd_supplier", "id", 10L, "number", "S01");
    }

    /**
     * Extra pairs go in first, so the number and name set here override any same keys. The name is
     * always "N" plus the number, so G2 is named NG2 in messages.
     */
    private static long goods(String number, Object... more) {
        Map<String, Object> fields = values(more);
        fields.put("number", number);
        fields.put("name", "N" + number);
        return Store.insert("pmm_prodmanage", fields);
    }

    private static DynamicObject goodsByNumber(String number) {
        // Yields null when no goods has the number; the import tests rely on this to show goods
        // were never created or were removed.
        return QueryServiceHelper.queryOne("pmm_prodmanage", "id,name,status,category,unit,supplier,price",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    public void listingRequestSubmitChecksProtocolAndGoodsRows() {
        // G1 and G3 get a thumbnail and G2 does not, so only the G2 row draws the main-picture
        // message.
        long pen = goods("G1", "thumbnail", "a.png");
        long ink = goods("G2");
        long pad = goods("G3", "thumbnail", "a.png");
        // A second G3 with the same number makes G3 a duplicate in the goods pool.
        goods("G3");
        long cup = goods("G5", "thumbnail", "a.png");
        // A change bill at billstatus B on G5 counts as in progress and blocks any bill listing
        // G5.
        row("pmm_prodchange_manage", "prod", cup, "billstatus", "B");
        long valid = row("pmm_protocol", "protocolstatus", "B");
        // Only the protocol at status D is expected to stop a submit; the one at B lets rowErrors
        // through to its row checks.
        long ended = row("pmm_protocol", "protocolstatus", "D");
        // A ladder-priced row (pricetype B) whose ladder has prices 3 and 0; the expectations show
        // it still fails as row 4 with no ladder price set.
        Map<String, Object> ladder = values("pricetype", "B", "goods", pen, "class", 20L, "taxprice", 1,
                "subentryentity", rows(values("ladprice", 3), values("ladprice", 0)));
        // Rows are numbered from 1. Row 1 is complete. Row 2 lacks class, dates and a nonzero
        // taxprice, and G2 has no thumbnail. Row 3 has no goods or class. Row 4 is the ladder row.
        long rowErrors = row("pmm_prodaudit", "billstatus", "A", "protocolid", valid, "entryentity", rows(
                values("goods", pen, "class", 20L, "taxprice", 5, "priceeffectdate", "2024-01-01", "priceinvaliddate", "2024-12-31"),
                values("goods", ink, "taxprice", 0), values("taxprice", 1), ladder));
        long duplicates = row("pmm_prodaudit", "billstatus", "A", "entryentity", rows(
                values("goods", pad, "class", 20L, "taxprice", 2), values("goods", cup, "class", 20L, "taxprice", 2)));
        long endedProtocol = row("pmm_prodaudit", "billstatus", "A", "protocolid", ended, "entryentity", rows(values("goods", pen)));
        // An entry row with a class but no goods counts as no goods at all.
        long noGoods = row("pmm_prodaudit", "billstatus", "A", "entryentity", rows(values("class", 20L)));
        // This row has no class and no dates yet passes, so the expected result shows a row with a
        // protocolentry is spared those checks.
        long fromProtocol = row("pmm_prodaudit", "billstatus", "A", "entryentity", rows(
                values("goods", pen, "protocolentry", 9L, "taxprice", 1)));
        // All five bills go in one call, so one bill's errors must not hide another's.
        OperationResult result = op("submit", "pmm_prodaudit",
                new Object[] {rowErrors, duplicates, endedProtocol, noGoods, fromProtocol}, "isStrict", "false");
        // Every error of one bill is expected in a single string, with the messages joined by "|".
        assertEquals("请填写“商品明细”第2行“商品分类”。|请填写“商品明细”第2行“结算价”。|请填写“商品明细”第2行“价格生效日期”。"
                + "|请填写“商品明细”第2行“价格失效日期”。|商品：NG2(G2)需完善商品主图信息，请检查。"
                + "|请填写“商品明细”第3行“商品编码”。|请填写“商品明细”第3行“商品分类”。|第4行没有设置阶梯价。", msg(result, rowErrors));
        assertEquals("商品编码“G3”在自建商品池存在重复，请联系管理员处理。|商品G5存在进行中的变更单，不允许提交。", msg(result, duplicates));
        assertEquals("协议已失效/终止，上架申请单不能提交。", msg(result, endedProtocol));
        assertEquals("至少录入一条商品信息。", msg(result, noGoods));
        assertEquals(Collections.singletonList(fromProtocol), result.getSuccessPkIds());
        // Submitting moves the passing bill from billstatus A to B in the store.
        assertEquals("B", find("pmm_prodaudit", fromProtocol).getString("billstatus"));
    }

    @Test
    public void listingRequestSubmitRefusesClashingBarcodes() {
        // The three stored holders of B1, B2 and B3 differ in status and origin. G1 has status C,
        // G2 has status A with origin 1, and G3 has status A with origin 2. Each draws its own
        // wording, as the three messages for `stored` show.
        goods("G1", "supplier", 10L, "barcode", "B1", "status", "C");
        long ink = goods("G2", "supplier", 10L, "barcode", "B2", "status", "A", "origin", "1", "thumbnail", "a");
        goods("G3", "supplier", 10L, "barcode", "B3", "status", "A", "origin", "2");
        long cup = goods("G4", "supplier", 10L, "thumbnail", "a");
        // G6 belongs to supplier 11 but carries barcode B1, the same as G1 of supplier 10.
        long pen = goods("G6", "supplier", 11L, "barcode", "B1", "status", "C", "thumbnail", "a");
        long stored = row("pmm_prodaudit", "billstatus", "A", "supplier", 10L, "entryentity", rows(
                values("goods", cup, "class", 1L, "taxprice", 1, "barcode", "B1"),
                values("goods", cup, "class", 1L, "taxprice", 1, "barcode", "B2"),
                values("goods", cup, "class", 1L, "taxprice", 1, "barcode", "B3")));
        // Two rows of one bill share barcode X, so they clash with each other and not with stored
        // goods.
        long inBatch = row("pmm_prodaudit", "billstatus", "A", "supplier", 10L, "entryentity", rows(
                values("goods", cup, "class", 1L, "taxprice", 1, "barcode", "X"),
                values("goods", ink, "class", 1L, "taxprice", 1, "barcode", "X")));
        // This bill passes although G1 also holds B1, because G1 belongs to supplier 10 and the
        // bill to supplier 11.
        long own = row("pmm_prodaudit", "billstatus", "A", "supplier", 11L, "entryentity", rows(
                values("goods", pen, "class", 1L, "taxprice", 1, "barcode", "B1")));
        // Even with biztype 2, the G9 row with barcode B1 is still checked and clashes with G1.
        long delisting = row("pmm_prodaudit", "billstatus", "A", "biztype", "2", "supplier", 10L, "entryentity", rows(
                values("goods", goods("G9", "supplier", 10L, "status", "C", "thumbnail", "a"), "class", 1L, "taxprice", 1, "barcode", "B1")));
        OperationResult result = op("submit", "pmm_prodaudit", new Object[] {stored, inBatch, own, delisting}, "isStrict", "false");
        assertEquals("商品编码“G4”与已有商品“G1”的条形码冲突。|商品编码“G4”与已有供应商端暂存的商品“G2”的条形码冲突。"
                + "|商品编码“G4”与已有采购端暂存的商品“G3”的条形码冲突。", msg(result, stored));
        assertEquals("商品编码“G9”与已有商品“G1”的条形码冲突。", msg(result, delisting));
        // The two numbers may come in either order, so a pattern is matched instead of a fixed
        // string.
        assertTrue(msg(result, inBatch).matches("商品条形码“X”存在冲突的商品“G[24],G[24]”。"));
        assertEquals(Collections.singletonList(own), result.getSuccessPkIds());
    }

    @Test
    public void listingRequestSubmitFindsAClashWhateverTheOrderOfStoredGoods() {
        goods("G1", "supplier", 10L, "barcode", "B1", "status", "C");
        // The bill lists G2 with its own stored barcode. G2 must not clash with itself, and the
        // clash with G1 must be found whichever goods the store yields first.
        long own = goods("G2", "supplier", 10L, "barcode", "B1", "status", "C", "thumbnail", "a");
        long bill = row("pmm_prodaudit", "billstatus", "A", "supplier", 10L, "entryentity", rows(
                values("goods", own, "class", 1L, "taxprice", 1, "barcode", "B1")));
        // Runs without options, so the default strictness applies.
        OperationResult result = op("submit", "pmm_prodaudit", new Object[] {bill});
        assertEquals("商品编码“G2”与已有商品“G1”的条形码冲突。", msg(result, bill));
    }

    private static long change(long prod, String cfmstatus, String field) {
        // Each change bill starts at billstatus A and changes one field from 5 to 6. The field
        // named decides which checks apply.
        return row("pmm_prodchange_manage", "prod", prod, "billstatus", "A", "cfmstatus", cfmstatus,
                "entryentity", rows(values("fieldname", field, "oldvalue", "5", "newvalue", "6")));
    }

    @Test
    public void changeBillSubmitChecksOpenBillsOrdersRequestsAndListing() {
        long g1 = goods("G1", "mallstatus", "B");
        long g2 = goods("G2", "mallstatus", "B");
        long g3 = goods("G3", "mallstatus", "B");
        long g4 = goods("G4", "mallstatus", "B");
        long g5 = goods("G5", "mallstatus", "C");
        long g6 = goods("G6", "mallstatus", "C", "spunumber", "SPU1");
        long g7 = goods("G7", "mallstatus", "A");
        long g8 = goods("G8", "mallstatus", "C", "protocolentry", rows(values("protocol", 100L)));
        // G3 and G4 are both on an order, but only G3's bill changes taxprice. G4's bill changes
        // name and is expected to fail for its open listing request instead.
        row("mal_order", "entryentity", rows(values("goods", g3), values("goods", g4)));
        // A listing request at cfmstatus E holding G4 counts as unfinished.
        row("pmm_prodaudit", "cfmstatus", "E", "entryentity", rows(values("goods", g4)));
        // G7 is selected with confirmstatus A in SPU1. G6 only carries the SPU number and is not
        // in its map, and its bill passes.
        row("pmm_spu", "number", "SPU1", "status", "A", "spuskumapentry", rows(values("goods", g7, "confirmstatus", "A")));
        // An existing change bill on G2 at cfmstatus A counts as unfinished for new bills on G2.
        row("pmm_prodchange_manage", "prod", g2, "cfmstatus", "A");
        // Two bills on G1 in the same batch each get the same message, so neither passes.
        long first = change(g1, "", "name");
        long second = change(g1, "", "name");
        long open = change(g2, "", "name");
        long ordered = change(g3, "", "taxprice");
        long requested = change(g4, "", "name");
        long unlisted = change(g5, "", "name");
        long inSpuNumber = change(g6, "", "name");
        long inSpu = change(g7, "", "name");
        long protocolGoods = change(g8, "", "name");
        long inApproval = change(goods("G9"), "A", "name");
        // G6, G8 and G9 pass even though their mallstatus is C or unset, while G5 with mallstatus
        // C alone fails the listing-state check.
        OperationResult result = op("submit", "pmm_prodchange_manage", new Object[] {first, second, open, ordered,
                requested, unlisted, inSpuNumber, inSpu, protocolGoods, inApproval}, "isStrict", "false");
        String twice = "不允许对商品G1的多个变更单同时进行提交操作。";
        assertEquals(twice, msg(result, first));
        assertEquals(twice, msg(result, second));
        assertEquals("该商品G2存在未完结的变更单，无法发起新的信息变更。", msg(result, open));
        assertEquals("商品已关联订单，部分信息不能修改，无法提交。", msg(result, ordered));
        assertEquals("存在未完结的上下架申请，不允许提交。", msg(result, requested));
        assertEquals("商品上架状态不是已上架/待上架，不允许提交。", msg(result, unlisted));
        assertEquals("商品已被SPU“SPU1”选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。", msg(result, inSpu));
        assertEquals(Arrays.asList(inSpuNumber, protocolGoods, inApproval), result.getSuccessPkIds());
        assertEquals("B", find("pmm_prodchange_manage", inSpuNumber).getString("billstatus"));
    }

    @Test
    public void priceRequestSubmitChecksStatusPendingRequestsAndSharedGoods() {
        long pen = goods("G1");
        long ink = goods("G2");
        long pad = goods("G3");
        // Q0, at billstatus B and cfmstatus A, holds G2 pending approval, which blocks Q3 from
        // asking again for G2.
        row("ent_pricerequest", "billno", "Q0", "billstatus", "B", "cfmstatus", "A", "entryentity", rows(values("goods", ink)));
        long first = row("ent_pricerequest", "billno", "Q1", "billstatus", "A", "entryentity",
                rows(values("goods", pen), values("goods", pad)));
        // Q1 and Q2 share G3. Only the later Q2 is refused, and its message names Q1, so Q1 still
        // passes.
        long sameGoods = row("ent_pricerequest", "billno", "Q2", "billstatus", "D", "entryentity", rows(values("goods", pad)));
        long pending = row("ent_pricerequest", "billno", "Q3", "billstatus", "A", "entryentity", rows(values("goods", ink)));
        // A bill with cfmstatus D may not be submitted again even though its billstatus is A.
        long refused = row("ent_pricerequest", "billno", "Q4", "billstatus", "A", "cfmstatus", "D");
        long submitted = row("ent_pricerequest", "billno", "Q5", "billstatus", "C");
        OperationResult result = op("submit", "ent_pricerequest",
                new Object[] {first, sameGoods, pending, refused, submitted}, "isStrict", "false");
        assertEquals("单据“Q2”和单据“Q1”有相同的商品“G3”，不能同时提交。", msg(result, sameGoods));
        assertEquals("商品G2有待审批的调价申请，不能再次提起调价申请。", msg(result, pending));
        assertEquals("不同意的调价申请不允许再次提交。", msg(result, refused));
        assertEquals("此单据已提交，不允许再次提交。", msg(result, submitted));
        assertEquals(Collections.singletonList(first), result.getSuccessPkIds());
        assertEquals("B", find("ent_pricerequest", first).getString("billstatus"));
    }

    @Test
    public void surchargeStillOnGoodsIsNotDeleted() {
        long used = row("pmm_surcharge", "number", "SC1");
        long free = row("pmm_surcharge", "number", "SC2");
        // The surcharge ids on goods are text; here the used id is one comma-separated item.
        goods("G1", "surchargeid", "7," + used);
        // The free id with a 0 appended makes another number, so the expectation shows a match
        // needs the whole item, not a substring.
        goods("G2", "surchargeid", free + "0");
        OperationResult result = op("delete", "pmm_surcharge", new Object[] {used, free}, "isStrict", "false");
        assertEquals("方案SC1在商品上存在引用，不能删除。", msg(result, used));
        // The referenced scheme stays, while the unreferenced one is deleted in the same call.
        assertTrue(find("pmm_surcharge", used) != null && find("pmm_surcharge", free) == null);
    }

    @Test
    public void commentTemplateEnableRefusesClassesClaimedTwice() {
        // T0 is already enabled and holds class 22, so any other template claiming 22 is refused.
        row("pmm_commenttemplate", "number", "T0", "enable", "1", "commtplclassentry", rows(values("class", 22L)));
        long first = row("pmm_commenttemplate", "number", "T1", "enable", "0",
                "commtplclassentry", rows(values("class", 20L), values("class", 21L)));
        // T1 and T2 both claim class 20 in one batch, and each message names the other template.
        long second = row("pmm_commenttemplate", "number", "T2", "enable", "0", "commtplclassentry", rows(values("class", 20L)));
        long taken = row("pmm_commenttemplate", "number", "T3", "enable", "0", "commtplclassentry", rows(values("class", 22L)));
        long free = row("pmm_commenttemplate", "number", "T4", "enable", "0", "commtplclassentry", rows(values("class", 23L)));
        // T5 uses alluse and also lists class 22, yet it is expected to pass.
        long allUse = row("pmm_commenttemplate", "number", "T5", "alluse", true, "commtplclassentry", rows(values("class", 22L)));
        // Class numbers are stored after the templates; they only need to exist before the
        // operation runs so messages can show GC numbers.
        for (long id = 20; id <= 23; id++) {
            row("mdr_goodsclass", "id", id, "number", "GC" + id);
        }
        OperationResult result = op("enable", "pmm_commenttemplate",
                new Object[] {first, second, taken, free, allUse}, "isStrict", "false");
        assertEquals("商品分类“GC20”已被模板“T2”占用，无法启用，请排除重复分类再重试。", msg(result, first));
        assertEquals("商品分类“GC20”已被模板“T1”占用，无法启用，请排除重复分类再重试。", msg(result, second));
        // A clash with an already enabled template uses the shorter message, without the retry
        // advice.
        assertEquals("商品分类“GC22”已被模板“T0”占用。", msg(result, taken));
        assertEquals(Arrays.asList(free, allUse), result.getSuccessPkIds());
        assertEquals("1", find("pmm_commenttemplate", free).getString("enable"));
    }

    /** Stored base data and the listing request R1 an imported bill R1 matches. */
    private void listingRequest() {
        row("bos_org", "id", 1L, "number", "O1");
        row("mdr_goodsclass", "id", 20L, "number", "GC20");
        row("bd_measureunits", "id", 30L, "number", "pcs", "name", "Box");
        // Protocol P100 names supplier 10 as partyb, and the imported bill points at it by billno.
        row("pmm_protocol", "id", 100L, "billno", "P100", "partyb", 10L);
        // The stored request R1 supplies org 1 and bizpartner 50, and the imported bill with
        // billno R1 is matched to it.
        row("ent_prodrequest", "billno", "R1", "supplier", 10L, "protocolid", 100L, "org", 1L, "bizpartner", 50L, "billstatus", "A");
        // G1 has status C, so an import may use it as existing goods.
        goods("G1", "status", "C");
    }

    private static ApiResult importBill(String entity, ImportLogger logger, Map<?, ?>... entries) {
        // Supplier and protocol are given by number and billno, not by id, so they must resolve
        // against the rows from `listingRequest`.
        Map<String, Object> bill = values("billno", "R1", "billstatus", "A", "supplier", values("number", "S01"),
                "protocolid", values("billno", "P100"), "entryentity", rows(entries));
        // One bill per call with an empty options map; the logger gathers messages keyed by row
        // number.
        return ScenarioRunner.importRows(entity, Collections.singletonList(bill), values(), logger);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void listingImportCreatesMissingGoodsThenSavesTheBill() {
        listingRequest();
        // Row 1 reuses G1. Row 2 names new goods GN1 with a name, a unit by name and a class by
        // number. Row 3 names GN2 with only its number.
        ApiResult result = importBill("pmm_prodaudit", new ImportLogger(), values("goods", values("number", "G1"), "taxprice", 5),
                values("goods", values("number", "GN1", "name", "Stapler"), "taxprice", 9,
                        "unit", values("name", "Box"), "class", values("number", "GC20")),
                values("goods", values("number", "GN2"), "price", 3));
        assertTrue(result.getSuccess());
        DynamicObject created = goodsByNumber("GN1");
        // The new goods takes status A, class 20, unit 30 and taxprice 9 from its row, and
        // supplier 10 from the bill's S01.
        assertEquals("Stapler|A|20|30|10|9", created.getString("name") + "|" + created.getString("status") + "|"
                + created.getLong("category") + "|" + created.getLong("unit") + "|" + created.getLong("supplier")
                + "|" + created.getBigDecimal("price").intValue());
        // Without a name in the row, the new goods is named after its number.
        assertEquals("GN2", goodsByNumber("GN2").getString("name"));
        // The import result data is a list of maps, and the saved bill's id is read from the
        // first.
        long billId = (Long) ((List<Map<String, Object>>) result.getData()).get(0).get("id");
        // Entry index 1, the second row, must point at the goods created for it.
        assertEquals(created.getLong("id"), find("pmm_prodaudit", billId).getDynamicObjectCollection("entryentity").get(1)
                .getLong("goods_id"));
    }

    @Test
    public void listingImportDeletesTheCreatedGoodsWhenTheBillFails() {
        listingRequest();
        ImportLogger logger = new ImportLogger();
        ApiResult result = importBill("pmm_prodaudit", logger,
                values("goods", values("number", "GN3"), "taxprice", 4, "class", values("number", "NOPE")));
        assertFalse(result.getSuccess());
        assertEquals(Collections.singletonList("1: “class”的值“NOPE”不存在。"), logger.getMessages());
        // The goods made for the failed bill must be gone afterwards.
        assertNull(goodsByNumber("GN3"));
    }

    @Test
    public void listingImportDropsABillWhoseGoodsAreDrafts() {
        listingRequest();
        // G2 already exists as a draft with status A, so the whole bill is dropped, including its
        // new GN4 row.
        goods("G2", "status", "A");
        ImportLogger logger = new ImportLogger();
        importBill("pmm_prodaudit", logger, values("goods", values("number", "G2")), values("goods", values("number", "GN4")));
        assertEquals(Collections.singletonList("1: 导入失败，商品“G2”已存在暂存状态的商品。"), logger.getMessages());
        assertEquals(Collections.singleton(1), logger.getFailedRows());
        assertEquals(1, Store.dump("pmm_prodaudit").size());
        assertNull(goodsByNumber("GN4"));
    }

    @Test
    public void listingImportRollsBackOnlyTheGoodsOfTheBillThatFails() {
        listingRequest();
        // A second stored request R2 lets the second imported bill match and save.
        row("ent_prodrequest", "billno", "R2", "supplier", 10L, "protocolid", 100L, "org", 1L, "bizpartner", 50L, "billstatus", "A");
        Map<String, Object> failing = values("billno", "R1", "supplier", values("number", "S01"), "protocolid",
                values("billno", "P100"), "entryentity", rows(values("goods", values("number", "GN5"), "class", values("number", "NOPE"))));
        Map<String, Object> saved = values("billno", "R2", "supplier", values("number", "S01"), "protocolid",
                values("billno", "P100"), "entryentity", rows(values("goods", values("number", "GN6"))));
        // Both bills go through one import; only the first fails, on class "NOPE".
        ScenarioRunner.importRows("pmm_prodaudit", Arrays.asList(failing, saved), values(), new ImportLogger());
        assertNull(goodsByNumber("GN5"));
        // GN6 belongs to the bill that saved, so it stays.
        assertEquals("GN6", goodsByNumber("GN6").getString("name"));
    }

    @Test
    public void listingImportKeepsTheGoodsOfAnEarlierImportWhenAReimportFails() {
        listingRequest();
        importBill("pmm_prodaudit", new ImportLogger(), values("goods", values("number", "GN7")));
        // Re-importing R1 fails on its class; rollback must not touch GN7, which the earlier run
        // created.
        importBill("pmm_prodaudit", new ImportLogger(), values("goods", values("number", "G1"), "class", values("number", "NOPE")));
        assertEquals("GN7", goodsByNumber("GN7").getString("name"));
    }

    @Test
    public void listingImportReportsWhyTheNewGoodsWereNotSaved() {
        listingRequest();
        // G3 of supplier 10 already holds barcode B1, so new goods GN8 with B1 cannot be saved.
        goods("G3", "supplier", 10L, "barcode", "B1", "origin", "2");
        ImportLogger logger = new ImportLogger();
        importBill("pmm_prodaudit", logger, values("goods", values("number", "GN8"), "barcode", "B1"));
        // The message says why the goods were not saved, and row 1 is also marked failed.
        assertEquals("1: 已存在相同条形码的商品“G3”，不允许重复。", logger.getMessages().get(0));
        assertEquals(Collections.singleton(1), logger.getFailedRows());
    }

    @Test
    public void stockImportRefusesUnknownForeignAndStockedGoods() {
        row("bd_supplier", "id", 11L, "number", "S02");
        row("bd_supplier", "id", 12L, "number", "S03");
        // G1 carries class 20, unit 30 and bizpartner 50, which the stock row is expected to copy.
        long pen = goods("G1", "supplier", 10L, "category", 20L, "unit", 30L, "bizpartner", 50L);
        long ink = goods("G2", "supplier", 10L);
        goods("G3", "supplier", 11L);
        // G2 already has stock, so importing it again is refused.
        row("pmm_inventory", "goods", ink, "qty", 5);
        ImportLogger logger = new ImportLogger();
        // Rows are numbered from 1 in messages. Row 1 passes even with unit "x". Row 2 names
        // unknown G9. Row 3 pairs G1 with S03. Row 4 repeats stocked G2. Row 5 pairs G3 of
        // supplier 11 with S01.
        List<Map<String, Object>> rows = Arrays.asList(
                values("goods", values("number", "G1"), "supplier", values("number", "S01"), "qty", 10, "unit", values("number", "x")),
                values("goods", values("number", "G9"), "supplier", values("number", "S01")),
                values("goods", values("number", "G1"), "supplier", values("number", "S03")),
                values("goods", values("number", "G2"), "supplier", values("number", "S01")),
                values("goods", values("number", "G3"), "supplier", values("number", "S01")));
        ScenarioRunner.importRows("pmm_inventory", rows, values(), logger);
        assertEquals(Arrays.asList("2: 商品不存在", "3: 您的公司未注册商品。", "4: 本商品已经在库存列表存在，请使用库存调整修改库存量。",
                "5: 系统中没有该商品或者您的公司未注册该商品，不允许导入库存。"), logger.getMessages());
        DynamicObject stock = QueryServiceHelper.queryOne("pmm_inventory", "goodsclass,unit,bizpartner,supplier,qty",
                new QFilter[] {new QFilter("goods", "=", pen)});
        // The stored unit is 30 from the goods, not the row's "x", and qty 10 comes from the row.
        assertEquals("20|30|50|10|10", stock.getLong("goodsclass") + "|" + stock.getLong("unit") + "|"
                + stock.getLong("bizpartner") + "|" + stock.getLong("supplier") + "|" + stock.getInt("qty"));
    }
}
