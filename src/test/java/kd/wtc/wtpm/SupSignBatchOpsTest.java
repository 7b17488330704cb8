/*
 * Drives the operation plugins of the batch bill entity wtpm_supsignbatch through the runner, one
 * plugin per test. Each test builds bills and a store as relaxed JSON text, with unquoted keys and
 * single quotes, and hands them to run through op. It then asserts on the returned errors, the
 * entities that passed, and store rows such as quota pool 500, list rows and exception bills. The
 * fixtures SEALED, ALLOWED and pool are shared text only. Every call builds its own store, so no
 * state carries over between tests.
 */
package kd.wtc.wtpm;

import static kd.wtc.wtpm.RunnerSupport.messages;
import static kd.wtc.wtpm.RunnerSupport.row;
import static kd.wtc.wtpm.RunnerSupport.rows;
import static kd.wtc.wtpm.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 补签批量申请单（保存、提交、生效、反提交、作废、驳回、审核、删除、封存期校验）
 */
class SupSignBatchOpsTest {

    /**
     * Seals February 2026 for both file 100 and file 200, so any list row dated 2026-02-01 through
     * 2026-02-28 on either file falls in a sealed period; it is appended to a store only after a
     * comma.
     */
    private static final String SEALED = "wtp_archivecontrol:[{attfilebo:100,startdate:'2026-02-01',enddate:'2026-02-28',storage:true},"
        + "{attfilebo:200,startdate:'2026-02-01',enddate:'2026-02-28',storage:true}]";

    /**
     * When present in the store, this parameter row turns a sealed-period refusal at audit into
     * holding the bill at AP, as the archive audit test shows.
     */
    private static final String ALLOWED = "wtbs_sysparam:[{allowauditedinarchctrl:true}]";

    /**
     * The end date is fixed at 2026-02-28 because every sealed period in SEALED ends there, while
     * from is the earliest sealed day the plugin reports for that file.
     */
    private static String sealedMsg(String billNo, String file, String from) {
        return billNo + "：" + file + "的原始卡打卡日期所在考勤周期已封存，" + from + "至2026-02-28无法审批通过。";
    }

    /**
     * The plugin class is resolved under the batchbill package, entities must already be JSON
     * array text, and store is placed inside braces, so it must be comma-separated table:rows
     * pairs or empty.
     */
    private static JSONObject op(String plugin, String operation, String type, String bills, String store) throws Exception {
        return run("{plugin:'kd.wtc.wtpm.opplugin.web.suppleapply.batchbill." + plugin + "',operation:'" + operation
            + "',operationType:'" + type + "',entity:'wtpm_supsignbatch',entities:" + bills + ",store:{" + store + "}}");
    }

    /** 单据：B+id，状态 */
    private static String bills(String status, int... ids) {
        // The opening bracket gives length 1, so the comma test below skips only the first
        // element; with no ids the result is []. For example, bills("A", 1, 2) gives bills B1 and
        // B2 on org 9 in status A.
        StringBuilder text = new StringBuilder("[");
        for (int id : ids) {
            text.append(text.length() > 1 ? "," : "").append("{id:").append(id).append(",billno:'B").append(id)
                .append("',org:9,billstatus:'").append(status).append("'}");
        }
        return text.append(']').toString();
    }

    /** 列表数据行：档案 100 张三 / 200 李四 */
    private static String info(long id, long bill, long file, String day, String tag, boolean valid) {
        // The file number doubles as the file id, its boid and attfilev, and the sign date is
        // written both on the row and inside supsigninfo, where pointtag is also set.
        return "{id:" + id + ",billid:" + bill + ",billno:'B" + bill + "',org:9,attfile:{id:" + file + ",boid:" + file
            + ",textname:'" + (file == 100 ? "张三" : "李四") + "'},attfilev:" + file + ",signdate:'" + day
            + "',supsigninfo:{signdate:'" + day + "',pointtag:'" + tag + "'},isvalid:" + valid + "}";
    }

