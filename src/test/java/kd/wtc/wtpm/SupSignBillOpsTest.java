/*
 * Drives the operation plugins of the single bill entity wtpm_supsignpc through the runner, mostly
 * one plugin per test. Bills default to file 100 with entries in late March 2026, matched by pool
 * 500 on March 2026. Change and cancel bills name a parent id found among bills stored under PC in
 * the same store. Tests assert errors, warnings, the entities that passed, pool counters,
 * snapshots, exception rows and parent entries rewritten by changes or cancels.
 */
package kd.wtc.wtpm;

import static kd.wtc.wtpm.RunnerSupport.messages;
import static kd.wtc.wtpm.RunnerSupport.row;
import static kd.wtc.wtpm.RunnerSupport.rows;
import static kd.wtc.wtpm.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 补签单（他人）的保存、提交、生效、撤回、作废、审核、出入标识必填与封存管控，及其所依的额度、撤销与封存校验
 */
class SupSignBillOpsTest {

    /**
     * Entity name used both for the operated bills and for the stored parent bills that change and
     * cancel bills point at.
     */
    private static final String PC = "wtpm_supsignpc";

    private static final String POOL = "wtpm_supquotapool";

    /**
     * Table where held audits register rows and where discard or reaudit mark rows handled.
     */
    private static final String EXBILL = "wtp_invalidexbill";

    /** 档案 100 的 3 月 1–10 日已封存 */
    private static final String SEALED = "wtp_archivecontrol:[{attfilebo:100,startdate:'2026-03-01',enddate:'2026-03-10',storage:true}";

    /** 档案 100 的 3 月 11–31 日未封存，提单截止时间已过 */
    private static final String DEADLINE = "{attfilebo:100,startdate:'2026-03-11',enddate:'2026-03-31',storage:false,"
        + "deadline:'2026-04-05 00:00:00'}";

    /**
     * Appended after the sign date the archive check reports, as in "2026-03-05" + SEALED_MSG.
     */
    private static final String SEALED_MSG = "：单据发生的考勤周期已封存，无法提交单据。";

    private static String pool(long id, long file, long total, long used, long occupied) {
        // Each pool covers March 2026 and carries a rule mapping reason 31 to policy 41 and reason
        // 32 to policy 42, which the save copies onto entries.
        return "{id:" + id + ",attfilebo:" + file + ",startdate:'2026-03-01',enddate:'2026-03-31',total:" + total + ",used:" + used
            + ",occupied:" + occupied + ",adrule:{id:600,entryentity:[{reason:{id:31},attpolicy:{id:41}},{reason:{id:32},attpolicy:{id:42}}]}}";
    }

    private static String pools(long total, long used, long occupied) {
        // Single pool 500 on file 100, the file every bill uses by default.
        return POOL + ":[" + pool(500, 100, total, used, occupied) + "]";
    }

    /** 补签分录；more 在后，可覆盖前面的键 */
    private static String entry(long id, int seq, String date, String more) {
        // Each entry gets a 09:00 work time on its sign date and access tag on.
        return "{id:" + id + ",seq:" + seq + ",signdate:'" + date + "',suppleworktime:'" + date + " 09:00:00',accesstag:'on'" + more + "}";
    }

    private static String entry(long id, int seq) {
        // Dates the entry 2026-03-2 followed by seq, so seq 1 gives 2026-03-21 and seq 2 gives
        // 2026-03-22; seq must be a single digit.
        return entry(id, seq, "2026-03-2" + seq, "");
    }

    /** 档案 100 上的补签单；more 在后，可覆盖前面的键 */
    private static String bill(long id, String status, String more, String... entries) {
        // Defaults to employee 7, file 100 in both attfile and attfilebasef7, org 9 and apply type
        // '1'.
        return "{id:" + id + ",billno:'B" + id + "',billstatus:'" + status + "',employee:{id:7},attfile:{id:100},"
            + "attfilebasef7:{id:100,boid:100},org:{id:9},applytyperadio:'1'" + more + ",entryentity:[" + String.join(",", entries) + "]}";
    }

