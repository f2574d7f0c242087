/*
 * A chart's disable list and parent edits, and new organisations kept as temporary orgs, run as
 * the start command runs them, then the rules they rest on.
 */
package kd.hr.homs.opplugin.web.orgbatch;

import static kd.hr.homs.HostRun.load;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.HostRun;

class OrgChartListOperationsTest {

    /**
     * The bill id 500 matches the billid of the rows that billRows stores. The effectDate
     * 2025-02-01 is the date that saveParentEdits expects to be written into the bsed of an
     * added-org row.
     */
    private static final String CACHE = "cacheModel={\"effectDate\":\"2025-02-01\",\"currentBillId\":500}";
    private static final String KEY = "entryKey=entryentity_parent";
    /**
     * This is the single message expected when a list arrives with no entries at all. It asks the
     * user to make an organisation adjustment before submitting.
     */
    private static final String NO_ADJUSTMENT = "没有“组织调整”的数据，请调整后再操作“提交”。";

    /** Two change types; organisations: 100 root, 101 and 102 under it, 103 under 101; 110 a temporary one under 101, 111 under 110. */
    @BeforeEach
    void setUp() {
        // Every test reuses the same ids (100 to 121, 500, 1010), so state left by an earlier test
        // is wiped before anything is saved.
        HostRun.clean();
        // Change type 1010 marks added-org bill rows and 1020 marks parent-change rows. The id
        // 1010 also comes back as the otclassify of each organisation kept by neworgtempsave.
        ok("haos_orgchangetype", "save", "[{'id':1010,'name':'新增组织'},{'id':1020,'name':'调整上级组织'}]");
        ok("haos_adminorgdetail", "save", "[" + org(100, "集团", 0) + "," + org(101, "华东", 100) + "," + org(102, "华南", 100) + ","
                + org(103, "上海", 101) + "," + org(110, "研发中心", 101) + "," + org(111, "测试部", 110) + "]");
    }

    /**
     * A parent of 0 leaves parentorg out, which makes a root. For example, org(101, "华东", 100)
     * gives {'id':101,'number':'N101','name':'华东','enable':'1','parentorg':100}.
     */
    private static String org(long id, String name, long parent) {
        return "{'id':" + id + ",'number':'N" + id + "','name':'" + name + "','enable':'1'" + (parent == 0 ? "" : ",'parentorg':" + parent) + "}";
    }

    @Test
    void checkDisableList() {
        // Both entries use changescene 4 and name existing organisations 102 and 103, so the check
        // passes with the cache model given.
        String list = "[{'entryentity':[{'adminorg':102,'changescene':4},{'adminorg':103,'changescene':4}]}]";
        ok("homs_orgchartdisablelist", "disablecheck", list, CACHE);
        // The same operation with the cache model but an empty entryentity is refused with exactly
        // the NO_ADJUSTMENT message.
        assertEquals(List.of(NO_ADJUSTMENT), messages(run("homs_orgchartdisablelist", "disablecheck", "[{'entryentity':[]}]", CACHE)));
        // without a cache model the check is not added
        ok("homs_orgchartdisablelist", "disablecheck", "[{'entryentity':[]}]");
    }

    /** The bill's stored rows: 1 adds 110 under 101, 2 moves 103 (a parent change), 3 adds 111 under 110. */
    private static void billRows() {
        // Rows 1 and 3 are added orgs (1010) dated 2025-01-01, and row 2 is a parent change (1020)
        // with no date. Row 3 is put under 110, an organisation that is itself added in row 1.
        ok("homs_batchorgentity", "save", "[{'id':1,'billid':500,'changetype':1010,'adminorg':110,'number':'N110','name':'研发中心',"
                + "'parentorg':101,'bsed':'2025-01-01'},{'id':2,'billid':500,'changetype':1020,'adminorg':103,'parentorg':101},"
                + "{'id':3,'billid':500,'changetype':1010,'adminorg':111,'name':'测试部','parentorg':110,'bsed':'2025-01-01'}]");
    }

    /**
     * This builds one list entry tied to bill 500. For example, parentRow(2, 103, "上海", 102) moves
     * organisation 103 under 102 and carries the number N103.
     */
    private static String parentRow(long id, long org, String name, long parent) {
        return "{'id':" + id + ",'billid':500,'adminorg':" + org + ",'number':'N" + org + "','name':'" + name + "','parentorg':" + parent + "}";
    }

