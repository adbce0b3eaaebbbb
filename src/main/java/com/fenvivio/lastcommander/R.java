package com.fenvivio.lastcommander;

public final class R {
    public static final class drawable {
        public static final int icon = 0x7F010000;
    }

    public static final class raw {
        public static final int sfx_achievement = 0x7F020000;
        public static final int sfx_build_many = 0x7F020001;
        public static final int sfx_build_one = 0x7F020002;
        public static final int sfx_buy = 0x7F020003;
        public static final int sfx_crate_bomb = 0x7F020004;
        public static final int sfx_crate_good = 0x7F020005;
        public static final int sfx_crate_jackpot = 0x7F020006;
        public static final int sfx_crate_join = 0x7F020007;
        public static final int sfx_crate_pick = 0x7F020008;
        public static final int sfx_day_attack = 0x7F020009;
        public static final int sfx_day_death = 0x7F02000a;
        public static final int sfx_day_famine = 0x7F02000b;
        public static final int sfx_day_join = 0x7F02000c;
        public static final int sfx_day_lose = 0x7F02000d;
        public static final int sfx_day_raid = 0x7F02000e;
        public static final int sfx_day_raid_repel = 0x7F02000f;
        public static final int sfx_day_repel = 0x7F020010;
        public static final int sfx_diff_change = 0x7F020011;
        public static final int sfx_distress = 0x7F020012;
        public static final int sfx_drill_up = 0x7F020013;
        public static final int sfx_end_day = 0x7F020014;
        public static final int sfx_game_over = 0x7F020015;
        public static final int sfx_level_up = 0x7F020016;
        public static final int sfx_link_open = 0x7F020017;
        public static final int sfx_mission_bad = 0x7F020018;
        public static final int sfx_mission_go = 0x7F020019;
        public static final int sfx_mission_ok = 0x7F02001a;
        public static final int sfx_new_game = 0x7F02001b;
        public static final int sfx_ration = 0x7F02001c;
        public static final int sfx_research_done = 0x7F02001d;
        public static final int sfx_scr_about = 0x7F02001e;
        public static final int sfx_scr_ach = 0x7F02001f;
        public static final int sfx_scr_base = 0x7F020020;
        public static final int sfx_scr_build = 0x7F020021;
        public static final int sfx_scr_crate = 0x7F020022;
        public static final int sfx_scr_drill = 0x7F020023;
        public static final int sfx_scr_fund = 0x7F020024;
        public static final int sfx_scr_info = 0x7F020025;
        public static final int sfx_scr_main = 0x7F020026;
        public static final int sfx_scr_mission = 0x7F020027;
        public static final int sfx_scr_news = 0x7F020028;
        public static final int sfx_scr_next = 0x7F020029;
        public static final int sfx_scr_prev = 0x7F02002a;
        public static final int sfx_scr_report = 0x7F02002b;
        public static final int sfx_scr_settings = 0x7F02002c;
        public static final int sfx_scr_stats = 0x7F02002d;
        public static final int sfx_scr_tech = 0x7F02002e;
        public static final int sfx_scr_title = 0x7F02002f;
        public static final int sfx_scr_trade = 0x7F020030;
        public static final int sfx_scr_tutorial = 0x7F020031;
        public static final int sfx_scr_war = 0x7F020032;
        public static final int sfx_sell = 0x7F020033;
        public static final int sfx_speak_test = 0x7F020034;
        public static final int sfx_tradeitem = 0x7F020035;
        public static final int sfx_ui_back = 0x7F020036;
        public static final int sfx_ui_cancel = 0x7F020037;
        public static final int sfx_ui_click = 0x7F020038;
        public static final int sfx_ui_dialog = 0x7F020039;
        public static final int sfx_ui_error = 0x7F02003a;
        public static final int sfx_ui_info = 0x7F02003b;
        public static final int sfx_ui_latch = 0x7F02003c;
        public static final int sfx_ui_toggle = 0x7F02003d;
        public static final int sfx_war_assassin = 0x7F02003e;
        public static final int sfx_war_attack = 0x7F02003f;
        public static final int sfx_war_confirm = 0x7F020040;
        public static final int sfx_war_conquer = 0x7F020041;
        public static final int sfx_war_counter = 0x7F020042;
        public static final int sfx_war_declare = 0x7F020043;
        public static final int sfx_war_retreat = 0x7F020044;
        public static final int sfx_war_sabotage = 0x7F020045;
        public static final int sfx_war_troops = 0x7F020046;
        public static final int sfx_withdraw = 0x7F020047;
    }

}
