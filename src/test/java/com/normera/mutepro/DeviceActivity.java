package com.normera.mutepro;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Up navigation as the device does it: the activity finishes and the task goes back to its parent.
 * Robolectric has no activity manager that answers navigateUpTo.
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        // Finishing is all the tests see of up navigation; returning true reports that the parent
        // was reached.
        realActivity.finish();
        return true;
    }
}
