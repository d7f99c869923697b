/*
 * Checks that LoginResult's three-argument constructor, as called from Java, leaves the
 * authentication token null while keeping the given access token and permission sets.
 */
package com.facebook.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import org.junit.Test;

public class LoginResultTest {
    @Test
    public void javaConstructorWithoutAuthenticationTokenLeavesItNull() {
        AccessToken token = new AccessToken("token", "app", "user", Collections.singleton("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(), new Date(), new Date());
        Set<String> granted = Collections.singleton("email");
        Set<String> denied = Collections.singleton("user_friends");

        LoginResult result = new LoginResult(token, granted, denied);

        assertNull(result.getAuthenticationToken());
        // assertSame requires the result to hold this exact token object, not an equal copy.
        assertSame(token, result.getAccessToken());
        assertEquals(granted, result.getRecentlyGrantedPermissions());
        assertEquals(denied, result.getRecentlyDeniedPermissions());
    }
}
