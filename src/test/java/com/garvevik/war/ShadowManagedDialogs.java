package com.garvevik.war;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for managed dialogs, as Android runs them: Activity.showDialog calls
 * onPrepareDialog each time it shows a dialog that it keeps (Robolectric's ShadowActivity only
 * when it creates one), and removeDialog dismisses the dialog (ShadowActivity only forgets it).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog kept = getDialogById(id);
        if (kept != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, kept), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog kept = getDialogById(id);
        if (kept != null) {
            kept.dismiss();
        }
        super.removeDialog(id);
    }
}