    /**
     * Shorthand for a row on file 100 with an empty point tag.
     */
    private static String info(long id, long bill, String day, boolean valid) {
        return info(id, bill, 100, day, "", valid);
    }

    private static String list(String... rows) {
        // Rows are joined inside the list table's array; callers append further tables after a
        // comma.
        return "wtpm_supsignbatchinfo:[" + String.join(",", rows) + "]";
    }

    private static String pool(long occupied, long used) {
        // One pool, id 500, on file 100 covers all of 2026 with a total of 10, so every dated row
        // here falls inside it; only used and occupied vary per test.
        return "wtpm_supquotapool:[{id:500,attfilebo:100,startdate:'2026-01-01',enddate:'2026-12-31',total:10,used:" + used
            + ",occupied:" + occupied + "}]";
    }

    /**
     * Reads a counter of pool 500 from the result; the tests assert its change from the values
     * given to pool.
     */
    private static long poolValue(JSONObject out, String key) {
        return row(out, "wtpm_supquotapool", 500).getLongValue(key);
    }

    private static boolean valid(JSONObject out, long id) {
        return row(out, "wtpm_supsignbatchinfo", id).getBooleanValue("isvalid");
    }

    /**
     * It is used both on the result and on its store object.
     */
    private static List<Object> ids(JSONObject out, String path) {
        return out.getJSONArray(path).stream().map(item -> ((JSONObject) item).get("id")).collect(Collectors.toList());
    }

    @Test
    void saveCopiesPersonByPersonRowsAndClearsEntriesByFlags() throws Exception {
        // Bill 1 sets both flags and has two per-person rows; bill 2 sets withorg only and has
        // none, so the pair shows which entry lists the save keeps or clears.
        JSONObject out = op("SupSignBatchSaveOp", "save", "save", "[{id:1,billno:'B1',withorg:true,withperson:true,"
            + "entryentitysupinfo:[{id:99}],entryentitymultipri:[{id:11,prisigndate:'2026-03-02',prisuppleworktime:'2026-03-02 09:00:00',"
            + "priapplyreason:{id:5},pritimezone:{id:6},priaccesstag:'on',pripointtag:'E',prisource:{id:1020},priequipment:'Q1',"
            + "priremark:'r1'},{id:0,prisigndate:'2026-03-03',priremark:'r2'}],entryentityorg:[{id:31}],entryentityperson:[{id:41}]},"
            + "{id:2,billno:'B2',withorg:true,withperson:false,entryentitysupinfo:[{id:21}],entryentitymultipri:[],"
            + "entryentityorg:[{id:32}],entryentityperson:[{id:42}]}]", "");
        JSONObject multi = row(out, "wtpm_supsignbatch", 1);
        JSONArray sup = multi.getJSONArray("entryentitysupinfo");
        assertEquals(2, sup.size());
        // The first per-person row is copied into supinfo with the pri prefix dropped and the sign
        // date widened to midnight, replacing entry 99; single quotes are swapped for double so
        // the text matches fastjson output key for key, in this order.
        assertEquals(("{'id':11,'signdate':'2026-03-02 00:00:00','suppleworktime':'2026-03-02 09:00:00','applyreason':{'id':5},"
            + "'timezone':{'id':6},'accesstag':'on','pointtag':'E','source':{'id':1020},'equipment':'Q1','remark':'r1'}").replace('\'', '"'),
            sup.getJSONObject(0).toJSONString());
        // The second row had id 0, so its copy is compared with whatever id that row holds after
        // the save rather than with a literal.
        assertEquals(multi.getJSONArray("entryentitymultipri").getJSONObject(1).getLongValue("id"), sup.getJSONObject(1).getLongValue("id"));
        assertEquals("r2", sup.getJSONObject(1).getString("remark"));
        assertNull(multi.get("entryentityorg"));
        assertNull(multi.get("entryentityperson"));
        // With withperson false, only the person entries are cleared; the existing org and supinfo
        // entries stay.
        JSONObject flagged = row(out, "wtpm_supsignbatch", 2);
        assertNull(flagged.get("entryentitymultipri"));
        assertEquals(List.of(32L), ids(flagged, "entryentityorg"));
        assertNull(flagged.get("entryentityperson"));
        assertEquals(List.of(21L), ids(flagged, "entryentitysupinfo"));
    }