    @Test
    void saveParentEdits() {
        billRows();
        // Both 110 (bill row 1, an added org) and 103 (bill row 2, a parent change) are sent under
        // 102 in one list.
        ok("homs_orgchartparentlist", "saveparent", "[{'entryentity':[" + parentRow(1, 110, "研发中心", 102) + ","
                + parentRow(2, 103, "上海", 102) + "]}]", CACHE, KEY);
        DynamicObject added = load("homs_batchorgentity", 1);
        // The added row takes the new parent 102. Its stored bsed of 2025-01-01 is replaced by the
        // cache model's effectDate, and its enable is set to "1".
        assertEquals(List.of(102L, "2025-02-01", "1"), List.of(added.getLong("parentorg.id"),
                HRDateTimeUtils.formatDate(added.getDate("bsed")), added.getString("enable")));
        // only the bill's added-org rows are written; the others stay as stored
        assertEquals(101L, load("homs_batchorgentity", 2).getLong("parentorg.id"));
        // Row 3 is an added org but is not in the list, so it keeps its stored date of 2025-01-01.
        assertEquals("2025-01-01", HRDateTimeUtils.formatDate(load("homs_batchorgentity", 3).getDate("bsed")));
        // a refused save of the rows fails the edits
        ok("homs_batchorgentity", "save", "[{'id':4,'billid':500,'changetype':1020,'adminorg':110,'parentorg':101}]");
        // Stored row 4 makes 110 appear in a parent-change row as well, so saving row 1 is
        // refused. The message carries N110, the number from the list entry.
        assertEquals(List.of("N110: “研发中心”已存在“调整上级组织”中，不允许同时对组织进行多种变动操作。"), messages(run("homs_orgchartparentlist",
                "saveparent", "[{'entryentity':[" + parentRow(1, 110, "研发中心", 101) + "]}]", CACHE, KEY)));
        // Row 1 still holds 102 from the first save, which shows that the refused edit (back to
        // 101) wrote nothing.
        assertEquals(102L, load("homs_batchorgentity", 1).getLong("parentorg.id"));
    }

    @Test
    void parentEditsAreCheckedAsOneBill() {
        billRows();
        // Bill row 3 puts 111 under 110, so placing 110 under 111 would make a loop. The message
        // names both organisations.
        assertEquals(List.of("行政组织“研发中心”不能调整到其本身或其下级行政组织“测试部”下，请修改。"), messages(run("homs_orgchartparentlist",
                "saveparent", "[{'entryentity':[" + parentRow(1, 110, "研发中心", 111) + "]}]", CACHE, KEY)));
        // Because the edit was refused, row 1 keeps its stored parent 101.
        assertEquals(101L, load("homs_batchorgentity", 1).getLong("parentorg.id"));
        // 111 moved under 102 in the same list, so 110 may go under it
        ok("homs_orgchartparentlist", "saveparent", "[{'entryentity':[" + parentRow(1, 110, "研发中心", 111) + ","
                + parentRow(3, 111, "测试部", 102) + "]}]", CACHE, KEY);
        // Both edits are checked together, so once 111 leaves 110 for 102 the move of 110 under
        // 111 is accepted.
        assertEquals(111L, load("homs_batchorgentity", 1).getLong("parentorg.id"));
        // An empty parent list is refused with the same NO_ADJUSTMENT message as the disable list.
        assertEquals(List.of(NO_ADJUSTMENT), messages(run("homs_orgchartparentlist", "saveparent", "[{'entryentity':[]}]", CACHE, KEY)));
    }

    @Test
    void keepNewOrganisationsAsTemporaryOrgs() {
        // 120 points to the existing org 101 by plain id. 121 points to 120, which is only created
        // in the same call, by an object that carries its id, boid and name.
        ok("homs_batchorgentityadd", "neworgtempsave", "[{'adminorg':120,'number':'N120','name':'市场部','parentorg':101},"
                + "{'adminorg':121,'number':'N121','name':'客服部','parentorg':{'id':120,'boid':120,'name':'市场部'}}]");
        DynamicObject first = load("haos_adminorgdetail", 120);
        DynamicObject second = load("haos_adminorgdetail", 121);
        // The kept org gets a boid equal to its id (120), status "A", enable "1" and otclassify
        // 1010, the add-org change type from setUp.
        assertEquals(List.of("市场部", 101L, 120L, "A", "1", 1010L), List.of(first.getString("name"), first.getLong("parentorg.id"),
                first.getLong("boid"), first.getString("status"), first.getString("enable"), first.getLong("otclassify.id")));
        // 121 is stored under 120, so a parent created earlier in the same list can be referenced.
        assertEquals(List.of(120L, "A", "1"), List.of(second.getLong("parentorg.id"), second.getString("status"), second.getString("enable")));
    }

    @Test
    void saveFailuresComeOutTogether() {
        // With this unique index, numbers N101 and N102, already held by setUp's organisations 101
        // and 102, fail on insert. N120 is new and goes in.
        DB.execute("create unique index uk_test_adminorg_number on t_haos_adminorg(fnumber)");
        try {
            List<String> messages = messages(run("homs_batchorgentityadd", "neworgtempsave", "[{'adminorg':120,'number':'N120','name':'市场部'},"
                    + "{'adminorg':121,'number':'N101','name':'客服部'},{'adminorg':122,'number':'N102','name':'销售部'}]"));
            // All failures are joined into one message, one line per failed record, separated by
            // System.lineSeparator.
            assertEquals(1, messages.size());
            List<String> lines = List.of(messages.get(0).split(System.lineSeparator()));
            assertEquals(List.of(true, true), List.of(lines.stream().anyMatch(line -> line.contains("'N101'")),
                    lines.stream().anyMatch(line -> line.contains("'N102'"))));
            // the one that was stored is rolled back with the operation
            assertNull(load("haos_adminorgdetail", 120));
        } finally {
            // The index is dropped in finally so that it is gone even when an assertion above
            // fails.
            DB.execute("drop index uk_test_adminorg_number");
        }
    }
}
