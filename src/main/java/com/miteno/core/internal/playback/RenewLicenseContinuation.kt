package com.miteno.core.internal.playback

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RenewLicenseContinuation internal constructor(
    private val controller: OfflineDownloadManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField
    internal var result: Any? = null

    @JvmField
    internal var label: Int = 0

    @JvmField
    internal var newExpiry: Long? = null

    @JvmField
    internal var url: Any? = null

    @JvmField
    internal var licenseData: Any? = null

    @JvmField
    internal var download: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The raw Result is stored for renewLicense to read back.
        this.result = result
        // Sets the sign bit of label, keeping its other bits, before passing this continuation
        // back to renewLicense.
        this.label = this.label or Integer.MIN_VALUE
        return controller.renewLicense(null, this)
    }
}
