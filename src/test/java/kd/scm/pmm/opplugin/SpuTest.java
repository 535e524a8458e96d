/*
 * Tests the save, submit and void operations of pmm_spu and ent_spu, and how they create, update
 * or detach goods in pmm_prodmanage. setUp stores tax rate 60 at 13 and a source goods 500 in
 * status "C" with supplier 10 and unit 70. The spu helper builds SPU01 with one SKU row per given
 * goods. A save or submit whose options name pmm_prodmanage as source and an existing goodsId
 * moves the SPU to "B". It also binds or creates one goods per SKU row. Void sets the SPU to "E"
 * and disabled and clears spunumber on its goods.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.find;
import static kd.scm.pmm.opplugin.JobTestSupport.messages;
import static kd.scm.pmm.opplugin.JobTestSupport.op;
import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static kd.scm.pmm.opplugin.JobTestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** SPU save, submit (goods created or updated per SKU row) and void, on pmm_spu and ent_spu. */
public class SpuTest {

    @Before
    public void setUp() {
        Store.reset();
        row("bd_taxrate", "id", 60L, "taxrate", 13);
        // The goods' own attribute row (1/2) does not survive; a goods rebuilt from an SPU row
        // holds only the base attribute and the sale attributes.
        row("pmm_prodmanage", "id", 500L, "number", "G500", "name", "Pen", "status", "C", "supplier", 10L, "unit", 70L,
                "prodattributeentry", Arrays.asList(values("prodattribute", 1L, "prodattributevalue", 2L)));
    }

    /** A SPU "SPU01" whose SKU rows bind the given goods (null: none), sale attribute 802 with value 820 + row number;
     *  only the first row has a picture. */
    private static long spu(Long... goods) {
        // Row i gets name "Pen i+1" and price 2+i. Only the second row has a SKU number, "SKU-2";
        // the others are blank, so their number comes from the bound goods.
        Object[] rows = new Object[goods.length];
        for (int i = 0; i < goods.length; i++) {
            Map<String, Object> sku = values("seq", i + 1, "goods", goods[i], "skuname", "Pen " + (i + 1),
                    "skunumber", i == 1 ? "SKU-2" : "", "taxrateid", 60L, "price", 2 + i, "spuatrdetailentry",
                    Arrays.asList(values("saleprodattributeid", 802L, "saleprodattributevalueid", 821L + i)));
            if (i == 0) {
                sku.put("picture1", "first.png");
            }
            rows[i] = sku;
        }
        // The SPU starts in status "A" and enabled, with base attribute 801 set to 811.
        return row("pmm_spu", "number", "SPU01", "status", "A", "enable", "1",
                "baseattributeentry", Arrays.asList(values("prodattribute", 801L, "prodattributevalue", 811L)),
                "spuskumapentry", Arrays.asList(rows));
    }

    private static DynamicObjectCollection skus(long spuId) {
        return find("pmm_spu", spuId).getDynamicObjectCollection("spuskumapentry");
    }

    private static long count(String entity) {
        // Counts every stored record of the entity.
        return Store.loadAll(entity).size();
    }

