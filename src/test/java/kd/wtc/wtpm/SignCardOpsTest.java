/*
 * Tests the original-card operations (invalid, effect, access, import with its validator, the
 * effect validator) and the multi-card save through RunnerSupport. FILE_ROWS holds file bo 100 of
 * 张三 (E1, usable) and file bo 200 of 李四 (E2, usablestatus -1); signCardOp adds pool 500 of file
 * 100 for March with used 3, so tests can watch used fall to 2 or rise to 4. multicard sets up a
 * duty shift of file 100 on March 4 from which punch points are taken.
 */
package kd.wtc.wtpm;

import static kd.wtc.wtpm.RunnerSupport.messages;
import static kd.wtc.wtpm.RunnerSupport.row;
import static kd.wtc.wtpm.RunnerSupport.rows;
import static kd.wtc.wtpm.RunnerSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 原始卡（失效、生效、进出卡标识、导入、生效校验）与多卡考勤
 */
class SignCardOpsTest {

    /**
     * Both rows are current versions valid for all of 2026; the effect tests expect the cards of
     * file 200, usablestatus -1, to be left or refused.
     */
    private static final String FILE_ROWS = "{id:100,boid:100,number:'F100',name:'张三',empnumber:'E1',employee:{id:7,empnumber:'E1'},org:{id:9},"
        + "startdate:'2026-01-01',enddate:'2026-12-31',usablestatus:'1',iscurrentversion:true,atttag:{attendstatus:'1'}},"
        + "{id:201,boid:200,number:'F200',name:'李四',empnumber:'E2',employee:{id:8,empnumber:'E2'},org:{id:9},"
        + "startdate:'2026-01-01',enddate:'2026-12-31',usablestatus:'-1',iscurrentversion:true,atttag:{attendstatus:'1'}}";

    private static final String FILES = "wtp_attfilebase:[" + FILE_ROWS + "]";

    /**
     * Every store gets the two files, the given cards, and pool 500 with total 5 and used 3.
     */
    private static JSONObject signCardOp(String operation, String variables, String entities, String cards) throws Exception {
        return run("{plugin:'kd.wtc.wtpm.opplugin.web.signcard.SignCardOp',operation:'" + operation
            + "',operationType:'donothing',entity:'wtpm_signcard',variables:" + variables + ",entities:" + entities
            + ",store:{" + FILES + ",wtpm_signcard:" + cards
            + ",wtpm_supquotapool:[{id:500,attfilebo:100,startdate:'2026-03-01',enddate:'2026-03-31',total:5,used:3}]}}");
    }

    @Test
    void invalidSetsStatusWritesHistoryAndGivesBackOnlyManualCardsQuota() throws Exception {
        // Card 1 is effective with source 1010, card 2 is imported (1020), card 3 is already
        // status 0. All three end at status 0 with the note as remark and a type-2 history row,
        // but used falls by one, 3 to 2, so only card 1 gives quota back.
        JSONObject out = signCardOp("invalid", "{note:'作废'}", "[{id:1},{id:2},{id:3}]",
            "[{id:1,status:'1',source:{id:1010},attfilebo:{id:100},signpoint:'2026-03-02 09:00:00'},"
                + "{id:2,status:'1',source:{id:1020},attfilebo:{id:100},signpoint:'2026-03-02 18:00:00'},"
                + "{id:3,status:'0',source:{id:1010},attfilebo:{id:100},signpoint:'2026-03-03 09:00:00'}]");
        // Every card, whatever its source or prior status, gets status 0 and the note.
        for (long id = 1; id <= 3; id++) {
            assertEquals("0", row(out, "wtpm_signcard", id).getString("status"));
            assertEquals("作废", row(out, "wtpm_signcard", id).getString("remark"));
        }
        JSONArray his = rows(out, "wtpm_signnotehis");
        assertEquals(3, his.size());
        assertTrue(his.stream().allMatch(h -> "2".equals(((JSONObject) h).getString("type"))));
        assertEquals(2L, row(out, "wtpm_supquotapool", 500).getLongValue("used"));
    }

