package com.renlarix.videoplayer.tracking

import com.renlarix.videoplayer.model.VastError
import com.renlarix.videoplayer.model.utils.encodeUriComponent

/**
 * Singleton implementing the function type, so it can be passed wherever a `(VastError?) ->
 * String` is expected.
 */
internal object EncodedSdkUserAgentMacro : (VastError?) -> String {
    // The error is not used; the macro always resolves to the encoded player user agent.
    override fun invoke(error: VastError?): String {
        return encodeUriComponent("RenlaRixVASTPlayer/Android_1.8.2")
    }
}
