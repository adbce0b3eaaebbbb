/*
 * Unit checks of Game's rules, called directly instead of through taps, though AppTest still
 * launches the activity first so Game has the store and base table it receives from it. Each test
 * starts from a new Game.newG(2) state and sets only the fields it needs. It then calls one rule:
 * resource gains, action energy, building, trading, ending the day, achievements, level data,
 * conquest or enemy strikes. Where a random outcome matters, the test reseeds Game.R before the
 * call.
 */
package com.fenvivio.lastcommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, with the store and base table the activity hands Game. */
public class GameTest extends AppTest {

    @Before
    public void freshGame() {
        // Runs after AppTest's launch has set Game.G to null, so every test here works on a new
        // mode-2 game.
        Game.G = Game.newG(2);
    }

    @Test
    public void gainsAboveTheCapShrinkAndSpillIntoTheFund() {
        long cap = Game.capOf("money");
        Game.G.money = cap - 60;
        // Just under the cap the whole 100 is kept even though that passes the cap. At twice the
        // cap only 25 of 100 is kept, and 75 spills into the support fund.
        assertArrayEquals(new long[]{100, 0}, Game.gainRes("money", 100));
        Game.G.money = 2 * cap;
        assertArrayEquals(new long[]{25, 75}, Game.gainRes("money", 100));
        Game.G.money = 3 * cap;
        Game.G.fundmoney = Game.fundCap("money") - 20;
        // With the fund 20 short of its cap, only 20 moves to the fund, nothing is kept, and the
        // fund ends exactly at its cap.
        assertArrayEquals(new long[]{0, 20}, Game.gainRes("money", 100));
        assertEquals(Game.fundCap("money"), Game.G.fundmoney);
        assertEquals("لا شيء من مال (مخزونك والصندوق ممتلئان)", Game.lootText("money", 50));
        Game.G.money = 2 * cap;
        Game.G.fundmoney = 0;
        assertEquals("25 مال (حُوّل 75 إلى صندوق الدعم)", Game.lootText("money", 100));
    }

    @Test
    public void warUpkeepRefusesAnActionWhenEnergyIsShort() {
        Game.G.energy = 0;
        assertTrue(Game.payAct(100));
        Game.G.wk = 1;
        Game.G.bdef = 3;
        Game.G.energy = 6;
        // Once wk is set, the call is refused at 6 energy and nothing is taken. At 7 it succeeds
        // and leaves 4, so the charge actually taken is 3.
        assertFalse(Game.payAct(4));
        assertEquals(6, Game.G.energy);
        assertTrue(toast().startsWith("أثناء الحرب كل إجراء يستهلك 3 طاقة"));
        Game.G.energy = 7;
        assertTrue(Game.payAct(4));
        assertEquals(4, Game.G.energy);
    }

    @Test
    public void buildingRefusesBadQuantitiesTheLimitAndShortResources() {
        String[] farm = Game.BU[0];
        Game.G.money = 100000;
        Game.G.parts = 100000;
        assertNull(Game.doBuild(farm, 0));
        // A quantity of 0 and one of 501 are both refused before any limit or cost check.
        assertNull(Game.doBuild(farm, 501));
        Game.G.b.put("farm", 9L);
        assertNull(Game.doBuild(farm, 2));
        assertEquals("الحد الأقصى 10 مبان من كل نوع. يمكنك بناء 1 فقط", toast());
        // With 9 farms only one more fits under the per-kind limit at this level; raising lvl to
        // 16 lifts it, as reaching 11 farms shows.
        assertEquals(1, Game.maxBuildQ(farm, 9, false));
        Game.G.lvl = 16;
        assertNotNull(Game.doBuild(farm, 2));
        assertEquals(11, Game.G.bn("farm"));

        Game.G.money = Game.buildCost(farm, 11, 3)[0];
        assertEquals(3, Game.maxBuildQ(farm, 11, true));
        Game.G.parts = Game.buildCost(farm, 11, 2)[1];
        // With the resource check on, the result is the smallest quantity that both stocks allow.
        // Money covers 3 but parts only 2, so asking for 3 is refused and the farm count stays 11.
        assertEquals(2, Game.maxBuildQ(farm, 11, true));
        assertNull(Game.doBuild(farm, 3));
        assertTrue(toast().startsWith("الموارد لا تكفي"));
        assertEquals(11, Game.G.bn("farm"));
        // Two farms bought from a count of 2 cost 270 money and 45 parts.
        assertArrayEquals(new long[]{270, 45}, Game.buildCost(farm, 2, 2));
    }

