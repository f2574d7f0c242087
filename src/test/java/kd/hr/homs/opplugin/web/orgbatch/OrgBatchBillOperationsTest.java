/*
 * Batch change bill save and submit, its detail rows, and merge and split confirm run as the
 * start command runs them, then the rules of the bill's checks.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import static kd.hr.homs.HostRun.loadAll;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.HostRun;

/**
 * Each test starts from the same emptied database that setUp fills, so bill ids such as 500 can be
 * reused across tests.
 */
class OrgBatchBillOperationsTest {

    private static final String BILL = "homs_orgbatchchgbill";

    /**
     * Change types and one scene of each; organisations: 100 root, 101 and 102 under it, 103 under
     * 101, 104 disabled, 110 a temporary new one; 103 cooperates with 102.
     */
    @BeforeEach
    void setUp() {
        // Emptying first keeps rows from an earlier test, such as bill 500, from turning a save
        // into an update.
        HostRun.clean();
        // Messages quote these change type names as tab names, for example “新增组织”页签.
        ok("haos_orgchangetype", "save", "[{'id':1010,'name':'新增组织'},{'id':1020,'name':'调整上级组织'},"
                + "{'id':1030,'name':'变更组织信息'},{'id':1040,'name':'停用组织'},{'id':1050,'name':'合并组织'},{'id':1060,'name':'拆分组织'}]");
        // Scenes 1 to 6 map one to one onto the change types, so giving scene 6 to a merge makes
        // the scene check fail.
        ok("haos_changescene", "save", "[{'id':1,'orgchangetype':1010},{'id':2,'orgchangetype':1020},{'id':3,'orgchangetype':1030},"
                + "{'id':4,'orgchangetype':1040},{'id':5,'orgchangetype':1050},{'id':6,'orgchangetype':1060}]");
        // 110 is stored as an existing organisation under 101 so that it can be named as an added
        // row or as a split target.
        ok("haos_adminorgdetail", "save", "[" + org(100, "集团", 0, "1") + "," + org(101, "华东", 100, "1") + ","
                + org(102, "华南", 100, "1") + "," + org(103, "上海", 101, "1") + "," + org(104, "停用部", 100, "0") + ","
                + org(110, "新部门", 101, "1") + "]");
        // saveBill expects this cooperation of 103 with 102 to be copied into the info detail
        // row's coopentry.
        ok("haos_adminorgcoop", "save", "[{'adminorg':103,'cooporg':102,'cooptype':'业务协作'}]");
    }

    /**
     * Example: org(103, "上海", 101, "1") gives a current version with boid 103, number N103 and
     * parentorg 101; a parent of 0 leaves parentorg out, which is how the root 100 is built.
     */
    private static String org(long id, String name, long parent, String enable) {
        return "{'id':" + id + ",'boid':" + id + ",'iscurrentversion':'1','number':'N" + id + "','name':'" + name
                + "','enable':'" + enable + "'" + (parent == 0 ? "" : ",'parentorg':" + parent) + "}";
    }

    /** A row of an ordinary entry: organisation, number, name, parent, scene. */
    private static String entry(String prefix, long org, String number, String name, long parent, int scene) {
        // The prefix names the tab, so entry("info", 103, ...) fills info_adminorg, info_number,
        // info_name, info_parentorg and info_changescene.
        return "{'" + prefix + "_adminorg':" + org + ",'" + prefix + "_number':'" + number + "','" + prefix + "_name':'" + name
                + "','" + prefix + "_parentorg':" + parent + ",'" + prefix + "_changescene':" + scene + "}";
    }

    private static String bill(long id, String entries) {
        // Messages start with the billno, "B" plus the id; an empty entries string sends a header
        // with no adjustment, which save and submit refuse.
        return "[{'id':" + id + ",'billno':'B" + id + "','effdt':'2025-01-01'" + (entries.isEmpty() ? "" : "," + entries) + "}]";
    }

    /**
     * Renames 103 to 上海分公司 under its present parent 101 with scene 3.
     */
    private static final String INFO_103 = "'entryentity_info':[" + entry("info", 103, "N103", "上海分公司", 101, 3) + "]";
    /**
     * Moves 102 from 100 to 101 with scene 2.
     */
    private static final String PARENT_102 = "'entryentity_parent':[" + entry("parent", 102, "N102", "华南", 101, 2) + "]";

