package com.huawei.android.hms.base;

public final class R {
    private R() {           
    }

    public static final class color {
        private color() {
    	}

        public static int emui_color_gray_1 = 0x7f05006b;
        public static int emui_color_gray_10 = 0x7f05006c;
        public static int emui_color_gray_7 = 0x7f05006d;
    }

    public static final class id {
        private id() {
    	} 

        public static int enable_service_text =0x7f0800a3;
    }

    public static final class layout {
        private layout() {
    	}

        public static int activity_endisable_service = 0x7f0b001c;
    }

    public static final class string {
        private string() {
    	}

        public static int hms_apk_not_installed_hints = 0x7f100052;
        public static int hms_bindfaildlg_message = 0x7f100053;
        public static int hms_bindfaildlg_title = 0x7f100054;
        public static int hms_confirm = 0x7f100055;
        public static int hms_is_spoof = 0x7f100056;
        public static int hms_spoof_hints = 0x7f100057;
    }

    public static final class style {
        private style() {
    	}

        public static int Base_Translucent = 0x7f110124;
    }
}
