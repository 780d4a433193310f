package com.meldarix.htatv.utils.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldarix.htatv.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    private static final String STREAM = "https://www.vendor.example/media/news24/live.m3u8";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.reset(TokenManager.class, "instance");
        StandIn.reset(Token.class, "api");
    }

    @After
    public void tearDown() {
        if (TokenManager.instance != null) {
            TokenManager.instance.cancelScheduling();
        }
    }

    @Test
    public void protectedStreamGetsATokenThatTheServiceIssuedForIt() throws Exception {
        TokenManager.create(true, "https://www.vendor.example/token/?url=" + STREAM, "60");
        String token = TokenManager.instance.getToken();
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertTrue(StandIn.log().contains("token " + token + " for " + STREAM));
    }

    @Test
    public void tokenServiceWithoutTrailingSlashIsAskedAtItsPath() throws Exception {
        TokenManager.create(true, "https://www.vendor.example/token?url=" + STREAM, "60");
        String token = TokenManager.instance.getToken();
        assertTrue(StandIn.log().contains("token " + token + " for " + STREAM));
    }

    @Test
    public void openStreamFetchesNothing() throws Exception {
        int before = StandIn.log().length();
        TokenManager.create(false, "https://www.vendor.example/token/?url=" + STREAM, "60");
        assertEquals("", TokenManager.instance.getToken());
        StandIn.runUntil(() -> true, 1_000);
        assertEquals(before, StandIn.log().length());
    }
}