    /** Change type id -> the bill's stored detail row of it. */
    private static Map<Long, DynamicObject> details(long billId) {
        // One row is kept per change type, ordered by type id. A second row of the same type would
        // replace the first, which is why the merge and split test reads rows with loadAll
        // instead.
        Map<Long, DynamicObject> rows = new TreeMap<>();
        loadAll("homs_batchorgentity", new QFilter("billid", "=", billId)).forEach(row -> rows.put(row.getLong("changetype.id"), row));
        return rows;
    }

    @Test
    void saveBill() {
        ok(BILL, "save", bill(500, INFO_103 + "," + PARENT_102));
        Map<Long, DynamicObject> rows = details(500);
        assertEquals(List.of(1020L, 1030L), List.copyOf(rows.keySet()));
        DynamicObject info = rows.get(1030L);
        // The info row carries the entry's new name, mergesplitstatus "2", enable "1", the
        // organisation's boid and the new parent.
        assertEquals(List.of("上海分公司", "2", "1", 103L, 101L), List.of(info.getString("name"), info.getString("mergesplitstatus"),
                info.getString("enable"), info.getLong("adminorgboid"), info.getLong("parentorg.id")));
        // The detail row's start date is the bill's effdt.
        assertEquals("2025-01-01", kd.hr.hbp.common.util.HRDateTimeUtils.formatDate(info.getDate("bsed")));
        assertEquals(102L, info.getDynamicObjectCollection("coopentry").get(0).getLong("cooporg.id"));
        // A saved bill stays in status A.
        assertEquals("A", HostRun.load(BILL, 500).getString("billstatus"));
    }

    @Test
    void submitBill() {
        // With no wf_model row for the bill entity, submit fails even though the bill holds an
        // adjustment.
        assertEquals(List.of("B500: 提交失败，当前单据没有可用的工作流，请保存单据后前往“流程服务云>工作流服务>设计中心>流程设计”中新增或发布流程。"),
                messages(run(BILL, "submit", bill(500, INFO_103))));
        // Registers a published but discarded workflow for the bill entity.
        ok("wf_model", "save", "[{'id':1,'entrabill':'homs_orgbatchchgbill','publish':'1','discard':'1'}]");
        // a discarded workflow does not count; with none and no adjustment the adjustment message wins
        assertEquals(List.of("B500: 没有“组织调整”的数据，请调整后再操作“提交”。"), messages(run(BILL, "submit", bill(500, ""))));
        // Saving id 1 again with discard '0' leaves a usable workflow, after which submit passes.
        ok("wf_model", "save", "[{'id':1,'discard':'0'}]");
        ok(BILL, "submit", bill(500, INFO_103));
        // Submit moves the bill to B and writes its single info row.
        assertEquals("B", HostRun.load(BILL, 500).getString("billstatus"));
        assertEquals(1, details(500).size());
        // The empty-bill message names the operation, here “提交并生效”.
        assertEquals(List.of("B501: 没有“组织调整”的数据，请调整后再操作“提交并生效”。"), messages(run(BILL, "submiteffect", bill(501, ""))));
    }

    @Test
    void saveDetailRows() {
        // The add row puts 110 under 102, which the disable below runs into.
        ok(BILL, "save", bill(508, "'entryentity_add':[" + entry("add", 110, "N110", "新部门", 102, 1) + "]"));
        // isimport=true saves a detail row straight onto bill 508 through the info detail entity.
        ok("homs_batchorgentityinfo", "save", "[{'billid':508,'changetype':1030,'adminorg':103,'number':'SH','name':'上海公司','parentorg':101}]",
                "isimport=true");
        // Disabling 102 is refused because the same bill adds 110 beneath it; the message starts
        // with the row's number.
        assertEquals(List.of("N102: 本单中存在新增的下级组织，不允许停用。"), messages(run("homs_batchorgentitydisable", "save",
                "[{'billid':508,'changetype':1040,'adminorg':102,'number':'N102','name':'华南','parentorg':100}]", "isimport=true")));
        // Only the add row and the imported info row are stored.
        assertEquals(2, details(508).size());
    }

