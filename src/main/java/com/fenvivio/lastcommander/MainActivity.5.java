package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * الواجهة الرئيسية.
 */
public class MainActivity extends Activity {

  static final int C_GOLD = Color.parseColor("#c98f0a");
  static final int C_BTN = Color.parseColor("#2f5fd0");
  static final int C_OK = Color.parseColor("#1f8f5f");
  static final int C_BAD = Color.parseColor("#b83a3a");

  Sfx sfx;
  int TI = 0;
  boolean TM = true;

  void showTradeDeal(int back, boolean buy) {
    TI = back;
    TM = buy;
    Game.TItem item = Game.TRI[back];
    render("tradedeal", (buy ? "شراء " : "بيع ") + item.name, () -> {
      long maxQty = buy ? Game.maxBuy(item) : Game.G.get(item.key);
      String prices = "العنصر: " + item.name
          + "\nلديك: " + Game.G.get(item.key) + " | المال: " + Game.G.money
          + "\nسعر الشراء: " + Game.fm(Game.buyPrice(item)) + " مال للوحدة"
          + (item.sell ? "\nسعر البيع: " + Game.fm(Game.sellPrice(item)) + " مال للوحدة" : "")
          + "\n" + (buy ? "أقصى كمية تستطيع شراءها: " : "أقصى كمية تستطيع بيعها: ") + maxQty;
      if (Game.G.wk > 0) prices += "\nأنت في حرب: كل عملية تستهلك " + Game.actCost() + " طاقة.";
      card(prices);
      if (!item.desc.isEmpty()) card(item.desc);
      // With nothing to buy or sell, the quick buttons are skipped, but the custom-quantity button
      // below is still shown.
      if (maxQty < 1) {
        card(buy ? "لا يمكنك الشراء الآن لأن المال لا يكفي لوحدة واحدة." : "لا تملك شيئا من " + item.name + " لتبيعه.");
      } else {
        long action = Game.stepFor(maxQty);
        long lastAdded = 0;
        // Quick buttons are multiples of the step, at most six, and stop before passing maxQty.
        // For example, step 10 and max 47 give 10, 20, 30 and 40.
        for (int i = 1; i <= 6; i++) {
          long qty = action * i;
          if (qty > maxQty) break;
          lastAdded = qty;
          if (buy) {
            long cost = Game.costOf(item, qty);
            btn("اشتر " + qty + " " + item.name + " بسعر " + cost + " مال", C_OK, "", () -> doDealUi(item, true, qty));
          } else {
            long gain = Game.gainOf(item, qty);
            btn("بع " + qty + " " + item.name + " مقابل " + gain + " مال", C_BAD, "", () -> doDealUi(item, false, qty));
          }
        }
        // The max button appears only when the last quick button isn't already the maximum. In the
        // example above, 47 gets its own button, but a max of 60 with step 10 is reached by the
        // sixth button.
        if (lastAdded != maxQty) {
          if (buy) {
            btn("الحد الأقصى: اشتر " + maxQty + " " + item.name + " بسعر " + Game.costOf(item, maxQty) + " مال", C_GOLD, "", () -> doDealUi(item, true, maxQty));
          } else {
            btn("الحد الأقصى: بع " + maxQty + " " + item.name + " مقابل " + Game.gainOf(item, maxQty) + " مال", C_GOLD, "", () -> doDealUi(item, false, maxQty));
          }
        }
      }
      btn("كمية أخرى: اكتب أي رقم", C_BTN, "ui_click", () -> askNumber((buy ? "شراء " : "بيع ") + item.name,
          "اكتب أي كمية تريدها. أقصى كمية متاحة الآن: " + maxQty, maxQty, q -> doDealUi(item, buy, q), "تنفيذ"));
      back(() -> showTradeItem(back));
    });
  }

  // === صندوق اليوم ===

