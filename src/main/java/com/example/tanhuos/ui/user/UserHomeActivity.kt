package com.example.tanhuos.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.example.tanhuos.R
import com.example.tanhuos.api.Api
import com.example.tanhuos.base.BaseFragment
import com.example.tanhuos.ui.settings.SettingsActivity
import com.example.tanhuos.ui.view.clickWithTrigger

/**
 * The user tab of MainActivity (a Fragment despite its name): who is logged in, the membership,
 * and the entries to buying, CDK, help and settings.
 */
class UserHomeActivity : BaseFragment() {
    private lateinit var root: View
    // Handed to BuyActivity as "isVip"; 0.0 until the user info arrives.
    private var level = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_user_home, container, false)
        root.findViewById<TextView>(R.id.user_home_buy).clickWithTrigger {
            val intent = Intent(context, BuyActivity::class.java)
            intent.putExtra("isVip", level)
            startActivity(intent)
        }
        root.findViewById<TextView>(R.id.user_home_cdkey).clickWithTrigger {
            startActivity(Intent(context, CdkeyActivity::class.java))
        }
        root.findViewById<TextView>(R.id.user_home_help).clickWithTrigger {
            startActivity(Intent(context, HelpCenterActivity::class.java))
        }
        root.findViewById<TextView>(R.id.user_home_settings).clickWithTrigger {
            startActivity(Intent(context, SettingsActivity::class.java))
        }
        return root
    }

    /**
     * Read again on every resume, so a purchase or a redeem shows on return to the tab.
     */
    override fun onResume() {
        super.onResume()
        Api.getUserInfo().success {
            level = it.level
            // A phone login without a WeChat profile has no name; its number stands in.
            root.findViewById<TextView>(R.id.user_home_name).text = if (it.name.isNullOrEmpty()) it.phone else it.name
            Glide.with(this).load(it.head_image).apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(root.findViewById<ImageView>(R.id.user_home_header))
            if (level > 0) {
                root.findViewById<TextView>(R.id.user_home_vip).text = "TAN会员"
                root.findViewById<TextView>(R.id.user_home_buy).text = "续费会员"
            } else {
                root.findViewById<TextView>(R.id.user_home_vip).text = "未开通会员"
                root.findViewById<TextView>(R.id.user_home_buy).text = "开通会员"
            }
        }.setLifecycle(viewLifecycleOwner)
    }
}
