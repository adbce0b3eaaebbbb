package com.fenvivio.lastcommander;

import android.app.Activity;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    static final int C_BTN = Color.parseColor("#2f5fd0");
    static final int C_OK = Color.parseColor("#1f8f5f");
    Sfx sfx;

    private void mainTutorial(){ showTutorial(this::showMain); }
    private void mainAbout(){ showAbout(this::showMain); }

    void showFund(){ render("fund","صندوق الدعم",this::showFundBody); }

    private void showFundBody(){
        cards("صندوق الدعم مخزن احتياطي تذهب إليه الغنائم التي تتقلص أو تُحجب لأن مخزونك كثير.\n\nيمكنك السحب منه عندما ينزل مخزونك من أي مورد إلى أقل من نصف حده الآمن، مثلا بعد سرقات الحرب أو الخسائر. ويرفع السحب مخزونك حتى هذا النصف فقط، فلا يمكن استغلاله لتكديس الموارد.");
        for(String k:Game.FK){
            long amt=Game.G.get("fund"+k);
            card(Game.NAME(k)+":\nفي الصندوق: "+amt+" من "+Game.fundCap(k)+"\nمخزونك الآن: "+Game.G.get(k)+" | الحد الآمن: "+Game.capOf(k)+"\nيمكنك السحب إذا نزل مخزونك عن: "+Game.lowOf(k));
            long need=Game.lowOf(k)-Game.G.get(k);
            // The button appears only while stock is below lowOf(k) and the fund is non-empty, and
            // its label shows the amount possible at draw time.
            if(need>0&&amt>0)btn("اسحب "+Math.min(need,amt)+" "+Game.NAME(k)+" من الصندوق",C_OK,"withdraw",()->{
                // amounts are read again, the stock may have changed since the screen was drawn
                long amt2=Game.G.get("fund"+k);
                // The withdrawal only lifts stock back up to lowOf(k), and never by more than the
                // fund holds. For example, with lowOf 100 and stock 40, a fund of 30 gives 30 and
                // a fund of 80 gives 60.
                long w=Math.min(Game.lowOf(k)-Game.G.get(k),amt2);
                // Zero or less means the stock already reached the threshold or the fund emptied
                // after drawing, so the screen is redrawn with current values.
                if(w<=0){ fail("لا يمكن السحب الآن"); showFund(); return; }
                Game.G.set("fund"+k,amt2-w);
                Game.G.add(k,w);
                Game.fix();
                Game.addLog("سحبنا "+w+" "+Game.NAME(k)+" من صندوق الدعم");
                Game.save();
                say("سحبت "+w+" "+Game.NAME(k)+" من صندوق الدعم");
                showFund();
            });
        }
        back(this::showMain);
    }

    void showDetails(){ render("details","المعلومات",this::showDetailsBody); }

    private void showDetailsBody(){
        String[] lv=Game.lvData(Game.G.lvl);
        long[] p=Game.prod();
        long pf=p[0],pw=p[1],pp=p[2],pm=p[3],prp=p[4],bon=p[6],node=p[7];
        long[] c=Game.cons();
        long cf=c[0],cw=c[1],cp=c[2];
        long score=Game.score();
        long pparts=bon+Game.I(Game.G.pop*0.1+1.0);
        long goalDay=Long.parseLong(lv[1]),goalPop=Long.parseLong(lv[2]);
        card("الهدف الحالي\nالمستوى "+Game.G.lvl+": "+lv[0]+(Game.G.lvl>Game.LV.length?" (الحرب المفتوحة)":"")+"\nالبقاء حتى يوم "+lv[1]+" وبلوغ "+lv[2]+" ناجين\nالمتبقي: "+Math.max(0L,goalDay-Game.G.day)+" يوم و"+Math.max(0L,goalPop-Game.G.pop)+" ناجين");
        card("موارد أخرى\nالقطع: "+Game.G.parts+"\nالأبحاث: "+Game.G.rp+"\nسعة السكان: "+Game.capPop()+(Game.warOn()?"\nالقوات: "+Game.G.troops+" | الأسلحة: "+Game.G.arms:""));
        List<String> fx=new ArrayList<>();
        // An effect still counts on its expiry day itself.
        if(Game.G.guard>=Game.G.day)fx.add("حراسة ليلية سارية حتى يوم "+Game.G.guard);
        if(Game.G.health>=Game.G.day)fx.add("حملة فحص طبي سارية حتى يوم "+Game.G.health);
        if(Game.G.boost>=Game.G.day)fx.add("تعزيز الأمن (زائد 15) سار حتى يوم "+Game.G.boost);
        if(!fx.isEmpty())card("تأثيرات المهمات السارية:\n"+Game.J(fx,"\n"));
        card("صندوق الدعم\nطعام "+Game.G.fundfood+" | ماء "+Game.G.fundwater+"\nمال "+Game.G.fundmoney+" | قطع "+Game.G.fundparts+" | أبحاث "+Game.G.fundrp);
        card("صافي اليوم المتوقع\nطعام "+Game.sg(pf-cf)+" | ماء "+Game.sg(pw-cw)+"\nطاقة "+Game.sg(pp-cp)+" | مال "+Game.sg(pm));
        card("الإنتاج اليومي\nطعام "+pf+" | ماء "+pw+" | طاقة "+pp+"\nمال "+pm+" | أبحاث "+prp+" | قطع "+pparts+"\nأثر المعنويات على الإنتاج: "+Game.num(Game.mmul()));
        // ration starts at 1, so it is shifted to index RN.
        card("الاستهلاك اليومي\nطعام "+cf+" | ماء "+cw+" | طاقة "+cp+"\nنظام الحصص: "+Game.RN[(int)Game.G.ration-1]+"\nمعنويات إضافية من النوادي: "+node);
        String sec="الأمن والتدريب\nالأمن الحالي: "+Game.secNow()+"\nمستوى التدريب العسكري: "+Game.G.drill;
        card(Game.inWar()?sec+"\nقوتك الهجومية: "+Game.attackPower():sec);
        List<String> b=new ArrayList<>();
        for(String[] x:Game.BU)b.add(x[1]+": "+Game.G.bn(x[0]));
        card("المباني\n"+Game.J(b,"\n"));
        card("الأبحاث\nأنجزت "+Game.techCount()+" من "+Game.TECH.length);
        card("الرتبة\nنتيجتك الحالية: "+score+"\nرتبتك: "+Game.rankOf(score)+"\nأفضل نتيجة: "+Game.sp.getInt("best",0));
        if(Game.inWar()){
            String w="حالة الحرب\nقواعد غزوتها: "+Game.G.bdef+"\nهجمات اليوم: "+Game.atkUsed()+" من 3";
            if(Game.G.wk>0){
                Game.BD base=Game.warBase();
                // This is the enemy's remaining security as a percentage of the base's full value,
                // never below 0. For example, wsec 30 of sec 120 shows 25.
                w+="\nأنت في حرب مع: "+base.name+"\nالمتبقي من دفاعاتهم: "+Math.max(0L,Game.I((double)Game.G.wsec/base.sec*100.0))+" بالمئة\nكل إجراء يستهلك "+Game.actCost()+" طاقة";
            }else w+="\nلا توجد حرب حاليا";
            card(w);
        }
        back(this::showMain);
    }

    void doBuildUi(String[] b,long q){
        String m=Game.doBuild(b,q);
        // A null result leaves the screen as it is, with no sound or message.
        if(m==null)return;
        sfx.play(q>1?"build_many":"build_one");
        say(m);
        achSfx();
        showBuild();
    }

    void showBuild(){ render("build","البناء والتطوير",this::showBuildBody); }

    private void showBuildBody(){
        boolean warOpen=Game.G.lvl>Game.LV.length;
        card("المال: "+Game.G.money+" | القطع: "+Game.G.parts+"\nالسكان: "+Game.G.pop+" من سعة "+Game.capPop()+"\nتحت كل مبنى زران: ترقية مبنى واحد، أو اختيار عدد المباني التي تريد بناءها دفعة واحدة."+(warOpen?"\nالحرب المفتوحة: لا حد لترقية المباني، والتكلفة تزداد مع كل ترقية.":"")+(Game.G.wk>0?"\nأنت في حرب: كل إجراء يستهلك "+Game.actCost()+" طاقة.":""));
        for(String[] b:Game.BU){
            long x=Game.G.bn(b[0]);
            // The cost grows by half the base price per building already owned. For example, a
            // base of 100 with 4 owned costs 300.
            long moneyCost=Game.I(Integer.parseInt(b[2])*(x*0.5+1.0));
            long partsCost=Game.I(Integer.parseInt(b[3])*(x*0.5+1.0));
            String lim=warOpen?" (لديك "+x+")":" (لديك "+x+" من 10)";
            btn("ترقية "+b[1]+lim+" تكلفة "+moneyCost+" مال و"+partsCost+" قطع. "+b[4],C_BTN,"",()->{
                // The limit of 10 applies only before the open war.
                if(!warOpen&&x>=10){ fail("وصلت للحد الأقصى"); return; }
                doBuildUi(b,1);
            });
            long mx=Game.maxBuildQ(b,x,warOpen);
            btn("اختر عدد مباني "+b[1]+" التي تريد بناءها (أقصى عدد الآن: "+mx+")",C_OK,"ui_click",()->{
                // The count and maximum are read again at click time, because the row was built
                // from values that may be out of date.
                long xx=Game.G.bn(b[0]);
                long mx2=Game.maxBuildQ(b,xx,Game.G.lvl>Game.LV.length);
                // The quantity is kept at least 1 so buildCost is never asked for zero, and its
                // result is shown only when mx2 is above 0.
                long[] top=Game.buildCost(b,xx,Math.max(1,mx2));
                askNumber("بناء "+b[1],"اكتب عدد المباني التي تريدها. أقصى عدد الآن: "+mx2+(mx2>0?". تكلفة الحد الأقصى: "+top[0]+" مال و"+top[1]+" قطع.":". مالك وقطعك لا يكفيان لمبنى واحد.")+" التكلفة تزداد مع كل مبنى.",mx2,q->doBuildUi(b,q),"ابنِ");
            });
        }
        back(this::showMain);
    }

    void showTech(){ render("tech","الأبحاث",this::showTechBody); }

}