    @Test
    public void dealsRefuseBadQuantitiesShortMoneyAndWorthlessSales() {
        Game.TItem food = Game.TRI[0];
        assertNull(Game.doDeal(food, true, 0));
        Game.G.money = 1;
        assertNull(Game.doDeal(food, true, 5));
        assertTrue(toast().startsWith("المال لا يكفي"));
        // Food starts at 60, so selling 61 exceeds the stock; selling 1 would yield no money and
        // is refused, leaving food, money and sTrade unchanged.
        assertNull(Game.doDeal(food, false, 61));
        assertTrue(toast().startsWith("لا تملك كمية كافية"));
        assertNull(Game.doDeal(food, false, 1));
        assertEquals("الكمية صغيرة جدا ولن تعطيك أي مال. زد الكمية", toast());
        assertEquals(60, Game.G.food);
        assertEquals(1, Game.G.money);
        assertEquals(0, Game.G.sTrade);

        Game.G.money = 1000;
        assertNotNull(Game.doDeal(Game.TRI[3], true, 1));
        assertEquals(20, Game.G.sTrade);
    }

    @Test
    public void shortagesKillAndCutThePower() {
        Game.G.b.put("farm", 0L);
        Game.G.b.put("well", 0L);
        Game.G.b.put("solar", 0L);
        Game.G.b.put("wall", 20L);
        Game.G.pop = 20;
        Game.G.food = 0;
        Game.G.water = 0;
        Game.G.energy = 0;
        Game.endDay();
        assertTrue(Game.REP.contains("مجاعة: مات 4"));
        assertTrue(Game.REP.contains("عطش: مات 4"));
        assertTrue(Game.REP.contains("انقطعت الكهرباء"));
        // Starvation and thirst each kill 4 of the 20, leaving 12 and adding 8 to sDead. Morale
        // falls by the listed amounts and gets 5 back only if a night attack was repelled.
        assertEquals(12, Game.G.pop);
        assertEquals(8, Game.G.sDead);
        assertEquals(0, Game.G.energy);
        assertEquals(70 - 8 - 10 - 6 - 2 + (Game.dAttackWon ? 5 : 0), Game.G.morale);
    }

    @Test
    public void clinicsSaveSomeOfTheStarving() {
        Game.G.b.put("farm", 0L);
        Game.G.b.put("clinic", 3L);
        Game.G.tech.add("medic");
        Game.G.pop = 20;
        Game.G.food = 0;
        Game.endDay();
        // With 3 clinics and the medic tech, 2 of 20 starve, against 4 when food runs out without
        // them.
        assertTrue(Game.REP.contains("مجاعة: مات 2"));
    }

    /** Level 30 makes the assault chance 80 percent; the seed picks a night it comes. */
    void nightOfAssault() {
        Game.G.lvl = 30;
        Game.G.morale = 50;
        // The assault depends on the draws that follow this seed, so a change in the order of
        // random calls inside endDay can move it to another night.
        Game.R.setSeed(2);
    }

    @Test
    public void aNightlyAssaultAboveSecurityKillsAndLoots() {
        nightOfAssault();
        Game.G.food = 400;
        Game.G.money = 200;
        Game.endDay();
        assertTrue(Game.dAttackLost);
        // Security is too low for this assault: 9 survivors are lost, leaving 1, and food and
        // money are taken as the report states.
        assertEquals(1, Game.G.pop);
        assertEquals(1, Game.G.sLose);
        assertTrue(Game.REP.contains("خسرنا 9 ناجين و99 طعام و40 مال"));
    }

    @Test
    public void aNightlyAssaultBelowSecurityIsRepelledForParts() {
        nightOfAssault();
        Game.G.b.put("wall", 100L);
        long parts = Game.G.parts;
        Game.endDay();
        assertTrue(Game.dAttackWon);
        assertEquals(1, Game.G.sRepel);
        // A hundred walls lift security above the assault, which is beaten back and pays at least
        // 32 parts.
        assertTrue(Game.G.parts >= parts + 32);
    }

