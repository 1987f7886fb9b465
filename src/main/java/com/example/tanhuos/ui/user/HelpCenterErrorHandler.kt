package com.example.tanhuos.ui.user

import com.example.tanhuos.MainApplication
import com.example.tanhuos.api.ResponseError
import com.example.tanhuos.utils.ToolUtil

/**
 * Tells that the help list could not be loaded, with the reason the request gave.
 */
internal class HelpCenterErrorHandler : Function1<ResponseError, Unit> {
    override fun invoke(error: ResponseError) {
        ToolUtil.makeToast(MainApplication.instance(), "帮助内容加载失败：" + error.message).show()
    }
}
