package io.github.dalnotor.lichat;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int lichat_blue = 2130968628;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131099749;

    public static int ic_launcher_foreground = 2131099750;

    public static int ic_stat_lichat = 2131099751;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131165184;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class style {
    private style() {}

    public static int Theme_LiChat = 2131624204;
  }

  public static final class xml {
    private xml() {}

    public static int geteilt = 2131755008;

    public static int network_security_config = 2131755009;

    public static int no_backup = 2131755010;
  }
}