    @Test
    void invalidWithoutNoteIsCancelled() throws Exception {
        // An empty note cancels the operation and card 1 stays at status 1.
        JSONObject out = signCardOp("invalid", "{note:''}", "[{id:1}]", "[{id:1,status:'1',attfilebo:{id:100}}]");
        assertTrue(out.getBooleanValue("cancelled"));
        assertEquals("1", row(out, "wtpm_signcard", 1).getString("status"));
    }

    @Test
    void effectTakesQuotaAndLeavesCardsOfDiscardedFilesUntouched() throws Exception {
        // Card 1 on file 100 takes one quota on March 2, so used rises from 3 to 4, with status 1,
        // modifytype 1 and one type-1 history row; card 2 on file 200 stays at 0 with no history.
        JSONObject out = signCardOp("effect", "{note:'恢复'}", "[{id:1},{id:2}]",
            "[{id:1,status:'0',source:{id:1010},attfilebo:{id:100},signpoint:'2026-03-02 09:00:00'},{id:2,status:'0',attfilebo:{id:200}}]");
        assertEquals(4L, row(out, "wtpm_supquotapool", 500).getLongValue("used"));
        assertEquals("1", row(out, "wtpm_signcard", 1).getString("status"));
        assertEquals("1", row(out, "wtpm_signcard", 1).getString("modifytype"));
        assertEquals("0", row(out, "wtpm_signcard", 2).getString("status"));
        JSONArray his = rows(out, "wtpm_signnotehis");
        assertEquals(1, his.size());
        assertEquals(1L, his.getJSONObject(0).getLongValue("signcardid"));
        assertEquals("1", his.getJSONObject(0).getString("type"));
    }

    @Test
    void accessSetsTagsAndHistoryTypes() throws Exception {
        // returndata is a JSON string keyed by card id, quoted or not; all three cards in it are
        // updated though only one is an entity. 'empty' clears the tag to "", each note becomes
        // the remark, and each card gets one history row of type 3, 4 or 5.
        JSONObject out = signCardOp("access",
            "{returndata:\"{'5000000001':{access:'on',note:'a'},5000000002:{access:'off',note:'b'},5000000003:{access:'empty',note:'c'}}\"}",
            "[{id:5000000001}]", "[{id:5000000001,accesstag:'off'},{id:5000000002},{id:5000000003,accesstag:'on'}]");
        assertEquals("on", row(out, "wtpm_signcard", 5000000001L).getString("accesstag"));
        assertEquals("off", row(out, "wtpm_signcard", 5000000002L).getString("accesstag"));
        assertEquals("", row(out, "wtpm_signcard", 5000000003L).getString("accesstag"));
        assertEquals("b", row(out, "wtpm_signcard", 5000000002L).getString("remark"));
        List<String> types = rows(out, "wtpm_signnotehis").stream().map(h -> ((JSONObject) h).getString("type")).sorted()
            .collect(java.util.stream.Collectors.toList());
        // Types are sorted since their order is not asserted.
        assertEquals(List.of("3", "4", "5"), types);
    }

    /**
     * entities is put into the request as is, so a caller may append more keys after the array, as
     * the sync import test does with variables.
     */
    private static JSONObject importOp(String entities, String store) throws Exception {
        return run("{plugin:'kd.wtc.wtpm.opplugin.web.sign.SignCardImportOp',operation:'import',entity:'wtpm_signcard',"
            + "entities:" + entities + ",store:{" + store + "}}");
    }

    @Test
    void importFillsFileCardUtcPointAndStatus() throws Exception {
        // Org 9, employee 7 and attfile 100 come from file F100; card C9 is picked because its
        // range holds March 2, unlike C8 in April. signpointutc is 10:00 minus timedif 8 hours,
        // 02:00; status becomes 1 though the input says 0, and source is 1020.
        JSONObject out = importOp("[{id:1,attfilebo:{id:100,number:'F100'},signpoint:'2026-03-02 10:00:00',"
            + "timezone:{timedif:8},status:'0'}]", FILES + ",wtp_attfilecard:[{attfileid:100,card:'C9',startdate:'2026-03-01',enddate:'2026-03-31'},"
            + "{attfileid:100,card:'C8',startdate:'2026-04-01',enddate:'2026-04-30'}]");
        assertEquals(List.of(), messages(out, "errors"));
        JSONObject card = row(out, "wtpm_signcard", 1);
        assertEquals(9L, card.getLongValue("org"));
        assertEquals(7L, card.getLongValue("employee"));
        assertEquals(100L, card.getLongValue("attfile"));
        assertEquals("C9", card.getString("attcard"));
        assertEquals("2026-03-02 02:00:00", card.getString("signpointutc"));
        assertEquals("1", card.getString("status"));
        assertEquals(1020L, card.getLongValue("source"));
    }

