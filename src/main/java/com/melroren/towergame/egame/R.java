package com.melroren.towergame.egame;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int rxzt_frame_layout_marginTop = 2130903040;

		public static final int rxzt_frame_layout_marginLeft = 2130903041;

		public static final int rxzt_frame_layout_marginRight = 2130903042;

		public static final int rxzt_frame_image_widthOrHeight = 2130903043;

		public static final int rxzt_frame_image_layout_marginTop = 2130903044;

		public static final int rxzt_promotion_layout_height = 2130903045;

		public static final int rxzt_promotion_textSize = 2130903046;

		public static final int rxzt_promotion_text_paddingTop = 2130903047;

		public static final int rxzt_promotion_frame_layout_height = 2130903048;

		public static final int rxzt_promotion_frame_layout_padding = 2130903049;

		public static final int rxzt_promotion_viewpaper_height = 2130903050;

		public static final int rxzt_promotion_liner_marginBottom = 2130903051;

		public static final int rxzt_promotion_image_widthOrheight = 2130903052;

		public static final int rxzt_promotion_image_marginRight = 2130903053;

		public static final int rxzt_moregame_download_item_layout_margin = 2130903054;
	}

	public static final class drawable {
		public static final int corners_bg = 2130837504;

		public static final int ic_launcher = 2130837505;

		public static final int icon = 2130837506;
	}

	public static final class string {
		public static final int app_name = 2130968576;
	}
}
