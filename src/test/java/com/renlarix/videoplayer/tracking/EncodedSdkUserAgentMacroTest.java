/*
 * Checks that the user-agent macro gives the player's percent-encoded user agent whether it is
 * passed an error or null. Also checks that encodeUriComponent keeps unreserved characters and
 * escapes all others as UTF-8 bytes.
 */
package com.renlarix.videoplayer.tracking;

import static org.junit.Assert.assertEquals;

import com.renlarix.videoplayer.model.VastError;
import com.renlarix.videoplayer.model.utils.UriUtilsKt;

import org.junit.Test;

public class EncodedSdkUserAgentMacroTest {

    @Test
    public void resolvesToEncodedPlayerUserAgent() {
        assertEquals("RenlaRixVASTPlayer%2FAndroid_1.8.2", EncodedSdkUserAgentMacro.INSTANCE.invoke(new VastError()));
        assertEquals("RenlaRixVASTPlayer%2FAndroid_1.8.2", EncodedSdkUserAgentMacro.INSTANCE.invoke(null));
    }

    @Test
    public void encodesEverythingButUnreservedCharacters() {
        assertEquals("aZ09-_.!~*'()", UriUtilsKt.encodeUriComponent("aZ09-_.!~*'()"));
        // é is escaped as its two UTF-8 bytes, and space, &, = and ? each become one escape.
        assertEquals("a%20b%26c%3Dd%3F%C3%A9", UriUtilsKt.encodeUriComponent("a b&c=d?é"));
    }
}