    @Test
    public void saveFromGoodsSubmitsAndBuildsOneGoodsPerSku() {
        long spu = spu(null, null);
        // The option source "pmm_prodmanage" with goodsId "500" makes a save behave like a submit;
        // without source the SPU stays "A".
        OperationResult result = op("save", "pmm_spu", new Object[] {spu}, "source", "pmm_prodmanage", "goodsId", "500",
                "operate", "save");
        assertTrue(messages(result), result.isSuccess());
        assertEquals("B", find("pmm_spu", spu).getString("status"));
        DynamicObjectCollection skus = skus(spu);
        // seq 1 takes the source goods, updated from the row
        assertEquals(500L, skus.get(0).getLong("goods"));
        assertEquals("G500", skus.get(0).getString("skunumber"));
        assertEquals("B", skus.get(0).getString("confirmstatus"));
        assertEquals("1", skus.get(0).getString("entryresult"));
        DynamicObject source = find("pmm_prodmanage", 500L);
        assertEquals("Pen 1", source.getString("name"));
        assertEquals("SPU01", source.getString("spunumber"));
        assertEquals("C", source.getString("status"));
        // seq 2 gets a new goods cloned from 500, numbered by its SKU number, attributes rebuilt
        DynamicObject copy = find("pmm_prodmanage", skus.get(1).getLong("goods"));
        assertEquals("SKU-2", copy.getString("number"));
        assertEquals("SKU-2", skus.get(1).getString("skunumber"));
        assertEquals("Pen 2", copy.getString("name"));
        assertEquals("SPU01", copy.getString("spunumber"));
        assertEquals("A", copy.getString("status"));
        assertEquals("2", copy.getString("origin"));
        assertEquals(70L, copy.getLong("unit"));
        // The first row's picture is written to goods 500, but the clone does not take it.
        assertEquals("first.png", source.getString("picture1"));
        assertNull(copy.get("picture1"));
        // compareTo rather than equals, since BigDecimal.equals also compares scale; 13 comes from
        // tax rate 60.
        assertEquals(0, new BigDecimal(13).compareTo(copy.getBigDecimal("taxrate")));
        DynamicObjectCollection attrs = copy.getDynamicObjectCollection("prodattributeentry");
        assertEquals(2, attrs.size());
        assertEquals(801L, attrs.get(0).getLong("prodattribute"));
        assertEquals(802L, attrs.get(1).getLong("prodattribute"));
        // The sale value is 821 + 1 = 822 for the second row, stored after base attribute 801 as
        // seq 2.
        assertEquals(822L, attrs.get(1).getLong("prodattributevalue"));
        assertEquals(2, attrs.get(1).getInt("seq"));
    }

    @Test
    public void saveWithoutGoodsSourceIsNotSubmitted() {
        long spu = spu((Long) null);
        assertTrue(op("save", "pmm_spu", new Object[] {spu}, "goodsId", "500").isSuccess());
        assertEquals("A", find("pmm_spu", spu).getString("status"));
        // An unbound goods field reads as 0.
        assertEquals(0L, skus(spu).get(0).getLong("goods"));
    }

    @Test
    public void submitUpdatesBoundGoodsKeepsSoldOnesAndSubmitsTheValidGoods() {
        // 501 and 503 share barcode "777" and supplier 10, so saving 501 clashes with 503.
        row("pmm_prodmanage", "id", 501L, "number", "G501", "status", "A", "supplier", 10L, "unit", 71L, "barcode", "777");
        row("pmm_prodmanage", "id", 502L, "number", "G502", "status", "C", "unit", 72L);
        row("pmm_prodmanage", "id", 503L, "number", "G503", "status", "C", "supplier", 10L, "barcode", "777");
        // The pmm_prodpool row with mallstatus "B" makes 502 a sold goods; with updatefield "all"
        // it still takes the name and spunumber but keeps unit 72.
        row("pmm_prodpool", "goods", 502L, "mallstatus", "B");
        long spu = spu(501L, null, 502L);
        OperationResult result = op("submit", "pmm_spu", new Object[] {spu}, "source", "pmm_prodmanage", "goodsId", "500",
                "operate", "submit", "updatefield", "all");
        assertTrue(messages(result), result.isSuccess());
        // sold goods 502 keeps its unit; the status "C" goods is saved directly
        DynamicObject sold = find("pmm_prodmanage", 502L);
        assertEquals("Pen 3", sold.getString("name"));
        assertEquals(72L, sold.getLong("unit"));
        assertEquals("SPU01", sold.getString("spunumber"));
        // 501 clashes on its barcode with 503; not strict, so the new goods is still submitted
        assertEquals("A", find("pmm_prodmanage", 501L).getString("status"));
        // 501 was not saved, so it gets no spunumber, yet row 1 still binds it as G501.
        assertNull(find("pmm_prodmanage", 501L).get("spunumber"));
        DynamicObjectCollection skus = skus(spu);
        assertEquals(501L, skus.get(0).getLong("goods"));
        assertEquals("G501", skus.get(0).getString("skunumber"));
        assertEquals("B", find("pmm_prodmanage", skus.get(1).getLong("goods")).getString("status"));
        assertEquals("1", skus.get(2).getString("entryresult"));
    }

