package com.lanmevio.callerid;

public final class R {
    // Private constructor to prevent instantiation
    private R() {}
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        
        // Private constructor to prevent instantiation
        private mipmap() {}
    }
}
