package com.syvilix.pos;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_SyvilixPos = 2131624202;

    private style() {}
  }
}
