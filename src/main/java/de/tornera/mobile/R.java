package de.tornera.mobile;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2131165349;
    public static int ic_launcher_brand = 2131165350;
    private drawable() {}
  }

  public static final class color {
    public static int zk_background = 2131034896;
    public static int zk_blue = 2131034897;
    public static int zk_blue_soft = 2131034898;
    public static int zk_border = 2131034899;
    public static int zk_muted = 2131034900;
    public static int zk_navy = 2131034901;
    public static int zk_white = 2131034902;
    private color() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int file_provider_authority = 2131689545;
    private string() {}
  }

  public static final class style {
    public static int Theme_Zeitkommando = 2131755636;
    public static int Theme_Zeitkommando_Scanner = 2131755637;
    private style() {}
  }

  public static final class raw {
    public static int handbuch_leitung_administration = 2131623937;
    public static int kurzanleitung_mitarbeiter = 2131623938;
    private raw() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;
    private xml() {}
  }
}