  void showCrate() {
    render("crate", "صندوق الإمداد اليومي", () -> {
      if (Game.G.crateDay == Game.G.day) {
        card("فتحت صندوق اليوم بالفعل. أنهِ اليوم لتصلك صناديق جديدة غدا.");
      } else {
        cards("وصلت إلى بوابة القاعدة ثلاثة صناديق إمداد غامضة.\n\n" +
            "يمكنك فتح صندوق واحد فقط، ولا يمكنك معرفة ما بداخله. منها الغني ومنها الفقير، وقد يكون أحدها مفخخا، وقد تفوز بالجائزة الكبرى النادرة.\n\n" +
            "اختر بحظك!" + (Game.G.wk > 0 ? "\n\nأنت في حرب: فتح الصندوق يستهلك " + Game.actCost() + " طاقة." : ""));
        for (int i = 1; i <= 3; i++) {
          btn("افتح الصندوق " + i, C_GOLD, "crate_pick", () -> {
            if (!Game.payAct()) return;
            // crateDay is set before the reward is rolled, so the check at the top of this screen
            // allows one crate per day whichever button is pressed.
            Game.G.crateDay = Game.G.day;
            Game.G.sCrate++;
            String result = Game.crateReward();
            Game.fix();
            Game.addLog(result);
            String extra = result + Game.achText();
            Game.fix();
            Game.save();
            sfx.playLater(Game.crateKind, 600);
            achSfx();
            info("محتوى الصندوق", extra, this::showMain);
          });
        }
      }
      back(this::showMain);
    });
  }

  // === الحرب والقواعد ===

  void useTroops(int slot, Game.BD base, long n) {
    // The war target may have changed since this screen was built. In that case the base screen is
    // redrawn and nothing is done.
    if (Game.G.wk != base.id) {
      showBase(slot);
      return;
    }
    if (n < 1) {
      fail("اكتب عددا صحيحا أكبر من صفر");
      return;
    }
    if (n > Game.G.troops) {
      fail("لا تملك هذا العدد من القوات. لديك " + Game.G.troops);
      return;
    }
    // The action cost is paid only after the war, count and troop checks pass. A rejected count
    // therefore costs nothing.
    if (!Game.payAct()) return;
    // Damage is per-troop damage times n. The troops are used up whether or not the base falls.
    long dmg = Game.troopDmg(base) * n;
    Game.G.troops -= n;
    Game.G.wsec -= dmg;
    Game.pushWN("قواتنا اقتحمت " + base.name + " بـ" + n + " جندي.");
    sfx.play("war_troops");
    if (Game.G.wsec <= 0) {
      String msg = "اقتحمت بـ" + n + " جندي فانهارت دفاعاتهم بالكامل!\n\n" + Game.conquer(slot, base);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      sfx.playLater("war_conquer", 900);
      achSfx();
      info("سقوط " + base.name, msg + ach, this::showWar);
    } else {
      // Shows the remaining defence as a percentage of base.sec, never below 0. For example, wsec
      // 250 with sec 1000 gives 25.
      long pct = Math.max(0, Game.I((double) Game.G.wsec / base.sec * 100.0));
      String msg = "استعملت " + n + " جندي فأضعفوا دفاعات " + base.name + " بمقدار " + dmg + "، وبقي منها " + pct + " بالمئة. استُهلك الجنود بعد استعمالهم. بقي لديك " + Game.G.troops + " جندي.";
      Game.fix();
      Game.addLog("استعملنا " + n + " جندي ضد " + base.name);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      achSfx();
      info("نتيجة اقتحام القوات", msg + ach, () -> showBase(slot));
    }
  }

