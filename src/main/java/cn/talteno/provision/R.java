package cn.talteno.provision;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int brand = 2131034145;
    public static int err = 2131034160;
    public static int ok = 2131034181;
    public static int text_primary = 2131034202;
    public static int text_secondary = 2131034203;
    public static int warn = 2131034206;
    public static int white = 2131034207;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2131165277;
  }
  public static final class id {
    private id() {}
    public static int btnAdvanced = 2131230812;
    public static int btnAppSettings = 2131230813;
    public static int btnClearServer = 2131230814;
    public static int btnConfigGet = 2131230815;
    public static int btnCopyLog = 2131230816;
    public static int btnDisconnect = 2131230817;
    public static int btnFactoryReset = 2131230818;
    public static int btnLinkTest = 2131230819;
    public static int btnProvision = 2131230820;
    public static int btnReboot = 2131230821;
    public static int btnScan = 2131230822;
    public static int btnServerSet = 2131230823;
    public static int btnTimeSet = 2131230824;
    public static int btnWifiScan = 2131230825;
    public static int cbShowPwd = 2131230830;
    public static int etPwd = 2131230878;
    public static int etServer = 2131230879;
    public static int etSsid = 2131230880;
    public static int listDevices = 2131230917;
    public static int panelAdvanced = 2131230941;
    public static int rootScroll = 2131230960;
    public static int tvConnState = 2131231035;
    public static int tvDeviceInfo = 2131231036;
    public static int tvLog = 2131231037;
    public static int tvProvState = 2131231038;
  }
  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131558428;
  }
  public static final class style {
    private style() {}
    public static int Theme_EpdProvision = 2131624202;
  }
}
