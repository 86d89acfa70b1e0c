package app.solvavik.prototype;

public final class R {
  private R() {}
  public static final class color { private color() {} public static int solvavik_icon_background = 0x7f02000f; }
  public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; public static int solvavik_mark = 0x7f080001; }
  public static final class string { private string() {} public static int accessibility_description = 0x7f090000; }
  public static final class xml { private xml() {} public static int data_extraction_rules = 0x7f0c0000; public static int focus_accessibility = 0x7f0c0001; }
}