    /** 变更单把 seq 1 的补签时间改为 10:30 */
    private static String change(long id, String status, long parent) {
        // The entry id is id * 10 + 1, so change(2, ...) has entry 21, dated 2026-03-21 with the
        // work time overridden.
        return bill(id, status, ",ischange:true,parent:{id:" + parent + "}", entry(id * 10 + 1, 1, "2026-03-21", ",suppleworktime:'2026-03-21 10:30:00'"));
    }

    /** 执行一次操作：save 由运行器保存单据，其余操作只跑插件（donothing） */
    private static JSONObject op(String plugin, String operation, String entities, String store) throws Exception {
        // entities is wrapped in brackets here, so callers pass comma-joined bill objects; a
        // plugin name such as change.X resolves into the subpackage under bill.
        return run("{plugin:'kd.wtc.wtpm.opplugin.web.suppleapply.bill." + plugin + "',operation:'" + operation + "',operationType:'"
            + ("save".equals(operation) ? "save" : "donothing") + "',entity:'" + PC + "',entities:[" + entities + "],store:{" + store + "}}");
    }

    private static long pool(JSONObject out, String field) {
        return row(out, POOL, 500).getLongValue(field);
    }

    /**
     * Reads an entry of a stored parent bill by position, where changes and cancels are expected
     * to land.
     */
    private static JSONObject parentEntry(JSONObject out, long parent, int index) {
        return row(out, PC, parent).getJSONArray("entryentity").getJSONObject(index);
    }

    private static List<Long> ids(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
    }

    @Test
    void saveTakesPolicyFromPoolRuleDefaultsManualSourceAndRequiresFilePersonAndEntry() throws Exception {
        // Bill 1's entries carry reasons 32 and 31, and the second also has an explicit source;
        // bill 2 uses file 200, which wtp_attfilebase marks with usablestatus -1.
        JSONObject out = op("SupSignSaveOp", "save", bill(1, "A", "", entry(11, 1, "2026-03-20", ",applyreason:{id:32}"),
                entry(12, 2, "2026-03-21", ",applyreason:{id:31},source:1020"))
                + "," + bill(2, "A", ",attfile:{id:200},attfilebasef7:{id:200,boid:200}", entry(21, 1)),
            pools(5, 0, 0) + ",wtp_attfilebase:[{id:200,boid:200,number:'F200',usablestatus:'-1'}]");
        assertEquals(List.of("考勤档案F200已失效，无法提交补签单。"), messages(out, "errors"));
        // Reason 32 maps to policy 42 and reason 31 to policy 41 through the pool rule; the entry
        // without a source gets 1010, and the explicit 1020 is kept.
        assertEquals(42L, parentEntry(out, 1, 0).getLongValue("attpolicy"));
        assertEquals(1010L, parentEntry(out, 1, 0).getLongValue("source"));
        assertEquals(41L, parentEntry(out, 1, 1).getLongValue("attpolicy"));
        assertEquals(1020L, parentEntry(out, 1, 1).getLongValue("source"));
        // The refused bill on file 200 is not written to the store.
        assertNull(row(out, PC, 2));

        // A null employee here, and an empty entry list below, each stop the save with their own
        // message and nothing stored.
        out = op("SupSignSaveOp", "save", bill(3, "A", ",employee:null", entry(31, 1)), pools(5, 0, 0));
        assertEquals(List.of("请选择补卡人员。"), messages(out, "errors"));
        assertEquals(0, rows(out, PC).size());
        out = op("SupSignSaveOp", "save", bill(3, "A", ""), pools(5, 0, 0));
        assertEquals(List.of("至少有一条补卡信息。"), messages(out, "errors"));
        assertEquals(0, rows(out, PC).size());
    }

