/*
 * Tests the sign-card bill operation plugins through RunnerSupport: each test builds a
 * lenient-JSON store of bills, list rows of wtpm_signcardinfo and archive controls, runs one
 * plugin, and checks the stored rows, the entity statuses and the error messages. info builds one
 * list row, bills numbers bills from 1 in the order of the given statuses, and op puts them into a
 * request for wtpm_signcardbill. SEALED_MARCH seals March for file bo 100, which drives the audit
 * refusals.
 */
package kd.wtc.wtpm;

import static kd.wtc.wtpm.RunnerSupport.messages;
import static kd.wtc.wtpm.RunnerSupport.row;
import static kd.wtc.wtpm.RunnerSupport.rows;
import static kd.wtc.wtpm.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 签卡申请单（保存、审核、删除、废弃、提交生效、撤销提交）与签卡封存校验
 */
class SignCardApplyOpsTest {

    /**
     * Prefix joined with a plugin suffix, e.g. "AuditOp" gives the class name ending in
     * SignCardApplyAuditOp.
     */
    private static final String OPS = "kd.wtc.wtpm.opplugin.web.signcardapply.bill.SignCardApply";

    /**
     * One archive-control row, stored, for file bo 100 over all of March 2026.
     */
    private static final String SEALED_MARCH = "wtp_archivecontrol:[{attfilebo:100,startdate:'2026-03-01',enddate:'2026-03-31',storage:true}]";

    /**
     * 签卡申请单的一条列表数据：档案 100 为张三，200 为李四；打卡时间为当天 09:00
     */
    private static String info(long id, long bill, long file, String day, String tag, boolean valid) {
        // attfile id is file + 1 and its boid is file, e.g. file 100 gives id 101, boid 100 and
        // name 张三; any other file is named 李四. The punch time is 09:00 of day, source is 1020 and
        // the remark is "r" plus the row id.
        return "{id:" + id + ",billid:" + bill + ",billno:'SC" + bill + "',org:9,attfile:{id:" + (file + 1) + ",boid:" + file
            + ",textname:'" + (file == 100 ? "张三" : "李四") + "'},attfilev:" + (file + 1) + ",signdate:'" + day
            + "',supsigninfo:{signdate:'" + day + "',suppleworktime:'" + day + " 09:00:00',pointtag:'" + tag
            + "',accesstag:'on',source:1020,remark:'r" + id + "'},isvalid:" + valid + "}";
    }

    /**
     * E.g. bills("C", "C", "B") gives ids 1 to 3 with bill numbers SC1 to SC3 and those statuses.
     */
    private static String bills(String... statuses) {
        StringBuilder bills = new StringBuilder("[");
        for (int i = 0; i < statuses.length; i++) {
            bills.append(i == 0 ? "" : ",").append("{id:").append(i + 1).append(",billno:'SC").append(i + 1)
                .append("',billstatus:'").append(statuses[i]).append("'}");
        }
        return bills.append(']').toString();
    }

    /**
     * store is the content of the store object without braces; an empty string gives an empty
     * store.
     */
    private static JSONObject op(String plugin, String operation, String type, String entities, String store) throws Exception {
        return run("{plugin:'" + OPS + plugin + "',operation:'" + operation + "',operationType:'" + type
            + "',entity:'wtpm_signcardbill',entities:" + entities + ",store:{" + store + "}}");
    }

    /**
     * Bill id of each generated card, sorted, so a bill with two cards shows up twice.
     */
    private static List<Long> cardBills(JSONObject out) {
        return rows(out, "wtpm_signcard").stream().map(c -> ((JSONObject) c).getLong("billid")).sorted()
            .collect(Collectors.toList());
    }

    /**
     * Status of the output entity at that position, in input order.
     */
    private static String status(JSONObject out, int index) {
        return out.getJSONArray("entities").getJSONObject(index).getString("billstatus");
    }

    @Test
    void saveClearsEntriesByFlags() throws Exception {
        // Bill 1 has withorg set and keeps only its org entries; bill 2 has withperson set and
        // keeps only its person entries.
        JSONObject out = op("SaveOp", "save", "save", "[{id:1,withorg:true,withperson:false,entryentityorg:[{org:9}],entryentityperson:[{person:7}]},"
            + "{id:2,withorg:false,withperson:true,entryentityorg:[{org:9}],entryentityperson:[{person:7}]}]", "");
        JSONObject orgBill = row(out, "wtpm_signcardbill", 1);
        JSONObject personBill = row(out, "wtpm_signcardbill", 2);
        assertEquals(1, orgBill.getJSONArray("entryentityorg").size());
        assertEquals(0, size(orgBill.getJSONArray("entryentityperson")));
        assertEquals(0, size(personBill.getJSONArray("entryentityorg")));
        assertEquals(1, personBill.getJSONArray("entryentityperson").size());
    }

