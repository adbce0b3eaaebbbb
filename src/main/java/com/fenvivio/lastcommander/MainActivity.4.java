package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;

public class MainActivity extends Activity {
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_OK = Color.parseColor("#1f8f5f");
    static final int C_BAD = Color.parseColor("#b83a3a");
    Sfx sfx;
    // Index and direction (buy/sell) of the trade item currently shown
    int TI = 0;
    boolean TM = true;

    // ===== الأبحاث العسكرية =====
    static final String DRILL_INFO =
            "اكتملت كل الأبحاث، فأصبح التدريب العسكري متاحا. كل مستوى تدريب يرفع الأمن 3 بشكل دائم.\n\n" +
            "يتطلب كل مستوى مالا وقطعا ونقاط أبحاث بأعداد كبيرة تزداد في كل مرة، فنقاط الأبحاث تبقى مفيدة حتى بعد إنجاز كل الأبحاث.";

    void showDrill() {
        render("drill", "التدريب العسكري", this::drillCost);
    }

    /**
     * Costs grow linearly with the current level. At level 2, before Game.I: money 150 × 2.2 =
     * 330, parts 30 × 2.2 = 66, research 15 × 2.4 = 36.
     */
    private void drillCost() {
        long lvl = Game.G.drill;
        long money = Game.I(150 * (1.0 + 0.6 * lvl));
        long parts = Game.I(30 * (1.0 + 0.6 * lvl));
        long rp = Game.I(15 * (1.0 + 0.7 * lvl));
        cards(DRILL_INFO + "\n\n" +
                "مستوى التدريب الحالي: " + lvl + "\n" +
                "الأمن الحالي: " + Game.secNow() + "\n\n" +
                "المال: " + Game.G.money + " | القطع: " + Game.G.parts + " | الأبحاث: " + Game.G.rp);
        btn("ارفع مستوى التدريب (" + money + " مال و" + parts + " قطع و" + rp + " أبحاث)", C_BTN, "", () -> {
            // Resources are checked before payAct so that nothing is spent when the player is
            // short.
            if (Game.G.money < money || Game.G.parts < parts || Game.G.rp < rp) {fail("الموارد لا تكفي"); return;}
            if (!Game.payAct()) return;
            // The level and costs were captured when this card was drawn. showDrill below redraws
            // it, so the next press sees the new costs.
            long next = lvl + 1;
            Game.G.money -= money; Game.G.parts -= parts; Game.G.rp -= rp; Game.G.drill = next;
            Game.fix(); Game.addLog("رفعنا التدريب العسكري إلى " + next);
            // achText runs after the level changes, so achievements can count the new level.
            String ok = Game.achText(); Game.fix(); Game.save(); sfx.play("drill_up"); achSfx();
            say("ارتفع مستوى التدريب إلى " + next + ok);
            showDrill();
        });
        back(this::showMain);
    }

    // ===== المهمات =====
    void showMission() {
        render("mission", "المهمات", this::fillMission);
    }

    private void fillMission() {
        // The day lock is shared. Sending either a mission or the distress call sets mday to
        // today.
        if (Game.G.mday == Game.G.day) {
            card("أرسلت مهمة أو نداء اليوم بالفعل. أنهِ اليوم لتتمكن من إرسال مهمة جديدة.");
        } else {
            card("اختر مهمة. لكل مهمة غرض مختلف: تجنيد، دعم، تعزيز أمن، قوات، أسلحة، بناء وغير ذلك. " +
                    "تستهلك طاقة وقد تكلف مالا وفيها مخاطرة، ويمكنك مهمة واحدة كل يوم. " +
                    "الطاقة الحالية: " + Game.G.energy + " | المال: " + Game.G.money +
                    (Game.G.wk > 0 ? "\nأنت في حرب: كل إجراء يستهلك " + Game.actCost() + " طاقة إضافية." : ""));
            for (Game.Mission m : Game.MISSIONS) {
                if (m.lvl > Game.G.lvl) continue;
                if (m.war && Game.G.wk <= 0) continue;
                // Risk is computed once, so the percentage on the button is the one rolled on
                // press.
                long r = Game.missionRisk(m);
                btn(m.name + " (طاقة " + m.energy + (m.cost > 0 ? "، تكلفة " + m.cost + " مال" : "") + "، خطر " + r + " بالمئة). " + m.desc,
                        C_BTN, "mission_go", () -> {
                    // War and resources are checked again on press against the current state, not
                    // the state when the list was drawn.
                    if (m.war && Game.G.wk <= 0) {fail("هذه المهمة للحرب فقط ولا توجد حرب حاليا"); return;}
                    if (Game.G.energy < m.energy) {fail("الطاقة لا تكفي"); return;}
                    if (Game.G.money < m.cost) {fail("المال لا يكفي"); return;}
                    if (!Game.payAct(m.energy)) return;
                    // Energy and money are deducted only after payAct succeeds. Setting mday locks
                    // further missions for today.
                    Game.G.energy -= m.energy; Game.G.money -= m.cost; Game.G.mday = Game.G.day;
                    // The risk roll succeeding means the mission failed
                    boolean bad = Game.chance(r);
                    String msg; if (bad) {Game.G.sMisBad += 1; msg = "فشلت مهمة " + m.name + ". " + m.bad.get();}
                    else {Game.G.sMisOk += 1; msg = "نجحت مهمة " + m.name + "! " + m.ok.get();}
                    Game.fix(); Game.addLog(msg);
                    String full = msg + Game.achText(); Game.fix(); Game.save();
                    // The result sound is delayed 700 ms.
                    sfx.playLater(bad ? "mission_bad" : "mission_ok", 700); achSfx();
                    info("نتيجة المهمة", full, this::checkProgress);
                });
            }
            // نداء استغاثة خاص
            int base = Game.G.tech.contains("radio") ? 25 : 0;
            // Success is 45 percent, or 70 percent with radio researched. The 85 cap is not
            // reached with these values.
            long sc = Math.min(85, 45 + base);
            btn("بث نداء استغاثة لجلب ناجين (طاقة 15 و40 مال، نجاح " + sc + " بالمئة)", C_OK, "distress", () -> {
                if (Game.G.energy < 15 || Game.G.money < 40) {fail("الطاقة أو المال لا يكفي"); return;}
                if (!Game.payAct(15L)) return;
                Game.G.energy -= 15; Game.G.money -= 40; Game.G.mday = Game.G.day;
                // On success, Game.rnd(1, 4) is passed to joinMsg.
                String msg; if (Game.chance(sc)) msg = Game.joinMsg(Game.rnd(1, 4)); else msg = "لم يرد أحد على النداء.";
                Game.fix(); Game.addLog(msg); String full = msg + Game.achText(); Game.fix(); Game.save(); achSfx();
                info("نتيجة النداء", full, this::checkProgress);
            });
        }
        // The upcoming mission is shown even when today's mission has already been sent.
        Game.Mission nm = Game.nextMission();
        if (nm != null) card("المهمة القادمة: ستفتح في المستوى " + nm.lvl + " مهمة جديدة باسم " + nm.name + ".");
        back(this::showMain);
    }

