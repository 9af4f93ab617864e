package com.quaronor.pic_library;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c0028;

        private string() {
        }
    }
}
