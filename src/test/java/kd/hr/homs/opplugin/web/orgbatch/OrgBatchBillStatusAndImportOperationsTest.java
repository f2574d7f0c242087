/*
 * Discarding, deleting and terminating a batch change bill, deleting its added-org rows, and
 * importing merges and splits run as the start command runs them, then the rules they rest on.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import static kd.hr.homs.HostRun.loadAll;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.homs.HostRun;

/**
 * Bills are saved with their billstatus given directly, so a test can start a bill in A, B, C or G
 * without running a workflow.
 */
class OrgBatchBillStatusAndImportOperationsTest {

    private static final String BILL = "homs_orgbatchchgbill";
    private static final String MERGE = "homs_orgmergeimport";
    private static final String SPLIT = "homs_orgsplitimport";
    /**
     * Shared by three refusals: an unsubmitted bill, a C bill without a log, and a C bill whose
     * log has no entries.
     */
    private static final String NOT_BREAKABLE = "只能终止单据状态为“已提交”、“审批中”、“审批通过”待生效的数据。";

    /**
     * Change types, scenes (merge with reason 11, split with reason 12); organisations: 100 root,
     * 101-103 and 106 under it, 104 disabled, 105 disabled by a future version, 103 once disabled
     * by a past version, 110 under 101 and 111 under 110.
     */
    @BeforeEach
    void setUp() {
        HostRun.clean();
        // Only 1040 has a name, which the disable-conflict message quotes as [停用组织].
        ok("haos_orgchangetype", "save", "[{'id':1010},{'id':1020},{'id':1030},{'id':1040,'name':'停用组织'},{'id':1050},{'id':1060}]");
        ok("haos_changereason", "save", "[{'id':11},{'id':12}]");
        // Scene 5 admits only reason 11 and scene 6 only reason 12, which the reason checks of the
        // merge import rely on.
        ok("haos_changescene", "save", "[{'id':1,'orgchangetype':1010},{'id':2,'orgchangetype':1020},{'id':3,'orgchangetype':1030},{'id':4,'orgchangetype':1040},"
                + "{'id':5,'orgchangetype':1050,'changereason':[11]},{'id':6,'orgchangetype':1060,'changereason':[12]}]");
        // 205 is a non-current version that disables 105 from 2099-01-01, and 203 one that
        // disabled 103 in 2020. 104 is made disabled by replacing its enable flag.
        ok("haos_adminorgdetail", "save", "[{'id':100,'boid':100,'iscurrentversion':'1','name':'集团','enable':'1'}," + org(101, "华东", 100)
                + "," + org(102, "华南", 100) + "," + org(103, "华北", 100) + "," + org(104, "停用部", 100).replace("'enable':'1'", "'enable':'0'") + ","
                + org(105, "西南", 100) + "," + org(106, "华中", 100) + "," + org(110, "新部门", 101) + "," + org(111, "新科室", 110)
                + ",{'id':205,'boid':105,'iscurrentversion':'0','name':'西南','bsed':'2099-01-01','enable':'0'},"
                + "{'id':203,'boid':103,'iscurrentversion':'0','name':'华北','bsed':'2020-01-01','enable':'0'}]");
    }

    /** An organisation in an import's collection. */
    private static String member(long id, String name, long parent) {
        // Only id, boid, number N plus id, name and parent are given, the shape of a row in an
        // import's collection.
        return "{'id':" + id + ",'boid':" + id + ",'number':'N" + id + "','name':'" + name + "','parentorg':" + parent + "}";
    }

    /** A current, enabled organisation row. */
    private static String org(long id, String name, long parent) {
        // The replace works because member's text ends in its only closing brace; org(101, "华东",
        // 100) thus gains iscurrentversion '1' and enable '1'.
        return member(id, name, parent).replace("}", ",'iscurrentversion':'1','enable':'1'}");
    }

