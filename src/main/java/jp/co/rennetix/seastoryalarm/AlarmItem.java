package jp.co.rennetix.seastoryalarm;

/**
 * One row of the alarm list: a display name, an on/off flag and the saved file that backs the row.
 */
public class AlarmItem {
    final ListViewActivity activity;
    private String name;
    private boolean enabled;
    private String fileName;

    public AlarmItem( ListViewActivity activity, String name , String fileName , boolean enabled ) {
        this.activity = activity;
        this.name = name;
        this.fileName = fileName;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setEnabled( boolean enabledFlag ) {
        this.enabled = enabledFlag;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
