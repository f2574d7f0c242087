/*
 * Card styles and chart styles run through the operation engine as the start command
 * runs them, then the rules they rest on.
 */
package kd.hr.homs.opplugin.web.orgchart;

import static kd.hr.homs.HostRun.load;
import static kd.hr.homs.HostRun.messages;
import static kd.hr.homs.HostRun.ok;
import static kd.hr.homs.HostRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.homs.HostRun;

class OrgChartStyleOperationsTest {

    /**
     * This is the entity name used by every card-style save, enable, disable and delete below.
     */
    private static final String CARD = "homs_cardstyle_new";

    @BeforeEach
    void setUp() {
        HostRun.clean();
        // There are two dimensions because duplicate names and numbers are only compared within
        // one dimension, as duplicateNumbersAndNames shows with dimension 2.
        ok("homs_carddimension", "save", "[{'id':1,'number':'D1','name':'人员'},{'id':2,'number':'D2','name':'岗位'}]");
    }

    private static String card(long id, String number, String name, long dimension) {
        // Each card gets one applicable-org entry (organisation 100) and one card field entry. A
        // save without these entries yields the "add org range" and "set card style" messages.
        return "{'id':" + id + ",'number':'" + number + "','name':'" + name + "','carddimension':" + dimension
                + ",'orgentryentity':[{'adminorg':100}],'cardentryentity':[{'fieldkey':'name'}]}";
    }

    private static void enabledCards() {
        // Cards 11 (C1, 标准) and 12 (C2, 简洁) are both in dimension 1. They are saved and then
        // enabled, and most tests start from this state.
        ok(CARD, "save", "[" + card(11, "C1", "标准", 1) + "," + card(12, "C2", "简洁", 1) + "]");
        ok(CARD, "enable", "[{'id':11},{'id':12}]");
    }

    @Test
    void saveCardStyle() {
        ok(CARD, "save", "[" + card(11, "C1", "标准", 1) + "]");
        assertEquals("标准", load(CARD, 11).getString("name"));
        assertEquals(1, load(CARD, 11).getDynamicObjectCollection("orgentryentity").size());

        // This row has no id, no org entries, no card entries and a name containing '/'.
        OperationResult bad = run(CARD, "save", "[{'number':'C3','name':'A/B','carddimension':1}]");
        assertFalse(bad.isSuccess());
        // The three refusals come back in this order: org range, card style, then the separator
        // rule.
        assertEquals(List.of("C3: 请添加适用组织范围。", "C3: 请设置卡片样式。",
                "C3: 卡片样式名称不允许有特殊的分隔符（!_/\\），请修改。"), messages(bad));
    }

    @Test
    void enableCardStyles() {
        enabledCards();
        assertEquals("1", load(CARD, 12).getString("enable"));
    }

    @Test
    void disableCardStyles() {
        enabledCards();
        ok(CARD, "disable", "[{'id':12}]");
        assertEquals("0", load(CARD, 12).getString("enable"));
    }

    @Test
    void deleteCardStyles() {
        enabledCards();
        ok(CARD, "delete", "[{'id':12}]");
        assertNull(load(CARD, 12));
    }

    @Test
    void saveChartStyle() {
        enabledCards();
        // Chart style 21 references card 11, which enabledCards has just enabled.
        ok("homs_chartstyle", "save", "[{'id':21,'number':'S1','name':'默认','entryentity':[{'cardstyle':11}]}]");
        assertEquals(11L, load("homs_chartstyle", 21).getDynamicObjectCollection("entryentity").get(0).getLong("cardstyle.id"));
    }

    @Test
    void chartStyleNeedsEnabledCardStyles() {
        enabledCards();
        ok(CARD, "disable", "[{'id':12}]");
        // S1 references 11 (enabled) and 12 (just disabled), while S2 has no card entries at all.
        OperationResult result = run("homs_chartstyle", "save",
                "[{'id':21,'number':'S1','name':'a','entryentity':[{'cardstyle':11},{'cardstyle':12}]},"
                        + "{'id':22,'number':'S2','name':'b','entryentity':[]}]");
        // Each chart style is refused for its own reason, and S1's message names the disabled card
        // by its name 简洁.
        assertEquals(List.of("S1: 卡片样式“简洁”未启用，请修改。", "S2: 请添加卡片样式。"), messages(result));
        // Nothing of S1 is stored.
        assertNull(load("homs_chartstyle", 21));
    }

    @Test
    void duplicateNumbersAndNames() {
        enabledCards();
        // on save: against stored enabled rows of the same dimension only
        assertEquals(List.of("C1: 同一卡片维度下，卡片样式名称不能重复。", "C1: 卡片样式编码“C1”已存在，请修改。"),
                messages(run(CARD, "save", "[" + card(13, "C1", "标准", 1) + "]")));
        // The same number C1 and name 标准 are accepted in dimension 2. Enabling card 14 next also
        // passes, even though the enabled card 11 holds C1.
        ok(CARD, "save", "[" + card(14, "C1", "标准", 2) + "]");
        ok(CARD, "enable", "[{'id':14}]");
        // on enable: within the batch, then against stored enabled rows
        ok(CARD, "save", "[" + card(15, "C9", "x", 1) + "," + card(16, "C9", "y", 1) + "]");
        // 15 and 16 share C9 within one enable batch, and each is refused with its own copy of the
        // message.
        assertEquals(List.of("C9: 卡片样式编码“C9”已存在，请修改。", "C9: 卡片样式编码“C9”已存在，请修改。"),
                messages(run(CARD, "enable", "[{'id':15},{'id':16}]")));
        ok(CARD, "disable", "[{'id':11}]");
        // With 11 disabled, a new card 13 numbered C1 saves. Re-enabling 11 then makes the later
        // enable of 13 clash with it.
        ok(CARD, "save", "[" + card(13, "C1", "z", 1) + "]");
        ok(CARD, "enable", "[{'id':11}]");
        assertEquals(List.of("C1: 卡片样式编码“C1”已存在，请修改。"), messages(run(CARD, "enable", "[{'id':13}]")));
    }

    @Test
    void referencedAndPresetStylesStay() {
        enabledCards();
        // Chart style 21 now references card 11, which blocks deleting or disabling that card.
        ok("homs_chartstyle", "save", "[{'id':21,'number':'S1','name':'a','entryentity':[{'cardstyle':11}]}]");
        // The row holds only id and issyspreset, which marks stored card 12 as preset data.
        ok(CARD, "save", "[{'id':12,'issyspreset':true}]");
        OperationResult delete = run(CARD, "delete", "[{'id':11},{'id':12}]");
        // Each card is refused for its own reason: 11 because it is referenced and 12 because it
        // is preset. The messages follow the row order.
        assertEquals(List.of("C1: 该卡片样式已被结构图样式引用，不能“删除”。", "C2: 该卡片样式为预置数据，不能“删除”。"),
                messages(delete));
        assertEquals(List.of("C1: 该卡片样式已被结构图样式引用，不能“禁用”。", "C2: 该卡片样式为预置数据，不能“禁用”。"),
                messages(run(CARD, "disable", "[{'id':11},{'id':12}]")));
        assertNotNull(load(CARD, 11));
        // Neither refused operation changed anything: 11 still exists and 12 is still enabled.
        assertEquals("1", load(CARD, 12).getString("enable"));
    }
}