    /** A bill (status given, or A when null) with an info change of 103, or the given entries. */
    private static String bill(long id, String status, String entries) {
        // Null entries give the default info change of 103 under 100 with scene 3.
        return "[{'id':" + id + ",'billno':'B" + id + "','effdt':'2025-01-01'" + (status == null ? "" : ",'billstatus':'" + status + "'")
                + "," + (entries == null ? "'entryentity_info':[{'info_adminorg':103,'info_number':'N103','info_name':'华北',"
                + "'info_parentorg':100,'info_changescene':3}]" : entries) + "}]";
    }

    private static String add(long org, String name, long parent) {
        return "{'add_adminorg':" + org + ",'add_number':'N" + org + "','add_name':'" + name + "','add_parentorg':" + parent
                + ",'add_changescene':1}";
    }

    /** An imported merge (or split) row: bill, scene, reason, the single organisation, the others. */
    private static String imported(String kind, long billId, int scene, int reason, long single, String others) {
        // A merge names the single organisation as aftermerge_org and the others as
        // beforemerge_org under type 1050; a split uses beforesplit_org and aftersplit_org under
        // 1060. Example: imported("merge", 505, 5, 11, 106, "") is a merge into 106 with an empty
        // source list.
        boolean merge = "merge".equals(kind);
        return "{'billid':" + billId + ",'changetype':" + (merge ? 1050 : 1060) + ",'changescene':" + scene + ",'changereason':" + reason
                + ",'bsed':'2025-03-01','" + (merge ? "aftermerge_org" : "beforesplit_org") + "':" + single + ",'"
                + (merge ? "beforemerge_org" : "aftersplit_org") + "':[" + others + "]}";
    }

    private static String status(long billId) {
        // load gives null for a deleted bill, so this is only called on bills that remain.
        return HostRun.load(BILL, billId).getString("billstatus");
    }

    /** The bill's detail rows as "org:single,other:parent:seq" sorted. */
    private static List<String> details(long billId) {
        // Merge and split ids are added pairwise because each row fills only one of the two pairs
        // and leaves the other at 0. Example: "101:106,101:100:2" is 101 merged into 106, parent
        // 100, seq 2.
        return loadAll("homs_batchorgentity", new QFilter("billid", "=", billId)).stream()
                .map(row -> row.getLong("adminorg.id") + ":" + (row.getLong("aftermergeorgid") + row.getLong("beforesplitorgid")) + ","
                        + (row.getLong("beforemergeorgid") + row.getLong("aftersplitorgid")) + ":" + row.getLong("parentorg.id") + ":"
                        + row.getInt("seq")).sorted().toList();
    }

    @Test
    void discardBills() {
        ok(BILL, "save", bill(500, null, null));
        ok(BILL, "save", bill(501, "B", null));
        ok(BILL, "save", bill(502, "G", null));
        // Only the A bill may be discarded; B and G each get their own message.
        assertEquals(List.of("B501: 只允许废弃“暂存”状态的数据。", "B502: 只允许废弃“暂存”状态的数据。"),
                messages(run(BILL, "discard", "[{'id':500},{'id':501},{'id':502}]")));
        // The discarded bill ends in F, and the refused ones keep their status.
        assertEquals(List.of("F", "B", "G"), List.of(status(500), status(501), status(502)));
    }

    @Test
    void deleteBills() {
        ok(BILL, "save", bill(500, null, null));
        ok(BILL, "save", bill(502, "G", null));
        ok(BILL, "save", bill(503, "C", null));
        // A and G bills may be deleted and C may not; the refusal of 503 does not stop the other
        // two.
        assertEquals(List.of("B503: 只允许删除“暂存”或“待重新提交”状态的数据。"),
                messages(run(BILL, "delete", "[{'id':500},{'id':502},{'id':503}]")));
        assertNull(HostRun.load(BILL, 500));
        assertNull(HostRun.load(BILL, 502));
        assertEquals("C", status(503));
    }

