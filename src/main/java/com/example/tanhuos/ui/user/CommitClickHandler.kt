package com.example.tanhuos.ui.user

import android.view.View
import com.example.tanhuos.api.HttpHelps
import com.example.tanhuos.utils.ToolUtil

/**
 * Sends the typed CDK code. An empty field sends nothing; a refused code shows the server's reason.
 */
internal class CommitClickHandler(private val activity: CdkeyActivity) : Function1<View, Unit> {
    override fun invoke(view: View) {
        val code = activity.editView.text.toString()
        if (code.isEmpty()) {
            return
        }
        HttpHelps.get().getJsonObject("/user/cdkey", hashMapOf("code" to code), true)
            .success(CommitResultHandler(activity))
            .error {
                ToolUtil.makeToast(activity, it.message).show()
            }.setLifecycle(activity)
    }
}
