/*
 * Saving and enabling difference-pool records run as the start command runs them,
 * then the rules they rest on: permissions, names, loops, dates, use ranges, parents enabled first.
 */
package kd.hr.homs.opplugin.web.orgdifftemp;

import static kd.hr.homs.HostRun.load;
import static kd.hr.homs.HostRun.loadAll;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.HostRun;

class OrgDiffTempOperationsTest {

    /**
     * This is the difference-pool entity used by the save, sync and enable calls below.
     */
    private static final String POOL = "homs_orgdifftemp";
    /**
     * A grant on the admin org entity of app haos. In saveNeedsBothPermissions, giving user 2 this
     * grant scoped to adminorg 101 refuses a record whose parent is 100.
     */
    private static final String GRANT = "'app':'haos','entity':'haos_adminorgdetail','permitem':'47150e89000000ac'";
    /**
     * A grant on the pool entity itself. User 1 holds it with adminorg 1, and records moved to org
     * 2 are refused for permission below.
     */
    private static final String HR_GRANT = "'app':'homs','entity':'homs_orgdifftemp','permitem':'47150e89000000ac'";
    /**
     * These are the type, effective date and establishment date that enable needs. Without them,
     * record 101 fails with the missing 生效日期 message in enableRefusalsAreKeptOnTheRecords.
     */
    private static final String READY = "'adminorgtype':12,'bsed':'2024-01-01','establishmentdate':'2024-01-01'";

    @BeforeEach
    void setUp() {
        // Setting up starts from an empty store so that the fixed ids can be reused.
        HostRun.clean();
        ok("bos_org", "save", "[{'id':1,'name':'总部人力'},{'id':2,'name':'分部人力'}]");
        ok("bd_country", "save", "[{'id':86,'name':'中国'}]");
        // City 4401 belongs to country 86. That is why saving record 101 with this city sets its
        // companyarea to 86.
        ok("bd_admindivision", "save", "[{'id':4401,'name':'广州','country':86}]");
        ok("haos_adminorgtype", "save", "[{'id':11,'name':'公司','adminorgtypestd':1010},{'id':12,'name':'部门','adminorgtypestd':1020}]");
        // Organisation 100 already exists as a current admin org, so any save of pool record 100
        // is refused as already existing.
        ok("haos_adminorgdetail", "save", "[{'id':100,'boid':100,'iscurrentversion':'1','name':'集团','enable':'1'}]");
        // User 1 gets both grants, and the homs one is limited to adminorg 1.
        ok("bos_permgrant", "save", "[{'user':1," + GRANT + "},{'user':1," + HR_GRANT + ",'adminorg':1}]");
        // The pool tree is 100 (ROOT, enabled) > 101 > 102 > 104 and 100 > 103. Every record
        // except ROOT is disabled, and all are managed by org 1.
        ok(POOL, "sync", "[{'id':100,'number':'ROOT','name':'集团','enable':'1','org':1},"
                + pool(101, "销售部", 100) + "," + pool(102, "华南销售", 101) + "," + pool(103, "研发部", 100) + ","
                + pool(104, "广州销售", 102) + "]");
        // The struct rows hold each organisation's parent and level, following the pool tree.
        ok("homs_orgdiffstruct", "save", "[{'adminorg':100,'level':1},{'adminorg':101,'parentorg':100,'level':2},"
                + "{'adminorg':102,'parentorg':101,'level':3},{'adminorg':103,'parentorg':100,'level':2},"
                + "{'adminorg':104,'parentorg':102,'level':4}]");
    }

    private static String pool(long id, String name, long parent) {
        // For example, pool(101, "销售部", 100) gives number N101, enable '0', org 1 and parentorg
        // 100.
        return "{'id':" + id + ",'number':'N" + id + "','name':'" + name + "','enable':'0','org':1,'parentorg':" + parent + "}";
    }

    private static DynamicObject struct(long orgId) {
        // This takes the first struct row of the organisation and expects exactly one to exist.
        return loadAll("homs_orgdiffstruct", new QFilter("adminorg", "=", orgId)).get(0);
    }

