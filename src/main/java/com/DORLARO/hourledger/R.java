package com.DORLARO.hourledger;

/**
 * Typed references to project resources.
 */
public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int black              = 0x7f040002;
    public static int hl_background      = 0x7f040010;
    public static int purple_200         = 0x7f040013;
    public static int purple_500         = 0x7f040014;
    public static int purple_700         = 0x7f040015;
    public static int teal_200           = 0x7f040016;
    public static int teal_700           = 0x7f040017;
    public static int white              = 0x7f04001a;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f06001d;
    public static int ic_launcher_foreground = 0x7f06001e;
    public static int ic_launcher_monochrome = 0x7f06001f;
    public static int ic_notify          = 0x7f060020;
    public static int ring_logo          = 0x7f06002e;
    public static int ring_logo_animated = 0x7f06002f;
    public static int splash_blank       = 0x7f060030;
    public static int widget_bg          = 0x7f060031;
    public static int widget_btn         = 0x7f060032;
    public static int widget_btn_outline = 0x7f060033;
    public static int widget_preview     = 0x7f060034;
    public static int widget_ring        = 0x7f060035;
  }

  public static final class id {
    private id() {}
    public static int w_bars             = 0x7f070083;
    public static int w_btns             = 0x7f070084;
    public static int w_clock            = 0x7f070085;
    public static int w_hours            = 0x7f070086;
    public static int w_log              = 0x7f070087;
    public static int w_pay              = 0x7f070088;
    public static int w_range            = 0x7f070089;
    public static int w_root             = 0x7f07008a;
    public static int w_timer            = 0x7f07008b;
  }

  public static final class layout {
    private layout() {}
    public static int widget_week        = 0x7f090009;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher        = 0x7f0a0000;
    public static int ic_launcher_round  = 0x7f0a0001;
  }

  public static final class string {
    private string() {}
    public static int app_name           = 0x7f0b0003;
    public static int widget_clock_in    = 0x7f0b0075;
    public static int widget_desc        = 0x7f0b0076;
    public static int widget_log         = 0x7f0b0077;
    public static int widget_this_week   = 0x7f0b0078;
  }

  public static final class style {
    private style() {}
    public static int Theme_HOURLedger   = 0x7f0c0009;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules           = 0x7f0e0000;
    public static int data_extraction_rules  = 0x7f0e0001;
    public static int file_paths             = 0x7f0e0002;
    public static int week_widget_info       = 0x7f0e0003;
  }
}