    @Test
    void confirmMerge() {
        // OP_BILL_ID_KEY=0 confirms the merge of 102 into 101 outside any bill.
        ok("homs_orgmerge", "confirm", "[{'targetorg':101,'tobemergeorg':[102],'changescene':5}]", "OP_BILL_ID_KEY=0");
        // One input yields three findings in this order: the disabled 104 among the sources, 101
        // merged into itself, and scene 6 being a split scene.
        assertEquals(List.of("行政组织“停用部”已停用或不存在，请修改。", "不允许将组织“华东”合并为组织本身，请修改。", "需填写变动类型为“合并组织”的变动场景，请修改。"),
                messages(run("homs_orgmerge", "confirm", "[{'targetorg':101,'tobemergeorg':[101,104],'changescene':6}]", "OP_BILL_ID_KEY=0")));
    }

    @Test
    void confirmSplit() {
        // Splitting 103 into the existing 110 under scene 6 passes.
        ok("homs_orgsplit", "confirm", "[{'to_split_org':103,'split_target_org':[110],'changescene':6}]", "OP_BILL_ID_KEY=0");
        assertEquals(List.of("不允许将组织“上海”拆分为组织本身，请修改。"), messages(run("homs_orgsplit", "confirm",
                "[{'to_split_org':103,'split_target_org':[103],'changescene':6}]", "OP_BILL_ID_KEY=0")));
    }

    @Test
    void resavingReusesRowsAndDropsStaleOnes() {
        ok(BILL, "save", bill(500, INFO_103 + "," + PARENT_102));
        // The parent row's id is kept to show that resaving updates that row rather than writing a
        // new one.
        long parentRowId = details(500).get(1020L).getLong("id");
        // Only the info entry is sent, and it is empty; the info row is removed while the parent
        // detail row survives with its id.
        ok(BILL, "save", "[{'id':500,'entryentity_info':[]}]");
        Map<Long, DynamicObject> rows = details(500);
        assertEquals(List.of(1020L), List.copyOf(rows.keySet()));
        assertEquals(parentRowId, rows.get(1020L).getLong("id"));
        // A new bill with no entries is refused on save as well.
        assertEquals(List.of("B501: 没有“组织调整”的数据，请调整后再操作“保存”。"), messages(run(BILL, "save", bill(501, ""))));
    }

    @Test
    void mergeAndSplitEntriesBecomeDetailRows() {
        ok(BILL, "save", bill(506, "'entryentity_merge':[{'merge_target_org':101,'to_merge_org':[102],'merge_changescene':5}],"
                + "'entryentity_split':[{'to_split_org':103,'split_target_org':[110],'split_changescene':6}]"));
        // Each row becomes
        // adminorg:changetype:aftermerge,beforemerge,beforesplit,aftersplit:parent and the list is
        // sorted, so storage order does not matter.
        List<String> rows = loadAll("homs_batchorgentity", new QFilter("billid", "=", 506L)).stream()
                .map(row -> row.getLong("adminorg.id") + ":" + row.getLong("changetype.id") + ":" + row.getLong("aftermergeorgid") + ","
                        + row.getLong("beforemergeorgid") + "," + row.getLong("beforesplitorgid") + "," + row.getLong("aftersplitorgid")
                        + ":" + row.getLong("parentorg.id")).sorted().toList();
        // Target 101 gets a row with itself as after-merge and no before-merge, and 102 a row
        // naming both. The split gives 103 a row with only before-split and 110 one with both.
        // Each row keeps its own parent.
        assertEquals(List.of("101:1050:101,0,0,0:100", "102:1050:101,102,0,0:100", "103:1060:0,0,103,0:101", "110:1060:0,0,103,110:101"), rows);
    }

    @Test
    void structureChecksOfTheWholeBill() {
        // Moving 101 under 103, which lies below it, is refused.
        assertEquals(List.of("B502: 行政组织“华东”不能调整到其本身或其下级行政组织“上海”下，请修改。"), messages(run(BILL, "save",
                bill(502, "'entryentity_parent':[" + entry("parent", 101, "N101", "华东", 103, 2) + "]"))));
        // Two findings of one bill: 110 added under the disabled 104, and 103 moved under 102,
        // which this same bill disables.
        assertEquals(List.of("B504: 行政组织“新部门”的上级行政组织“停用部”已停用，请修改。",
                "B504: 行政组织“上海”的上级行政组织“华南”在本单已停用，请修改。"), messages(run(BILL, "save", bill(504,
                "'entryentity_add':[" + entry("add", 110, "N110", "新部门", 104, 1) + "],'entryentity_parent':["
                        + entry("parent", 103, "N103", "上海", 102, 2) + "],'entryentity_disable':[{'disable_adminorg':102}]"))));
        // The refused save leaves no detail rows.
        assertEquals(0, details(504).size());
        // on the bill's date 上海 already sits under 华南 (a version from 2024-06-01)
        ok("haos_adminorgdetail", "save", "[{'id':203,'boid':103,'iscurrentversion':'0','bsed':'2024-06-01','parentorg':102,'enable':'1'}]");
        // So moving 102 under 103 is refused as a move under its own descendant.
        assertEquals(List.of("B505: 行政组织“华南”不能调整到其本身或其下级行政组织“上海”下，请修改。"), messages(run(BILL, "save",
                bill(505, "'entryentity_parent':[" + entry("parent", 102, "N102", "华南", 103, 2) + "]"))));
    }