    // ===== التجارة =====
    void doDealUi(Game.TItem item, boolean buy, long qty) {
        // A null result from doDeal leaves the screen as it is. Otherwise the deal screen is
        // redrawn for the remembered item and direction.
        String r = Game.doDeal(item, buy, qty); if (r == null) return;
        sfx.play(buy ? "buy" : "sell"); say(r); achSfx(); showTradeDeal(TI, TM);
    }

    void showTrade() {
        render("trade", "التجارة", this::fillTrade);
    }

    private void fillTrade() {
        card("المال: " + Game.G.money + "\nطعام " + Game.G.food + " | ماء " + Game.G.water + " | قطع " + Game.G.parts +
                " | أبحاث " + Game.G.rp + (Game.warOn() ? "\nقوات " + Game.G.troops + " | أسلحة " + Game.G.arms : "") +
                "\nالأسعار تتغير كل يوم، والبيع أرخص من الشراء. اختر العنصر الذي تريد التعامل معه." +
                (Game.G.wk > 0 ? "\nأنت في حرب: كل عملية تستهلك " + Game.actCost() + " طاقة." : ""));
        for (int i = 0; i < Game.TRI.length; i++) {
            Game.TItem it = Game.TRI[i];
            if (it.war && !Game.warOn()) continue;
            String info = it.name + ": لديك " + Game.G.get(it.key) + " | شراء " + Game.fm(Game.buyPrice(it)) + " مال للوحدة";
            if (it.sell) info += " | بيع " + Game.fm(Game.sellPrice(it)) + " مال للوحدة";
            else info += " | للشراء فقط";
            // The lambda needs a final copy of the loop index.
            final int fi = i;
            nav(info, C_BTN, () -> showTradeItem(fi));
        }
        back(this::showMain);
    }

    void showTradeItem(int i) {
        // The index is stored in TI so that doDealUi can return to this item.
        TI = i;
        Game.TItem item = Game.TRI[i];
        render("tradeitem", item.name, () -> {
            String s = "العنصر: " + item.name + "\nلديك: " + Game.G.get(item.key) + "\nالمال: " + Game.G.money +
                    "\nسعر الشراء: " + Game.fm(Game.buyPrice(item)) + " مال للوحدة";
            card(item.sell
                    ? s + "\nسعر البيع: " + Game.fm(Game.sellPrice(item)) + " مال للوحدة"
                    : s + "\nالبيع غير متاح لهذا العنصر، الشراء فقط.");
            if (!item.desc.isEmpty()) card(item.desc);
            nav("شراء " + item.name, C_OK, () -> showTradeDeal(i, true));
            if (item.sell) nav("بيع " + item.name, C_BAD, () -> showTradeDeal(i, false));
            back(this::showTrade);
        });
    }

    private void fillTech() {
        card("نقاط الأبحاث: " + Game.G.rp + "\nتحصل عليها من المعمل والمهمات ومكافآت المستويات والإنجازات وبالشراء من التجارة.");
        for (String[] t : Game.TECH) {
            // Each TECH row holds a key, a name, a cost and a description. The cost must parse as
            // an int, or parseInt throws.
            long c = Integer.parseInt(t[2]);
            boolean done = Game.G.tech.contains(t[0]);
            if (done) card("تم تطوير: " + t[1] + " - " + t[3]);
            else btn("ابحث: " + t[1] + " (" + t[2] + " أبحاث). " + t[3], C_BTN, "", () -> {
                if (Game.G.rp < c) {fail("نقاط الأبحاث لا تكفي"); return;}
                if (!Game.payAct()) return;
                Game.G.rp -= c; Game.G.tech.add(t[0]);
                Game.addLog("بحث " + t[1]);
                String ok = Game.achText();
                Game.fix(); Game.save(); sfx.play("research_done"); achSfx();
                // Once every research is done, this returns to the main menu instead of the
                // research list.
                if (Game.techCount() >= Game.TECH.length) {
                    say("تم تطوير " + t[1] + ". اكتملت كل الأبحاث، وظهر مكانها زر التدريب العسكري في القائمة الرئيسية." + ok);
                    showMain();
                } else {
                    say("تم تطوير " + t[1] + ok);
                    showTech();
                }
            });
        }
        back(this::showMain);
    }
}
