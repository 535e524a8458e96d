/*
 * Runs mall-setting operations through the test host and checks what they write back. Each test
 * starts from an empty Store, seeds rows with row and values, and runs one operation with op on
 * primary keys or data objects. It then reads the stored rows back with find and compares them and
 * the OperationResult messages with what is expected. Host settings put through Store.putSetting
 * pick branches: the tenant id, the current user, the mall version flag and the area tree used for
 * address numbers. The operations covered are address save, business config audit and enable,
 * comment module save, e-commerce authorization save, goods audit and add to cart.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.scm.common.util.AESUtil;

/** Mall settings: address, business/comment config, e-commerce authorization, e-commerce goods audit, add to cart. */
public class MallSettingsTest {

    /**
     * Incomplete-region message, kept in one place because the validator test expects it twice in
     * one joined message text.
     */
    private static final String REGION = "'省市区'请填写完整。";

    @Before
    public void setUp() {
        // Clears every stored row and setting, so rows and settings from one test never reach the
        // next; the add-to-cart test relies on loadAll returning only its own cart rows.
        Store.reset();
    }

    // ---- pmm_address.save

    private static long division(String fullname, int level, String countryNumber) {
        // Each call inserts its own bd_country row; country number "001" gets the two-letter code
        // CN, any other gets US. In the validator test a two-level "001" division is accepted only
        // for the municipality, and a level-1 division under "002" is accepted.
        long country = row("bd_country", "number", countryNumber, "twocountrycode", "001".equals(countryNumber) ? "CN" : "US");
        // Full names join levels with underscores; the saved wholeaddress is this full name plus
        // "_" plus the map address.
        return row("bd_admindivision", "fullname", fullname, "level", level, "country", country);
    }

    private static long address(Long division, String mapaddress, String phone, String email) {
        // The admin division id goes into the "address" field, and a null division gives an
        // address with no region at all.
        return row("pmm_address", "address", division, "mapaddress", mapaddress, "phone", phone, "email", email);
    }

    @Test
    public void addressSaveWritesWholeAddressAndJdNumberWhenJdOpened() {
        // Area tree as nested id, name and children maps. The expected number follows names down
        // the tree and joins the matched ids with "_": 广东省 19, 深圳市 1607, 南山区 3155, 粤海街道 63187 give
        // "19_1607_3155_63187".
        Store.putSetting("jdAreas", Collections.singletonList(values("id", 19, "name", "广东省", "children",
                Collections.singletonList(values("id", 1607, "name", "深圳市", "children", Collections.singletonList(
                        values("id", 3155, "name", "南山区", "children",
                                Collections.singletonList(values("id", 63187, "name", "粤海街道")))))))));
        // An enabled platform "2" record with open status "2" is what makes the save look up area
        // numbers; the next test uses open status "1" and gets none.
        row("pmm_ecadmit", "platform", "2", "enable", "1", "openstatus", "2");
        long nanshan = address(division("广东省_深圳市_南山区", 3, "001"), "粤海街道", "13800138000", "a@b.com");
        // A dashed landline number and a null email both pass the contact checks.
        long futian = address(division("广东省_深圳市_福田区", 3, "001"), "一路1号", "021-12345678", null);
        OperationResult result = op("save", "pmm_address", new Object[] {nanshan, futian});
        assertTrue(messages(result), result.isSuccess());
        assertEquals("广东省_深圳市_南山区_粤海街道", find("pmm_address", nanshan).getString("wholeaddress"));
        assertEquals("19_1607_3155_63187", find("pmm_address", nanshan).getString("jdaddressnum"));
        // the address API does not know 福田区: the save goes on with an empty JD number
        assertEquals("", find("pmm_address", futian).getString("jdaddressnum"));
        assertEquals("广东省_深圳市_福田区_一路1号", find("pmm_address", futian).getString("wholeaddress"));
    }

    @Test
    public void addressWithoutJdOpenedGetsNoJdNumber() {
        row("pmm_ecadmit", "platform", "2", "enable", "1", "openstatus", "1");
        long id = address(division("广东省_深圳市_南山区", 3, "001"), "x", null, null);
        assertTrue(op("save", "pmm_address", new Object[] {id}).isSuccess());
        assertEquals("广东省_深圳市_南山区_x", find("pmm_address", id).getString("wholeaddress"));
        // Without an opened platform the field is never written and stays null, unlike the empty
        // string stored when the area lookup finds nothing.
        assertNull(find("pmm_address", id).get("jdaddressnum"));
    }