    /**
     * The add row and the info row share number N103 and the name 上海分公司 under 101, so each row
     * gets both the name and the number finding, four in all.
     */
    @Test
    void rowChecksComeBackOnTheBillWithTabAndOrganisation() {
        // a message that names the organisation already gets the tab only
        assertEquals(List.of("B503: “新增组织”页签下“新部门”：N103: 本单中“华东”下已存在中文名称为“上海分公司”的行政组织，请修改。",
                "B503: “新增组织”页签下“新部门”：N103: 行政组织编码在本单已存在，请修改。",
                "B503: “变更组织信息”页签下：N103: 本单中“华东”下已存在中文名称为“上海分公司”的行政组织，请修改。",
                "B503: “变更组织信息”页签下“上海”：N103: 行政组织编码在本单已存在，请修改。"),
                messages(run(BILL, "save", bill(503, "'entryentity_add':[" + entry("add", 110, "N103", "上海分公司", 101, 1) + "],"
                        + INFO_103))));
        // A disabled merge target is named in the prefix by its own name.
        assertEquals(List.of("B505: “合并组织”页签下“停用部”：行政组织“停用部”已停用或不存在，请修改。"), messages(run(BILL, "save",
                bill(505, "'entryentity_merge':[{'merge_target_org':104,'to_merge_org':[102],'merge_changescene':5}]"))));
        // The split source 103 gives the prefix its name 上海.
        assertEquals(List.of("B507: “拆分组织”页签下“上海”：不允许将组织“上海”拆分为组织本身，请修改。"), messages(run(BILL, "save",
                bill(507, "'entryentity_split':[{'to_split_org':103,'split_target_org':[103],'split_changescene':6}]"))));
        // rows without their target or source organisation get the tab only
        assertEquals(List.of("B509: “合并组织”页签下：行政组织“停用部”已停用或不存在，请修改。",
                "B509: “合并组织”页签下：行政组织“停用部”已存在组织拆分变动中，不允许同时对组织进行合并拆分。",
                "B509: “拆分组织”页签下：行政组织“停用部”已停用或不存在，请修改。",
                "B509: “拆分组织”页签下：行政组织“停用部”已存在组织合并变动中，不允许同时对组织进行合并拆分。"), messages(run(BILL, "save",
                bill(509, "'entryentity_merge':[{'to_merge_org':[104],'merge_changescene':5}],"
                        + "'entryentity_split':[{'split_target_org':[104],'split_changescene':6}]"))));
    }

    @Test
    void anOrganisationTakesOneKindOfChangePerBill() {
        // Bill 500 first stores an info change of 103.
        ok(BILL, "save", bill(500, INFO_103));
        // Resaving with a parent change of 103 as well is refused under the parent tab, naming the
        // change type 103 already holds.
        assertEquals(List.of("B500: “调整上级组织”页签下：N103: “上海”已存在“变更组织信息”中，不允许同时对组织进行多种变动操作。"),
                messages(run(BILL, "save", bill(500, INFO_103 + ",'entryentity_parent':[" + entry("parent", 103, "N103", "上海", 102, 2) + "]"))));
        // the bill-wide change types of each organisation reach the merge and split checks
        assertEquals(List.of("B506: “合并组织”页签下“华东”：行政组织“华南”已存在组织拆分变动中，不允许同时对组织进行合并拆分。",
                "B506: “拆分组织”页签下“华南”：行政组织“华南”已存在组织合并变动中，不允许同时对组织进行合并拆分。"), messages(run(BILL, "save",
                bill(506, "'entryentity_merge':[{'merge_target_org':101,'to_merge_org':[102],'merge_changescene':5}],"
                        + "'entryentity_split':[{'to_split_org':102,'split_target_org':[110],'split_changescene':6}]"))));
    }
}