    @Test
    void saveRecords() {
        // Record 101 is renamed and made ready with city 4401, and record 102 moves from 101 up to
        // 100.
        ok(POOL, "save", "[{'id':101,'name':'销售一部','city':4401," + READY + "},{'id':102,'parentorg':100}]");
        assertEquals("销售一部", load(POOL, 101).getString("name"));
        // A save marks the record as changed by setting ischange to "1".
        assertEquals("1", load(POOL, 101).getString("ischange"));
        assertEquals(86L, load(POOL, 101).getLong("companyarea.id"));
        // In the struct, 102 now sits under 100 at level 2 (it was 3). Its child 104 follows from
        // level 4 to 3, and 101 stays at level 2.
        assertEquals(100L, struct(102).getLong("parentorg.id"));
        assertEquals(2, struct(102).getInt("level"));
        assertEquals(3, struct(104).getInt("level"));
        assertEquals(2, struct(101).getInt("level"));
        // a record without a parent
        ok(POOL, "sync", "[{'id':107,'number':'N107','name':'新根','enable':'0','org':1}]");
        ok(POOL, "save", "[{'id':107,'name':'新根部'}]");
    }

    @Test
    void enableParentAndChildTogether() {
        ok(POOL, "save", "[{'id':101," + READY + "},{'id':102," + READY + "}]");
        // a parent refused for permission alone keeps its child back too
        ok(POOL, "sync", "[{'id':101,'org':2}]");
        // The child 102 is listed first, yet the parent's permission message comes first. The
        // child is then refused for depending on the refused parent.
        assertEquals(List.of("N101: 销售部的组织体系管理组织不在权限范围内，请检查。", "N102: 启用失败，请先启用上级行政组织。"),
                messages(run(POOL, "enable", "[{'id':102},{'id':101}]")));
        ok(POOL, "sync", "[{'id':101,'org':1}]");
        // Back under org 1, the same order (child listed before parent) enables both.
        ok(POOL, "enable", "[{'id':102},{'id':101}]");
        // Enabling creates admin org rows that carry the pool's parents and names.
        assertEquals(100L, load("haos_adminorgdetail", 101).getLong("parentorg.id"));
        assertEquals(101L, load("haos_adminorgdetail", 102).getLong("parentorg.id"));
        assertEquals("华南销售", load("haos_adminorgdetail", 102).getString("name"));
        assertEquals("1", load(POOL, 101).getString("enable"));
        assertEquals("1", load(POOL, 102).getString("enable"));
    }

    @Test
    void saveRefusesBadRecords() {
        // Layer 31 is created by org 2, while record 101 is managed by org 1 (总部人力). That mismatch
        // gives the use-range message.
        ok("haos_adminorglayer", "save", "[{'id':31,'name':'分部层级','createorg':2}]");
        // 105 and 106 share the name 市场部 under the same parent 100.
        ok(POOL, "sync", "[" + pool(105, "市场部", 100) + "," + pool(106, "市场部", 100) + "]");
        // Each row breaks one rule. 100 already exists, 101 has an out-of-range layer and a '/' in
        // its name, 102's new parent 104 is its own descendant, and 103 is flagged to be disabled
        // without a date.
        List<String> errors = messages(run(POOL, "save", "[{'id':100},{'id':101,'name':'销售/一部','adminorglayer':31},"
                + "{'id':102,'parentorg':104},{'id':103,'tobedisableflag':true},"
                + "{'id':105,'establishmentdate':'2024-01-01'},{'id':106,'establishmentdate':'2024-01-01'}]"));
        assertEquals(List.of("ROOT: ROOT/集团，在行政组织中已存在，请检查。",
                "N101: 行政组织层级：分部层级，不在组织体系管理组织“总部人力”的使用范围，请检查。",
                "N101: 名称不允许有特殊的分隔符（!_/\\），请修改。",
                "N102: 不能选择自己的下级行政组织为上级行政组织，请修改。",
                "N103: 当“是否待停用“为“是”时，待停用日期为必填字段，请修改。",
                "N105: 在导入模板中，同一上级存在同名组织，请修改。"), errors);
        // Record 102 keeps its parent 101, so the parent move in the refused save was not stored.
        assertEquals(101L, load(POOL, 102).getLong("parentorg.id"));
    }

