// Stand-in for com.tencent.android.tpush.XGIOperateCallback (not served by Maven Central): the outcome of
// a push registration.
package com.tencent.android.tpush

interface XGIOperateCallback {
    fun onSuccess(data: Any, flag: Int)

    fun onFail(data: Any, errCode: Int, msg: String)
}
