package com.renlarix.videoplayer.model

/**
 * An error met while playing a VAST ad. Macros such as EncodedSdkUserAgentMacro take it; none reads
 * any of its members yet.
 */
class VastError
