package com.pelvodex.pay.main;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue = 0x7f040001;
        public static final int btn_click_color = 0x7f040002;
        public static final int line_bg1 = 0x7f04001a;
        public static final int line_bg2 = 0x7f04001b;
        public static final int main_bg_black = 0x7f040013;
        public static final int main_bg_blue = 0x7f040004;
        public static final int main_bg_coffee = 0x7f040007;
        public static final int main_bg_green = 0x7f04000a;
        public static final int main_bg_red = 0x7f04000d;
        public static final int main_bg_yellow = 0x7f040010;
        public static final int money_word_color = 0x7f040019;
        public static final int order_bg = 0x7f040016;
        public static final int order_word_color = 0x7f040017;
        public static final int other_word_color = 0x7f040018;
        public static final int pay_desc = 0x7f040003;
        public static final int top_bg_black = 0x7f040014;
        public static final int top_bg_black_line = 0x7f040015;
        public static final int top_bg_blue = 0x7f040005;
        public static final int top_bg_blue_line = 0x7f040006;
        public static final int top_bg_coffee = 0x7f040008;
        public static final int top_bg_coffee_line = 0x7f040009;
        public static final int top_bg_green = 0x7f04000b;
        public static final int top_bg_green_line = 0x7f04000c;
        public static final int top_bg_red = 0x7f04000e;
        public static final int top_bg_red_line = 0x7f04000f;
        public static final int top_bg_yellow = 0x7f040011;
        public static final int top_bg_yellow_line = 0x7f040012;
        public static final int white = 0x7f040000;
    }
    public static final class drawable {
        public static final int btn_style = 0x7f020000;
        public static final int cb_selected = 0x7f020001;
        public static final int cb_style = 0x7f020002;
        public static final int cb_unselected = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int img_pay_success = 0x7f020005;
        public static final int info = 0x7f020006;
        public static final int infoicon = 0x7f020007;
        public static final int logo_alix = 0x7f020008;
        public static final int logo_shenzhoufu = 0x7f020009;
        public static final int logo_yeepay = 0x7f02000a;
        public static final int mid_line = 0x7f02000b;
        public static final int pay_background = 0x7f02000c;
        public static final int pay_background_selected = 0x7f02000d;
        public static final int pay_background_unselected = 0x7f02000e;
        public static final int pay_go = 0x7f02000f;
        public static final int ret_background = 0x7f020010;
        public static final int ret_background_black = 0x7f020011;
        public static final int ret_black_selected = 0x7f020012;
        public static final int ret_black_unselected = 0x7f020013;
        public static final int ret_selected = 0x7f020014;
        public static final int ret_unselected = 0x7f020015;
        public static final int top_line = 0x7f020016;
        public static final int top_line_black = 0x7f020017;
    }
    public static final class id {
        public static final int btn_pay_submit = 0x7f060015;
        public static final int btn_pay_submit_success = 0x7f06000e;
        public static final int cb_save_password = 0x7f06001d;
        public static final int cb_save_sn = 0x7f06001c;
        public static final int et_card_password = 0x7f06001b;
        public static final int et_card_sn = 0x7f06001a;
        public static final int iv_mid_line = 0x7f060006;
        public static final int iv_mid_line_blue = 0x7f060014;
        public static final int iv_mid_line_success = 0x7f06000d;
        public static final int iv_ret_success = 0x7f06000c;
        public static final int pay = 0x7f060001;
        public static final int pay_alix = 0x7f060007;
        public static final int pay_ret = 0x7f060004;
        public static final int pay_shenzhoufu = 0x7f060009;
        public static final int pay_yeepay = 0x7f060008;
        public static final int ret_shenzhoufu = 0x7f060013;
        public static final int rl_main = 0x7f060011;
        public static final int rl_main_success = 0x7f06000a;
        public static final int rl_main_view = 0x7f060002;
        public static final int rl_success_title = 0x7f06000b;
        public static final int rl_title = 0x7f060003;
        public static final int rl_shenzhoufu_title = 0x7f060012;
        public static final int skin_edit = 0x7f060000;
        public static final int spn_card_money = 0x7f060019;
        public static final int spn_card_type = 0x7f060018;
        public static final int tv_order_id = 0x7f060016;
        public static final int tv_order_id_success = 0x7f06000f;
        public static final int tv_pay_money = 0x7f060017;
        public static final int tv_pay_money_success = 0x7f060010;
        public static final int tv_title = 0x7f060005;
    }
    public static final class layout {
        public static final int main = 0x7f030000;
        public static final int payhome = 0x7f030001;
        public static final int paysuccess = 0x7f030002;
        public static final int shenzhoufu = 0x7f030003;
    }
    public static final class string {
        public static final int Cancel = 0x7f050004;
        public static final int Ensure = 0x7f050003;
        public static final int app_name = 0x7f050015;
        public static final int check_sign_failed = 0x7f050005;
        public static final int confirm_install = 0x7f050002;
        public static final int confirm_install_hint = 0x7f050001;
        public static final int input_card_pwd = 0x7f05000f;
        public static final int input_card_sn = 0x7f05000e;
        public static final int order_id_title = 0x7f05000a;
        public static final int pay_alix_content = 0x7f050007;
        public static final int pay_money_title = 0x7f05000b;
        public static final int pay_shenzhoufu_content = 0x7f050009;
        public static final int pay_title = 0x7f050006;
        public static final int pay_yeepay_content = 0x7f050008;
        public static final int remote_call_failed = 0x7f050000;
        public static final int select_card_money = 0x7f05000d;
        public static final int select_card_type = 0x7f05000c;
        public static final int str_pay_submit = 0x7f050012;
        public static final int str_pay_submit_success = 0x7f050013;
        public static final int str_pay_success_notice = 0x7f050014;
        public static final int str_save_password = 0x7f050011;
        public static final int str_save_sn = 0x7f050010;
    }
}