    @Test
    void submitStampsDateSnapshotsPoolPerEntryAndOccupies() throws Exception {
        // The pool starts at occupied 1; the two entries should raise it to 3 and leave one
        // snapshot each.
        JSONObject out = op("SupSignSubmitOp", "submit", bill(1, "A", "", entry(11, 1), entry(12, 2)), pools(5, 0, 1));
        assertEquals(List.of(), messages(out, "errors"));
        assertNotNull(out.getJSONArray("entities").getJSONObject(0).getString("submitdate"));
        JSONArray snaps = rows(out, "wtpm_adpoolsnap");
        // Snapshots are compared as a set since their order is not asserted.
        assertEquals(Set.of(11L, 12L), snaps.stream().map(s -> ((JSONObject) s).getLong("billentryid")).collect(Collectors.toSet()));
        for (Object snap : snaps) {
            assertEquals(1L, ((JSONObject) snap).getLongValue("billid"));
            assertEquals(100L, ((JSONObject) snap).getLongValue("attfilebo"));
        }
        assertEquals(3L, pool(out, "occupied"));
    }

    @Test
    void submitEffectCountsOriginalsAsUsedAppliesChangesAndRefusesSealedDays() throws Exception {
        // Bill 1 is an original, bill 2 changes stored parent 3 in C, and bill 4 is dated
        // 2026-03-05 inside SEALED. SEALED lacks its closing bracket, so ] is added before the
        // next table.
        JSONObject out = op("SupSignSubmitEffectOp", "submiteffect",
            bill(1, "A", "", entry(11, 1)) + "," + change(2, "A", 3) + "," + bill(4, "A", "", entry(41, 1, "2026-03-05", "")),
            pools(5, 0, 0) + "," + SEALED + "]," + PC + ":[" + bill(3, "C", "", entry(31, 1)) + "]");
        assertEquals(List.of("2026-03-05" + SEALED_MSG), messages(out, "errors"));
        assertEquals(List.of(1L, 2L), ids(out.getJSONArray("entities")));
        assertNotNull(out.getJSONArray("entities").getJSONObject(0).getString("submitdate"));
        // Only bill 1's one entry counts as used, 0 + 1; the change adds nothing, and occupied
        // stays 0.
        assertEquals(1L, pool(out, "used"));
        assertEquals(0L, pool(out, "occupied"));
        // The change's 10:30 work time is written onto the parent's first entry.
        assertEquals("2026-03-21 10:30:00", parentEntry(out, 3, 0).getString("suppleworktime"));
    }

    @ParameterizedTest
    @CsvSource({"SupSignUnSubmitOp,unsubmit", "SupSignRejectToSubmitOp,wfrejecttosubmit", "SupSignAuditNotPassOp,wfauditnotpass"})
    void withdrawRejectAndAuditNotPassReleaseOccupiedCounts(String plugin, String operation) throws Exception {
        // A bill in B with two entries drops occupied 3 - 2 = 1 while used stays 1, the same for
        // all three operations.
        JSONObject out = op(plugin, operation, bill(1, "B", "", entry(11, 1), entry(12, 2)), pools(5, 1, 3));
        assertEquals(1L, pool(out, "occupied"));
        assertEquals(1L, pool(out, "used"));
    }

    @Test
    void discardReleasesPoolAndHandlesExceptionBillsOnlyForBillsInAp() throws Exception {
        // Only bill 1 is AP, so only its one entry is released, 2 - 1 = 1, and only its exception
        // row 801 is handled.
        JSONObject out = op("SupSignDiscardOp", "discard", bill(1, "AP", "", entry(11, 1)) + "," + bill(2, "A", "", entry(21, 2)),
            pools(5, 0, 2) + "," + EXBILL + ":[{id:801,billid:1,billtype:'AD',handled:false},{id:802,billid:2,billtype:'AD',handled:false}]");
        assertEquals(1L, pool(out, "occupied"));
        assertTrue(row(out, EXBILL, 801).getBooleanValue("handled"));
        assertFalse(row(out, EXBILL, 802).getBooleanValue("handled"));
    }

