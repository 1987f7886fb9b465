/*
 * Shows one of two saved carts, picked by the "type" extra, and lets the user select rows, then
 * either delete them or send them on to another screen. onResume reads the cart JSON from
 * PreferencesUtil, replaces list, clears selecteds and pushes both into TaoBaoCartAdpter. Each
 * later toggle goes through checkAll, which redraws the select-all icon and the next button and
 * gives the adapter a copy of the selection. Deleting writes back to the same preference key, so
 * the stored cart and list stay in step. Since onResume reloads and clears the selection, coming
 * back from any launched screen shows a fresh cart with nothing selected.
 */
package com.example.tanhuos.ui.taobao

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tanhuos.R
import com.example.tanhuos.base.BaseActivity
import com.example.tanhuos.ui.view.clickWithTrigger
import com.example.tanhuos.utils.PreferencesUtil
import com.google.gson.Gson
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder

class TaoBaoCartActivity : BaseActivity() {
    private lateinit var adapter: TaoBaoCartAdpter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var recyclerview: RecyclerView
    /**
     * Selected rows are kept as position strings such as "3", in the order they were tapped. They
     * index into list, so they must be cleared whenever list is replaced or shrinks.
     */
    private var selecteds: MutableList<String> = mutableListOf()
    /**
     * Cart entries parsed from JSON; rows read the "info" and "itemid" keys. The whole list is
     * replaced in onResume.
     */
    private var list: MutableList<MutableMap<String, Any>> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_bao_cart)
        findViewById<ImageButton>(R.id.taobao_cart_back).clickWithTrigger {
            finish()
        }

        // The adapter starts with empty data; the real cart arrives through refreshList in
        // onResume, which runs after onCreate. The "type" extra is required, because !! throws
        // when it is absent.
        adapter = TaoBaoCartAdpter(intent.getStringExtra("type")!!, list, mutableListOf(), this)
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerview = findViewById<RecyclerView>(R.id.taobao_input_recyclerview)
        recyclerview.layoutManager = linearLayoutManager
        recyclerview.adapter = adapter
        adapter.setOnItemClick(object : TaoBaoCartAdpter.OnItemClickListener {
            override fun OnItemClick(view: View, position: Int, select: Boolean) {
                // A true select means the checkbox was tapped, and it toggles membership, so a
                // second tap removes the row. Any other tap opens the detail screen with that
                // entry's "info" serialized back to JSON.
                if (select) {
                    if (selecteds.contains(position.toString())) {
                        selecteds.remove(position.toString())
                    } else {
                        selecteds.add(position.toString())
                    }
                    checkAll()

                } else {
                    var type = intent.getStringExtra("type")
                    var intent =
                        Intent(this@TaoBaoCartActivity, TaoBaoInfoActivity::class.java)
                    intent.putExtra("type", type)
                    intent.putExtra("info", Gson().toJson(list.get(position).get("info")))
                    intent.putExtra("itemId", list.get(position).get("itemid").toString())
                    // When that screen returns, onResume reloads the cart from preferences.
                    startActivityForResult(intent, 1)
                }


            }

        })


    }

    /**
     * Both options collect the selected entries. Tmall sends "type" "2" and taobao sends "1". A
     * type "1" cart goes to TaoBaoCartResultActivity; any other cart goes to TaoBaoSkipActivity.
     */
    fun showPopView() {
        val view = LayoutInflater.from(this).inflate(R.layout.taobao_type_pop, null, false)
        val layout = view.findViewById<LinearLayout>(R.id.taobao_type_pop_layout)
        val title = view.findViewById<TextView>(R.id.taobao_type_pop_title)
        val desc = view.findViewById<TextView>(R.id.taobao_type_pop_desc)
        val tmall = view.findViewById<LinearLayout>(R.id.taobao_type_pop_tmall)
        val taobao = view.findViewById<LinearLayout>(R.id.taobao_type_pop_taobao)
        if (intent.getStringExtra("type") == "1") {
            title.setText("BP跳转")
            desc.visibility = View.GONE
        } else {
            title.setText("跳转路径")
            desc.visibility = View.VISIBLE

        }
        var dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(view))
            .setOverlayBackgroundResource(R.color.WhiteColorTranspant)
            .setContentBackgroundResource(R.color.transparent)
            .create()
        // swallow clicks on the content area so they don't reach the outer view
        layout.clickWithTrigger {
        }

        tmall.clickWithTrigger {
            // The dialog is closed before the next screen is launched.
            dialog?.dismiss()
            if (intent.getStringExtra("type") == "1") {
                var array = mutableListOf<MutableMap<String, Any>>()
                // Entries follow selecteds order, so tapping rows 2 then 0 sends [list[2],
                // list[0]], while select-all gives ascending order.
                for (s in selecteds) {
                    array.add(list[s.toInt()])
                }
                var intent = Intent(this, TaoBaoCartResultActivity::class.java).apply {
                    putExtra("type", "2")
                    putExtra("resultArray", Gson().toJson(array))
                }
                startActivityForResult(intent, 1)
            } else {
                var array = mutableListOf<MutableMap<String, Any>>()
                for (s in selecteds) {
                    array.add(list[s.toInt()])
                }
                val intent = Intent(this, TaoBaoSkipActivity::class.java).apply {
                    putExtra("type", "2")
                    putExtra("resultArray", Gson().toJson(array))
                }
                startActivityForResult(intent, 1)
            }
        }
        taobao.clickWithTrigger {
            dialog?.dismiss()
            if (intent.getStringExtra("type") == "1") {
                var array = mutableListOf<MutableMap<String, Any>>()
                for (s in selecteds) {
                    array.add(list[s.toInt()])
                }
                val intent = Intent(this, TaoBaoCartResultActivity::class.java).apply {
                    putExtra("type", "1")
                    putExtra("resultArray", Gson().toJson(array))
                }
                startActivityForResult(intent, 1)
            } else {
                var array = mutableListOf<MutableMap<String, Any>>()
                for (s in selecteds) {
                    array.add(list[s.toInt()])
                }
                val intent = Intent(this, TaoBaoSkipActivity::class.java).apply {
                    putExtra("type", "1")
                    putExtra("resultArray", Gson().toJson(array))
                }
                startActivityForResult(intent, 1)
            }

        }
        // Taps on the root, outside the options container, close the dialog without navigating.
        view.clickWithTrigger {
            dialog?.dismiss()
        }
        dialog.show()


    }

    /**
     * The "all selected" icon needs a non-empty list, so an empty cart never shows it checked. Its
     * colour depends on the cart type.
     */
    fun checkAll() {
        var allImg = findViewById<ImageView>(R.id.taobao_cart_all_img)
        var next = findViewById<TextView>(R.id.taobao_cart_next)
        if (selecteds.size == list.size && list.size != 0) {

            if (intent.getStringExtra("type") == "1") {
                allImg.setImageResource(R.mipmap.icon_box_purple_sel)
            } else {
                allImg.setImageResource(R.mipmap.icon_box_sel)
            }
        } else {

            allImg.setImageResource(R.mipmap.icon_box_nor)
        }
        // The next button is dimmed with zero selections, which matches its click handler ignoring
        // taps then.
        if (selecteds.size > 0) {
            next.setTextColor(this.getResources().getColor(R.color.RealWhiteColor))

        } else {

            next.setTextColor(this.getResources().getColor(R.color.RealWhiteColor_half))
        }
        // The adapter gets a copy, so later edits to selecteds don't reach it until the next
        // checkAll.
        var datas = mutableListOf<String>()
        for (s in selecteds){
            datas.add(s)
        }
        adapter.refrenSelecteds(datas)

    }

    override fun onResume() {
        super.onResume()
        var title = findViewById<TextView>(R.id.taobao_cart_title)
        var manage = findViewById<TextView>(R.id.taobao_cart_manage)
        var bottom = findViewById<LinearLayout>(R.id.taobao_cart_bottom)
        // Falls back to an empty JSON array when nothing is stored.
        var cart = "[]"
        var allImg = findViewById<ImageView>(R.id.taobao_cart_all_img)
        var next = findViewById<TextView>(R.id.taobao_cart_next)
        var delete = findViewById<TextView>(R.id.taobao_cart_delete)
        if (intent.getStringExtra("type") == "1") {
            title.setText("闪结购物车")
            next.setText("生成BP")
            next.setBackgroundResource(R.drawable.shape_purple_22dp)
            cart = PreferencesUtil.getString(PreferencesUtil.BPCART, "[]")
        } else {
            title.setText("购物车")
            next.setText("定时跳转")
            next.setBackgroundResource(R.drawable.shape_blue_22dp)
            cart = PreferencesUtil.getString(PreferencesUtil.SKIPCART, "[]")
        }
        // A stored value of length 2 or less, such as "[]", counts as an empty cart, which hides
        // the bottom bar and manage.
        if (cart.length <= 2) {
            bottom.visibility = View.GONE
            manage.visibility = View.GONE
        } else {
            bottom.visibility = View.VISIBLE
            manage.visibility = View.VISIBLE
        }
        // Manage switches to delete mode by swapping the next button for the delete button.
        manage.clickWithTrigger {
            manage.setVisibility(View.GONE)
            next.visibility = View.GONE
            delete.visibility = View.VISIBLE
        }
        allImg.clickWithTrigger {
            // If every row is selected, the selection is cleared; otherwise it is replaced with
            // every position, for example size 3 gives "0","1","2". On an empty list both sizes
            // are 0, so it just clears.
            if (selecteds.size == list.size) {
                selecteds.clear()
            } else {
                selecteds.clear()
                for (i in 0..list.size - 1) {
                    selecteds.add(i.toString())
                }
            }
            checkAll()
        }
        // The label does the same toggle as the icon.
        findViewById<TextView>(R.id.taobao_cart_all_text).clickWithTrigger {
            if (selecteds.size == list.size) {
                selecteds.clear()
            } else {
                selecteds.clear()
                for (i in 0..list.size - 1) {
                    selecteds.add(i.toString())
                }
            }
            checkAll()

        }

        next.clickWithTrigger {
            if (selecteds.size > 0) {
                showPopView()

            }
        }
        delete.clickWithTrigger {
            //排序一下，大的位置放前面
            val lastIndex = selecteds.size - 1;
            // The nested pass swaps by remove and insert at i, then at j, and leaves selecteds in
            // descending numeric order, for example ["1","4","2"] becomes ["4","2","1"].
            if (lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    if (i+1 <= selecteds.size - 1) {
                        for (j in i + 1..selecteds.size - 1) {

                            if (selecteds[i].toInt() < selecteds[j].toInt()) {
                                val larger = selecteds[j]
                                val smaller = selecteds[i]
                                selecteds.removeAt(i)
                                selecteds.add(i, larger)
                                selecteds.removeAt(j)
                                selecteds.add(j, smaller)

                            }


                        }
                    }
                }
            }


            // Removing the highest positions first keeps the lower ones valid; in ascending order,
            // removing 1 would shift the former 4 to 3.
            for (s in selecteds) {
                list.removeAt(s.toInt())
            }
            // The selection is cleared before checkAll, so the icons reset and the adapter gets an
            // empty selection.
            selecteds.clear()

            checkAll()
            adapter.refreshList(list)
            // The trimmed list is saved back under the key it was loaded from, so the deletion
            // lasts across reloads.
            val json = Gson().toJson(list)
            if (intent.getStringExtra("type") == "1") {
                PreferencesUtil.saveValue(PreferencesUtil.BPCART,json)

            } else {
                PreferencesUtil.saveValue(PreferencesUtil.SKIPCART,json)

            }
            // The bars are hidden once the remaining list serializes to "[]".
            if (json.length <=2) {
                bottom.visibility = View.GONE
                manage.visibility = View.GONE
            } else {
                bottom.visibility = View.VISIBLE
                manage.visibility = View.VISIBLE
            }
        }
        // Gson parses into the raw MutableList class, so JSON objects come back as Gson's default
        // map type, and the cast on the next line is unchecked.
        val list = Gson().fromJson(cart, MutableList::class.java)
        this.list = list as MutableList<MutableMap<String, Any>>
        allImg.setImageResource(R.mipmap.icon_box_nor)
        // The old positions may not match the reloaded list, so the selection and icon are reset
        // before the adapter gets the new data.
        selecteds.clear()
        adapter.refrenSelecteds(mutableListOf())
        adapter.refreshList(list)

    }
}