    @Test
    void importValidatorRefusesNoPermissionOutOfRangeStoppedAndFrozen() throws Exception {
        // Each row fails one rule: F999 has no file row, F100 on 2025-06-01 is before the file
        // starts, F300 has attendstatus 2, and F400 is frozen over March 1 to 31, which holds
        // March 10.
        JSONObject out = importOp("[{attfilebo:{id:999,number:'F999'},signpoint:'2026-03-02 10:00:00'},"
            + "{attfilebo:{id:100,number:'F100'},signpoint:'2025-06-01 10:00:00'},"
            + "{attfilebo:{id:300,number:'F300'},signpoint:'2026-03-02 10:00:00'},"
            + "{attfilebo:{id:400,number:'F400'},signpoint:'2026-03-10 10:00:00'}]",
            "wtp_attfilebase:[" + FILE_ROWS + ",{id:300,boid:300,startdate:'2026-01-01',enddate:'2026-12-31',usablestatus:'1',iscurrentversion:true,"
                + "atttag:{attendstatus:'2'}},{id:400,boid:400,startdate:'2026-01-01',enddate:'2026-12-31',usablestatus:'1',"
                + "iscurrentversion:true,atttag:{attendstatus:'1'},wtteinfo:{frozenstartdate:'2026-03-01',frozenenddate:'2026-03-31'}}]");
        assertEquals(List.of("无考勤档案.编码\"F999\"权限", "不在考勤档案.编码\"F100\"生效日期范围内",
            "考勤档案编码\"F300\"的考勤状态为“停止考勤”。", "打卡时间\"2026-03-10T10:00\"对应的考勤周期日期已冻结。"), messages(out, "errors"));
        // No row is saved at all, so the store has no wtpm_signcard key.
        assertNull(out.getJSONObject("store").get("wtpm_signcard"));
    }

    @Test
    void importAndMulticardTakeTheOlderFileVersionOfTheirDayAndRefuseDaysOutsideEveryVersion() throws Exception {
        // Builds two versions of bo 100: id 101, not current, from 2026-01-01 to 2026-11-30, and
        // id 100, current, from 2026-12-01 to 2026-12-31; 李四 also starts 2026-12-01.
        String versions = "wtp_attfilebase:[" + FILE_ROWS.substring(0, FILE_ROWS.indexOf(",{id:201")).replace("{id:100,", "{id:101,")
            .replace("2026-12-31',usablestatus:'1',iscurrentversion:true", "2026-11-30',usablestatus:'1',iscurrentversion:false")
            + "," + FILE_ROWS.replace("2026-01-01", "2026-12-01") + "]";
        // March 2 lies in version 101 and is kept with status 1; 2027-01-05 lies outside both
        // versions and is refused, so one entity is left.
        JSONObject out = run("{plugin:'kd.wtc.wtpm.opplugin.web.sign.SignCardImportOp',operation:'import',entity:'wtpm_signcard',"
            + "variables:{'hrinvokerparam#operate':'syncData'},entities:[{id:1,attfilebo:{id:100,number:'F100'},signpoint:'2026-03-02 10:00:00',"
            + "timezone:{timedif:8}},{id:2,attfilebo:{id:100,number:'F100'},signpoint:'2027-01-05 10:00:00',timezone:{timedif:8}}],"
            + "store:{" + versions + "}}");
        assertEquals(List.of("不在考勤档案.编码\"F100\"生效日期范围内"), messages(out, "errors"));
        assertEquals(1, out.getJSONArray("entities").size());
        assertEquals("1", row(out, "wtpm_signcard", 1).getString("status"));

        // A March 4 record likewise takes version 101 as attfile, with 100 as attfilebo.
        out = multicard(versions, "[{effectivepoint:'2026-03-04 08:55:00',presetbiz1:'s1'}]");
        assertEquals(List.of(), messages(out, "errors"));
        assertEquals(101L, row(out, "wtpm_multicard", 1).getLongValue("attfile"));
        assertEquals(100L, row(out, "wtpm_multicard", 1).getLongValue("attfilebo"));
    }

