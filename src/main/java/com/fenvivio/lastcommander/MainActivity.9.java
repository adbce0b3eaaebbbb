package com.fenvivio.lastcommander;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class MainActivity extends Activity {
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_OK = Color.parseColor("#1f8f5f");
    static final int C_BAD = Color.parseColor("#b83a3a");
    static final int C_GRAY = Color.parseColor("#4a5468");
    static final int C_WA = Color.parseColor("#1da851");

    static final Topic[] TOPICS;
    boolean CUSTOM;

    SharedPreferences prefs;

    Runnable BACK = null;
    Runnable TBACK = null;
    boolean suppressScr = false;

    /**
     * text is a Supplier, so a topic's body is built each time it is shown and reflects
     * Game.warOn() at that moment.
     */
    static final class Topic {
        final String title;
        final boolean war;
        final Supplier<String> text;

        Topic(String title, boolean war, Supplier<String> text) {
            this.title = title;
            this.war = war;
            this.text = text;
        }
    }

    // Each engine entry is {engine name, display label}.
    private void showEngineList(List list) {
        // An empty ttsEngine marks the device default engine, which the first button stores.
        String current = prefs.getString("ttsEngine", "");
        if (list.isEmpty()) {
            card("لم أجد محركات نطق على جهازك أو تعذرت قراءتها. يمكنك استعمال المحرك الافتراضي.");
        } else {
            card("اختر المحرك الذي تريده. عند الاختيار يتفعل محرك النطق المخصص تلقائيا. يمكنك إيقافه من الإعدادات في أي وقت.");
        }
        btn("المحرك الافتراضي للجهاز" + (current.isEmpty() ? " (الحالي)" : ""), C_BTN, "ui_toggle", () -> {
            // commit() writes synchronously, so the new engine choice is saved before initTts()
            // runs.
            prefs.edit().putString("ttsEngine", "").putString("ttsLabel", "").putBoolean("ttsOn", true).commit();
            CUSTOM = true;
            initTts();
            say("تم اختيار المحرك الافتراضي للجهاز");
            showSettings();
        });
        // Every element must be a String[] of at least two entries, name then label, or the cast
        // or index fails.
        for (String[] e : (List<String[]>) list) {
            btn(e[1] + (current.equals(e[0]) ? " (الحالي)" : ""), C_BTN, "ui_toggle", () -> {
                prefs.edit().putString("ttsEngine", e[0]).putString("ttsLabel", e[1]).putBoolean("ttsOn", true).commit();
                CUSTOM = true;
                initTts();
                say("تم اختيار محرك النطق " + e[1]);
                showSettings();
            });
        }
        back(this::showSettings);
    }

    static String listBuildings() {
        List list = new ArrayList();
        for (String[] b : Game.BU) list.add("- " + b[1] + ": " + b[4] + ". التكلفة الأولى " + b[2] + " مال و" + b[3] + " قطع.");
        return Game.J(list, "\n\n");
    }

    static String listTech() {
        List list = new ArrayList();
        for (String[] t : Game.TECH) list.add("- " + t[1] + " (" + t[2] + " أبحاث): " + t[3]);
        return Game.J(list, "\n\n");
    }

    static String listLevels() {
        List list = new ArrayList();
        // Levels are numbered from 1 for display.
        for (int i = 0; i < Game.LV.length; i++) list.add((i + 1) + ". " + Game.LV[i][0] + ": يوم " + Game.LV[i][1] + " و" + Game.LV[i][2] + " ناجين. " + Game.LV[i][3]);
        return Game.J(list, "\n\n");
    }

    static String listMissions() {
        List list = new ArrayList();
        for (Game.Mission m : Game.MISSIONS) {
            // War missions are listed only while Game.warOn(). A cost is shown only when it is
            // above zero.
            if (!m.war || Game.warOn()) {
                list.add("- " + m.name + " (من المستوى " + m.lvl + "، طاقة " + m.energy + (m.cost > 0 ? "، تكلفة " + m.cost + " مال" : "") + "، خطر أساسي " + m.risk + " بالمئة): " + m.desc);
            }
        }
        return Game.J(list, "\n\n");
    }

    static List<Topic> topicList() {
        List result = new ArrayList();
        // This uses the same war filter as listMissions, so topic indexes stay consistent between
        // the menu and showTopic.
        for (Topic t : TOPICS) {
            if (!t.war || Game.warOn()) result.add(t);
        }
        return result;
    }

    void showTutorial(Runnable back) {
        // A null back means the title screen. It is kept in TBACK so that topic screens return to
        // the same place.
        TBACK = back == null ? this::showTitle : back;
        render("tutorial", "كيف تلعب", () -> {
        card("اختر الباب الذي تريد قراءته. الشرح كامل ومفصل لكل أجزاء اللعبة.");
        List topics = topicList();
        for (int i = 0; i < topics.size(); i++) {
            final int index = i;
            nav(((Topic) topics.get(i)).title, C_BTN, () -> showTopic(index));
        }
        back(TBACK);
        });
    }

    /**
     * The index counts positions in the filtered topicList(), not in TOPICS, so the list is
     * rebuilt here with the same war filter. An out-of-range index falls back to the topic menu.
     */
    void showTopic(int index) {
        List topics = topicList();
        if (index < 0 || index >= topics.size()) {
            showTutorial(TBACK);
            return;
        }
        render("topic", ((Topic) topics.get(index)).title, () -> {
            cards(((Topic) topics.get(index)).text.get());
            if (index < topics.size() - 1) btn("الباب التالي: " + ((Topic) topics.get(index + 1)).title, C_OK, "scr_next", () -> showTopic(index + 1));
            if (index > 0) btn("الباب السابق: " + ((Topic) topics.get(index - 1)).title, C_GRAY, "scr_prev", () -> showTopic(index - 1));
            // suppressScr is true only while the menu is rebuilt, and finally clears it even if
            // rendering throws.
            btn("قائمة الأبواب", C_GRAY, "ui_back", () -> {
            suppressScr = true;
            try {
            showTutorial(TBACK);
            } finally {
            suppressScr = false;
            }
            });
        });
    }

    void showAbout(Runnable back) {
        BACK = back == null ? this::showTitle : back;
        render("about", "حول اللعبة", () -> {
        cards("القاعدة الأخيرة: قائد النجاة\n\n" + "لعبة محاكاة وإدارة بالعربية. بعد كارثة عالمية أصبحت قائد آخر قاعدة للناجين، وعليك تأمين الطعام والماء والطاقة، وبناء المباني والمساكن (بالعدد الذي تريده دفعة واحدة)، وتطوير الأبحاث، والتجارة، وإرسال مهمات متنوعة، وصد هجمات العصابات.\n\n" + "فيها " + Game.LV.length + " مستوى متصاعدة الصعوبة" + (Game.warOn() ? "، ثم حرب مفتوحة بلا نهاية بمستويات تتولد تلقائيا، وحروب حقيقية طويلة ومتبادلة مع قواعد وقبائل معادية بقوتك تقريبا، فيها نهب وسرقة وتدمير مبان، وقوات تُستعمل مرة واحدة وأسلحة تقوي الهجمات، وغزو يملأ مساكنك أولا، وأخبار الحرب" : "") + "، و" + Game.BU.length + " نوعا من المباني، و" + Game.TECH.length + " بحثا، و" + Game.MISSIONS.length + " مهمة مختلفة الأغراض، وثلاث درجات صعوبة: سهل وعادي وكابوس، ويمكن تغييرها في أي وقت من الإعدادات.\n\n" + "وفيها أيضا تدريب عسكري، وصندوق إمداد يومي، وصندوق دعم يحفظ الغنائم الزائدة لتسحب منها وقت الحاجة، وتجارة بأي كمية تريدها، وشاشة معلومات، وإحصائيات مفصلة، ورتب، وإنجازات ثابتة ومتكررة بمراحل متدرجة، وحفظ تلقائي، وشرح كامل لكيفية اللعب، ودعم كامل لقارئ الشاشة مع خيار اختيار محرك نطق مخصص من محركات جهازك.\n\n" + "المطور: " + "كريم منصور" + "\n\n" + "واتساب: " + "01000000000");
        btn("تواصل مع المطور عبر واتساب", C_WA, "", () -> openUrl("https://wa.me/201000000000"));
        btn("قناة المطور على واتساب", C_WA, "", () -> openUrl("https://whatsapp.com/channel/0000000000000000000000"));
        back(BACK);
        });
    }

    void showMode() {
        render("mode", "اختر الصعوبة", () -> {
        card("اختر مستوى الصعوبة لبدء لعبة جديدة. سيتم حذف أي تقدم محفوظ. ويمكنك تغيير الصعوبة لاحقا في أي وقت من الإعدادات.");
        for (int i = 1; i <= 3; i++) {
            int level = i;
            btn(Game.MODES[i - 1], i == 3 ? C_BAD : C_BTN, "new_game", () -> {
            // The loop value 1..3 is the difficulty passed to newG, and MODES is read at level -
            // 1. The third mode gets the warning colour.
            Game.G = Game.newG(level);
            // Both logs are cleared before the first entry, so the new game starts with only that
            // line, and it is saved at once.
            Game.LOG.clear();
            Game.WNEWS.clear();
            Game.addLog("بدأت رحلة القيادة بمستوى " + Game.MODES[level - 1]);
            Game.save();
            say("بدأت لعبة جديدة");
            showMain();
            });
        }
        back(this::showTitle);
        });
    }

    void showTitle() {
        render("title", "القاعدة الأخيرة: قائد النجاة", this::buildTitle);
    }
}