    @Test
    public void addressValidatorRefusesIncompleteRegionBadPhoneAndEmail() {
        long municipality = address(division("上海_上海市", 2, "001"), "x", null, null);
        long foreign = address(division("California", 1, "002"), "x", null, null);
        long city = address(division("广东省_深圳市", 2, "001"), "x", null, null);
        long none = address(null, "x", null, null);
        long badContact = address(division("广东省_深圳市_南山区", 3, "001"), "x", "12ab", "nope");
        // With isStrict "false" the valid records are saved even though others in the same batch
        // fail.
        OperationResult result = op("save", "pmm_address", new Object[] {municipality, foreign, city, none, badContact},
                "isStrict", "false");
        // Only the municipality and the foreign address pass; a two-level Guangdong address, a
        // missing region and the bad phone and email are all refused.
        assertEquals(Arrays.asList(municipality, foreign), result.getSuccessPkIds());
        // One message per failure in batch order, each ending in a newline; the bad-contact record
        // gives two, the phone message before the email message.
        assertEquals(REGION + "\n" + REGION + "\n填写的联系方式有误，请重新填写您的手机号码或固定电话。\n邮箱格式不对。\n",
                messages(result));
        // A refused record is not written: its wholeaddress stays null.
        assertNull(find("pmm_address", city).get("wholeaddress"));
    }

    // ---- pmm_bizconfig.audit / .enable

    @Test
    public void bizconfigAllowsOneSelectedAndOneEnabledAudited() {
        long first = row("pmm_bizconfig", "enable", "0", "status", "A");
        long second = row("pmm_bizconfig", "enable", "0", "status", "A");
        // Two records selected for audit refuse the whole operation with a single message.
        assertEquals("只能选择一条商城业务配置操作。", op("audit", "pmm_bizconfig", new Object[] {first, second}).getMessage());
        assertTrue(op("audit", "pmm_bizconfig", new Object[] {first}).isSuccess());
        // Audit moves status to "C" before enable is tried on the same record.
        assertTrue(op("enable", "pmm_bizconfig", new Object[] {first}).isSuccess());
        assertEquals("C", find("pmm_bizconfig", first).getString("status"));
        // With the first config enabled, enabling a second one fails and leaves its enable flag at
        // "0".
        OperationResult enableOther = op("enable", "pmm_bizconfig", new Object[] {second});
        assertFalse(enableOther.isSuccess());
        assertEquals("只能启用一条商城业务配置。", enableOther.getMessage());
        assertEquals("0", find("pmm_bizconfig", second).getString("enable"));
    }

    // ---- pmm_commentmodule.save

    private static long module(String groupNumber, Object... fieldsAndValues) {
        // Each call inserts a new comment group row with the given number, even when the same
        // number was used before.
        Map<String, Object> module = values(fieldsAndValues);
        module.put("group", row("pmm_commentgroup", "number", groupNumber));
        return Store.insert("pmm_commentmodule", module);
    }