    @Test
    void syncImportTakesTheFileOfTheEmployeeNumberAndDayAndRefusesUnknownEmployees() throws Exception {
        // E1 is found on file bo 100 for March 2; E9 has no file, so its row is refused with the
        // employee number and day, and no card is saved.
        JSONObject out = importOp("[{id:1,sourcesyskey:'S',employee:{empnumber:'E1'},signpoint:'2026-03-02 10:00:00',timezone:{timedif:8}},"
            + "{id:2,sourcesyskey:'S',employee:{empnumber:'E9'},signpoint:'2026-03-02 10:00:00',timezone:{timedif:8}}],"
            + "variables:{'hrinvokerparam#operate':'syncData'}", FILES);
        assertEquals(List.of("员工编号：E9，日期：2026-03-02，考勤档案为空。"), messages(out, "errors"));
        assertEquals(100L, row(out, "wtpm_signcard", 1).getLongValue("attfilebo"));
        assertNull(row(out, "wtpm_signcard", 2));
    }

    @Test
    void effectOpRefusesCardsOnDiscardedFiles() throws Exception {
        // Card 2 on file 200 is refused: its error index is 1, its position among the entities,
        // and the message names 李四; only card 1 stays an entity.
        JSONObject out = run("{plugin:'kd.wtc.wtpm.opplugin.web.sign.SignCardEffectOp',operation:'effect',operationType:'donothing',"
            + "entity:'wtpm_signcard',entities:[{id:1},{id:2}],store:{" + FILES
            + ",wtpm_signcard:[{id:1,attfilebo:{id:100}},{id:2,attfilebo:{id:200}}]}}");
        assertEquals(1, out.getJSONArray("errors").size());
        assertEquals(1, out.getJSONArray("errors").getJSONObject(0).getIntValue("index"));
        assertTrue(messages(out, "errors").get(0).contains("李四"));
        assertEquals(1, out.getJSONArray("entities").size());
    }