    @Test
    void terminateBillWorkflow() {
        ok(BILL, "save", bill(500, null, null));
        // An A bill cannot be broken up.
        assertEquals(List.of("B500: " + NOT_BREAKABLE), messages(run(BILL, "breakup", "[{'id':500}]")));
        ok(BILL, "save", bill(503, "C", null));
        // The effect log points at bill 503; its entries below have statuses 0 and 2, with future
        // versions 206 and 207.
        ok("haos_orgchgeffectlog", "save", "[{'id':900,'refbill':503}]");
        ok("haos_adminorglogentry", "save", "[{'id':901,'pid':900,'entrydatastatus':'0','entryafterversion':206},"
                + "{'id':902,'pid':900,'entrydatastatus':'2','entryafterversion':207}]");
        ok("haos_adminorgdetailfuture", "save", "[{'id':206,'boid':103,'number':'N103','bsed':'2099-01-01'},"
                + "{'id':207,'boid':101,'number':'N101','bsed':'2099-01-01'}]");
        // With no entry in status 1, breakup of the C bill passes.
        ok(BILL, "breakup", "[{'id':503}]");
    }

    @Test
    void breakupOfAnApprovedBillFollowsItsEffectLog() {
        ok(BILL, "save", bill(501, "B", null));
        // A B bill is broken up without any log.
        ok(BILL, "breakup", "[{'id':501}]");
        ok(BILL, "save", bill(503, "C", null));
        // A C bill with no effect log is refused.
        assertEquals(List.of("B503: " + NOT_BREAKABLE), messages(run(BILL, "breakup", "[{'id':503}]")));
        ok("haos_orgchgeffectlog", "save", "[{'id':900,'refbill':503}]");
        // A log without entries still refuses.
        assertEquals(List.of("B503: " + NOT_BREAKABLE), messages(run(BILL, "breakup", "[{'id':503}]")));
        // One entry in status 1 marks a partly effective bill, which gets its own message.
        ok("haos_adminorglogentry", "save", "[{'id':901,'pid':900,'entrydatastatus':'1','entryafterversion':206},"
                + "{'id':902,'pid':900,'entrydatastatus':'0','entryafterversion':207}]");
        assertEquals(List.of("B503: 单据已有部分组织生效，无法终止流程。如果您需要撤销组织，可通过“组织快速维护>待生效”进行撤销。"),
                messages(run(BILL, "breakup", "[{'id':503}]")));
    }

    @Test
    void deleteAddedOrgRows() {
        ok(BILL, "save", bill(504, null, "'entryentity_add':[" + add(110, "新部门", 101) + "," + add(111, "新科室", 110) + "]"));
        // Deleting row 0 (110) alone is refused because row 1 adds 111 beneath it.
        assertEquals(List.of("B504: 新部门在本单有下层组织，不允许删除。"),
                messages(run(BILL, "deleteentry", "[{'id':504}]", "OP_ROW_INDEX=[0]")));
        // Deleting both rows in one call passes, here listed child first.
        ok(BILL, "deleteentry", "[{'id':504}]", "OP_ROW_INDEX=[1,0]");
    }

    @Test
    void anOrganisationMovedUnderADeletedOneBlocksItsDelete() {
        ok(BILL, "save", bill(504, null, "'entryentity_add':[" + add(110, "新部门", 101) + "," + add(111, "新科室", 110)
                + "],'entryentity_parent':[{'parent_adminorg':103,'parent_number':'N103','parent_name':'华北','parent_parentorg':110,"
                + "'parent_changescene':2}]"));
        // 103 is not an added row, but it is moved under 110, so deleting both add rows still
        // fails.
        assertEquals(List.of("B504: 新部门在本单有下层组织，不允许删除。"),
                messages(run(BILL, "deleteentry", "[{'id':504}]", "OP_ROW_INDEX=[0,1]")));
    }

