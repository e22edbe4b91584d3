package de.privario.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_booth = 0x7f06005e;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Booth = 0x7f0c0109;
        public static int Theme_Booth_Light = 0x7f0c010a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;
        public static int update_paths = 0x7f0e0001;

        private xml() {}
    }
}
