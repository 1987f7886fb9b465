/*
 * Stand-in for Tinker's application entry classes (Tinker is not served by Maven Central). Bugly's
 * Beta.installTinker() loads its TinkerApplicationLike, which extends these; with no patched
 * application there is none, and Bugly logs that and goes on. A hot-patch engine is not rebuilt here.
 */
package com.tencent.tinker.entry

import android.app.Application
import android.content.Intent

abstract class ApplicationLike(val application: Application)

open class DefaultApplicationLike(
    application: Application,
    tinkerFlags: Int,
    tinkerLoadVerifyFlag: Boolean,
    applicationStartElapsedTime: Long,
    applicationStartMillisTime: Long,
    tinkerResultIntent: Intent
) : ApplicationLike(application)
