package com.bradador.badminton;

public final class R {
    public static final class attr {}
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int cover=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int screen=0x7f020003;
    }
    public static final class id {
        public static final int download_logo=0x7f070000;
        public static final int download_progress_label=0x7f070002;
        public static final int download_progressbar=0x7f070001;
    }
    public static final class layout {
        public static final int download=0x7f030000;
    }
    public static final class string {
        public static final int activity_name=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int launcher_name=0x7f060001;
    }
    public static final class xml {
        public static final int config=0x7f040000;
        public static final int constant=0x7f040001;
    }
}
