package jp.co.rennetix.seastoryalarm;

/**
 * One row of the alarm list: a display name, an on/off flag and the repeat text.
 */
public class AlarmItem {
    final ListViewActivity activity;
    private String name;
    private boolean enabled;
    private String repeatText;

    public AlarmItem( ListViewActivity activity, String name , String repeatText , boolean enabled ) {
        this.activity = activity;
        this.name = name;
        this.repeatText = repeatText;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setEnabled( boolean enabledFlag ) {
        this.enabled = enabledFlag;
    }

    public String getRepeatText() {
        return repeatText;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
