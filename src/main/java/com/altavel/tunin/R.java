package com.altavel.tunin;

public final class R {

    public static final class drawable {
        public static final int brand = 0x7f010000;
    }

    public static final class mipmap {
        public static final int appicon = 0x7f020000;
    }
}