    @Test
    public void theEnemyRaidsAtNightAndRegains() {
        Game.G.lvl = 16;
        Game.ensureSlots();
        Game.declareWar(1, Game.bdFor(Game.G.sl1));
        Game.BD bd = Game.warBase();
        Game.G.wsec = 1;
        Game.endDay();
        assertEquals(1, Game.G.wday);
        // Overnight the enemy regains bd.regen() security, capped at the base's full bd.sec, and
        // exactly one of the raid-lost and raid-won flags is set.
        assertEquals(Math.min(bd.sec, 1 + bd.regen()), Game.G.wsec);
        assertTrue(Game.dRaidLost != Game.dRaidWon);
        assertTrue(Game.REP.contains("ليلية من " + bd.name));
        assertTrue(Game.REP.contains("خبر عاجل: "));
        assertEquals(2, Game.WNEWS.size());
    }

    @Test
    public void goalsPayOnceAndTiersAdvanceOneStepPerCall() {
        Game.G.tech.add("fert");
        Game.G.sRepel = 100;
        List<String> first = Game.checkAch();
        // The first call pays each goal reached but only the first tier of a tiered goal, even
        // though 100 repels would meet later tiers; each later call advances one tier.
        assertEquals(List.of("عقل مفكر (مكافأة 30 مال)", "حامي القاعدة المرحلة 1 (مكافأة 16 مال)"), first);
        assertEquals(List.of("حامي القاعدة المرحلة 2 (مكافأة 22 مال)"), Game.checkAch());
        assertEquals(List.of("حامي القاعدة المرحلة 3 (مكافأة 28 مال و1 أبحاث)"), Game.checkAch());
        assertEquals(3, Game.G.tRepel);
        // Money starts at 100 here, so the three calls leave 100 + 30 + 16 + 22 + 28 = 196.
        assertEquals(100 + 30 + 16 + 22 + 28, Game.G.money);
    }

    @Test
    public void levelsPastTheFixedListAreGenerated() {
        assertEquals("الفجر الأخير", Game.lvData(15)[0]);
        assertArrayEquals(new String[]{"غضب الغبار", "151", "120", Game.OD[0]}, Game.lvData(16));
        // Level 57 lies 42 past the fixed fifteen and takes OD[(42 * 5 + 1) % 6], that is OD[211 %
        // 6] = OD[1].
        assertArrayEquals(new String[]{"حصار الدم 2", "1689", "1494", Game.OD[(42 * 5 + 1) % 6]}, Game.lvData(57));
    }

    @Test
    public void conquestGrantsHousingOnlyForTheShortfallAndRefillsTheSlot() {
        Game.G.lvl = 16;
        Game.G.pop = 20;
        Game.ensureSlots();
        Game.declareWar(1, Game.bdFor(Game.G.sl1));
        Game.BD bd = Game.warBase();
        Game.conquer(1, bd);
        // Expected housing is ceil(bd.pop / 10.0); for example, a base of 25 people gives 3.
        assertEquals((long) Math.ceil(bd.pop / 10.0), Game.G.bn("housing"));
        assertEquals(20 + bd.pop, Game.G.pop);
        assertEquals(1, Game.G.bdef);
        assertEquals(0, Game.G.wk);
        // The conquered slot is refilled with a new base id: 6 here, and 7 for the second slot
        // below.
        assertEquals(6, Game.G.sl1);

        Game.G.b.put("housing", 50L);
        Game.declareWar(2, Game.bdFor(Game.G.sl2));
        String msg = Game.conquer(2, Game.warBase());
        // With 50 houses there is already room for the newcomers, so the count stays 50 and the
        // message explains why.
        assertEquals(50, Game.G.bn("housing"));
        assertTrue(msg.contains("لم تنل مساكن جديدة لأن أماكنك الفارغة كفت سكانهم"));
        assertEquals(7, Game.G.sl2);
    }

    @Test
    public void enemyStrikesNeverTakeTheLastSurvivorOrTheLastOfTheEssentials() {
        Game.G.lvl = 16;
        Game.G.pop = 4;
        Game.G.b.put("housing", 1L);
        Game.G.b.put("farm", 2L);
        Game.ensureSlots();
        Game.BD bd = Game.bdFor(Game.G.sl1);
        // Fifty strikes at strength 100 push the counts as low as the rules allow. What must
        // remain is one survivor and one of each essential building, including well, which this
        // test never sets.
        for (int i = 0; i < 50; i++) Game.enemyStrike(bd, 100);
        assertEquals(1, Game.G.pop);
        for (String k : new String[]{"farm", "well", "solar", "housing"}) assertEquals(k, 1, Game.G.bn(k));
    }
}
