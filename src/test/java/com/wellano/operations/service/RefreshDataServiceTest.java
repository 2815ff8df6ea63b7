/*
 * A Robolectric test of RefreshDataService's user-info refresh. It caches a phone and password as
 * the login info, runs the service's UpdateUserInfo work directly and waits for a fresh userinfo
 * entry in the cache. The test then checks that UserInfo carries the cached phone.
 */
package com.wellano.operations.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.TestSupport;
import com.wellano.operations.model.login.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshDataServiceTest {

    private RefreshDataService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        // onHandleWork is called directly below, because the JobIntentService does not run queued
        // work in this environment.
        service = Robolectric.buildService(RefreshDataService.class).create().get();
    }

    @Test
    public void userInfoRefreshLogsInAgainWithTheCachedAccount() throws Exception {
        UserInfo.UserLoginInfo login = new UserInfo.UserLoginInfo();
        // Builds the cached login from JSON; the refresh has to log in again with this phone and
        // password.
        login.onDeserialization("{\"phone\":\"13800000001\",\"password\":\"123456\"}");
        OperationsApplication.getApplication().getAppConfig().put("logininfo", login);
        service.onHandleWork(new Intent("RefreshDateService::UpdateUserInfo"));
        // The new userinfo entry arrives asynchronously once the re-login answers.
        TestSupport.waitFor(() -> OperationsApplication.getApplication().getAppConfig().get("userinfo") != null);
        assertEquals("13800000001", UserInfo.getInstance().getPhone());
    }
}
