/*
 * Imports goods and category material mappings through ScenarioRunner.importRows. That entry point
 * takes rows as field maps, an option map holding the import type, and an ImportLogger that
 * collects messages prefixed by the 1-based row number. Tests seed materials, classes, goods and
 * mapping rows, import a batch, then compare the sorted logger messages and the stored rows shown
 * as reference numbers. Refused rows are dropped while the rest of the batch is saved.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static kd.scm.pmm.opplugin.JobTestSupport.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.Store;

/** The imports of goods and category material mappings, through the host's import entry point. */
public class MaterialMappingImportTest {

    /**
     * Created fresh before each test, so messages from one import never show up in another test's
     * checks.
     */
    private ImportLogger logger;

    @Before
    public void setUp() {
        Store.reset();
        logger = new ImportLogger();
    }

    /**
     * Import rows name referenced records by a map holding only their number.
     */
    private static Map<String, Object> number(String number) {
        return values("number", number);
    }

    private void importRows(String entity, String importType, Object[]... rows) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object[] row : rows) {
            // Turns each flat field and value pair list into one row map.
            data.add(values(row));
        }
        // The import type is "new", "override" or null, depending on the test.
        ScenarioRunner.importRows(entity, data, values("importtype", importType), logger);
    }

    private List<String> sortedMessages() {
        List<String> messages = new ArrayList<>(logger.getMessages());
        // Plain string sorting puts "10:" and "11:" before "3:", which the expected lists follow.
        Collections.sort(messages);
        return messages;
    }

    /** Stored rows as "field.number field.number ..." of the given reference fields. */
    private static List<String> stored(String entity, String... refs) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject stored : Store.loadAll(entity)) {
            StringBuilder text = new StringBuilder();
            for (String ref : refs) {
                // Reads the number through the dotted reference path; an empty reference appears
                // as "null".
                text.append(text.length() == 0 ? "" : " ").append(stored.getString(ref + ".number"));
            }
            rows.add(text.toString());
        }
        // Rows come back in insertion order, seeded rows first, then imported rows.
        return rows;
    }

    private void goodsMappingData() {
        // Materials 40 and 41 sit in material groups 80 and 81; only class 20 is mapped, to group
        // 80, so goods of class 20 accept M01 only. Class 21 has no mapping, and goods 62 already
        // has goods mapping 30 to M01.
        row("bd_material", "id", 40L, "number", "M01");
        row("bd_material", "id", 41L, "number", "M02");
        row("bd_materialgroupdetail", "material", 40L, "group", 80L, "standard", 1L);
        row("bd_materialgroupdetail", "material", 41L, "group", 81L, "standard", 1L);
        row("mdr_goodsclass", "id", 20L, "number", "GC20");
        row("mdr_goodsclass", "id", 21L, "number", "GC21");
        row("pmm_categorymatmapping", "goodscategory", 20L, "materialgroup", 80L);
        row("bd_purchasetype", "id", 90L, "number", "PT1");
        row("pmm_prodmanage", "id", 60L, "number", "G60", "source", "1", "category", 20L);
        row("pmm_prodmanage", "id", 61L, "number", "G61", "source", "1", "category", 21L);
        row("pmm_prodmanage", "id", 62L, "number", "G62", "source", "1", "category", 20L);
        row("pmm_prodmanage", "id", 63L, "number", "G63", "source", "1", "category", 20L);
        row("pbd_mallgoods", "id", 50L, "number", "EG50", "source", "2", "group", 20L);
        row("pmm_prodmatmapping", "id", 30L, "goods", 62L, "material", 40L, "platform", "1");
    }

    @Test
    public void goodsMappingImportDropsConflictingRowsAndSavesTheRest() {
        goodsMappingData();
        row("mdr_goodsclass", "id", 22L, "number", "GC22");
        // A seeded class-22 mapping with empty platform makes row 11 a duplicate.
        row("pmm_prodmatmapping", "category", 22L, "material", 41L, "platform", "");
        row("pmm_prodmanage", "id", 64L, "number", "G64", "source", "1", "category", 20L);
        // Row outcomes: 1, 2, 9 and 12 are saved. Row 3 names goods and category together; rows 4
        // and 5 repeat GC21; row 6 re-maps G62 under "new". Rows 7, 8 and 10 pick M02 outside
        // group 80, and row 11 hits the seeded class-22 mapping.
        importRows("pmm_prodmatmapping", "new",
                new Object[] {"goods", number("G60"), "material", number("M01"), "platform", "1"},
                new Object[] {"goods", number("G61"), "material", number("M02")},
                new Object[] {"goods", number("G60"), "category", number("GC20"), "material", number("M01")},
                new Object[] {"category", number("GC21"), "material", number("M01")},
                new Object[] {"category", number("GC21"), "material", number("M02")},
                new Object[] {"goods", number("G62"), "material", number("M01"), "platform", "1"},
                new Object[] {"ecgoods", number("EG50"), "material", number("M02"), "platform", "2"},
                new Object[] {"category", number("GC20"), "material", number("M02"), "platform", "1"},
                new Object[] {"purchasetype", number("PT1"), "material", number("M02"), "platform", "1"},
                new Object[] {"goods", number("G63"), "material", number("M02")},
                new Object[] {"category", number("GC22"), "material", number("M01")},
                new Object[] {"goods", number("G64"), "material", number("M01"), "platform", ""});
        assertEquals(Arrays.asList(
                "10: 商品.商品编码“G63”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                "11: 导入失败，商品分类.分类编码“GC22”已存在对应表。",
                "3: 引入失败：只能填写“商品”，“商品分类”，“采购类型”中的一个，请重新填写。",
                "4: 导入失败，商品分类.分类编码“GC21_1”存在多条数据重复关联，请调整一个商品分类只能关联一个物料。",
                "5: 导入失败，商品分类.分类编码“GC21_1”存在多条数据重复关联，请调整一个商品分类只能关联一个物料。",
                "6: 导入失败，商品.商品编码“G62”已存在对应表。",
                "7: 商品.商品编码“EG50”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                "8: 商品分类.分类编码“GC20”已映射物料分类，ERP物料不属于对应分类，请修改。"), sortedMessages());
        // The two seeded mappings come first; the class-22 one shows no goods or purchase type,
        // hence "null null M02".
        assertEquals(Arrays.asList("G62 null M01", "null null M02", "G60 null M01", "G61 null M02", "null PT1 M02",
                "G64 null M01"), stored("pmm_prodmatmapping", "goods", "purchasetype", "material"));
        // The import fills an empty platform with "1".
        for (DynamicObject stored : Store.loadAll("pmm_prodmatmapping")) {
            if ("G64".equals(stored.getString("goods.number"))) {
                assertEquals("1", stored.getString("platform"));
            }
        }
    }

    @Test
    public void goodsMappingImportChecksNumbersHoldingAnUnderscore() {
        goodsMappingData();
        // Class, goods and platform goods numbers containing "_" still go through the class check
        // and show up whole in the messages.
        row("mdr_goodsclass", "id", 25L, "number", "GC_25");
        row("pmm_categorymatmapping", "goodscategory", 25L, "materialgroup", 80L);
        row("pmm_prodmanage", "id", 65L, "number", "G_65", "source", "1", "category", 25L);
        row("pbd_mallgoods", "id", 51L, "number", "EG_51", "source", "2", "group", 25L);
        importRows("pmm_prodmatmapping", "new",
                new Object[] {"goods", number("G_65"), "material", number("M02"), "platform", "1"},
                new Object[] {"ecgoods", number("EG_51"), "material", number("M02"), "platform", "2"},
                new Object[] {"category", number("GC_25"), "material", number("M02"), "platform", "1"});
        assertEquals(Arrays.asList(
                "1: 商品.商品编码“G_65”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                "2: 商品.商品编码“EG_51”所属商品分类已映射物料分类，ERP物料不属于对应分类，请修改。",
                "3: 商品分类.分类编码“GC_25”已映射物料分类，ERP物料不属于对应分类，请修改。"), sortedMessages());
    }

    @Test
    public void goodsMappingImportTakesGoodsWithoutCategory() {
        goodsMappingData();
        // Goods without a category have no class mapping to conflict with, so M02 is accepted with
        // no message.
        row("pmm_prodmanage", "id", 67L, "number", "G67", "source", "1");
        importRows("pmm_prodmatmapping", "new", new Object[] {"goods", number("G67"), "material", number("M02"), "platform", "1"});
        assertTrue(logger.getMessages().isEmpty());
        assertEquals(Arrays.asList("G62 M01", "G67 M02"), stored("pmm_prodmatmapping", "goods", "material"));
    }

    @Test
    public void goodsAlreadyMappedAreImportedUnlessImportingNew() {
        goodsMappingData();
        // Under "override" the already mapped G62 is accepted and stored a second time.
        importRows("pmm_prodmatmapping", "override",
                new Object[] {"goods", number("G62"), "material", number("M01"), "platform", "1"});
        assertTrue(logger.getMessages().isEmpty());
        assertEquals(Arrays.asList("G62 M01", "G62 M01"), stored("pmm_prodmatmapping", "goods", "material"));
    }

    @Test
    public void categoryMappingImportDropsInvalidRowsAndSavesTheRest() {
        Store.putSetting("tenantId", "t1");
        // The enabled platform "2" record of tenant t1 names standard 11 (STD2) as the one the
        // import accepts; STD9 is refused.
        row("pmm_ecadmit", "enable", true, "openstatus", "2", "tenantid", "t1", "standard", 11L, "platform", "2");
        row("mdr_goodsclassstandard", "id", 11L, "number", "STD2");
        row("mdr_goodsclassstandard", "id", 12L, "number", "STD9");
        // Class id, level and enable flag: 20 is level 3 and enabled, 21 is level 2, 22 is
        // disabled, and 23 and 24 are like 20.
        Object[][] classes = {{20L, 3, "1"}, {21L, 2, "1"}, {22L, 3, "0"}, {23L, 3, "1"}, {24L, 3, "1"}};
        for (Object[] goodsClass : classes) {
            row("mdr_goodsclass", "id", goodsClass[0], "number", "GC" + goodsClass[0], "standard", 11L,
                    "level", goodsClass[1], "enable", goodsClass[2]);
        }
        // Only MG1 is an enabled group; MG3 is disabled.
        row("bd_materialgroup", "number", "MG1", "standard", 1L, "enable", "1");
        row("bd_materialgroup", "number", "MG3", "standard", 1L, "enable", "0");
        Map<String, Object> std2 = number("STD2");
        // Row 1 is the only one saved: it names an enabled level-3 class, the accepted standard
        // and an enabled group. Row 8 repeats GC20 but is reported only for its standard. The last
        // row lacks both class and group and gets both messages in one line.
        importRows("pmm_categorymatmapping", null,
                new Object[] {"goodscategory", number("GC20"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC21"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC22"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC23"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC23"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC24"), "standard", std2, "materialgroup", number("MG3")},
                new Object[] {"goodscategory", number("GC99"), "standard", std2, "materialgroup", number("MG1")},
                new Object[] {"goodscategory", number("GC20"), "standard", number("STD9"), "materialgroup", number("MG1")},
                new Object[] {"standard", std2});
        assertEquals(Arrays.asList(
                "2: 导入失败，商品分类.分类编码“GC21”为非三级分类，请改为三级分类再导入。",
                "3: 导入失败，商品分类.分类编码“GC22”已禁用，不能导入。",
                "4: 存在重复商品分类.分类编码“GC23”关联物料分类，请调整一个商品分类仅能关联一个物料分类。",
                "5: 存在重复商品分类.分类编码“GC23”关联物料分类，请调整一个商品分类仅能关联一个物料分类。",
                "6: 导入失败，物料分类.编码“MG3”在标准分类下已禁用或不存在，请调整。",
                "7: 导入失败，商品分类.分类编码“GC99”在商品分类标准.分类标准编码“STD2”下不存在。",
                "8: 导入失败，商品分类标准.分类标准编码“STD9”已禁用或不存在，不能导入。",
                "9: 请填写“商品分类”。请填写“物料分类”。"), sortedMessages());
        assertEquals(Arrays.asList("GC20 STD2 MG1"), stored("pmm_categorymatmapping", "goodscategory", "standard", "materialgroup"));
    }
}