    @Test
    void auditMovesOriginalsFromOccupiedToUsedAndAppliesChangeAndCancelBills() throws Exception {
        // Bill 1 (C, two entries) is an original, bill 2 changes parent 3, bill 4 cancels parent
        // 3's seq 2 entry, and bill 5 is still in B.
        JSONObject out = op("SupSignAuditOp", "audit", bill(1, "C", "", entry(11, 1), entry(12, 2)) + "," + change(2, "C", 3) + ","
                + bill(4, "C", ",iscancel:true,parent:{id:3}", entry(41, 2, "2026-03-22", ",cancelstatus:true")) + ","
                + bill(5, "B", "", entry(51, 1)),
            pools(5, 0, 2) + "," + PC + ":[" + bill(3, "C", "", entry(31, 1), entry(32, 2)) + "]");
        // Only bill 1's two entries move, occupied 2 - 2 = 0 and used 0 + 2 = 2; bill 5 in B is
        // skipped, and changes and cancels count nothing.
        assertEquals(0L, pool(out, "occupied"));
        assertEquals(2L, pool(out, "used"));
        assertEquals("2026-03-21 10:30:00", parentEntry(out, 3, 0).getString("suppleworktime"));
        // The cancel entry's cancelstatus reaches parent 3's second entry, the one with seq 2.
        assertTrue(parentEntry(out, 3, 1).getBooleanValue("cancelstatus"));
    }

    @Test
    void mustInputRefusesEmptyAccessTagsByRowWhenTheSettingAsksExceptOnCancelBills() throws Exception {
        // Bill 1 has an entry with a tag, one with an empty tag and one with null; bill 2 is a
        // cancel bill whose only tag is empty.
        String bills = bill(1, "A", "", entry(11, 1), entry(12, 2, "2026-03-22", ",accesstag:''"), entry(13, 3, "2026-03-23", ",accesstag:null"))
            + "," + bill(2, "A", ",iscancel:true", entry(21, 1, "2026-03-21", ",accesstag:''"));
        JSONObject out = op("ApplyMustInputCheckOp", "submit", bills, "wtbs_sysparam:[{accesstag:true}]");
        // Empty and null are both refused, each message naming its row; the cancel bill is not
        // checked, so only bill 2 goes on.
        assertEquals(List.of("第2行：请填写“出入标识”。", "第3行：请填写“出入标识”。"), messages(out, "errors"));
        // index points at the refused bill's position in the entities, 0 for bill 1.
        assertEquals(0, out.getJSONArray("errors").getJSONObject(0).getIntValue("index"));
        assertEquals(List.of(2L), ids(out.getJSONArray("entities")));
        // With the setting off, the same bills pass with no messages.
        out = op("ApplyMustInputCheckOp", "submit", bills, "wtbs_sysparam:[{accesstag:false}]");
        assertEquals(List.of(), messages(out, "errors"));
    }

    @Test
    void archiveControlAuditHoldsSealedBillsAtApWhenAllowedAndReauditSetsCAndHandles() throws Exception {
        // Bill 1 has one entry on sealed 2026-03-05 and one on 03-22; bill 2 has only 03-21. The
        // parameter row allows audit within sealed periods.
        JSONObject out = op("SupSignArchiveControlValidateOp", "audit",
            bill(1, "C", "", entry(11, 1, "2026-03-05", ""), entry(12, 2)) + "," + bill(2, "C", "", entry(21, 1)),
            SEALED + "],wtbs_sysparam:[{accesstag:false,allowauditedinarchctrl:true}]");
        assertEquals(List.of(), messages(out, "errors"));
        JSONArray bills = out.getJSONArray("entities");
        assertEquals("AP", bills.getJSONObject(0).getString("billstatus"));
        assertEquals("C", bills.getJSONObject(1).getString("billstatus"));
        JSONArray exBills = rows(out, EXBILL);
        // Only bill 1 is held at AP and gets a single exception row carrying the message for its
        // sealed day; bill 2 stays C.
        assertEquals(1, exBills.size());
        assertEquals(1L, exBills.getJSONObject(0).getLongValue("billid"));
        assertEquals("2026-03-05" + SEALED_MSG, exBills.getJSONObject(0).getString("exinfo"));
        assertFalse(exBills.getJSONObject(0).getBooleanValue("handled"));

        // Reaudit returns bill 1 to C and handles only the exception row with billid 1; row 802
        // belongs to bill 9.
        out = op("SupSignArchiveControlValidateOp", "wtcreaudit", bill(1, "AP", "", entry(11, 1)),
            EXBILL + ":[{id:801,billid:1,billtype:'AD',handled:false},{id:802,billid:9,billtype:'AD',handled:false}]");
        assertEquals("C", out.getJSONArray("entities").getJSONObject(0).getString("billstatus"));
        assertTrue(row(out, EXBILL, 801).getBooleanValue("handled"));
        assertFalse(row(out, EXBILL, 802).getBooleanValue("handled"));
    }

