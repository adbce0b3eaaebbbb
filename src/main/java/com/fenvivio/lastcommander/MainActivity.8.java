package com.fenvivio.lastcommander;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    Sfx sfx; SharedPreferences prefs;

    boolean CUSTOM; String step = "boot"; boolean VOICE = true;

    static final int C_BTN = Color.parseColor("#2f5fd0"), C_OK = Color.parseColor("#1f8f5f"),
        C_BAD = Color.parseColor("#b83a3a"), C_GRAY = Color.parseColor("#4a5468");

    /* ================= إعدادات ================= */
    private void buildSettings(){
        // An empty saved label means no engine was chosen, so the device default is shown.
        String cur=prefs.getString("ttsLabel",""); if(cur.isEmpty()) cur="الافتراضي للجهاز";
        // Modes are numbered from 1, so the name is at index mode-1.
        card("أفضل نتيجة: " + Game.sp.getInt("best",0) + "\n" +
            "الصعوبة الحالية: " + Game.MODES[(int)Game.G.mode-1]);
        btn("الإعلان الصوتي: "+(VOICE?"مفعل":"متوقف")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            VOICE=!VOICE; prefs.edit().putBoolean("voiceOn", VOICE).apply();
            say(VOICE?"تم تفعيل الإعلان الصوتي":"تم إيقاف الإعلان الصوتي");
            if(!VOICE){
                try{ Toast.makeText(MainActivity.this, "تم إيقاف الإعلان الصوتي", 0).show(); }catch(Throwable e){}
            }
            // Rebuilds the screen so the button label shows the new state.
            showSettings();
        });
        btn("المؤثرات الصوتية: "+(sfx.on?"مفعلة":"متوقفة")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            sfx.on=!sfx.on; prefs.edit().putBoolean("sfxOn", sfx.on).apply();
            say(sfx.on?"تم تفعيل المؤثرات الصوتية":"تم إيقاف المؤثرات الصوتية"); showSettings();
        });
        // المستوى يزيد بخطوة 2 ويعود إلى 2 بعد 10
        btn("مستوى صوت المؤثرات: "+sfx.volume+" من 10. اضغط لزيادته، وبعد 10 يعود إلى 2", C_BTN, "speak_test", () -> {
            // Steps up by 2 and wraps after 10, e.g. 4 becomes 6 and 10 becomes 2.
            sfx.volume = sfx.volume<10 ? sfx.volume+2 : 2; prefs.edit().putInt("sfxVol", sfx.volume).apply();
            sfx.play("speak_test"); say("مستوى صوت المؤثرات " + sfx.volume + " من 10"); showSettings();
        });
        nav("تغيير صعوبة اللعبة (الحالية: " + Game.MODES[(int)Game.G.mode-1] + ")", C_BTN, this::showDifficulty);
        card("محرك النطق المخصص: اختياري ومتوقف تلقائيا. عند تفعيله تقرأ اللعبة رسائلها وعناوين شاشاتها بمحرك النطق الذي تختاره من محركات جهازك بدل قارئ الشاشة العادي، بشرط أن يكون الإعلان الصوتي مفعلا. قارئ الشاشة سيواصل قراءة الأزرار عند لمسها كالمعتاد.");
        btn("محرك نطق مخصص للقراءة داخل اللعبة: "+(!CUSTOM?"متوقف":"مفعل")+". اضغط للتبديل", C_BTN, "ui_toggle", () -> {
            CUSTOM=!CUSTOM; prefs.edit().putBoolean("ttsOn", CUSTOM).apply();
            // Keeps the engine running only while the option is on.
            if(CUSTOM) initTts(); else stopTts();
            say(CUSTOM?"تم تفعيل محرك النطق المخصص":"تم إيقاف محرك النطق المخصص"); showSettings();
        });
        nav("اختيار محرك النطق من محركات جهازك (الحالي: "+cur+")", C_BTN, this::showEngines);
        btn("تجربة محرك النطق المخصص", C_OK, "speak_test", () -> {
            if(!CUSTOM){ fail("محرك النطق المخصص متوقف. فعّله أولا"); return; }
            boolean ok=ttsSpeak("هذا اختبار لمحرك النطق في لعبة القاعدة الأخيرة");
            if(ok){ try{ Toast.makeText(MainActivity.this, "جار النطق", 0).show(); }catch(Throwable e2){} }
            else fail("المحرك غير جاهز بعد أو لا يدعم اللغة. انتظر لحظة وأعد المحاولة، أو اختر محركا آخر");
        });
        btn("تصفير أفضل نتيجة", C_GRAY, "ui_cancel", () -> { Game.sp.putInt("best",0); say("تم تصفير أفضل نتيجة"); showSettings(); });
        nav("بدء لعبة جديدة", C_BAD, this::showMode);
        back(this::showMain);
    }

    void showDifficulty(){
        render("difficulty", "صعوبة اللعبة", this::buildDifficulty);
    }

    private void buildDifficulty(){
        String[] desc = {
            "قوة الهجمات العشوائية على القاعدة أضعف بنسبة 25 بالمئة، وخطر فشل المهمات أقل بنسبة 25 بالمئة، فتخسر ناجين وموارد أقل. مناسب للاسترخاء وبناء القاعدة براحة.",
            "التوازن الأساسي للعبة: الهجمات والمخاطر بقوتها الأصلية بلا زيادة ولا نقصان.",
            "قوة الهجمات العشوائية أعلى بنسبة 40 بالمئة، وخطر فشل المهمات أعلى بنسبة 40 بالمئة، فتتوقع خسائر أكبر في الناجين والموارد. وإنجاز شجاع الكوابيس لا يُنال إلا لمن بدأ اللعبة بالكابوس وبقي عليه."
        };
        card("الصعوبة الحالية: " + Game.MODES[(int)Game.G.mode-1] + "\n" +
            "يمكنك تغييرها في أي وقت، ويسري التغيير فورا على الهجمات القادمة والمهمات، دون أن تخسر أي تقدم أو موارد أو إنجازات. الصعوبة لا تغير الإنتاج ولا الاستهلاك ولا الأسعار.");
        // Runs over modes 1 to 3, matching desc[i-1] and MODES[i-1].
        for(int i=1; i<=3; i++){
            String nm = Game.MODES[i-1];
            card(nm + (i==Game.G.mode?" (الحالية)":"") + ":\n" + desc[i-1]);
            // The current mode gets a card but no change button.
            if(i!=Game.G.mode){
                // Final copies for capture by the button lambda.
                final int mm=i, fi=i; final String fnm=nm;
                btn("غيّر الصعوبة إلى " + nm, fi==3?C_BAD:C_BTN, "diff_change", () -> {
                    // Saved at once, so the change survives even if the screen is left right away.
                    Game.G.mode = mm; Game.addLog("غيرنا الصعوبة إلى " + fnm); Game.save();
                    say("تم تغيير الصعوبة إلى " + fnm); showDifficulty();
                });
            }
        }
        back(this::showSettings);
    }

    /** اختيار محرك النطق: يُنشأ محرك مؤقت لقراءة قائمة المحركات المثبتة ثم يُغلق. */
    void showEngines(){
        render("engines", "اختيار محرك النطق", this::buildEnginesLoading);
        // One-element array so the init callback can reach the engine that is still being
        // constructed; a local variable could not be captured before it is assigned.
        final TextToSpeech[] probe = new TextToSpeech[1];
        try{ probe[0] = new TextToSpeech(this, status -> onEngineProbeInit(probe, status)); }
        catch(Throwable e){ showErr(e); }
    }

    private void buildEnginesLoading(){
        card("جار قراءة محركات النطق المثبتة على جهازك، انتظر لحظة...");
        back(this::showSettings);
    }

    private void guardEngineProbe(TextToSpeech[] probe, int status){
        guard(() -> listEngines(probe, status));
    }

    private void onEngineProbeInit(TextToSpeech[] probe, int status){
        // The init callback may not arrive on the UI thread, so rendering is posted there.
        runOnUiThread(() -> guardEngineProbe(probe, status));
    }

    private void listEngines(TextToSpeech[] probe, int status){
        // المستخدم غادر الشاشة قبل اكتمال الفحص
        if(!step.equals("engines")){ try{ probe[0].shutdown(); }catch(Throwable e){} return; }
        final List<String[]> engines = new ArrayList<>();
        // On a failed init the list stays empty and the screen is still redrawn.
        if(status == TextToSpeech.SUCCESS)
            for(TextToSpeech.EngineInfo ei : probe[0].getEngines())
                engines.add(new String[]{ei.name, ei.label});
        // The probe exists only to read the engine list, so it is released whether or not init
        // succeeded.
        try{ probe[0].shutdown(); }catch(Throwable e){}
        render("engines", "اختيار محرك النطق", () -> buildEngineList(engines));
    }
}
