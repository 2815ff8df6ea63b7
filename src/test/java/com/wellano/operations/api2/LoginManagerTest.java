package com.wellano.operations.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelmelin.support.data.cache.MemoryDiskCache;
import com.wellano.operations.OperationsApplication;
import com.wellano.operations.TestSupport;
import com.wellano.operations.model.login.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private final int[] status = {-1};
    private final UserInfo[] user = {null};

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
    }

    private void login(String phone, String password) throws Exception {
        LoginManager.getInstance().login(phone, password, (code, msg, info) -> {
            status[0] = code;
            user[0] = info;
        });
        TestSupport.waitFor(() -> status[0] != -1);
    }

    @Test
    public void demoAccountLogsInAndCachesUserAndStation() throws Exception {
        login("13800000001", "123456");
        assertEquals(0, status[0]);
        assertEquals("13800000001", user[0].getPhone());
        MemoryDiskCache cache = OperationsApplication.getInstance2().getAppConfig();
        assertNotNull(cache.get("userinfo"));
        TestSupport.waitFor(() -> cache.get("oidinfo") != null);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        login("13800000001", "wrong-password");
        assertEquals(1, status[0]);
        assertNull(user[0]);
    }
}
