package com.daldavik.app;

public final class R {
  private R() {
  }

  public static final class layout { private layout() {} public static int activity_main = 0x7f0b001c; }
  public static final class id {
    private id() {}
    public static int splash = 0x7f08008e;
    public static int splash_progress = 0x7f08008f;
    public static int splash_spinner = 0x7f080090;
    public static int web = 0x7f0800b8;
    public static int refresh = 0x7f080074;
    public static int offline_title = 0x7f08006e;
    public static int retry = 0x7f080076;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
    public static int shortcut_cart = 0x7f0d0027;
    public static int shortcut_orders = 0x7f0d0028;
    public static int offline_title = 0x7f0d0024;
    public static int retry = 0x7f0d0025;
    public static int splash_caption = 0x7f0d0029;
  }
  public static final class xml { private xml() {} public static int shortcuts = 0x7f100000; }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher = 0x7f07005d;
    public static int ic_launcher_foreground = 0x7f07005e;
    public static int ic_launcher_monochrome = 0x7f07005f;
    /** The small (status bar) notification icon. */
    public static int ic_stat_daldavik = 0x7f070060;
    /** The DaldaVik logo; used as the notification's large icon. */
    public static int daldavik_logo = 0x7f070061;
  }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f0c0000; public static int ic_launcher_round = 0x7f0c0001; }
  public static final class color {
    private color() {}
    public static int brand = 0x7f050021;
    public static int lime = 0x7f050037;
    public static int brand_deep = 0x7f050022;
    public static int splash_caption = 0x7f050054;
  }
  public static final class style { private style() {} public static int Theme_DaldaVik = 0x7f0e010a; }
}