    /** 多卡记录，班次日期 3 月 4 日；entries 各项可在分录后追加键覆盖前面的键 */
    private static JSONObject multicard(String files, String... entries) throws Exception {
        // Entity ids count from 1; the employee is E1 unless keys appended after an entry array
        // override it.
        StringBuilder entities = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            entities.append(i == 0 ? "" : ",").append("{id:").append(i + 1).append(",sourcesyskey:'M',employee:{id:7,empnumber:'E1'},")
                .append("shiftdate:'2026-03-04',entryentity:").append(entries[i]).append('}');
        }
        // The duty shift of file 100 on March 4 has date type 3, shift bo 500, work 09:00 to
        // 12:00, a break 12:00 to 13:00, work 13:00 to 18:00 and work 22:00 to 02:00 across
        // midnight; card C9 covers all of 2026.
        return run("{plugin:'kd.wtc.wtpm.opplugin.web.multicard.MulticardSaveOp',operation:'save',entity:'wtpm_multicard',"
            + "variables:{'hrinvokerparam#operate':'migrationValidate'},entities:[" + entities + "],store:{" + files
            + ",wtp_attfilecard:[{attfileid:100,card:'C9',startdate:'2026-01-01',enddate:'2026-12-31'}],"
            + "wtp_dutyshift:[{attfilebo:100,shiftdate:'2026-03-04',datetype:{id:3},shift:{boid:500,shiftdetail:["
            + "{starttime:'09:00',endtime:'12:00',outworktype:'W'},{starttime:'12:00',endtime:'13:00',outworktype:'B'},"
            + "{starttime:'13:00',endtime:'18:00',outworktype:'W'},{starttime:'22:00',endtime:'02:00',outworktype:'W'}]}}]}}");
    }

    @Test
    void multicardMigrationFillsFileShiftDateTypeCardWeekAndPunchPoints() throws Exception {
        // The entries come out of time order: 18:05 with s2 first, 08:55 with s1 second.
        JSONObject out = multicard(FILES, "[{effectivepoint:'2026-03-04 18:05:00',presetbiz1:'s2'},"
            + "{effectivepoint:'2026-03-04 08:55:00',presetbiz1:'s1'}]");
        assertEquals(List.of(), messages(out, "errors"));
        JSONObject record = row(out, "wtpm_multicard", 1);
        assertEquals(100L, record.getLongValue("attfilebo"));
        assertEquals(500L, record.getLongValue("shift"));
        assertEquals(3L, record.getLongValue("datetype"));
        assertEquals("C9", record.getString("attcard"));
        // 2026-03-04 is a Wednesday, stored as 3.
        assertEquals(3, record.getIntValue("week"));
        JSONArray entries = record.getJSONArray("entryentity");
        // Entries keep their input order, but seq follows time: the 08:55 entry gets seq 0. s1
        // gives the first work start, 09:00, and s2 its end, 12:00.
        assertEquals("2026-03-04 09:00:00", entries.getJSONObject(1).getString("mustpoint"));
        assertEquals(1447821662987747328L, entries.getJSONObject(1).getLongValue("pointdesc"));
        assertEquals(0, entries.getJSONObject(1).getIntValue("seq"));
        assertEquals("2026-03-04 12:00:00", entries.getJSONObject(0).getString("mustpoint"));
        assertEquals(7L, entries.getJSONObject(0).getLongValue("employeeid"));
    }

    @Test
    void multicardRefusesRecordsWithoutFileOrDutyShift() throws Exception {
        // The only file now belongs to E3 with bo 300. Record 1, set to E9, has no file; record 2,
        // set to E3, finds file 300, but the duty shift exists only for bo 100, so its shift is
        // empty. Neither record is saved.
        JSONObject out = multicard("wtp_attfilebase:[" + FILE_ROWS.replace("E1", "E3").replace("{id:100,boid:100", "{id:300,boid:300") + "]",
            "[{effectivepoint:'2026-03-04 08:55:00',presetbiz1:'s1'}],employee:{id:9,empnumber:'E9'}",
            "[{effectivepoint:'2026-03-04 08:55:00',presetbiz1:'s1'}],employee:{id:7,empnumber:'E3'}");
        assertEquals(List.of("员工编号：E9，日期：2026-03-04，考勤档案为空。", "员工编号：E3，日期：2026-03-04，班次为空。"), messages(out, "errors"));
        assertEquals(0, rows(out, "wtpm_multicard").size());
    }

    @Test
    void multicardPunchPointsSkipBreaksCrossMidnightAndRefuseUnknownOrEmptyCodes() throws Exception {
        // s3 gives 13:00 and s4 18:00, so the break is not numbered; s6 gives the 02:00 end of the
        // last segment on the next day. Record 2 uses s7, which the shift has no point for, and
        // record 3 has no code.
        JSONObject out = multicard(FILES, "[{effectivepoint:'2026-03-04 13:00:00',presetbiz1:'s3'},"
            + "{effectivepoint:'2026-03-04 18:00:00',presetbiz1:'s4'},{effectivepoint:'2026-03-04 22:00:00',presetbiz1:'s6'}]",
            "[{effectivepoint:'2026-03-04 23:00:00',presetbiz1:'s7'}]", "[{effectivepoint:'2026-03-04 23:00:00'}]");
        assertEquals(List.of("员工编号：E1，日期：2026-03-04，获取应打卡点失败。", "员工编号：E1，日期：2026-03-04，获取应打卡点失败。"),
            messages(out, "errors"));
        // The first error belongs to record 2, at index 1; both refused records give the same
        // message, and record 1 is saved.
        assertEquals(1, out.getJSONArray("errors").getJSONObject(0).getIntValue("index"));
        JSONArray entries = row(out, "wtpm_multicard", 1).getJSONArray("entryentity");
        assertEquals("2026-03-04 13:00:00", entries.getJSONObject(0).getString("mustpoint"));
        assertEquals(1447822186277504001L, entries.getJSONObject(0).getLongValue("pointdesc"));
        assertEquals("2026-03-04 18:00:00", entries.getJSONObject(1).getString("mustpoint"));
        // The end of the cross-midnight segment falls on the day after the shift date.
        assertEquals("2026-03-05 02:00:00", entries.getJSONObject(2).getString("mustpoint"));
        assertNull(row(out, "wtpm_multicard", 2));
    }
}
