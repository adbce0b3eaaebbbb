/*
 * End-to-end checks of the player's jobs. Each test starts at the title screen and reaches a
 * feature only by tapping labelled buttons, typing into number dialogs and pressing back. It then
 * checks the activity's step and screen, the Game.G fields the action changed, the save in
 * preferences, toasts and the sound effects played. Some tests set Game.G fields or stored flags
 * directly to reach a state quickly, then redraw through a later tap so the screen shows the
 * change. Speech is checked through Robolectric's TextToSpeech shadow, whose init callback the
 * test fires itself.
 */
package com.fenvivio.lastcommander;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

/** One test a job of shared/JOBS.md, each through MainActivity as a player reaches it. */
public class JobsTest extends AppTest {

    @Test
    public void startShowsTheTitleWithBasesAndSoundsLoaded() {
        assertEquals("title", a.step);
        assertEquals("القاعدة الأخيرة: قائد النجاة", title());
        // The manifest's supportsRtl lets the root's right-to-left direction take effect.
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.root.getLayoutDirection());
        // These counts come from the data the activity loads at start, so adding a base or a sound
        // effect means updating them.
        assertEquals(12, BaseDb.size());
        assertEquals(72, a.sfx.count());
        assertTrue(played("scr_title"));
        assertTrue(screen().contains("أفضل نتيجة: 0"));
        // The list must match exactly, so no continue button may appear before a game has been
        // saved.
        assertEquals(List.of("لعبة جديدة", "كيف تلعب", "حول اللعبة", "خروج"), buttons());
    }

    @Test
    public void newGameStartsInTheChosenModeAndIsSavedAtOnce() {
        tap("لعبة جديدة");
        assertEquals("mode", a.step);
        tap("كابوس");
        assertEquals("main", a.step);
        assertEquals(3, Game.G.mode);
        assertEquals(3, Game.G.m0);
        // The save is written as soon as the game starts, before any pause, so the stored string
        // already holds mode=3.
        assertTrue(prefs().getString("save", "").contains("mode=3;"));
        assertTrue(screen().startsWith("اليوم 1 | المستوى 1: الأيام الأولى"));
        assertTrue(played("new_game"));
    }

    @Test
    public void continueBringsBackTheGameSavedOnPause() {
        newGame();
        Game.G.day = 9;
        Game.G.lvl = 3;
        Game.G.food = 123;
        restart();
        // Clearing Game.G after the restart forces continue to rebuild the game from the string
        // saved when the old instance paused, rather than reusing the statics.
        Game.G = null;
        tap("متابعة اللعبة");
        assertEquals("main", a.step);
        assertEquals(9, Game.G.day);
        assertEquals(3, Game.G.lvl);
        assertEquals(123, Game.G.food);
    }

    @Test
    public void buildOneThenManyThroughTheNumberDialog() {
        newGame();
        tap("بناء وتطوير");
        tap("ترقية مزرعة");
        assertEquals(2, Game.G.bn("farm"));
        // One farm upgrade from the starting stock leaves 10 money and 25 parts.
        assertEquals(10, Game.G.money);
        assertEquals(25, Game.G.parts);
        assertTrue(played("build_one"));

        Game.G.money = 5000;
        Game.G.parts = 5000;
        long[] cost = Game.buildCost(Game.BU[1], 1, 3);
        tap("اختر عدد مباني بئر مياه");
        // The number field accepts Arabic-Indic digits: three more wells take the count from 1 to
        // 4 and cost buildCost for three from a count of 1.
        type("٣");
        press(BUTTON_POSITIVE);
        assertEquals(4, Game.G.bn("well"));
        assertEquals(5000 - cost[0], Game.G.money);
        tap("اختر عدد مباني بئر مياه");
        // The neutral button builds as many as allowed and fills the kind to 10, after which a
        // single upgrade is refused with a toast.
        press(BUTTON_NEUTRAL);
        assertEquals(10, Game.G.bn("well"));
        tap("ترقية بئر مياه");
        assertEquals("وصلت للحد الأقصى", toast());
        assertEquals(10, Game.G.bn("well"));
    }

    @Test
    public void researchPaysPointsAndDrillTakesItsPlaceWhenAllAreDone() {
        newGame();
        Game.G.rp = 100;
        tap("الأبحاث");
        tap("ابحث: التسميد الحديث");
        assertTrue(Game.G.tech.contains("fert"));
        // The first research costs 4 of the 100 points.
        assertEquals(96, Game.G.rp);
        for (String[] t : Game.TECH) if (!t[0].equals("psych")) Game.G.tech.add(t[0]);
        // Finishing the last remaining topic returns to the main screen, where drill replaces the
        // research entry.
        tap("ابحث: دعم نفسي");
        assertEquals("main", a.step);
        assertTrue(hasButton("التدريب العسكري"));
        assertFalse(hasButton("الأبحاث"));
    }

    @Test
    public void drillRaisesTheLevelAndSecurity() {
        newGame();
        for (String[] t : Game.TECH) Game.G.tech.add(t[0]);
        Game.G.money = 1000;
        Game.G.parts = 500;
        Game.G.rp = 100;
        toMain();
        long sec = Game.secNow();
        tap("التدريب العسكري");
        tap("ارفع مستوى التدريب");
        assertEquals(1, Game.G.drill);
        // The first drill level adds 3 to security and costs 15 research points, and the button
        // then shows the next level's price.
        assertEquals(sec + 3, Game.secNow());
        assertEquals(85, Game.G.rp);
        assertTrue(played("drill_up"));
        assertTrue(hasButton("ارفع مستوى التدريب (240 مال و48 قطع و26 أبحاث)"));
    }

    @Test
    public void oneMissionADayThenTheDistressCall() {
        newGame();
        tap("المهمات");
        // Night patrol and sabotage are not offered in a fresh game.
        assertFalse(hasButton("دورية الحراسة الليلية"));
        assertFalse(hasButton("تخريب إمدادات العدو"));
        tap("مفاوضات مع قافلة تجار");
        assertEquals("نتيجة المهمة", title());
        assertEquals(35, Game.G.energy);
        // The mission leaves 35 energy, and exactly one of the success and failure tallies rises.
        assertEquals(1, Game.G.sMisOk + Game.G.sMisBad);
        tap("متابعة");
        tap("المهمات");
        assertTrue(screen().contains("أرسلت مهمة أو نداء اليوم بالفعل"));
        // Only one mission or distress call is allowed per day, so the distress call disappears
        // once a mission has been sent.
        assertFalse(hasButton("بث نداء استغاثة"));

        tap("رجوع");
        tap("إنهاء اليوم");
        tap("متابعة");
        long energy = Game.G.energy, money = Game.G.money;
        tap("المهمات");
        tap("بث نداء استغاثة");
        assertEquals("نتيجة النداء", title());
        // The next day the distress call costs 15 energy and 40 money and stores that day in mday.
        assertEquals(energy - 15, Game.G.energy);
        assertEquals(money - 40, Game.G.money);
        assertEquals(2, Game.G.mday);
    }

    @Test
    public void tradeBuysAndSellsAtTheDaysPrice() {
        newGame();
        tap("التجارة");
        assertFalse(hasButton("قوات"));
        Game.TItem food = Game.TRI[0];
        tap("طعام");
        tap("شراء طعام");
        // The offered quantity is stepFor applied to the most that money can buy, so the test
        // computes it the same way and taps that amount.
        long qty = Game.stepFor(Game.maxBuy(food));
        long cost = Game.costOf(food, qty);
        tap("اشتر " + qty + " ");
        assertEquals(60 + qty, Game.G.food);
        // Twenty units also reach the Trade goal's first step, which pays 16.
        assertEquals(100 - cost + 16, Game.G.money);
        assertTrue(played("buy"));

        tap("رجوع");
        tap("بيع طعام");
        long money = Game.G.money, gain = Game.gainOf(food, 10);
        tap("كمية أخرى");
        type("10");
        press(BUTTON_POSITIVE);
        assertEquals(50 + qty, Game.G.food);
        // Selling 10 through the custom-amount dialog lowers food by exactly 10 and raises money
        // by exactly gainOf(food, 10).
        assertEquals(money + gain, Game.G.money);

        // Once warSeen is stored, the next redraw of the trade list adds troops and weapons.
        Game.sp.putBool("warSeen", true);
        tap("رجوع");
        tap("رجوع");
        assertTrue(hasButton("قوات"));
        assertTrue(hasButton("أسلحة"));
    }

    @Test
    public void supportFundLiftsALowStockToHalfItsCap() {
        newGame();
        Game.G.food = 10;
        Game.G.fundfood = 500;
        tap("صندوق الدعم");
        long low = Game.lowOf("food");
        tap("اسحب " + (low - 10) + " طعام");
        // The button offers just enough to lift food to lowOf("food"), takes it from the fund, and
        // is no longer offered once food reaches that level.
        assertEquals(low, Game.G.food);
        assertEquals(500 - (low - 10), Game.G.fundfood);
        assertFalse(hasButton("اسحب"));
    }

    @Test
    public void rationsCycleAndChangeConsumption() {
        newGame();
        long normal = Game.cons()[0];
        tap("نظام الحصص الحالي: عادية");
        // Each tap cycles ration from 2 to 3 to 1 and back to 2. Consumption rises at 3 and falls
        // at 1, and each change is saved.
        assertEquals(3, Game.G.ration);
        assertTrue(Game.cons()[0] > normal);
        assertTrue(played("ration"));
        tap("نظام الحصص الحالي: سخية");
        assertEquals(1, Game.G.ration);
        assertTrue(Game.cons()[0] < normal);
        tap("نظام الحصص الحالي: مقلصة");
        assertEquals(2, Game.G.ration);
        assertTrue(prefs().getString("save", "").contains("ration=2;"));
    }

    @Test
    public void supplyCrateOpensOnceADay() {
        newGame();
        tap("صندوق الإمداد اليومي");
        tap("افتح الصندوق 2");
        assertEquals("محتوى الصندوق", title());
        // The crate records day 1 in crateDay, and the sound played is named by crateKind, so the
        // test asks Game which kind was drawn.
        assertEquals(1, Game.G.crateDay);
        assertEquals(1, Game.G.sCrate);
        assertTrue(played(Game.crateKind));
        tap("متابعة");
        tap("صندوق الإمداد اليومي (فتحته اليوم)");
        assertTrue(screen().contains("فتحت صندوق اليوم بالفعل"));
        assertFalse(hasButton("افتح الصندوق"));
    }

    @Test
    public void endingTheDayReportsThenLevelsUp() {
        newGame();
        Game.G.day = 5;
        Game.G.pop = 12;
        // Day 5 with 12 survivors meets level 1's goal once the day ends, so the report is
        // followed by the level screen.
        Game.G.b.put("wall", 10L);
        tap("إنهاء اليوم");
        assertEquals("report", a.step);
        assertEquals("تقرير اليوم 6", title());
        assertTrue(screen().contains("إنتاج: طعام"));
        assertTrue(played("end_day"));
        tap("متابعة");
        assertEquals("level", a.step);
        assertEquals(2, Game.G.lvl);
        assertTrue(prefs().getString("save", "").contains("lvl=2;"));
        tap("متابعة");
        assertEquals("main", a.step);
    }

    @Test
    public void gameOverKeepsTheBestScoreAndLeavesNothingToContinue() {
        newGame();
        Game.G.pop = 1;
        Game.G.food = 0;
        Game.G.water = 0;
        Game.G.b.put("farm", 0L);
        Game.G.b.put("well", 0L);
        tap("إنهاء اليوم");
        assertEquals("over", a.step);
        assertTrue(screen().contains("فني جميع السكان"));
        // The best score is stored as soon as the game ends, before any menu tap.
        assertEquals(10 * 2 + 300, prefs().getInt("best", 0));
        // After a pause and resume on the over screen, leaving by the main menu must still leave
        // an empty save and no continue button.
        app.pause().resume();
        tap("القائمة الرئيسية");
        assertEquals("", prefs().getString("save", ""));
        assertFalse(hasButton("متابعة اللعبة"));
    }

    @Test
    public void informationShowsGoalStocksAndBuildings() {
        newGame();
        tap("المعلومات");
        assertEquals("details", a.step);
        String s = screen();
        assertTrue(s.contains("الهدف الحالي\nالمستوى 1: الأيام الأولى\nالبقاء حتى يوم 6 وبلوغ 12 ناجين"));
        assertTrue(s.contains("الإنتاج اليومي\nطعام 6 | ماء 6 | طاقة 5"));
        assertTrue(s.contains("المباني\nمزرعة: 1"));
        // A fresh game shows daily output of 6 food, 6 water and 5 energy and a current score of
        // 560, and no war section appears before any war.
        assertTrue(s.contains("الرتبة\nنتيجتك الحالية: 560"));
        assertFalse(s.contains("حالة الحرب"));
    }

    @Test
    public void statisticsShowTheTallies() {
        newGame();
        Game.G.sMisOk = 4;
        Game.G.sBuilt = 7;
        tap("الإحصائيات");
        assertEquals("stats", a.step);
        assertTrue(screen().contains("مهمات ناجحة: 4"));
        assertTrue(screen().contains("مبان بنيتها أو رقيتها: 7"));
        assertTrue(screen().contains("الصعوبة: عادي"));
    }

    @Test
    public void achievementsPayDuringPlayAndSecretOnesStayHidden() {
        newGame();
        Game.G.rp = 10;
        tap("الأبحاث");
        tap("ابحث: الكشافة");
        // Research with 10 points earns the first-research achievement at once, announced in a
        // toast.
        assertTrue(toast().contains("إنجاز جديد: عقل مفكر"));
        assertTrue(Game.G.ach.contains("firstTech"));
        assertTrue(played("achievement"));
        tap("رجوع");
        tap("الإنجازات");
        String s = screen();
        assertTrue(s.contains("منجز: عقل مفكر"));
        assertTrue(s.contains("غير منجز: عالم الأبحاث"));
        // Secret achievements stay out of the list until they are earned.
        assertFalse(s.contains("ما بعد الفجر"));
        assertFalse(s.contains("الفاتح"));
    }

    @Test
    public void openWarDeclaresAttacksThreeTimesAndWithdraws() {
        openWar();
        tap("الحرب وغزو القواعد");
        long id = Game.G.sl1;
        tap(Game.bdFor(id).name);
        Game.BD bd = Game.bdFor(id);
        tap("إعلان الحرب");
        assertEquals(id, Game.G.wk);
        // Declaring war costs twice the base's ecost in energy.
        assertEquals(300 - 2 * bd.ecost, Game.G.energy);
        for (int i = 1; i <= 3; i++) {
            tap("شن هجوم");
            assertEquals("نتيجة الهجوم", title());
            assertEquals(i, Game.G.acnt);
            tap("متابعة");
        }
        // Three attacks a day leave wsec below the base's starting sec, and a fourth is refused
        // with a toast.
        assertTrue(Game.G.wsec < bd.sec);
        tap("شن هجوم");
        assertTrue(toast().startsWith("استنفدت هجمات اليوم"));

        long morale = Game.G.morale;
        tap("الانسحاب من الحرب");
        press(BUTTON_POSITIVE);
        assertEquals(0, Game.G.wk);
        // Confirming the withdrawal ends the war and costs 5 morale.
        assertEquals(morale - 5, Game.G.morale);
        assertTrue(played("war_retreat"));
    }

    @Test
    public void troopsConquerABaseAndTheNextWarRaidsAtNight() {
        openWar();
        Game.G.troops = 2000;
        tap("الحرب وغزو القواعد");
        long id = Game.G.sl1, farms = Game.G.bn("farm");
        tap(Game.bdFor(id).name);
        tap("إعلان الحرب");
        tap("استعمل كل القوات");
        // Throwing 2000 troops at once takes the base. The war ends in conquest, all troops are
        // spent, the base's farms are added and slot 1 gets a new base.
        assertTrue(title().startsWith("سقوط "));
        assertEquals(1, Game.G.bdef);
        assertEquals(0, Game.G.wk);
        assertEquals(0, Game.G.troops);
        assertTrue(Game.G.bn("farm") > farms);
        assertNotEquals(id, Game.G.sl1);

        tap("متابعة");
        tap(Game.bdFor(Game.G.sl2).name);
        tap("إعلان الحرب");
        tap("رجوع");
        tap("أخبار الحرب");
        assertTrue(screen().contains("أعلنا الحرب على"));
        tap("رجوع");
        tap("رجوع");
        // With war declared on the second slot, ending the day brings a night raid, and the day's
        // news makes WNEWS hold two items.
        tap("إنهاء اليوم");
        assertEquals(1, Game.G.wday);
        assertTrue(screen().contains("غارة ليلية من") || screen().contains("صددنا غارة ليلية من"));
        assertEquals(2, Game.WNEWS.size());
    }

    @Test
    public void settingsAreSavedAndTakeEffectAtOnce() {
        newGame();
        Game.sp.putInt("best", 500);
        tap("الإعدادات");
        tap("الإعلان الصوتي");
        assertFalse(a.VOICE);
        assertFalse(prefs().getBoolean("voiceOn", true));
        tap("المؤثرات الصوتية");
        assertFalse(a.sfx.on);
        assertFalse(prefs().getBoolean("sfxOn", true));
        tap("مستوى صوت المؤثرات");
        // From the stored 10, one tap sets the effects volume to 2.
        assertEquals(2, a.sfx.volume);
        assertEquals(2, prefs().getInt("sfxVol", 10));
        tap("تغيير صعوبة اللعبة");
        tap("غيّر الصعوبة إلى سهل");
        assertEquals(1, Game.G.mode);
        assertTrue(prefs().getString("save", "").contains("mode=1;"));
        // Back leaves the difficulty screen for settings, where the best-score reset is offered.
        back();
        tap("تصفير أفضل نتيجة");
        assertEquals(0, prefs().getInt("best", -1));
        tap("بدء لعبة جديدة");
        assertEquals("mode", a.step);
    }

    @Test
    public void customSpeechEngineIsChosenFromTheDevicesEngines() {
        Play.installEngine(a);
        newGame();
        tap("الإعدادات");
        tap("محرك نطق مخصص");
        assertTrue(a.CUSTOM);
        assertTrue(prefs().getBoolean("ttsOn", false));
        assertNotNull(a.TTS);
        tap("اختيار محرك النطق");
        assertEquals("engines", a.step);
        // Robolectric reports no engines or speech until an instance has initialised, so each
        // newly created engine is started by hand before it is used.
        initLastTts();
        tap("محرك الجهاز");
        assertEquals("settings", a.step);
        assertEquals("com.device.tts", prefs().getString("ttsEngine", ""));
        initLastTts();
        tap("تجربة محرك النطق المخصص");
        assertEquals("هذا اختبار لمحرك النطق في لعبة القاعدة الأخيرة", lastSpoken());
        tap("محرك نطق مخصص");
        assertFalse(prefs().getBoolean("ttsOn", true));
        // Turning the custom engine off saves ttsOn as false and releases the TTS instance.
        assertNull(a.TTS);
    }

    @Test
    public void howToPlayWalksEveryChapterAndWarChaptersFollowWarSeen() {
        tap("كيف تلعب");
        // Without warSeen 11 chapters are listed; the one extra button is back.
        assertEquals(11, buttons().size() - 1);
        Game.sp.putBool("warSeen", true);
        back();
        tap("كيف تلعب");
        assertEquals(MainActivity.TOPICS.length, buttons().size() - 1);
        tap(MainActivity.TOPICS[0].title);
        for (int i = 0; i < MainActivity.TOPICS.length; i++) {
            assertEquals(MainActivity.TOPICS[i].title, title());
            assertTrue(screen().length() > 100);
            // Walks forward through every chapter with the next button, which the last chapter no
            // longer shows.
            if (i + 1 < MainActivity.TOPICS.length) tap("الباب التالي");
        }
        assertFalse(hasButton("الباب التالي"));
        tap("الباب السابق");
        assertEquals(MainActivity.TOPICS[MainActivity.TOPICS.length - 2].title, title());
        tap("قائمة الأبواب");
        assertEquals("tutorial", a.step);
        tap("رجوع");
        assertEquals("title", a.step);
    }

    @Test
    public void aboutButtonsOpenTheWhatsAppLinks() {
        tap("حول اللعبة");
        assertEquals("about", a.step);
        assertTrue(screen().contains("المطور: كريم منصور"));
        tap("تواصل مع المطور عبر واتساب");
        Intent chat = shadowOf(a).getNextStartedActivity();
        // Each contact button starts an ACTION_VIEW intent carrying a fixed address and plays
        // link_open.
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://wa.me/201000000000", chat.getDataString());
        tap("قناة المطور على واتساب");
        assertEquals("https://whatsapp.com/channel/0000000000000000000000", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(played("link_open"));
        back();
        assertEquals("title", a.step);
    }

    @Test
    public void backKeyGoesWhereEachScreenSays() {
        back();
        assertEquals("title", a.step);
        // Back on the title screen keeps the activity open.
        assertFalse(a.isFinishing());
        newGame();
        tap("التجارة");
        tap("ماء");
        tap("شراء ماء");
        back();
        // Back climbs one screen at a time, from a trade item to trade and then to the main
        // screen.
        assertEquals("tradeitem", a.step);
        back();
        assertEquals("trade", a.step);
        back();
        assertEquals("main", a.step);
        tap("كيف تلعب");
        tap(MainActivity.TOPICS[2].title);
        back();
        assertEquals("tutorial", a.step);
        back();
        assertEquals("main", a.step);
        tap("إنهاء اليوم");
        back();
        // On the report screen back has no effect, so the player has to tap continue.
        assertEquals("report", a.step);
        tap("متابعة");
        back();
        // Back from the main screen leads to the title rather than finishing the activity.
        assertEquals("title", a.step);
        assertTrue(played("ui_back"));
    }

    @Test
    public void exitStopsSpeechAndFinishes() {
        prefs().edit().putBoolean("ttsOn", true).commit();
        restart();
        assertNotNull(a.TTS);
        tap("خروج");
        // Exit shuts speech down, leaving a.TTS null, and finishes the activity.
        assertNull(a.TTS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void soundsFollowTheSettingsAndTheChosenEngineSpeaksTitles() {
        newGame();
        pool().clearPlayed();
        tap("الإحصائيات");
        // At the stored level 10 effects play at full volume; one tap later they play at 0.2, the
        // level divided by ten.
        assertEquals(1f, plays("scr_stats").get(0).leftVolume, 0f);
        tap("رجوع");
        tap("الإعدادات");
        tap("مستوى صوت المؤثرات");
        tap("رجوع");
        pool().clearPlayed();
        tap("المعلومات");
        assertEquals(0.2f, plays("scr_info").get(0).leftVolume, 0.001f);
        tap("رجوع");
        tap("الإعدادات");
        tap("المؤثرات الصوتية");
        tap("رجوع");
        pool().clearPlayed();
        tap("الإنجازات");
        // With effects switched off, entering a screen plays nothing at all.
        assertFalse(played("scr_ach"));

        tap("رجوع");
        tap("الإعدادات");
        tap("محرك نطق مخصص");
        initLastTts();
        tap("رجوع");
        // Returning to the main screen with the custom engine on speaks that screen's title.
        assertEquals("القاعدة الأخيرة", lastSpoken());
    }

    /** Robolectric never starts an engine; the device would, so the test does. */
    void initLastTts() {
        // Takes the most recently created engine, so it must run right after the tap that created
        // it.
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    String lastSpoken() {
        return ((ShadowTextToSpeech) Shadow.extract(a.TTS)).getLastSpokenText();
    }
}
