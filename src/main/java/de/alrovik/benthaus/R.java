package de.alrovik.benthaus;

public final class R {
	public static final class array {
		public static final int page_short_titles = 0x7f070000;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int button_font = 0x7f050013;
		public static final int button_not_pressed_color = 0x7f05000e;
		public static final int button_not_pressed_gradient_end = 0x7f05000d;
		public static final int button_not_pressed_gradient_start = 0x7f05000c;
		public static final int button_not_pressed_stroke = 0x7f05000b;
		public static final int button_pressed_color = 0x7f050012;
		public static final int button_pressed_gradient_end = 0x7f050011;
		public static final int button_pressed_gradient_start = 0x7f050010;
		public static final int button_pressed_stroke = 0x7f05000f;
		public static final int list_item_content_selector = 0x7f050014;
		public static final int list_item_pressed = 0x7f050003;
		public static final int list_item_title_selector = 0x7f050015;
		public static final int page_background = 0x7f050000;
		public static final int page_content = 0x7f050002;
		public static final int page_title = 0x7f050001;
		public static final int selection = 0x7f050004;
		public static final int spinner_dropwdown_font = 0x7f050016;
		public static final int tab_indicator_font = 0x7f05000a;
		public static final int tab_indicator_not_selected_gradient_end = 0x7f050008;
		public static final int tab_indicator_not_selected_gradient_start = 0x7f050007;
		public static final int tab_indicator_selected = 0x7f050009;
		public static final int title_bar_gradient_end = 0x7f050006;
		public static final int title_bar_gradient_start = 0x7f050005;
	}
	public static final class dimen {
		public static final int activitiy_padding = 0x7f080008;
		public static final int button_corner_radius = 0x7f08000c;
		public static final int button_font_size = 0x7f080003;
		public static final int button_height = 0x7f08000a;
		public static final int button_horizontal_padding = 0x7f08000d;
		public static final int button_stroke_width = 0x7f08000b;
		public static final int button_width = 0x7f080009;
		public static final int gallery_grid_spacing = 0x7f080013;
		public static final int group_list_item_font_size = 0x7f080005;
		public static final int list_item_image_height = 0x7f080012;
		public static final int list_item_image_width = 0x7f080011;
		public static final int list_item_padding = 0x7f080010;
		public static final int list_item_subtitle_font_size = 0x7f080007;
		public static final int list_item_title_font_size = 0x7f080006;
		public static final int page_content_font_size = 0x7f080001;
		public static final int page_title_font_size = 0x7f080000;
		public static final int search_button_plus_line_width = 0x7f08000f;
		public static final int search_button_width = 0x7f08000e;
		public static final int spinner_dropdown_width = 0x7f080014;
		public static final int spinner_font_size = 0x7f080004;
		public static final int tab_indicator_font_size = 0x7f080002;
	}
	public static final class drawable {
		public static final int at = 0x7f020000;
		public static final int button_background = 0x7f020001;
		public static final int button_not_pressed = 0x7f020002;
		public static final int button_pressed = 0x7f020003;
		public static final int edittext_background = 0x7f020004;
		public static final int edittext_focused = 0x7f020005;
		public static final int email_background = 0x7f020006;
		public static final int facebook = 0x7f020007;
		public static final int filter_item_selector = 0x7f020008;
		public static final int header = 0x7f020009;
		public static final int ic_launcher = 0x7f02000a;
		public static final int list_item_selector = 0x7f02000b;
		public static final int map_legend = 0x7f02000c;
		public static final int progress_bar = 0x7f02000d;
		public static final int round_button = 0x7f02000e;
		public static final int round_button_not_pressed = 0x7f02000f;
		public static final int round_button_pressed = 0x7f020010;
		public static final int search_button_not_pressed = 0x7f020011;
		public static final int search_button_pressed = 0x7f020012;
		public static final int search_text = 0x7f020013;
		public static final int spinner_dropdown_background = 0x7f020014;
		public static final int start_background_file = 0x7f020015;
		public static final int tab_indicator = 0x7f020016;
		public static final int tab_indicator_not_selected = 0x7f020017;
		public static final int title_bar = 0x7f020018;
		public static final int twitter = 0x7f020019;
		public static final int update_background_file = 0x7f02001a;
	}
	public static final class id {
		public static final int apply_button = 0x7f0a0016;
		public static final int bar = 0x7f0a0005;
		public static final int button_diashow = 0x7f0a002a;
		public static final int button_update = 0x7f0a0021;
		public static final int cancel_facebook = 0x7f0a000c;
		public static final int cancel_tweet = 0x7f0a0018;
		public static final int edit_facebook = 0x7f0a000e;
		public static final int edit_tweet = 0x7f0a001a;
		public static final int exit_no_button = 0x7f0a000b;
		public static final int exit_yes_button = 0x7f0a000a;
		public static final int facebook_caption = 0x7f0a0012;
		public static final int facebook_content = 0x7f0a0010;
		public static final int facebook_description = 0x7f0a0013;
		public static final int facebook_image = 0x7f0a000f;
		public static final int facebook_name = 0x7f0a0011;
		public static final int fragment_poi_center = 0x7f0a0030;
		public static final int gallery_bar = 0x7f0a0000;
		public static final int gallery_fullscreen = 0x7f0a0003;
		public static final int gallery_grid = 0x7f0a0002;
		public static final int gallery_switcher = 0x7f0a0001;
		public static final int listImage = 0x7f0a0034;
		public static final int main_layout = 0x7f0a0004;
		public static final int main_map = 0x7f0a0006;
		public static final int page_container = 0x7f0a001c;
		public static final int page_document = 0x7f0a001e;
		public static final int page_headerImage = 0x7f0a001d;
		public static final int page_timestamp = 0x7f0a0020;
		public static final int page_version = 0x7f0a001f;
		public static final int pd_button_back = 0x7f0a0023;
		public static final int pd_document = 0x7f0a0029;
		public static final int pd_imageView = 0x7f0a0028;
		public static final int pd_map_navigator = 0x7f0a0027;
		public static final int pd_toolbar = 0x7f0a0022;
		public static final int pl_button_map = 0x7f0a002e;
		public static final int pl_category_selector = 0x7f0a0015;
		public static final int pl_group_selector = 0x7f0a0014;
		public static final int pl_group_title = 0x7f0a0038;
		public static final int pl_listView = 0x7f0a002f;
		public static final int pl_search_keywords = 0x7f0a002d;
		public static final int pl_spinner_sort = 0x7f0a002c;
		public static final int pl_toolbar = 0x7f0a002b;
		public static final int pm_button_back = 0x7f0a0031;
		public static final int pm_button_email = 0x7f0a0026;
		public static final int pm_button_facebook = 0x7f0a0024;
		public static final int pm_button_twitter = 0x7f0a0025;
		public static final int pm_location = 0x7f0a0032;
		public static final int pm_map = 0x7f0a0033;
		public static final int projectDistance = 0x7f0a0037;
		public static final int projectSub = 0x7f0a0036;
		public static final int projectTitle = 0x7f0a0035;
		public static final int question_exit = 0x7f0a0009;
		public static final int reset_button = 0x7f0a0017;
		public static final int send_facebook = 0x7f0a000d;
		public static final int send_tweet = 0x7f0a0019;
		public static final int tab_icon = 0x7f0a0039;
		public static final int tab_text = 0x7f0a003a;
		public static final int tweet_image = 0x7f0a001b;
		public static final int update_progress = 0x7f0a0008;
		public static final int update_text = 0x7f0a0007;
	}
	public static final class integer {
		public static final int config_table_id = 0x7f060008;
		public static final int config_version = 0x7f06000a;
		public static final int filter_table_id = 0x7f060009;
		public static final int image_table_id = 0x7f060007;
		public static final int layer_table_id = 0x7f060002;
		public static final int page_content_table_id = 0x7f060004;
		public static final int page_table_id = 0x7f060003;
		public static final int poi_list_tab_icon_position = 0x7f060000;
		public static final int project_details_table_id = 0x7f060006;
		public static final int project_table_id = 0x7f060005;
		public static final int update_page_position = 0x7f060001;
	}
	public static final class layout {
		public static final int activity_gallery = 0x7f030000;
		public static final int activity_main = 0x7f030001;
		public static final int activity_update = 0x7f030002;
		public static final int dialog_exit = 0x7f030003;
		public static final int dialog_facebook = 0x7f030004;
		public static final int dialog_filter = 0x7f030005;
		public static final int dialog_twitter = 0x7f030006;
		public static final int filter_list_item = 0x7f030007;
		public static final int fragment_page = 0x7f030008;
		public static final int fragment_poi_details = 0x7f030009;
		public static final int fragment_poi_list = 0x7f03000a;
		public static final int fragment_poi_parent = 0x7f03000b;
		public static final int fragment_start = 0x7f03000c;
		public static final int gallery_image_preview = 0x7f03000d;
		public static final int map_view = 0x7f03000e;
		public static final int poi = 0x7f03000f;
		public static final int poi_group = 0x7f030010;
		public static final int spinner_dropdown_item = 0x7f030011;
		public static final int spinner_item = 0x7f030012;
		public static final int tab_indicator = 0x7f030013;
	}
	public static final class string {
		public static final int announce_update = 0x7f04000c;
		public static final int app_name = 0x7f040001;
		public static final int apply_filter = 0x7f040024;
		public static final int button_gallery = 0x7f04001b;
		public static final int button_map = 0x7f040018;
		public static final int button_map_key = 0x7f04001a;
		public static final int button_update = 0x7f040015;
		public static final int cancel = 0x7f040026;
		public static final int email_greeting = 0x7f040011;
		public static final int email_intent_chooser_title = 0x7f04000b;
		public static final int email_subject = 0x7f040010;
		public static final int exit_dialog_question = 0x7f04001c;
		public static final int facebook_caption = 0x7f040003;
		public static final int facebook_share = 0x7f040027;
		public static final int find_user = 0x7f04001e;
		public static final int last_updated_at = 0x7f040017;
		public static final int launcher_label = 0x7f040002;
		public static final int list = 0x7f04001d;
		public static final int map_source = 0x7f040005;
		public static final int missing_function = 0x7f040009;
		public static final int negative = 0x7f040023;
		public static final int no_connection = 0x7f04000f;
		public static final int orderBy_alphabetic = 0x7f04001f;
		public static final int orderBy_distance = 0x7f040020;
		public static final int page_headerImage_contentDescription = 0x7f040000;
		public static final int poi_list_tab_icon = 0x7f040006;
		public static final int poi_list_tab_text = 0x7f040007;
		public static final int positive = 0x7f040022;
		public static final int request_gps = 0x7f04000a;
		public static final int reset_filter = 0x7f040021;
		public static final int search_hint = 0x7f040019;
		public static final int server = 0x7f040004;
		public static final int share_failure = 0x7f040013;
		public static final int share_success = 0x7f040012;
		public static final int tweet = 0x7f040025;
		public static final int twitter_callback_url = 0x7f040008;
		public static final int update_database = 0x7f04000d;
		public static final int update_hint = 0x7f040014;
		public static final int update_images = 0x7f04000e;
		public static final int version = 0x7f040016;
	}
	public static final class style {
		public static final int DialogTheme = 0x7f090001;
		public static final int Theme = 0x7f090000;
	}
}
