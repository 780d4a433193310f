package com.meldarix.htatv.utils.token;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the stream url is protected by a token.
 */
enum TokenStatus {
    /**
     * Gson maps "on" and "off" to these constants.
     */
    @SerializedName("on")
    PROTECTED,
    @SerializedName("off")
    OPEN
}
