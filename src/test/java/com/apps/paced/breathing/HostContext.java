package com.apps.paced.breathing;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for service intents as Android applies it: an intent that names neither a
 * component nor a package is refused only for apps that target Lollipop or later. Robolectric
 * refuses it for every app.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }
}
