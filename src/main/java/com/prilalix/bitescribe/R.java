package com.prilalix.bitescribe;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int bs_black = 2130837506;
    public static int bs_gold = 2130837507;
    public static int ic_launcher_background = 2130837510;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_notify = 2130968582;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }

  public static final class string {
    private string() {}
    public static int alerts_channel = 2131296256;
    public static int app_name = 2131296258;
  }

  public static final class style {
    private style() {}
    public static int Theme_BiteScribe = 2131361797;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 2131492864;
  }
}