    /**
     * A cleared entry may be absent from the output, so null counts as 0.
     */
    private static int size(JSONArray array) {
        return array == null ? 0 : array.size();
    }

    @Test
    void auditRefusesSealedBillsAndGeneratesCardsOnlyForBillsEndingInC() throws Exception {
        // Bill 1 has a valid and an invalid April row, bill 2 a row on March 2 inside the seal,
        // and bill 3 is in status B. Only bill 2 is refused, with the range running from its sign
        // date to the end of the seal; only bill 1 gets a card, and only one, from valid row 11.
        JSONObject out = op("AuditOp", "audit", "donothing", bills("C", "C", "B"), SEALED_MARCH + ",wtpm_signcardinfo:["
            + info(11, 1, 100, "2026-04-10", "", true) + "," + info(12, 1, 100, "2026-04-11", "", false) + ","
            + info(21, 2, 100, "2026-03-02", "", true) + "," + info(31, 3, 100, "2026-04-10", "", true) + "]");
        assertEquals(List.of("SC2：张三的原始卡打卡日期所在考勤周期已封存，2026-03-02至2026-03-31无法审批通过。"), messages(out, "errors"));
        assertEquals(List.of(1L), cardBills(out));
        // Card fields come from row 11: signpoint from the punch time, attfilebo 100 and attfile
        // 101 from the file, and accesstag, source and remark as given.
        JSONObject card = rows(out, "wtpm_signcard").getJSONObject(0);
        assertEquals("1", card.getString("status"));
        assertEquals("2026-04-10 09:00:00", card.getString("signpoint"));
        assertEquals(100L, card.getLongValue("attfilebo"));
        assertEquals(101L, card.getLongValue("attfile"));
        assertEquals("on", card.getString("accesstag"));
        assertEquals(1020L, card.getLongValue("source"));
        assertEquals("r11", card.getString("remark"));
    }

    @Test
    void allowedAuditHoldsSealedBillAtApAndReauditTakesItToC() throws Exception {
        String list = ",wtpm_signcardinfo:[" + info(11, 1, 100, "2026-04-10", "", true) + "," + info(21, 2, 100, "2026-03-02", "", true) + "]";
        // With allowauditedinarchctrl set there is no error: bill 2 is held at AP and one
        // exception row records its bill, entry 21 and type SC, while only bill 1 gets a card.
        JSONObject out = op("AuditOp", "audit", "donothing", bills("C", "C"),
            SEALED_MARCH + ",wtbs_sysparam:[{allowauditedinarchctrl:true}]" + list);
        assertEquals(List.of(), messages(out, "errors"));
        assertEquals("C", status(out, 0));
        assertEquals("AP", status(out, 1));
        JSONArray exBills = rows(out, "wtp_invalidexbill");
        assertEquals(1, exBills.size());
        assertEquals(2L, exBills.getJSONObject(0).getLongValue("billid"));
        assertEquals(21L, exBills.getJSONObject(0).getLongValue("billentryid"));
        assertEquals("SC", exBills.getJSONObject(0).getString("billtype"));
        assertEquals(List.of(1L), cardBills(out));

        // Reaudit of bill 2 takes it to C, marks only its SC exception row handled and leaves the
        // AD row alone; its card is then generated.
        out = op("AuditOp", "wtcreaudit", "donothing", "[{id:2,billno:'SC2',billstatus:'AP'}]", "wtp_invalidexbill:["
            + "{id:51,billid:2,billtype:'SC',handled:false},{id:52,billid:2,billtype:'AD',handled:false}]" + list);
        assertEquals("C", status(out, 0));
        assertTrue(row(out, "wtp_invalidexbill", 51).getBooleanValue("handled"));
        assertEquals(false, row(out, "wtp_invalidexbill", 52).getBooleanValue("handled"));
        assertEquals(List.of(2L), cardBills(out));
    }

    @Test
    void deleteRemovesTheListRowsOfTheBills() throws Exception {
        // Deleting bill 1 leaves bill 2 and its row 21.
        JSONObject out = op("DeleteOp", "delete", "delete", "[{id:1}]", "wtpm_signcardbill:" + bills("A", "A")
            + ",wtpm_signcardinfo:[" + info(11, 1, 100, "2026-04-10", "", true) + "," + info(21, 2, 100, "2026-04-10", "", true) + "]");
        assertEquals(List.of(2L), rows(out, "wtpm_signcardbill").stream().map(b -> ((JSONObject) b).getLong("id"))
            .collect(Collectors.toList()));
        assertEquals(List.of(21L), rows(out, "wtpm_signcardinfo").stream().map(b -> ((JSONObject) b).getLong("id"))
            .collect(Collectors.toList()));
    }