    @Test
    void importMerge() {
        // The rows carry billid 505 though no bill 505 is saved here.
        ok(MERGE, "save", "[" + imported("merge", 505, 5, 11, 106, member(101, "华东", 100) + "," + member(103, "华北", 100)) + "]",
                "isimport=true");
        // The target 106 gets seq 1 with no source of its own; the sources follow in list order at
        // seq 2 and 3 with their own parents.
        assertEquals(List.of("101:106,101:100:2", "103:106,103:100:3", "106:106,0:100:1"), details(505));
        // Every stored row is enabled and has mergesplitstatus 2, creator 1, type 1050 and reason
        // 11.
        loadAll("homs_batchorgentity").forEach(row -> assertEquals(List.of("1", "2", 1L, 1050L, 11L), List.of(row.getString("enable"),
                row.getString("mergesplitstatus"), row.getLong("creator_id"), row.getLong("changetype.id"), row.getLong("changereason.id"))));
    }

    @Test
    void importedMergesAreRefused() {
        // Bill 501, in B, disables 102, which the sixth import row runs into.
        ok(BILL, "save", bill(501, "B", "'entryentity_disable':[{'disable_adminorg':102,'disable_number':'N102','disable_name':'华南',"
                + "'disable_parentorg':100,'disable_changescene':4}]"));
        // Seven rows, one finding each in row order: scene 6 on a merge; reason 12 under scene 5,
        // twice, the second time with no target; the disabled 104; 105 disabled by its 2099
        // version; 102 held by B501; and 103 merged into itself.
        assertEquals(List.of("需填写变动类型为“合并组织”的变动场景，请修改。", "变动原因不归属于当前变动场景。", "变动原因不归属于当前变动场景。",
                "行政组织“停用部”已停用，请修改。",
                "行政组织“西南”在未来2099-01-01会停用，不允许调整。", "[华南]已存在单据[单据编号：B501]的[停用组织]中，不允许信息变更。",
                "不允许将组织“华北”合并为组织本身，请修改。"), messages(run(MERGE, "save", "[" + imported("merge", 505, 6, 12, 101, "") + ","
                + imported("merge", 505, 5, 12, 106, "") + "," + imported("merge", 505, 5, 12, 0, "").replace(",'aftermerge_org':0", "") + ","
                + imported("merge", 505, 5, 11, 104, "") + ","
                + imported("merge", 505, 5, 11, 105, "") + "," + imported("merge", 505, 5, 11, 102, "") + ","
                + imported("merge", 505, 5, 11, 103, member(103, "华北", 100)) + "]", "isimport=true")));
        // A refused import stores none of its rows.
        assertEquals(List.of(), details(505));
        // Bill 505 now disables 106, so a merge into 106 on that bill is refused.
        ok(BILL, "save", bill(505, null, "'entryentity_disable':[{'disable_adminorg':106,'disable_number':'N106','disable_name':'华中',"
                + "'disable_parentorg':100,'disable_changescene':4}]"));
        assertEquals(List.of("行政组织“华中”在本单已停用。"), messages(run(MERGE, "save", "[" + imported("merge", 505, 5, 11, 106,
                member(101, "华东", 100)) + "]", "isimport=true")));
    }

    @Test
    void anOrganisationTakesOneMergeOrSplitPerBill() {
        ok(MERGE, "save", "[" + imported("merge", 505, 5, 11, 106, member(101, "华东", 100)) + "]", "isimport=true");
        // The first split row hits the merge of 106 on the same bill. The second names 110, which
        // the first row of the same import already splits to.
        assertEquals(List.of("行政组织“华中”已存在组织合并变动中，不允许同时对组织进行合并拆分。", "行政组织“新部门”已存在本批组织拆分中。"),
                messages(run(SPLIT, "save", "[" + imported("split", 505, 6, 12, 106, member(110, "新部门", 101)) + ","
                        + imported("split", 505, 6, 12, 111, member(110, "新部门", 101)) + "]", "isimport=true")));
        // On bill 508 the same split of 106 passes, so the merge conflict holds per bill.
        ok(SPLIT, "save", "[" + imported("split", 508, 6, 12, 106, member(110, "新部门", 101) + "," + member(111, "新科室", 110)) + "]",
                "isimport=true");
        // The source 106 takes seq 1, then 110 and 111 follow with their own parents.
        assertEquals(List.of("106:106,0:100:1", "110:106,110:101:2", "111:106,111:110:3"), details(508));
    }
}
