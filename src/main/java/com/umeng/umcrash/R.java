package com.umeng.umcrash;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int icon = 2130968592;
        public static final int line1 = 2130968593;
        public static final int line3 = 2130968594;
        public static final int text = 2130968625;
        public static final int title = 2130968629;

        private id() {
        }
    }

}
