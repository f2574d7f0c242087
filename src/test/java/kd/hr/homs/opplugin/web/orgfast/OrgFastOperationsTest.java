/*
 * Revising an organisation version and force-finishing adjustment tasks run as the start command
 * runs them, then the rules of the revise: permission, changed name, number and parent, first
 * effective date, future versions, platform names and the lock.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static kd.hr.homs.HostRun.load;
import static kd.hr.homs.HostRun.loadAll;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.hr.homs.HostRun;

class OrgFastOperationsTest {

    /**
     * These are admin org rows, both current rows and versions, which the revise reads and writes.
     */
    private static final String ORG = "haos_adminorgdetail";
    private static final String REVISE = "homs_orgrevise";
    private static final String TASK = "homs_orgoperatetask";
    /**
     * This option is keyed by the force-finish operation's class name. Without it, forcefinish
     * only returns a confirmation message and changes nothing.
     */
    private static final String CONFIRM = OrgOperateTaskForceFinishOp.class.getName() + "=true";

    /** A current row (id = boid) and its latest version (id = boid * 10 + 1). */
    private static String org(long boid, String number, String name, String enable, long parent) {
        // Both rows share these values, which start with a comma and end the object. Only boid 200
        // is linked to bos_org 500, whose name the revise then follows.
        String values = ",'boid':" + boid + ",'number':'" + number + "','name':'" + name + "','enable':'" + enable
                + "','parentorg':" + parent + ",'org':" + (boid == 200 ? 500 : 0)
                + ",'bsed':'2020-01-01','bsled':'2999-12-31','firstbsed':'2020-01-01'}";
        // For example, org(200, …) gives the current row 200 with sourcevid 2001, followed by the
        // non-current version 2001 that holds the same values.
        return "{'id':" + boid + ",'iscurrentversion':'1','sourcevid':" + (boid * 10 + 1) + values
                + ",{'id':" + (boid * 10 + 1) + ",'iscurrentversion':'0'" + values;
    }

    @BeforeEach
    void setUp() {
        // Row 2000 is an older 2019 version of 200. It is the target of the older-version case in
        // changedParentRulesOnLatestVersionOnly.
        HostRun.clean();
        // 100 > 200 > 400; 100 > 300, 100 > 600 (disabled); 2000 is an older version of 200
        ok(ORG, "save", "[" + org(100, "A", "集团", "1", 0) + "," + org(200, "B", "研发部", "1", 100) + ","
                + org(300, "C", "销售部", "1", 100) + "," + org(400, "D", "测试组", "1", 200) + ","
                + org(600, "E", "旧部门", "0", 100) + ",{'id':2000,'boid':200,'iscurrentversion':'0','number':'B',"
                + "'name':'技术部','parentorg':100,'bsed':'2019-01-01','bsled':'2019-12-31'}]");
        // 500 is linked to organisation 200. 501's name 华东公司 is used to show that a name already
        // held by another business unit is refused.
        ok("bos_org", "save", "[{'id':500,'number':'BU1','name':'研发部'},{'id':501,'number':'BU2','name':'华东公司'}]");
        // This is user 1's revise permission. userWithoutPermissionIsRefused clears the store to
        // drop it.
        ok("bos_permgrant", "save", "[{'user':1,'app':'homs','entity':'haos_adminorgdetail','permitem':'37LU0YWHT9+2'}]");
    }

    private static List<String> reviseErrors(String row) {
        return messages(run(REVISE, "revisesave", "[" + row + "]"));
    }

    @Test
    void reviseLatestVersion() {
        // This revises latest version 2001 and moves the first effective date from 2020-01-01 back
        // to 2018-01-01, which is allowed.
        ok(REVISE, "revisesave", "[{'id':2001,'name':'产品部','firstbsed':'2018-01-01'}]");
        assertEquals("产品部", load(ORG, 2001).getString("name"));
        // The current row 200 takes the new name, points its sourcevid at 2001 and stays current.
        assertEquals("产品部", load(ORG, 200).getString("name"));
        assertEquals(2001L, load(ORG, 200).getLong("sourcevid"));
        assertEquals("1", load(ORG, 200).getString("iscurrentversion"));
        // The linked business unit 500 is renamed as well.
        assertEquals("产品部", load("bos_org", 500).getString("name"));
        var message = loadAll("haos_adminchangemsg").get(0);
        // One change message is stored for boid 200 and version 2001 with status "1". A batch
        // apply leaves it at "0" instead.
        assertEquals(List.of(200L, 2001L, "产品部", "1"), List.of(message.getLong("boid"),
                message.getLong("adminorg_id"), message.getString("name"), message.getString("status")));
    }

    @Test
    void forceFinishTasks() {
        // 71 and 72 are unfinished. 73 is already in state 6, the state that forcefinish writes.
        ok(TASK, "save", "[{'id':71,'number':'T1','savestatus':'1'},{'id':72,'number':'T2','savestatus':'2'},"
                + "{'id':73,'number':'T3','savestatus':'6'}]");
        // Without the confirm option, the call answers with one message counting the 2 selected
        // records.
        assertEquals(List.of("终止选中的2条组织变动记录后将无法恢复"),
                messages(run(TASK, "forcefinish", "[{'id':71},{'id':72}]")));
        // The unconfirmed call left task 71 as it was.
        assertEquals("1", load(TASK, 71).getString("savestatus"));
        ok(TASK, "forcefinish", "[{'id':71},{'id':72}]", CONFIRM);
        assertEquals(List.of("6", "6"), List.of(load(TASK, 71).getString("savestatus"), load(TASK, 72).getString("savestatus")));
        // Task 73 is already finished and is refused even with confirmation.
        assertEquals(List.of("T3: 该组织变动记录已结束，不能终止。"), messages(run(TASK, "forcefinish", "[{'id':73}]", CONFIRM)));
    }

    @Test
    void userWithoutPermissionIsRefused() {
        // Clearing the store also drops user 1's permission grant, and only 200 is stored again.
        HostRun.clean();
        ok(ORG, "save", "[" + org(200, "B", "研发部", "1", 0) + "]");
        assertEquals(List.of("B: 您没有组织修订的操作权限。"), reviseErrors("{'id':2001,'name':'产品部'}"));
        assertEquals("研发部", load(ORG, 2001).getString("name"));
    }

    @Test
    void changedNameAndNumberRules() {
        // 'C' is already the number of organisation 300. The name message comes before the number
        // message.
        assertEquals(List.of("C: 行政组织名称不允许有特殊的分隔符（!_/\\），请修改。", "C: 行政组织编码“C”已存在，请修改。"),
                reviseErrors("{'id':2001,'name':'研发!部','number':'C'}"));
        // 销售部 is the name of 300, a sibling of 200 under 100.
        assertEquals(List.of("B: 同一上级行政组织下已存在名称为“销售部”的行政组织，请修改。"),
                reviseErrors("{'id':2001,'name':'销售部'}"));
        // the same name under another parent, and a number the organisation's own rows hold
        ok(REVISE, "revisesave", "[{'id':4001,'name':'销售部','number':'D'}]");
    }

    @Test
    void changedParentRulesOnLatestVersionOnly() {
        // 400 is 200's child, so making it the parent would form a loop.
        assertEquals(List.of("B: 不能选择自己或者自己的下级行政组织为上级行政组织，请修改。"),
                reviseErrors("{'id':2001,'parentorg':400}"));
        // 600 is disabled.
        assertEquals(List.of("B: 上级行政组织已停用或不存在，请修改。"), reviseErrors("{'id':2001,'parentorg':600}"));
        // an older version: neither the parent nor the platform name is checked, the current row stays
        ok(REVISE, "revisesave", "[{'id':2000,'parentorg':400,'name':'华东公司'}]");
        // The older version 2000 stores the new parent 400.
        assertEquals(400L, load(ORG, 2000).getLong("parentorg_id"));
        // The current row 200 keeps its parent 100 and its name.
        assertEquals(List.of(100L, "研发部"), List.of(load(ORG, 200).getLong("parentorg_id"), load(ORG, 200).getString("name")));
        // Business unit 500 is not renamed.
        assertEquals("研发部", load("bos_org", 500).getString("name"));
    }

    @Test
    void laterFirstDatePlatformNameAndFutureVersionAreRefused() {
        // 华东公司 is already the name of business unit 501, and 2020-01-02 is later than the stored
        // first date of 2020-01-01. The platform-name message comes first.
        assertEquals(List.of("B: 组织名称“华东公司”已被其他业务单元使用，请修改。", "B: 最早生效日期只能往前修订，请修改。"),
                reviseErrors("{'id':2001,'name':'华东公司','firstbsed':'2020-01-02'}"));
        // This is a non-current version of 400 dated 2099, which makes every revise of 400
        // refused.
        ok(ORG, "save", "[{'id':4002,'boid':400,'iscurrentversion':'0','number':'D','bsed':'2099-01-01'}]");
        assertEquals(List.of("D: 该组织存在未来生效的版本，不允许操作。"), reviseErrors("{'id':4001,'name':'测试一组'}"));
    }

    @Test
    void lockedOrganisationAndBatchApply() throws Exception {
        // The cached user name for version 2001 is what appears in the lock message.
        AppCache.get("homs").put("operatorUser:2001", "张三");
        DLock lock = DLock.createReentrant("revise:lock:2001");
        ExecutorService other = Executors.newSingleThreadExecutor();
        // tryLock runs on another thread, so the lock is held by a thread other than the one that
        // runs the revise. It is released on that same thread in finally.
        other.submit(lock::tryLock).get();
        try {
            assertEquals(List.of("张三正在PC端编辑该组织，请稍后再试。"), reviseErrors("{'id':2001,'name':'产品部'}"));
        } finally {
            other.submit(lock::unlock).get();
            other.shutdown();
        }
        // The locked revise stored neither the new name nor a change message.
        assertEquals("研发部", load(ORG, 2001).getString("name"));
        assertTrue(loadAll("haos_adminchangemsg").isEmpty());
        // a batch apply stores the change message but does not dispatch it
        ok(REVISE, "revisesave", "[{'id':3001,'name':'市场部'}]", "batchApply=batchApply");
        // The message is stored with status "0".
        assertEquals("0", loadAll("haos_adminchangemsg").get(0).getString("status"));
    }
}
