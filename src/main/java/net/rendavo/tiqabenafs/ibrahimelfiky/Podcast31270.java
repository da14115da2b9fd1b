package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.PendingIntent;
import android.content.Context;

/**
 * SKELETON: list screen of podcast 31270. To be written.
 */
public class Podcast31270 extends AndromoActivity {

    static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
                                              int requestCode) {
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
