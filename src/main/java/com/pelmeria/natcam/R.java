package com.pelmeria.natcam;

public final class R {
    private R () { }

    public static final class id {
        private id () { }
        public static final int icon = 2130968592;
        public static final int line1 = 2130968593;
        public static final int line3 = 2130968594;
        public static final int status_bar_latest_event_content = 2130968624;
        public static final int text = 2130968625;
        public static final int title = 2130968629;
    }

    public static final class raw {
        private raw () { }
        public static final int natcam = 2131165184;
    }

    public static final class string {
        private string () { }
        public static final int app_name = 2131230720;
    }
}