    @Test
    void discardMarksOnlyTheBillsSignCardExceptionRowsHandled() throws Exception {
        // Only row 51 is both of bill 1 and of type SC; row 52 has type AD and row 53 belongs to
        // bill 2.
        JSONObject out = op("DiscardOp", "discard", "donothing", "[{id:1}]", "wtp_invalidexbill:[{id:51,billid:1,billtype:'SC',handled:false},"
            + "{id:52,billid:1,billtype:'AD',handled:false},{id:53,billid:2,billtype:'SC',handled:false}]");
        assertTrue(row(out, "wtp_invalidexbill", 51).getBooleanValue("handled"));
        assertEquals(false, row(out, "wtp_invalidexbill", 52).getBooleanValue("handled"));
        assertEquals(false, row(out, "wtp_invalidexbill", 53).getBooleanValue("handled"));
    }

    @Test
    void submitEffectGeneratesCardsForEveryBill() throws Exception {
        // Bills 1 and 2 get cards in statuses B and C alike; row 31 belongs to bill 3, which is
        // not among the entities.
        JSONObject out = op("SubmitEffectOp", "submiteffect", "donothing", bills("B", "C"), "wtpm_signcardinfo:["
            + info(11, 1, 100, "2026-04-10", "", true) + "," + info(21, 2, 200, "2026-04-10", "", true) + ","
            + info(31, 3, 100, "2026-04-10", "", true) + "]");
        assertEquals(List.of(1L, 2L), cardBills(out));
    }

    @Test
    void unSubmitMakesTheListRowsOfTheBillsValid() throws Exception {
        // Only the row of bill 1 becomes valid; row 21 of bill 2 stays invalid.
        JSONObject out = op("UnSubmitOp", "unsubmit", "donothing", "[{id:1}]", "wtpm_signcardinfo:["
            + info(11, 1, 100, "2026-04-10", "", false) + "," + info(21, 2, 100, "2026-04-10", "", false) + "]");
        assertTrue(row(out, "wtpm_signcardinfo", 11).getBooleanValue("isvalid"));
        assertEquals(false, row(out, "wtpm_signcardinfo", 21).getBooleanValue("isvalid"));
    }

    @Test
    void archiveRuleNamesBillFileAndDatesIgnoresUnsealedDeadlinesAndShiftsByPointTag() throws Exception {
        // File 200 is sealed until March 20, and April is unsealed for file 100 with a deadline.
        // Rows 11 and 12 of bill 1 give one message starting at the earlier day, March 2; row 13
        // on file 200 gives its own message; row 21 in April passes and bill 2 alone gets a card.
        // Tag E on April 1 moves the day back to March 31, and tag F on February 28 moves it
        // forward to March 1. Errors are sorted, as their order is not asserted.
        JSONObject out = op("AuditOp", "audit", "donothing", bills("C", "C", "C", "C"),
            "wtp_archivecontrol:[{attfilebo:100,startdate:'2026-03-01',enddate:'2026-03-31',storage:true},"
                + "{attfilebo:200,startdate:'2026-03-01',enddate:'2026-03-20',storage:true},"
                + "{attfilebo:100,startdate:'2026-04-01',enddate:'2026-04-30',storage:false,deadline:'2026-04-05'}],wtpm_signcardinfo:["
                + info(11, 1, 100, "2026-03-05", "", true) + "," + info(12, 1, 100, "2026-03-02", "", true) + ","
                + info(13, 1, 200, "2026-03-10", "", true) + "," + info(21, 2, 100, "2026-04-10", "", true) + ","
                + info(31, 3, 100, "2026-04-01", "E", true) + "," + info(41, 4, 100, "2026-02-28", "F", true) + "]");
        assertEquals(List.of("SC1：张三的原始卡打卡日期所在考勤周期已封存，2026-03-02至2026-03-31无法审批通过。",
            "SC1：李四的原始卡打卡日期所在考勤周期已封存，2026-03-10至2026-03-20无法审批通过。",
            "SC3：张三的原始卡打卡日期所在考勤周期已封存，2026-03-31至2026-03-31无法审批通过。",
            "SC4：张三的原始卡打卡日期所在考勤周期已封存，2026-03-01至2026-03-31无法审批通过。"),
            messages(out, "errors").stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(2L), cardBills(out));
    }
}