    @Test
    void saveNeedsBothPermissions() {
        // User 2's haos grant is scoped to adminorg 101, and its homs grant is unscoped.
        ok("bos_permgrant", "save", "[{'user':2," + GRANT + ",'adminorg':101},{'user':2," + HR_GRANT + "}]");
        // The stub RequestContext reads homs.user as the current user id. The setting is cleared
        // in finally so that the next call runs as user 1 again.
        System.setProperty("homs.user", "2");
        try {
            // 101's parent 100 lies outside user 2's haos grant, which covers only 101.
            assertEquals(List.of("N101: 上级行政组织“集团”不在用户权限范围内，请修改。"),
                    messages(run(POOL, "save", "[{'id':101,'name':'销售一部'}]")));
        } finally {
            System.clearProperty("homs.user");
        }
        // This runs as user 1 again. Moving 103 to org 2 leaves the scope of the homs grant, which
        // covers adminorg 1.
        assertEquals(List.of("N103: 组织体系管理组织“分部人力”不在用户权限范围内，请修改。"),
                messages(run(POOL, "save", "[{'id':103,'org':2}]")));
        // Neither refused save renamed record 101.
        assertEquals("销售部", load(POOL, 101).getString("name"));
    }

    @Test
    void enableRefusalsAreKeptOnTheRecords() {
        // 101 gets a type but no dates. 102 and 103 are made ready, and 103 is enabled at once so
        // that it can be refused later as already enabled.
        ok(POOL, "save", "[{'id':101,'adminorgtype':12},{'id':102," + READY + "},{'id':103," + READY + "}]");
        ok(POOL, "enable", "[{'id':103}]");
        // the parent fails (no date), so its child fails with it
        assertEquals(List.of("N101: 有内容未按要求填写：生效日期;", "N103: 所选行政组织已启用，无需再次启用。",
                "N102: 启用失败，请先启用上级行政组织。"),
                messages(run(POOL, "enable", "[{'id':101},{'id':102},{'id':103}]")));
        // The refusal text is also written into the record's changedescription.
        assertEquals("启用失败，请先启用上级行政组织。", load(POOL, 102).getString("changedescription"));
        assertEquals("所选行政组织已启用，无需再次启用。", load(POOL, 103).getString("changedescription"));
        // No admin org row was created for 102.
        assertNull(load("haos_adminorgdetail", 102));

        ok(POOL, "save", "[{'id':101," + READY + "}]");
        // Once 101 is ready, enabling 101 and 102 together succeeds and clears 102's stored
        // description.
        ok(POOL, "enable", "[{'id':101},{'id':102}]");
        assertNull(load(POOL, 102).getString("changedescription"));
    }

    @Test
    void enableRefusesNamesTakenUnderTheParent() {
        ok(POOL, "save", "[{'id':101," + READY + "},{'id':103," + READY + "}]");
        // This is a non-current version named 销售部 under 100. It is the only admin org row holding
        // that name there, and it alone makes enabling 101 fail.
        ok("haos_adminorgdetail", "save", "[{'id':7001,'boid':7,'iscurrentversion':'0','name':'销售部','parentorg':100,"
                + "'bsled':'2024-06-30'}]");
        HRBaseServiceHelper bills = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("id", 8L);
        // The bill is built directly through HRBaseServiceHelper with billstatus "B". Its row,
        // naming 研发部 under 100, is then reported as an in-transit bill.
        bill.set("billstatus", "B");
        bills.save(new DynamicObject[] {bill});
        ok("homs_batchorgentity", "save", "[{'billid':8,'name':'研发部','parentorg':100}]");
        assertEquals(List.of("N101: 在上级组织中已存在同名组织，请修改;"), messages(run(POOL, "enable", "[{'id':101}]")));
        assertEquals(List.of("N103: 在途单据中，同一上级行政组织存在同名行政组织，请修改;"),
                messages(run(POOL, "enable", "[{'id':103}]")));
    }

    @Test
    void xkEnvironmentRefusesTheRootAsParent() {
        ok(POOL, "save", "[{'id':101," + READY + "}]");
        // With homs.xk set to true, a record whose parent is the root 100 is refused as having no
        // parent. The setting is cleared in finally.
        System.setProperty("homs.xk", "true");
        try {
            assertEquals(List.of("N101: 上级组织不能为空"), messages(run(POOL, "enable", "[{'id':101}]")));
        } finally {
            System.clearProperty("homs.xk");
        }
    }
}
