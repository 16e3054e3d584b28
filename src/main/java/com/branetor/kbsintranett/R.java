package com.branetor.kbsintranett;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }

    public static final class style {
        public static int Base_Theme_KBSIntranett = 2131886169;
        public static int Theme_KBSIntranett = 2131886632;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131689472;

        private navigation() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_webview = 2131427357;
        public static int bottom_sheet_calendar_details = 2131427358;
        public static int fragment_calendar_full = 2131427375;
        public static int fragment_forms = 2131427376;
        public static int fragment_forms_list = 2131427377;
        public static int fragment_handbook = 2131427378;
        public static int fragment_handbook_detail = 2131427379;
        public static int fragment_home = 2131427380;
        public static int fragment_login = 2131427381;
        public static int fragment_news_detail = 2131427382;
        public static int fragment_news_full = 2131427383;
        public static int fragment_profile = 2131427384;
        public static int item_calendar = 2131427385;
        public static int item_category = 2131427386;
        public static int item_handbook = 2131427387;
        public static int item_news = 2131427388;

        private layout() {
        }
    }

    public static final class drawable {
        public static int bg_category_selected = 2131165306;
        public static int bg_category_unselected = 2131165307;
        public static int ic_book = 2131165343;
        public static int ic_form = 2131165346;
        public static int ic_handbook_car = 2131165347;
        public static int ic_handbook_doc = 2131165348;
        public static int ic_handbook_general = 2131165349;
        public static int ic_handbook_health = 2131165350;
        public static int ic_handbook_people = 2131165351;
        public static int ic_handbook_warning = 2131165352;
        public static int ic_home = 2131165353;
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_formsListFragment_to_formsDetailFragment = 2131230781;
        public static int action_handbook_to_detail = 2131230782;
        public static int action_handbook_to_form = 2131230783;
        public static int action_home_to_calendarFull = 2131230784;
        public static int action_home_to_newsDetail = 2131230785;
        public static int action_home_to_newsFull = 2131230786;
        public static int action_login_to_home = 2131230788;
        public static int action_newsFull_to_newsDetail = 2131230794;
        public static int action_profile_to_form = 2131230795;
        public static int action_profile_to_login = 2131230796;
        public static int bottom_nav_view = 2131230827;
        public static int btn_add_to_calendar = 2131230832;
        public static int btn_back_calendar = 2131230833;
        public static int btn_back_news = 2131230834;
        public static int btn_close_profile = 2131230835;
        public static int btn_logout = 2131230836;
        public static int btn_profile = 2131230837;
        public static int btn_toggle_history = 2131230838;
        public static int btn_update_info = 2131230839;
        public static int btn_view_all_calendar = 2131230840;
        public static int btn_view_all_news = 2131230841;
        public static int cal_day = 2131230844;
        public static int cal_month = 2131230845;
        public static int cal_time = 2131230846;
        public static int cal_title = 2131230847;
        public static int category_name = 2131230851;
        public static int desc = 2131230894;
        public static int detail_author = 2131230900;
        public static int detail_category = 2131230901;
        public static int detail_content = 2131230902;
        public static int detail_date = 2131230903;
        public static int detail_image = 2131230904;
        public static int detail_loading = 2131230905;
        public static int detail_title = 2131230906;
        public static int detail_toolbar = 2131230907;
        public static int detail_webview = 2131230908;
        public static int empty_view_calendar = 2131230934;
        public static int form_container = 2131230956;
        public static int form_scroll_view = 2131230957;
        public static int forms_container = 2131230958;
        public static int header_title = 2131230971;
        public static int historyContainer = 2131230973;
        public static int history_wrapper = 2131230974;
        public static int icon = 2131230979;
        public static int lbl_history = 2131230998;
        public static int loading_full_calendar = 2131231008;
        public static int loading_news_full = 2131231009;
        public static int loading_spinner = 2131231010;
        public static int main_layout = 2131231014;
        public static int mobile_navigation = 2131231043;
        public static int nav_host_fragment = 2131231076;
        public static int navigation_calendar_full = 2131231084;
        public static int navigation_forms = 2131231085;
        public static int navigation_forms_detail = 2131231086;
        public static int navigation_handbook = 2131231087;
        public static int navigation_handbook_detail = 2131231088;
        public static int navigation_home = 2131231090;
        public static int navigation_login = 2131231091;
        public static int navigation_news_detail = 2131231092;
        public static int navigation_news_full = 2131231093;
        public static int navigation_profile = 2131231094;
        public static int news_category = 2131231098;
        public static int news_date = 2131231099;
        public static int news_excerpt = 2131231100;
        public static int news_image = 2131231101;
        public static int news_title = 2131231102;
        public static int profile_email = 2131231146;
        public static int profile_image = 2131231147;
        public static int profile_name = 2131231148;
        public static int profile_role = 2131231149;
        public static int progressBar = 2131231150;
        public static int recycler_calendar = 2131231156;
        public static int recycler_categories = 2131231157;
        public static int recycler_full_calendar = 2131231158;
        public static int recycler_handbook = 2131231159;
        public static int recycler_news = 2131231160;
        public static int recycler_news_full = 2131231161;
        public static int search_field = 2131231186;
        public static int sheet_desc = 2131231197;
        public static int sheet_location = 2131231198;
        public static int sheet_time = 2131231199;
        public static int sheet_title = 2131231200;
        public static int sign_in_button = 2131231205;
        public static int status_text = 2131231235;
        public static int swipe_refresh = 2131231241;
        public static int title = 2131231273;
        public static int toolbar = 2131231277;
        public static int txt_status = 2131231289;
        public static int webview = 2131231304;

        private id() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034217;
        public static int kbs_logo_accent_red = 2131034218;
        public static int kbs_logo_blue = 2131034219;
        public static int kbs_logo_light_blue = 2131034220;
        public static int kbs_muted_blue_gray = 2131034221;
        public static int kbs_soft_light_pink_beige = 2131034222;
        public static int kbs_very_light_blue = 2131034223;
        public static int white = 2131034872;

        private color() {
        }
    }
}
