package com.obleria.phone;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_ObleRia = 0x7f09000a;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;
        private drawable() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0b0001;
        public static int data_extraction_rules = 0x7f0b0000;
        private xml() {}
    }
}
