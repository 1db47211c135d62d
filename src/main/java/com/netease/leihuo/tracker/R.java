package com.netease.leihuo.tracker;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int placement_id = 2130837770;

        private attr() {
        }
    }

    public static final class drawable {
        public static final int bg_toolbar_bottom = 2131099751;
        public static final int bg_toolbar_top = 2131099752;
        public static final int close = 2131099761;
        public static final int mute = 2131099804;
        public static final int pause = 2131099860;
        public static final int play = 2131099861;
        public static final int progress_horizontal = 2131099862;
        public static final int progress_ring = 2131099863;
        public static final int selector_play = 2131099864;
        public static final int selector_primary = 2131099865;
        public static final int selector_volume = 2131099866;
        public static final int sound = 2131099867;
        public static final int voice = 2131099872;

        private drawable() {
        }
    }

    public static final class color {
        public static final int color_ad_text = 2130968628;
        public static final int color_primary = 2130968629;
        public static final int color_primary_dark = 2130968630;

        private color() {
        }
    }

    /**
     * Attributes that can be used with a AdTrackerView.
     *
     * @see #AdTrackerView_placement_id
     */
    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link R.attr#placement_id}
         * attribute's value can be found in the {@link #AdTrackerView} array.
         */
        public static final int AdTrackerView_placement_id = 0;

        /**
         * Attributes that can be used with a AdTrackerView.
         *
         * @see #AdTrackerView_placement_id
         */
        public static final int[] AdTrackerView = {
                2130837770
        };

        private styleable() {
        }
    }

    public static final class id {
        public static final int bottom_toolbar = 2131165256;
        public static final int btn_download = 2131165267;
        public static final int cb_play = 2131165277;
        public static final int cb_volume = 2131165278;
        public static final int close_hit = 2131165288;
        public static final int container = 2131165291;
        public static final int iv = 2131165334;
        public static final int iv_close = 2131165336;
        public static final int iv_finish_game_icon = 2131165340;
        public static final int iv_game_icon = 2131165342;
        public static final int iv_placeholder = 2131165348;
        public static final int mask = 2131165375;
        public static final int pb_countdown = 2131165392;
        public static final int progress = 2131165394;
        public static final int rl_toolbar = 2131165403;
        public static final int sv = 2131165435;
        public static final int tv_finish_game_description = 2131165461;
        public static final int tv_finish_game_name = 2131165462;
        public static final int tv_game_description = 2131165464;
        public static final int tv_game_name = 2131165465;
        public static final int view_ad = 2131165497;

        private id() {
        }
    }

    public static final class dimen {
        public static final int bottom_game_icon_size = 2131034194;
        public static final int bottom_name_margin_left = 2131034195;
        public static final int bottom_name_margin_top = 2131034196;
        public static final int bottom_toolbar_padding_bottom = 2131034197;
        public static final int bottom_toolbar_padding_top = 2131034198;
        public static final int button_download_height = 2131034201;
        public static final int button_download_width = 2131034202;
        public static final int button_play_size = 2131034203;
        public static final int countdown_margin_right = 2131034211;
        public static final int countdown_margin_top = 2131034212;
        public static final int countdown_size = 2131034213;
        public static final int progress_height = 2131034253;
        public static final int toolbar_horizon_margin = 2131034254;
        public static final int top_game_icon_margin_top = 2131034263;
        public static final int top_game_icon_size = 2131034264;
        public static final int top_game_name_margin_left = 2131034265;
        public static final int top_game_name_margin_top = 2131034266;
        public static final int top_toolbar_padding_bottom = 2131034267;
        public static final int volume_marin_right = 2131034268;
        public static final int volume_marin_top = 2131034269;
        public static final int volume_size = 2131034270;

        private dimen() {
        }
    }

    public static final class layout {
        public static final int activity_tracker_full_ad = 2131361824;
        public static final int layout_ad_tracker = 2131361836;

        private layout() {
        }
    }

    public static final class string {
        public static final int download = 2131492912;

        private string() {
        }
    }

    public static final class style {
        public static final int ad_countdown_progress = 2131558765;
        public static final int ad_progress = 2131558766;

        private style() {
        }
    }
}
