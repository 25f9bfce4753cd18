package it.toscana.cfr;

public final class R {
  public static final class color {
    public static final int colorAccent=2130968620;
    public static final int colorPrimary=2130968621;
    public static final int colorPrimaryDark=2130968622;
    public static final int ic_launcher_background=2130968644;
    private color() {}
  }
  public static final class drawable {
    public static final int ic_notifications_2=2131099763;
    public static final int no_conn=2131099764;
    private drawable() {}
  }
  public static final class id {
    public static final int mWebview=2131165296;
    public static final int no_signal_img=2131165301;
    public static final int no_signal_txtview=2131165302;
    public static final int no_signal_view=2131165303;
    public static final int swipe_container=2131165351;
    private id() {}
  }
  public static final class layout {
    public static final int activity_main=2131361820;
    private layout() {}
  }
  public static final class mipmap {
    public static final int ic_launcher=2131427328;
    public static final int ic_launcher_foreground=2131427329;
    public static final int ic_launcher_round=2131427330;
    private mipmap() {}
  }
  public static final class raw {
    public static final int sound=2131492865;
    private raw() {}
  }
  public static final class string {
    public static final int alert_continue=2131558427;
    public static final int alert_notification_disabled=2131558428;
    public static final int alert_retry=2131558429;
    public static final int app_name=2131558430;
    public static final int attenzione=2131558431;
    public static final int background_restricted=2131558432;
    public static final int default_notification_channel_id=2131558451;
    public static final int default_web_client_id=2131558452;
    public static final int errore_connessione=2131558453;
    public static final int errore_connessione_details=2131558454;
    public static final int errore_scroll=2131558455;
    public static final int firebase_database_url=2131558457;
    public static final int gcm_defaultSenderId=2131558458;
    public static final int google_api_key=2131558459;
    public static final int google_app_id=2131558460;
    public static final int google_crash_reporting_api_key=2131558461;
    public static final int google_storage_bucket=2131558462;
    public static final int home_url=2131558463;
    public static final int location_rationale=2131558464;
    public static final int my_notification_channel_id=2131558465;
    public static final int notifications=2131558466;
    public static final int notifications_rationale=2131558469;
    public static final int phone_state_rationale=2131558467;
    public static final int project_id=2131558468;
    private string() {}
  }
  public static final class style {
    public static final int AppTheme=2131623941;
    public static final int AppTheme_NoActionBar=2131623942;
    private style() {}
  }
  private R() {}
}
