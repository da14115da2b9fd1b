package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does Android's part with managed dialogs, which Robolectric's activity shadow keeps in a map of
 * its own: the framework's showDialog, dismissDialog and removeDialog run, so a dialog is prepared
 * on every show, closed when removed, and saved and restored with its activity.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(Framework.class, realActivity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