    @Test
    void submitSetsDateOccupiesPoolPerListRowAndRefusesSealedBill() throws Exception {
        // Bill 1 has two March rows on file 100; bill 2 has one row on file 200 dated 2026-02-10,
        // inside SEALED.
        JSONObject out = op("SupSignBatchSubmitOp", "submit", "donothing", bills("A", 1, 2),
            list(info(1, 1, "2026-03-02", true), info(2, 1, "2026-03-03", true), info(3, 2, 200, "2026-02-10", "", true)) + ","
                + pool(2, 1) + "," + SEALED);
        // Bill 2 is refused and dropped from the entities, while bill 1 goes on.
        assertEquals(List.of(sealedMsg("B2", "李四", "2026-02-10")), messages(out, "errors"));
        assertEquals(List.of(1L), ids(out, "entities"));
        assertNotNull(out.getJSONArray("entities").getJSONObject(0).getString("submitdate"));
        // Occupied grows by bill 1's two rows, 2 + 2 = 4, and used stays 1.
        assertEquals(4, poolValue(out, "occupied"));
        assertEquals(1, poolValue(out, "used"));
    }

    @Test
    void submitEffectSetsDateAndCountsListRowsAsUsed() throws Exception {
        // submiteffect counts the two rows straight into used, 1 + 2 = 3, leaving occupied at 2.
        JSONObject out = op("SupSignBatchSubmitEffectOp", "submiteffect", "donothing", bills("A", 1),
            list(info(1, 1, "2026-03-02", true), info(2, 1, "2026-03-03", true)) + "," + pool(2, 1));
        assertEquals(List.of(), messages(out, "errors"));
        assertNotNull(out.getJSONArray("entities").getJSONObject(0).getString("submitdate"));
        assertEquals(3, poolValue(out, "used"));
        assertEquals(2, poolValue(out, "occupied"));
    }

    private static void assertRevalidatesAndReleases(String plugin, String operation) throws Exception {
        // Bills 1 and 2 are passed while the store also holds a row of bill 3; all rows start
        // invalid and the pool starts at occupied 5.
        JSONObject out = op(plugin, operation, "donothing", bills("A", 1, 2),
            list(info(1, 1, "2026-03-02", false), info(2, 2, "2026-03-03", false), info(3, 3, "2026-03-04", false)) + "," + pool(5, 1));
        // Rows of the passed bills become valid again while bill 3's row is left alone, and
        // occupied drops by those two rows, 5 - 2 = 3.
        assertTrue(valid(out, 1));
        assertTrue(valid(out, 2));
        assertEquals(false, valid(out, 3));
        assertEquals(3, poolValue(out, "occupied"));
        assertEquals(1, poolValue(out, "used"));
    }

    @Test
    void unSubmitRevalidatesListRowsAndReleasesOccupied() throws Exception {
        assertRevalidatesAndReleases("SupSignBatchUnSubmitOp", "unsubmit");
    }

    @Test
    void rejectToSubmitRevalidatesListRowsAndReleasesOccupied() throws Exception {
        assertRevalidatesAndReleases("SupSignBatchRejectToSubmitOp", "wfrejecttosubmit");
    }

