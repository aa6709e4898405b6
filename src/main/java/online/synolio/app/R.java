package online.synolio.app;

/* Generated Android resource IDs for the APK. */
public final class R {
    private R() {}
    public static final class color { private color() {}
        public static int synolio_cream = 0x7f050021;
        public static int synolio_dark = 0x7f050022;
        public static int synolio_gold = 0x7f050023;
        public static int synolio_green = 0x7f050024;
        public static int synolio_muted = 0x7f050025;
        public static int synolio_text = 0x7f050026;
        public static int ic_launcher_background = 0x7f05003b;
        public static int white = 0x7f050060;
    }
    public static final class drawable { private drawable() {}
        public static int ic_synolio_mark = 0x7f070057;
        public static int ic_launcher_foreground = 0x7f07005e;
    }
    public static final class id { private id() {}
        public static int backButton = 0x7f08003e;
        public static int bookTitle = 0x7f080041;
        public static int chapterSpinner = 0x7f080045;
        public static int contentText = 0x7f08004c;
        public static int fontMinus = 0x7f080058;
        public static int fontPlus = 0x7f080059;
        public static int nextPage = 0x7f08006e;
        public static int offlineButton = 0x7f080075;
        public static int offlineList = 0x7f080076;
        public static int offlinePanel = 0x7f080077;
        public static int onlineButton = 0x7f080079;
        public static int pageLabel = 0x7f08007a;
        public static int pdfBack = 0x7f08007c;
        public static int pdfPage = 0x7f08007d;
        public static int pdfTitle = 0x7f08007e;
        public static int prevPage = 0x7f08007f;
        public static int progressBar = 0x7f080080;
        public static int swipeRefresh = 0x7f0800a2;
        public static int syncButton = 0x7f0800a3;
        public static int syncStatus = 0x7f0800a4;
        public static int webView = 0x7f0800c7;
    }
    public static final class layout { private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_offline_reader = 0x7f0b001d;
        public static int activity_pdf_reader = 0x7f0b001e;
    }
    public static final class mipmap { private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
    public static final class style { private style() {}
        public static int Theme_Synolio = 0x7f0e010a;
    }
}