    @Test
    public void commentModuleSaveWritesDimensionParamPerGroup() {
        long label1 = row("pmm_commentlabel", "name", "物流快");
        long label2 = row("pmm_commentlabel", "name", "包装好");
        // Group "01" needs no field, "02" reads score, "03" placeholder, "04" the label entries,
        // "05" the level codes and "06" the picture count.
        long stars = module("01");
        long score = module("02", "score", "C");
        long text = module("03", "placeholder", "说说体验");
        long labels = module("04", "label", Arrays.asList(values("fbasedataid", label1), values("fbasedataid", label2)));
        long level = module("05", "level", "A,B,C");
        long picture = module("06", "picturenum", 3);
        OperationResult result = op("save", "pmm_commentmodule", new Object[] {stars, score, text, labels, level, picture});
        assertTrue(messages(result), result.isSuccess());
        // Expected texts in the order of ids: a fixed 5-star text, 10-point text for score "C",
        // the placeholder copied as is, label names joined by commas in entry order, codes A,B,C
        // turned into good, medium and bad, and the picture count with a count suffix.
        String[] expected = {"5星", "10分制", "说说体验", "物流快,包装好", "好评,中评,差评", "3张数量"};
        long[] ids = {stars, score, text, labels, level, picture};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], find("pmm_commentmodule", ids[i]).getString("dimensionparam"));
        }
    }

    @Test
    public void commentModuleWithoutLabelsOrKnownLevelsGetsAnEmptyParam() {
        // A group "04" module without labels, a level code "X" the save does not know and a group
        // "05" module without levels all get "" rather than null.
        long labels = module("04");
        long level = module("05", "level", "X");
        long noLevel = module("05");
        OperationResult result = op("save", "pmm_commentmodule", new Object[] {labels, level, noLevel});
        assertTrue(messages(result), result.isSuccess());
        for (long id : new long[] {labels, level, noLevel}) {
            assertEquals("", find("pmm_commentmodule", id).getString("dimensionparam"));
        }
    }

    @Test
    public void commentModuleLabelsLongerThan1000AreCutAt1000() {
        // Two 600-character labels joined by a comma make 1201 characters, which the save must cut
        // to 1000.
        char[] name = new char[600];
        Arrays.fill(name, 'x');
        long label = row("pmm_commentlabel", "name", new String(name));
        long id = module("04", "label", Arrays.asList(values("fbasedataid", label), values("fbasedataid", label)));
        assertTrue(op("save", "pmm_commentmodule", new Object[] {id}).isSuccess());
        assertEquals(1000, find("pmm_commentmodule", id).getString("dimensionparam").length());
    }

    // ---- pmm_ecadmit.save

    private static List<Map<String, Object>> entries(Object... orgAccountPassword) {
        // Reads flat triples of org, account and password; an argument count that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException on the last triple.
        List<Map<String, Object>> rows = new java.util.ArrayList<>();
        for (int i = 0; i < orgAccountPassword.length; i += 3) {
            rows.add(values("companyorg", orgAccountPassword[i], "mallaccount", orgAccountPassword[i + 1],
                    "mallpwd", orgAccountPassword[i + 2]));
        }
        return rows;
    }

    private static long jdAdmit(long link, String invoiceOrgCode) {
        // The init config points at the connector row; the authorization saves through it, with
        // two entries for orgs 1 and 2.
        long init = row("pmm_ecinitconfig", "datasource", link);
        return row("pmm_ecadmit", "platform", "2", "enable", "1", "openstatus", "2", "invoiceorgcode", invoiceOrgCode,
                "emalemail", "jd@corp.com", "client_id", "cid", "client_secret", "csec", "initconfig", init,
                "entryentity", entries(1L, "jd1", "pw1", 2L, "jd2", "pw2"));
    }

    @Test
    public void ecadmitSaveEncryptsGetsTokensAndUpdatesConnector() throws Exception {
        // The tenant id setting is copied into the saved record's tenantid field.
        Store.putSetting("tenantId", "t1");
        long link = row("isc_database_link", "user", "old");
        // A platform "3" record placed before the platform "2" one in the batch.
        long suning = row("pmm_ecadmit", "platform", "3", "entryentity", entries(1L, "sn", "snpw"));
        long jd = jdAdmit(link, "INV01");
        OperationResult result = op("save", "pmm_ecadmit", new Object[] {suning, jd});
        assertTrue(messages(result), result.isSuccess());
        // Suning skips the password handling; the JD record after it in the batch is still checked and encrypted
        assertEquals("snpw", find("pmm_ecadmit", suning).getDynamicObjectCollection("entryentity").get(0).getString("mallpwd"));
        DynamicObject saved = find("pmm_ecadmit", jd);
        assertEquals("C", saved.getString("status"));
        assertEquals("t1", saved.getString("tenantid"));
        DynamicObject entry = saved.getDynamicObjectCollection("entryentity").get(1);
        // The second entry's password is stored AES-encrypted, so decrypting gives back "pw2".
        assertEquals("pw2", AESUtil.decryptToStringNew(entry.getString("mallpwd")));
        // Every entry gets a 64-character token and an expiry date later than now.
        assertEquals(64, entry.getString("token").length());
        assertTrue(entry.getDate("uneffectualdate").getTime() > System.currentTimeMillis());
        DynamicObject connector = find("isc_database_link", link);
        // The connector takes client_id, client_secret twice, and the first entry's account and
        // password twice, which gives "cid/csec/csec/jd1/pw1/pw1".
        assertEquals("cid/csec/csec/jd1/pw1/pw1", connector.getString("appid") + "/" + connector.getString("appsecret") + "/"
                + connector.getString("appsecret_new") + "/" + connector.getString("user") + "/"
                + connector.getString("password") + "/" + connector.getString("newpwd"));
        // saving again does not encrypt twice
        assertTrue(op("save", "pmm_ecadmit", new Object[] {jd}).isSuccess());
        // Had the stored cipher text been encrypted again, decrypting once would give cipher text
        // instead of "pw2".
        assertEquals("pw2", AESUtil.decryptToStringNew(find("pmm_ecadmit", jd)
                .getDynamicObjectCollection("entryentity").get(1).getString("mallpwd")));
    }

    @Test
    public void ecadmitWithoutDefaultMallVersionNeedsNoInvoiceCodeAndLeavesConnector() {
        // With the mall version flag false, a missing invoice org code is accepted, the connector
        // keeps user "old", and tokens are still issued.
        Store.putSetting("defaultMalVersion", false);
        long link = row("isc_database_link", "user", "old");
        long jd = jdAdmit(link, null);
        assertTrue(op("save", "pmm_ecadmit", new Object[] {jd}).isSuccess());
        assertEquals("old", find("isc_database_link", link).getString("user"));
        assertEquals(64, find("pmm_ecadmit", jd).getDynamicObjectCollection("entryentity").get(0).getString("token").length());
    }

    @Test
    public void ecadmitValidatorMessages() {
        // Each case is saved alone and expects exactly one message. Org 0L counts as empty and is
        // reported for row 2, the same account in rows 1 and 2 is refused, and a password or
        // account of one space counts as empty.
        Object[][] cases = {
            {"（京东）开票机构码不能为空。", values("platform", "2", "emalemail", "a@b.com", "entryentity", entries(1L, "a", "b"))},
            {"（京东）指定电商邮箱不能为空。", values("platform", "2", "invoiceorgcode", "I", "entryentity", entries(1L, "a", "b"))},
            {"分录行授权组织不能为空。", values("platform", "1")},
            {"分录2行授权组织不能为空。", values("platform", "1", "entryentity", entries(1L, "a", "b", 0L, "c", "d"))},
            {"分录1行的账号和分录2行的账号是相同的。", values("platform", "1", "entryentity", entries(1L, "a", "b", 2L, "a", "d"))},
            {"密码不能为空", values("platform", "1", "entryentity", entries(1L, "a", " "))},
            {"平台账号不能为空。", values("platform", "1", "entryentity", entries(1L, " ", "b"))},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            long id = Store.insert("pmm_ecadmit", (Map<String, Object>) c[1]);
            assertEquals(c[0] + "\n", messages(op("save", "pmm_ecadmit", new Object[] {id})));
        }
        // ZKH may have an empty password
        long zkh = row("pmm_ecadmit", "platform", "5", "entryentity", entries(1L, "z", ""));
        assertTrue(op("save", "pmm_ecadmit", new Object[] {zkh}).isSuccess());
    }

    @Test
    public void ecadmitRecordFailingACheckDoesNotEndTheChecksOfTheNext() {
        // The record without entries fails on the org check, and the next record is still checked
        // and fails on its blank account, both in batch order.
        long noEntries = row("pmm_ecadmit", "platform", "1");
        long blankAccount = row("pmm_ecadmit", "platform", "1", "entryentity", entries(1L, " ", "b"));
        assertEquals("分录行授权组织不能为空。\n平台账号不能为空。\n",
                messages(op("save", "pmm_ecadmit", new Object[] {noEntries, blankAccount}, "isStrict", "false")));
    }

    // ---- pmm_ecprodaudit.audit

    /** The mall app refusing an upload. */
    public static class RefuseUpload extends AbstractValidator {
        /**
         * Adds one error to each entity passed in, so any upload it is registered for fails with
         * that message.
         */
        @Override
        public void validate() {
            for (ExtendedDataEntity data : getDataEntities()) {
                addErrorMessage(data, "商品已冻结。");
            }
        }
    }

    private long[] goodsWithStatusAndPrice(String mallstatus) {
        // Returns the status row id, the price row id and the goods id, in that order; the goods
        // have source "2".
        long goods = row("pbd_mallgoods", "source", "2");
        return new long[] {row("pbd_mallgoods_status", "mallgoods", goods, "mallstatus", mallstatus),
            row("pbd_mallgoods_price", "mallgoods", goods, "price", 10), goods};
    }

    @Test
    public void ecProdAuditUploadsAndDownloadsGoods() {
        long[] up = goodsWithStatusAndPrice("A");
        long[] down = goodsWithStatusAndPrice("B");
        // Biz type "1" uploads and "2" downloads; both bills start in status "B".
        long upload = row("pmm_ecprodaudit", "biztype", "1", "billstatus", "B", "entryentity",
                Collections.singletonList(values("goods", up[2])));
        long download = row("pmm_ecprodaudit", "biztype", "2", "billstatus", "B", "entryentity",
                Collections.singletonList(values("goods", down[2])));
        OperationResult result = op("audit", "pmm_ecprodaudit", new Object[] {upload, download});
        assertTrue(messages(result), result.isSuccess());
        // Upload moves mall status from "A" to "B", download from "B" to "A", and the audited bill
        // ends in "C".
        assertEquals("B", find("pbd_mallgoods_status", up[0]).getString("mallstatus"));
        assertEquals("A", find("pbd_mallgoods_status", down[0]).getString("mallstatus"));
        assertEquals("C", find("pmm_ecprodaudit", upload).getString("billstatus"));
    }

    @Test
    public void ecProdAuditFailedUploadCancelsWithItsMessage() {
        long[] up = goodsWithStatusAndPrice("A");
        long upload = row("pmm_ecprodaudit", "biztype", "1", "billstatus", "B", "entryentity",
                Collections.singletonList(values("goods", up[2])));
        // The registration map is shared by the host, so swapping its validators changes
        // mallupload for every caller until the finally block puts the old list back.
        Map<String, Object> registration = Metadata.operation("pbd_mallgoods_status", "mallupload");
        Object validators = registration.get("validators");
        registration.put("validators", Collections.singletonList(RefuseUpload.class.getName()));
        try {
            OperationResult result = op("audit", "pmm_ecprodaudit", new Object[] {upload});
            // The upload error stops the whole audit, and its text becomes the result message.
            assertFalse(result.isSuccess());
            assertEquals("商品已冻结。", result.getMessage());
        } finally {
            registration.put("validators", validators);
        }
        // After the failed upload the bill keeps status "B".
        assertEquals("B", find("pmm_ecprodaudit", upload).getString("billstatus"));
    }

    // ---- pmm_orgpackageselection.addcart

    @Test
    public void addCartAddsPackageGoodsAndMergesExistingLines() {
        // The existing cart line belongs to user 7, so setting the current user to 7 lets the
        // lines merge.
        Store.putSetting("currentUserId", 7L);
        long self = row("pmm_prodmanage", "number", "S1", "source", "1");
        long ec = row("pbd_mallgoods", "number", "E1", "source", "2");
        long existing = row("mal_shopcart", "user", 7L, "goods", self, "goodsnumber", "S1", "platform", "1", "qty", 1);
        long pkg = row("pmm_orgpackageselection", "entryentity", Arrays.asList(
                values("goods", self, "qty", 2, "source", "pmm_prodmanage"),
                values("goods", ec, "qty", 1, "source", "pbd_mallgoods")));
        // With no selection every package line is added: own goods qty 2 merges into the existing
        // line, 1 + 2 = 3, and the platform goods get a new line with qty 1.
        assertTrue(op("addcart", "pmm_orgpackageselection", new Object[] {pkg}).isSuccess());
        // With only the platform goods selected, just that line grows, 1 + 1 = 2; the own goods
        // line stays at 3.
        assertTrue(op("addcart", "pmm_orgpackageselection", new Object[] {pkg}, "selectedGoodsIds", String.valueOf(ec)).isSuccess());
        assertEquals(3, find("mal_shopcart", existing).getInt("qty"));
        List<DynamicObject> cart = Store.loadAll("mal_shopcart");
        assertEquals(2, cart.size());
        // The new line takes platform "2" and the goods number from the pbd_mallgoods row.
        assertEquals(ec + "/2/E1/2", cart.get(1).getLong("goods") + "/" + cart.get(1).getString("platform") + "/"
                + cart.get(1).getString("goodsnumber") + "/" + cart.get(1).getInt("qty"));
    }
}