    @Test
    void changeAuditAppliesOnlyApprovedChangeBills() throws Exception {
        // Both are change bills of stored parents in C; only change 2, itself in C, is applied,
        // while change 4 in B leaves parent 5 at 09:00.
        JSONObject out = op("change.SupSignChangeAuditOp", "audit", change(2, "C", 3) + "," + change(4, "B", 5),
            PC + ":[" + bill(3, "C", "", entry(31, 1)) + "," + bill(5, "C", "", entry(51, 1)) + "]");
        assertEquals("2026-03-21 10:30:00", parentEntry(out, 3, 0).getString("suppleworktime"));
        assertEquals("2026-03-21 09:00:00", parentEntry(out, 5, 0).getString("suppleworktime"));
    }

    @Test
    void submitChangeEffectStampsSubmitDateAndModelIdByOperation() throws Exception {
        // Runs the same change bill under three operations with an empty store and checks each
        // result on its own.
        for (String operation : List.of("submit", "save", "audit")) {
            JSONObject bill = op("change.SupSignSubmitChangeEffectOp", operation, change(2, "A", 3), "")
                .getJSONArray("entities").getJSONObject(0);
            // Only submit stamps a submit date; save and audit leave it null.
            assertEquals(operation.startsWith("submit"), bill.get("submitdate") != null, operation);
            // Submit and save stamp the entity name as modelid on the bill and its entry; audit
            // leaves both null.
            String modelId = "audit".equals(operation) ? null : PC;
            assertEquals(modelId, bill.getString("modelid"), operation);
            assertEquals(modelId, bill.getJSONArray("entryentity").getJSONObject(0).getString("modelid"), operation);
        }
    }

    @Test
    void quotaCheckRefusesMissingAndFullPoolsAndWarnsOnTheLastCountOfSeveralEntries() throws Exception {
        // Bill 1 has entries on 03-21 and 03-22 against pool 500 (total 3, used 1, occupied 0).
        // Bill 2 on file 300 meets pool 501 (total 2, used 1, occupied 1). Bill 3 is dated May,
        // outside every pool.
        JSONObject out = op("SupSignSaveOp", "save", bill(1, "A", "", entry(11, 1), entry(12, 2)) + ","
                + bill(2, "A", ",attfile:{id:300},attfilebasef7:{id:300,boid:300}", entry(21, 1)) + ","
                + bill(3, "A", "", entry(31, 1, "2026-05-02", "")),
            POOL + ":[" + pool(500, 100, 3, 1, 0) + "," + pool(501, 300, 2, 1, 1) + "]");
        // Pool 501 has 2 - 1 - 1 = 0 left, so bill 2 is refused; bill 3 finds no pool at all.
        assertEquals(List.of("第1行：补签日期2026-03-21所在期间的补签次数已达上限2次，无法补签。",
            "第1行：补签日期2026-05-02未匹配到补签额度池，无法补签。"), messages(out, "errors"));
        // Pool 500 has 3 - 1 - 0 = 2 left and bill 1's two entries use both, so only the second
        // entry warns, and the bill still passes.
        assertEquals(List.of("补签日期2026-03-22所在期间的补签次数将全部用完（共3次）。"), messages(out, "warnings"));
        assertEquals(List.of(1L), ids(out.getJSONArray("entities")));
    }

