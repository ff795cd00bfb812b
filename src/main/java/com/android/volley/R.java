package com.android.volley;

public final class R {
    public static final class attr {
        public static final int civ_border_color = 2130837581;
        public static final int civ_border_overlay = 2130837582;
        public static final int civ_border_width = 2130837583;
        public static final int civ_circle_background_color = 2130837584;
        public static final int civ_fill_color = 2130837585;
    }

    public static final class string {
        public static final int app_name = 2131492901;
    }

    public static final class styleable {
        public static final int CircleImageView_civ_border_color = 0;
        public static final int CircleImageView_civ_border_overlay = 1;
        public static final int CircleImageView_civ_border_width = 2;
        public static final int CircleImageView_civ_circle_background_color = 3;
        public static final int CircleImageView_civ_fill_color = 4;
        public static final int[] CircleImageView = {2130837581, 2130837582, 2130837583, 2130837584, 2130837585};
    }
}
