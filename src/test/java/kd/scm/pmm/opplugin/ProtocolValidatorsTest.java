/*
 * Tests the save, submit and unaudit operations of pmm_protocol against records built fresh in the
 * Store for each test. Each test stores protocols and their related rows with the row helper and
 * runs one operation on a set of keys. It then reads the per-record messages through msg and the
 * keys that passed through getSuccessPkIds. Most calls pass isStrict "false", so a refused bill
 * does not stop the others and the passing keys can be checked. The protocol dates and
 * organisation and material rows decide which validator message, if any, a bill gets.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.JobTestSupport.find;
import static kd.scm.pmm.opplugin.JobTestSupport.op;
import static kd.scm.pmm.opplugin.JobTestSupport.row;
import static kd.scm.pmm.opplugin.JobTestSupport.values;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** pmm_protocol save, submit and unaudit with their validators. */
public class ProtocolValidatorsTest {

    @Before
    public void setUp() {
        Store.reset();
        // Organisation 1 is named so that the by-organisation crossing message can print "Org
        // One".
        row("bos_org", "id", 1L, "name", "Org One");
    }

    /** The messages of one record, joined by "|". */
    static String msg(OperationResult result, long pk) {
        // Messages are kept in the order the result lists them; Long.valueOf(pk).equals matches
        // only when getPkValue holds a Long of that value.
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (Long.valueOf(pk).equals(info.getPkValue())) {
                // The separator goes only between messages, so one message comes back bare and
                // three come back as "a|b|c".
                text.append(text.length() == 0 ? "" : "|").append(info.getMessage());
            }
        }
        return text.toString();
    }

    static List<Object> rows(Map<?, ?>... rows) {
        // Copied into an ArrayList because Arrays.asList is fixed in size and the entry rows may
        // be grown.
        return new ArrayList<Object>(Arrays.asList(rows));
    }

    /** A protocol of a supplier: mode 1 all-org, 2 by org, 3 by org and area; org and material optional (area rows: material@org). */
    private static long proto(long supplier, String billno, String status, int mode, int year, Long org, Long material) {
        // A year gives a whole-year period, for example 2024 gives 2024-01-01 to 2024-12-31; modes
        // 2 and 3 both store purmode "2" and differ only by differentarea.
        String from = year + "-01-01";
        String to = year + "-12-31";
        // The material row carries the org as purorg only in mode 3; otherwise purorg is null.
        return row("pmm_protocol", "billno", billno, "partyb", supplier, "billstatus", status,
                "purmode", mode == 1 ? "1" : "2", "differentarea", mode == 3, "effectdate", from, "invaliddate", to,
                "entryentity", org == null ? Collections.emptyList() : rows(values("orgname", org)),
                "entryentity1", material == null ? Collections.emptyList()
                        : rows(values("material", material, "purorg", mode == 3 ? org : null)));
    }

    @Test
    public void saveChecksPriceDatesOfEachRow() {
        // Protocol period is 2024. Rows 1 to 6 each break one price-date rule, and each gets a
        // single message even when both of its dates are out of range, as row 1 shows. Effect-date
        // messages come before invalid-date ones. Row 7 has no price dates at all and row 8
        // matches the period exactly; neither gets a message.
        long bill = row("pmm_protocol", "billno", "N1", "purmode", "1", "effectdate", "2024-01-01", "invaliddate", "2024-12-31",
                "entryentity1", rows(values("priceeffectdate", "2025-01-01", "priceinvaliddate", "2025-02-01"),
                        values("priceeffectdate", "2023-12-01", "priceinvaliddate", "2024-02-01"),
                        values("priceinvaliddate", "2024-05-01"),
                        values("priceeffectdate", "2024-02-01", "priceinvaliddate", "2025-02-01"),
                        values("priceeffectdate", "2024-02-01", "priceinvaliddate", "2023-06-01"),
                        values("priceeffectdate", "2024-02-01"),
                        values("material", 40L),
                        values("priceeffectdate", "2024-01-01", "priceinvaliddate", "2024-12-31")));
        OperationResult result = op("save", "pmm_protocol", new Object[] {bill});
        // The messages come in row order, joined by "|".
        assertEquals("第1行分录价格生效日期不能晚于协议失效日期。|第2行分录价格生效日期不能早于协议生效日期。"
                + "|第3行分录价格生效日期不能为空。|第4行分录价格失效日期不能晚于协议失效日期。"
                + "|第5行分录价格失效日期不能早于协议生效日期。|第6行分录价格失效日期不能为空。", msg(result, bill));
    }

    @Test
    public void saveChecksRenewalDateAndOrgRange() {
        // sameDay starts on P1's last day and is refused, while nextDay starts one day later and
        // passes. afterOpen renews P2, which has no invalid date, and is refused even in 2030.
        // afterSubmitted renews P3, a "B" bill, and passes.
        long audited = row("pmm_protocol", "billno", "P1", "billstatus", "C", "invaliddate", "2024-12-31");
        long open = row("pmm_protocol", "billno", "P2", "billstatus", "C");
        long submitted = row("pmm_protocol", "billno", "P3", "billstatus", "B", "invaliddate", "2025-12-31");
        long sameDay = row("pmm_protocol", "purmode", "1", "effectdate", "2024-12-31", "continueprobillno", audited);
        long nextDay = row("pmm_protocol", "purmode", "1", "effectdate", "2025-01-01", "continueprobillno", audited);
        long afterOpen = row("pmm_protocol", "purmode", "1", "effectdate", "2030-01-01", "continueprobillno", open);
        long afterSubmitted = row("pmm_protocol", "purmode", "1", "effectdate", "2025-01-01", "continueprobillno", submitted);
        long noOrgs = row("pmm_protocol", "purmode", "2");
        // The second org row has only a seq and no org, so its row number is named in the message.
        long blankOrg = row("pmm_protocol", "purmode", "2", "entryentity", rows(values("orgname", 1L), values("seq", 2)));
        // With differentarea true, a purmode "2" bill passes with no org rows.
        long byArea = row("pmm_protocol", "purmode", "2", "differentarea", true);
        OperationResult result = op("save", "pmm_protocol",
                new Object[] {sameDay, nextDay, afterOpen, afterSubmitted, noOrgs, blankOrg, byArea}, "isStrict", "false");
        String renewal = "续签协议生效日期必须在原协议之后，请修改后重试。";
        assertEquals(renewal, msg(result, sameDay));
        assertEquals(renewal, msg(result, afterOpen));
        assertEquals("采购组织范围不能为空。", msg(result, noOrgs));
        assertEquals("采购组织范围第2行不能为空。", msg(result, blankOrg));
        // The three bills that got no message, in the order they were passed.
        assertEquals(Arrays.asList(nextDay, afterSubmitted, byArea), result.getSuccessPkIds());
    }

    @Test
    public void saveRefusesRenewalWithoutEffectDate() {
        long audited = row("pmm_protocol", "billno", "P1", "billstatus", "C", "invaliddate", "2024-12-31");
        // A renewal with no effect date is refused with the same message as one starting too
        // early.
        long renewal = row("pmm_protocol", "purmode", "1", "continueprobillno", audited);
        OperationResult result = op("save", "pmm_protocol", new Object[] {renewal});
        assertEquals("续签协议生效日期必须在原协议之后，请修改后重试。", msg(result, renewal));
    }

    @Test
    public void submitRefusesAProtocolCrossingAStoredOneOfTheSameSupplier() {
        long material = 40L;
        // Each pair stores a protocol in status "C" or "B" and then a new "A" protocol of the same
        // supplier in the same year; each pair shows one crossing message.
        proto(1, "P1", "C", 2, 2024, 1L, material);
        long partSame = proto(1, "N1", "A", 2, 2024, 1L, material);
        // Protocols with no material rows, stored or new, still cross by organisation; this
        // message names the org and the period as yyyy/MM/dd.
        proto(2, "P2", "C", 2, 2024, 1L, null);
        long partAllMaterials = proto(2, "N2", "A", 2, 2024, 1L, null);
        proto(3, "P3", "C", 1, 2024, null, null);
        long partUnderAllOrg = proto(3, "N3", "A", 2, 2024, 1L, material);
        proto(4, "P4", "C", 1, 2024, null, material);
        long areaUnderAllOrg = proto(4, "N4", "A", 3, 2024, 1L, material);
        // P5 is only in status "B", yet it still blocks a new all-org protocol.
        proto(5, "P5", "B", 2, 2024, 1L, null);
        long allOverPart = proto(5, "N5", "A", 1, 2024, null, material);
        proto(6, "P6", "C", 1, 2024, null, material);
        long allSameMaterial = proto(6, "N6", "A", 1, 2024, null, material);
        // supplier 7: another period, another org and a draft do not cross; P1 is another supplier's
        proto(7, "P7", "C", 2, 2025, 1L, material);
        proto(7, "P8", "C", 2, 2024, 2L, material);
        proto(7, "P9", "A", 2, 2024, 1L, material);
        long free = proto(7, "N7", "A", 2, 2024, 1L, material);
        // Only free reaches status "B"; the refused bills stay in status "A".
        OperationResult result = op("submit", "pmm_protocol", new Object[] {partSame, partAllMaterials, partUnderAllOrg,
                areaUnderAllOrg, allOverPart, allSameMaterial, free}, "isStrict", "false");
        assertEquals("协议有效期内存在按组织隔离及物料清单重复的协议（P1），不允许交叉。", msg(result, partSame));
        assertEquals("Org One在2024/01/01-2024/12/31期间内存在交叉协议“P2”", msg(result, partAllMaterials));
        assertEquals("协议有效期已存在全集团共享的协议(P3)，不允许交叉。", msg(result, partUnderAllOrg));
        assertEquals("协议有效期内存在全集团共享且物料清单重复的协议（P4），不允许交叉。", msg(result, areaUnderAllOrg));
        assertEquals("协议有效期已存在按组织隔离的协议(P5)，不允许交叉。", msg(result, allOverPart));
        assertEquals("协议有效期内存在物料清单重复的协议（P6），不允许交叉。", msg(result, allSameMaterial));
        assertEquals(Collections.singletonList(free), result.getSuccessPkIds());
        assertEquals("B", find("pmm_protocol", free).getString("billstatus"));
        assertEquals("A", find("pmm_protocol", partSame).getString("billstatus"));
    }

    @Test
    public void submitPassesAreaProtocolWhoseMaterialRowHasNoOrgYet() {
        // A mode 3 protocol whose material row has no purorg passes on its own.
        long area = proto(1, "N1", "A", 3, 2024, null, 40L);
        OperationResult result = op("submit", "pmm_protocol", new Object[] {area});
        assertEquals(Collections.singletonList(area), result.getSuccessPkIds());
    }

    @Test
    public void unauditRefusesReferencedTerminatedAndEffectiveProtocols() {
        // A pmm_prodaudit row points at byRequest through protocolid and a pmm_prodpool row points
        // at byPool through protocol; either reference blocks unaudit.
        long byRequest = row("pmm_protocol", "billno", "P1", "confirmstatus", "A");
        long byPool = row("pmm_protocol", "billno", "P2", "confirmstatus", "A");
        row("pmm_prodaudit", "billno", "R1", "protocolid", byRequest);
        row("pmm_prodpool", "protocol", byPool);
        long ended = row("pmm_protocol", "protocolstatus", "D", "confirmstatus", "A");
        // prosource "2" with protocolstatus "C" gives the source-invalid message.
        long sourceInvalid = row("pmm_protocol", "prosource", "2", "protocolstatus", "C", "confirmstatus", "A");
        // An issrm protocol passes only with confirmstatus "B" (srmPending); one in "C" is
        // refused. A protocol without issrm passes only with "A" (pending); one in "B" is refused.
        long srmConfirmed = row("pmm_protocol", "issrm", true, "protocolstatus", "A", "confirmstatus", "C");
        long confirmed = row("pmm_protocol", "protocolstatus", "A", "confirmstatus", "B");
        long srmPending = row("pmm_protocol", "billstatus", "C", "issrm", true, "protocolstatus", "A", "confirmstatus", "B");
        long pending = row("pmm_protocol", "billstatus", "C", "protocolstatus", "A", "confirmstatus", "A");
        OperationResult result = op("unaudit", "pmm_protocol", new Object[] {byRequest, byPool, ended, sourceInvalid,
                srmConfirmed, confirmed, srmPending, pending}, "isStrict", "false");
        assertEquals("协议已被下游单据引用，不支持反审核操作。", msg(result, byRequest));
        assertEquals("协议已被下游单据引用，不支持反审核操作。", msg(result, byPool));
        assertEquals("单据已终止，不允许反审核。", msg(result, ended));
        assertEquals("协议来源单据已失效，不允许反审核。", msg(result, sourceInvalid));
        assertEquals("仅支持对已审核未生效且待确认的协议执行反审核操作。", msg(result, srmConfirmed));
        assertEquals("仅支持对已审核未生效的协议进行反审核。", msg(result, confirmed));
        assertEquals(Arrays.asList(srmPending, pending), result.getSuccessPkIds());
        // The passing bill goes from billstatus "C" back to "A".
        assertEquals("A", find("pmm_protocol", pending).getString("billstatus"));
    }
}