    @Test
    void submitChecksEveryBillOfItsGroupOnlyAndOccupiesOnlyForOriginals() throws Exception {
        // The pool is full at total 2, used 1, occupied 1. Bill 1 fails on its missing employee
        // and gets no quota message; bill 2 fails on quota. Neither occupies, so occupied stays 1.
        JSONObject out = op("SupSignSubmitOp", "submit", bill(1, "A", ",employee:null", entry(11, 1)) + "," + bill(2, "A", "", entry(21, 1)),
            pools(2, 1, 1));
        assertEquals(List.of("请选择补卡人员。", "第1行：补签日期2026-03-21所在期间的补签次数已达上限2次，无法补签。"), messages(out, "errors"));
        assertEquals(1L, pool(out, "occupied"));

        String cancel = bill(4, "A", ",iscancel:true,parent:{id:3}", entry(41, 1, "2026-03-21", ",cancelstatus:true"));
        // The cancel bill comes first but takes no quota, so bill 1 still fits the pool's single
        // count and becomes its only occupant.
        out = op("SupSignSubmitOp", "submit", cancel + "," + bill(1, "A", "", entry(11, 1)),
            pools(1, 0, 0) + "," + PC + ":[" + bill(3, "C", "", entry(31, 1)) + "]");
        assertEquals(List.of(), messages(out, "errors"));
        assertEquals(1L, pool(out, "occupied"));
    }

    @Test
    void changeCheckRefusesCancelBillsWhoseParentIsNotAudited() throws Exception {
        String cancel = ",ischange:true,iscancel:true,parent:{id:";
        // Bill 2 cancels parent 3, which is in B, and is refused; bill 4 cancels parent 5 in C and
        // passes.
        JSONObject out = op("SupSignSaveOp", "save", bill(2, "A", cancel + "3}", entry(21, 1, "2026-03-21", ",cancelstatus:true")) + ","
                + bill(4, "A", cancel + "5}", entry(41, 1, "2026-03-21", ",cancelstatus:true")),
            PC + ":[" + bill(3, "B", "", entry(31, 1)) + "," + bill(5, "C", "", entry(51, 1)) + "]");
        assertEquals(List.of("第1行：原补签单未审核通过，不能撤销。"), messages(out, "errors"));
        assertEquals(List.of(4L), ids(out.getJSONArray("entities")));
    }

    @Test
    void archiveCheckSealedVsPastDeadlineDeadlineIgnoredOnAuditUncancelledChangesSkipped() throws Exception {
        // Bill 1 has entries on sealed 03-05 and on 03-22 in the past-deadline period. The change
        // bill's dates move to 03-05, but it cancels nothing. Bill 4 is a change with a cancelled
        // entry on sealed 03-06.
        String bills = bill(1, "A", "", entry(11, 1, "2026-03-05", ""), entry(12, 2)) + "," + change(2, "A", 3).replace("2026-03-21", "2026-03-05")
            + "," + bill(4, "A", ",ischange:true,parent:{id:3}", entry(41, 1, "2026-03-06", ",cancelstatus:true"));
        // Both archive rows sit in one array that SEALED opens and this closes.
        String store = SEALED + "," + DEADLINE + "]";
        JSONObject out = op("SupSignArchiveControlValidateOp", "submiteffect", bills, store);
        // On submiteffect bill 1 gets a message for each of its two entries and bill 4 is refused
        // for its sealed day; only the uncancelled change bill 2 passes.
        assertEquals(List.of("2026-03-05" + SEALED_MSG, "2026-03-22：提单日期已晚于截止时间2026-04-05 00:00:00，无法提交单据。",
            "2026-03-06" + SEALED_MSG), messages(out, "errors"));
        assertEquals(List.of(2L), ids(out.getJSONArray("entities")));
        // On audit the deadline is not checked, so only the two sealed-day messages remain.
        out = op("SupSignArchiveControlValidateOp", "audit", bills, store);
        assertEquals(List.of("2026-03-05" + SEALED_MSG, "2026-03-06" + SEALED_MSG), messages(out, "errors"));
    }
}
