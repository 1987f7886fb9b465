package com.example.tanhuos.ui.sms

import android.app.Activity
import android.content.Intent
import com.example.tanhuos.ui.user.BuyActivity

/**
 * The button action of the "become a member" pop: opens the membership purchase.
 */
fun openMemberAction(activity: Activity): () -> Unit = {
    activity.startActivity(Intent(activity, BuyActivity::class.java))
}
