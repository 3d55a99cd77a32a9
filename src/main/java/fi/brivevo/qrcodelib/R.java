package fi.brivevo.qrcodelib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class id {
        public static int overlay=0x7f0700d7;
        public static int scanner_root=0x7f0700d6;
    }
    public static final class layout {
        public static int scanner_activity=0x7f030038;
    }
    public static final class string {	
        public static int app_name=0x7f060000;
    }
}