  void doAttack(int slot, Game.BD base) {
    long owner = Game.G.get("sl" + slot);
    if (Game.G.wk != owner) {
      showBase(slot);
      return;
    }
    // The daily attack counter is reset lazily on the first attack of a new day. This must happen
    // before the limit check, or yesterday's count would block today.
    if (Game.G.aday != Game.G.day) {
      Game.G.aday = Game.G.day;
      Game.G.acnt = 0;
    }
    if (Game.G.acnt >= 3) {
      fail("استنفدت هجمات اليوم الثلاثة. أنهِ اليوم لتتجدد قواتك");
      return;
    }
    if (Game.G.morale < base.morale) {
      fail("معنوياتك " + Game.G.morale + " أقل من المطلوب " + base.morale);
      return;
    }
    if (Game.G.energy < base.ecost) {
      fail("الطاقة لا تكفي للهجوم");
      return;
    }
    long[] h = Game.atkDmg();
    long dmg = h[0];
    long bonus = h[1];
    Game.G.arms -= bonus;
    Game.G.energy -= base.ecost;
    Game.G.morale--;
    Game.G.acnt++;
    Game.G.wsec -= dmg;

    List<String> loot = new ArrayList<>();
    // Each attack uses up to 15 points of wtres, and loot scales with what was used. For example,
    // base.money 2000 with wearPart 15 gives 2000 * 15 / 1000 = 30. Keys and vals must stay in the
    // same order.
    long wearPart = Math.min(Game.G.wtres, 15);
    if (wearPart > 0) {
      Game.G.wtres -= wearPart;
      String[] keys = {"money", "food", "water", "parts"};
      long[] vals = {base.money, base.food, base.water, base.parts};
      for (int i = 0; i < 4; i++) {
        long got = Game.I(vals[i] * wearPart / 1000.0);
        if (got > 0) loot.add(Game.lootText(keys[i], got));
      }
    }
    Game.Strike st = Game.enemyStrike(base, 1.0);
    String enemyLine = "في نفس اللحظة ردوا علينا بقوة " + st.E + ": " +
        (st.lines.isEmpty() ? "لكن دفاعنا صدهم دون خسائر." : Game.J(st.lines, "، "));
    // An enemy strike that produced no loss lines counts as a repelled attack.
    if (st.lines.isEmpty()) Game.G.sRepel++;
    sfx.play("war_attack");
    sfx.playLater("war_counter", 700);
    if (Game.G.wsec <= 0) {
      String msg = Game.conquer(slot, base) + "\n\nوقبل سقوطهم: " + enemyLine;
      String ach = Game.achText();
      Game.fix();
      Game.save();
      // The delay is longer than the counter sound at 700, so the conquest sound plays after it.
      sfx.playLater("war_conquer", 1700);
      achSfx();
      info("سقوط " + base.name, msg + ach, this::showWar);
    } else {
      long pct = Math.max(0, Game.I((double) Game.G.wsec / base.sec * 100.0));
      String msg = "هجومنا على " + base.name + " أضعف دفاعاتهم بمقدار " + dmg + "، وبقي منها " + pct + " بالمئة." +
          (bonus > 0 ? " واستعملنا " + bonus + " أسلحة زادت الضرر." : "") +
          (loot.isEmpty() ? "" : "\n\nنهبنا من خزينتهم: " + Game.J(loot, "، ")) +
          "\n\n" + enemyLine + "\n\nهجمات اليوم: " + Game.G.acnt + " من 3 (المتبقي " + Math.max(0, 3 - Game.G.acnt) + ").";
      Game.pushWN("هجومنا أضعف دفاعات " + base.name + " وبقي منها " + pct + " بالمئة.");
      Game.fix();
      Game.addLog("هاجمنا " + base.name);
      String ach = Game.achText();
      Game.fix();
      Game.save();
      achSfx();
      info("نتيجة الهجوم", msg + ach, () -> showBase(slot));
    }
  }

  void showWarNews() {
    render("warnews", "أخبار الحرب", () -> {
      if (Game.G.wk > 0) {
        card("آخر أخبار الحرب مع " + Game.warBase().name + ":");
        if (Game.WNEWS.isEmpty()) {
          card("لا توجد أخبار بعد. تصلك الأخبار مع نهاية كل يوم.");
        } else {
          for (String n : Game.WNEWS) card(n);
        }
      } else {
        card("لا توجد أخبار لأنك لست في حرب مع أي قاعدة. تصلك الأخبار فقط أثناء الحرب.");
      }
      back(this::showWar);
    });
  }

}
