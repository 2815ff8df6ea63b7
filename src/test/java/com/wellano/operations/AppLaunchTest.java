/*
 * Checks a cold start with nobody logged in. The launcher intent names MainActivity and the
 * application is OperationsApplication. Following the activities started from MainActivity ends on
 * LoginReigsterActivity with its two buttons.
 */
package com.wellano.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.wellano.operations.activity.LoginReigsterActivity;
import com.wellano.operations.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherLeadsToTheLandingScreenWhenNobodyIsLoggedIn() throws Exception {
        TestSupport.prepare();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.wellano.operations");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof OperationsApplication);
        // setup() creates, starts and resumes MainActivity, then follow builds each started
        // activity in turn until one starts no other within the wait.
        Activity screen = TestSupport.follow(Robolectric.buildActivity(MainActivity.class, launch).setup().get());
        assertTrue(screen instanceof LoginReigsterActivity);
        assertEquals("登录", ((Button) screen.findViewById(R.id.loginregiater_login)).getText().toString());
        assertEquals("注册", ((Button) screen.findViewById(R.id.loginregiater_register)).getText().toString());
    }
}