    @Test
    void discardHandlesOnlyBillsThatWereAuditPending() throws Exception {
        // Bill 1 is AP and bill 2 is A; exception row 1 is BAD on bill 1, row 2 is AD on bill 1,
        // and row 3 is BAD on bill 2.
        JSONObject out = op("SupSignBatchDiscardOp", "discard", "donothing", "[{id:1,billstatus:'AP'},{id:2,billstatus:'A'}]",
            list(info(1, 1, "2026-03-02", false), info(2, 2, "2026-03-03", false)) + "," + pool(5, 1)
                + ",wtp_invalidexbill:[{id:1,billid:1,billtype:'BAD',handled:false},{id:2,billid:1,billtype:'AD',handled:false},"
                + "{id:3,billid:2,billtype:'BAD',handled:false}]");
        // Only the AP bill's row is revalidated, and its one row is released, 5 - 1 = 4.
        assertTrue(valid(out, 1));
        assertEquals(false, valid(out, 2));
        assertEquals(4, poolValue(out, "occupied"));
        // Only the BAD row of the AP bill becomes handled; the list comparison relies on rows
        // returning the table in store order.
        assertEquals(List.of(true, false, false), rows(out, "wtp_invalidexbill").stream()
            .map(item -> ((JSONObject) item).getBoolean("handled")).collect(Collectors.toList()));
    }

    @Test
    void auditMovesOccupiedToUsedOnlyForBillsInC() throws Exception {
        // Bill 1 in C has two rows and bill 2 in AP has one; only bill 1's two move, giving
        // occupied 5 - 2 = 3 and used 1 + 2 = 3.
        JSONObject out = op("SupSignBatchAuditOp", "audit", "donothing", "[{id:1,billstatus:'C'},{id:2,billstatus:'AP'}]",
            list(info(1, 1, "2026-03-02", true), info(2, 1, "2026-03-03", true), info(3, 2, "2026-03-04", true)) + "," + pool(5, 1));
        assertEquals(3, poolValue(out, "occupied"));
        assertEquals(3, poolValue(out, "used"));
    }

    @Test
    void auditNotPassReleasesOccupiedOfEveryBill() throws Exception {
        // Bills in D and A are each released one row, 5 - 2 = 3, whatever their status; used is
        // untouched.
        JSONObject out = op("SupSignBatchAuditNotPassOp", "wfauditnotpass", "donothing", "[{id:1,billstatus:'D'},{id:2,billstatus:'A'}]",
            list(info(1, 1, "2026-03-02", true), info(2, 2, "2026-03-03", true)) + "," + pool(5, 1));
        assertEquals(3, poolValue(out, "occupied"));
        assertEquals(1, poolValue(out, "used"));
    }

    @Test
    void deleteRemovesListRowsOfDeletedBills() throws Exception {
        // Deleting bill 1 is expected to leave bill 2 in the store and, of the list rows, only row
        // 3, which belongs to bill 2.
        JSONObject out = op("SupSignBatchDeleteOp", "delete", "delete", "[{id:1}]", "wtpm_supsignbatch:" + bills("A", 1, 2) + ","
            + list(info(1, 1, "2026-03-02", true), info(2, 1, "2026-03-03", true), info(3, 2, "2026-03-04", true)));
        assertEquals(List.of(2L), ids(out.getJSONObject("store"), "wtpm_supsignbatch"));
        assertEquals(List.of(3L), ids(out.getJSONObject("store"), "wtpm_supsignbatchinfo"));
    }

    private static JSONObject archiveOp(String operation, String bills, String store) throws Exception {
        // Bill 1 has rows on 2026-02-10 and 2026-02-12 inside SEALED plus one March row; bill 2
        // has a single March row. The store argument must start with a comma.
        return op("SupSignBatchArchiveControlValidateOp", operation, "donothing", bills,
            list(info(1, 1, "2026-02-10", true), info(2, 1, "2026-02-12", true), info(3, 1, "2026-03-02", true),
                info(4, 2, "2026-03-03", true)) + store);
    }