    @Test
    public void failedGoodsSaveFailsTheSubmit() {
        row("pmm_prodmanage", "id", 501L, "number", "G501", "status", "A", "supplier", 10L, "barcode", "777");
        row("pmm_prodmanage", "id", 503L, "number", "G503", "status", "C", "supplier", 10L, "barcode", "777");
        long spu = spu(501L);
        // Without isStrict "false", the barcode clash with 503 fails the whole submit. The SPU
        // stays "A" and its rows get no confirmstatus.
        OperationResult result = op("submit", "pmm_spu", new Object[] {spu}, "source", "pmm_prodmanage", "goodsId", "500");
        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("G503"));
        assertEquals("A", find("pmm_spu", spu).getString("status"));
        assertNull(skus(spu).get(0).get("confirmstatus"));
    }

    @Test
    public void submitWithoutGoodsIdOrSourceGoodsChangesNoGoods() {
        long spu = spu(null, null);
        // goodsId null and goodsId "999", which no goods has, both submit the SPU but leave goods
        // alone: only goods 500 exists afterwards, unchanged.
        for (String goodsId : new String[] {null, "999"}) {
            assertTrue(op("submit", "pmm_spu", new Object[] {spu}, "source", "pmm_prodmanage", "goodsId", goodsId).isSuccess());
        }
        assertEquals("B", find("pmm_spu", spu).getString("status"));
        assertEquals(1L, count("pmm_prodmanage"));
        assertEquals("Pen", find("pmm_prodmanage", 500L).getString("name"));
        assertEquals(0L, skus(spu).get(0).getLong("goods"));
        assertNull(skus(spu).get(1).get("confirmstatus"));
    }

    @Test
    public void voidDisablesSpusAndDetachesTheirGoods() {
        row("pmm_prodmanage", "id", 501L, "spunumber", "SPU01", "mulmodel", true);
        row("pmm_prodmanage", "id", 502L, "spunumber", "SPU01", "mulmodel", true);
        // Both SPUs share number SPU01 and are voided in one call; each of their goods loses
        // spunumber and mulmodel.
        long first = spu(501L, null);
        long second = spu(502L);
        assertTrue(op("void", "pmm_spu", new Object[] {first, second}).isSuccess());
        for (long spu : new long[] {first, second}) {
            assertEquals("E", find("pmm_spu", spu).getString("status"));
            assertEquals("0", find("pmm_spu", spu).getString("enable"));
        }
        for (long goods : new long[] {501L, 502L}) {
            assertNull(find("pmm_prodmanage", goods).get("spunumber"));
            assertFalse(find("pmm_prodmanage", goods).getBoolean("mulmodel"));
        }
    }

    @Test
    public void entVoidClearsOnlyTheSpuNumber() {
        row("pmm_prodmanage", "id", 501L, "spunumber", "SPU01", "mulmodel", true);
        long spu = spu(501L, null);
        // The SPU stored as pmm_spu is voided as ent_spu and goods 501 is read as ent_prodmanage.
        // Only spunumber is cleared, while mulmodel stays TRUE.
        assertTrue(op("void", "ent_spu", new Object[] {spu}).isSuccess());
        assertEquals("0", find("ent_spu", spu).getString("enable"));
        assertEquals("E", find("ent_spu", spu).getString("status"));
        Map<String, Object> goods = find("ent_prodmanage", 501L).getValues();
        assertNull(goods.get("spunumber"));
        assertEquals(Boolean.TRUE, goods.get("mulmodel"));
    }
}