    @Test
    void archiveAuditRefusesSealedBillOrHoldsItAtApAndRegistersEachFailingRow() throws Exception {
        // Without ALLOWED, bill 1 is refused with one message dated at its earliest sealed day,
        // and no exception rows are written.
        JSONObject refused = archiveOp("audit", bills("C", 1, 2), "," + SEALED);
        assertEquals(List.of(sealedMsg("B1", "张三", "2026-02-10")), messages(refused, "errors"));
        assertEquals(List.of(2L), ids(refused, "entities"));
        assertEquals(0, rows(refused, "wtp_invalidexbill").size());

        // With ALLOWED, bill 1 passes but is held at AP, while bill 2 keeps C.
        JSONObject held = archiveOp("audit", bills("C", 1, 2), "," + SEALED + "," + ALLOWED);
        assertEquals(List.of(), messages(held, "errors"));
        assertEquals("AP", held.getJSONArray("entities").getJSONObject(0).getString("billstatus"));
        assertEquals("C", held.getJSONArray("entities").getJSONObject(1).getString("billstatus"));
        JSONArray exBills = rows(held, "wtp_invalidexbill");
        // One BAD exception row is written per failing list row, 1 and 2, each carrying the bill's
        // single message; ids are sorted because the write order is not asserted.
        assertEquals(List.of(1L, 2L), exBills.stream().map(item -> ((JSONObject) item).getLongValue("billentryid")).sorted()
            .collect(Collectors.toList()));
        for (Object item : exBills) {
            JSONObject exBill = (JSONObject) item;
            assertEquals("BAD", exBill.getString("billtype"));
            assertEquals(1L, exBill.getLongValue("billid"));
            assertEquals(sealedMsg("B1", "张三", "2026-02-10"), exBill.getString("exinfo"));
            assertEquals(false, exBill.getBoolean("handled"));
        }
    }

    @Test
    void archiveReauditSetsCAndMarksBatchExceptionBillsHandled() throws Exception {
        // Both AP bills are set to C; only the BAD exception row of bill 1 is marked handled, and
        // the AD row stays open.
        JSONObject out = archiveOp("wtcreaudit", bills("AP", 1, 2),
            ",wtp_invalidexbill:[{id:7,billid:1,billtype:'BAD',handled:false},{id:8,billid:1,billtype:'AD',handled:false}]");
        assertEquals(List.of("C", "C"), out.getJSONArray("entities").stream()
            .map(item -> ((JSONObject) item).getString("billstatus")).collect(Collectors.toList()));
        assertEquals(true, row(out, "wtp_invalidexbill", 7).getBoolean("handled"));
        assertEquals(false, row(out, "wtp_invalidexbill", 8).getBoolean("handled"));
    }

    @Test
    void batchArchiveRuleOneMessagePerFileSkipsInvalidRowsAndShiftsByPointTag() throws Exception {
        // The store holds only list rows and SEALED, so no pool figures in this case.
        JSONObject out = op("SupSignBatchSubmitOp", "submit", "donothing", bills("A", 1, 2, 3, 4, 5),
            list(info(1, 1, "2026-02-10", true), info(2, 1, "2026-02-05", true), info(3, 1, 200, "2026-02-20", "", true),
                info(4, 1, "2026-03-02", true), info(5, 2, "2026-02-10", false), info(6, 3, 100, "2026-03-01", "E", true),
                info(7, 4, 100, "2026-01-31", "F", true), info(8, 5, 100, "2026-02-28", "F", true),
                info(9, 5, 100, "2026-02-01", "E", true)) + "," + SEALED);
        // Bill 1 gives one message per file, at the earliest sealed day: 02-05 for file 100 and
        // 02-20 for file 200. Its March row adds nothing. Bill 2's only row is invalid, so it
        // passes. Bill 3's 03-01 with tag E is reported as 02-28, and bill 4's 01-31 with tag F as
        // 02-01. Bill 5's 02-28 F and 02-01 E move out of the sealed range, so it passes. Messages
        // are sorted since their order is not asserted.
        assertEquals(List.of(sealedMsg("B1", "张三", "2026-02-05"), sealedMsg("B1", "李四", "2026-02-20"),
            sealedMsg("B3", "张三", "2026-02-28"), sealedMsg("B4", "张三", "2026-02-01")),
            messages(out, "errors").stream().sorted().collect(Collectors.toList()));
        assertEquals(List.of(2L, 5L), ids(out, "entities"));
    }
}
