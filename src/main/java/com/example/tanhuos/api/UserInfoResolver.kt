/*
 * Parses the user-info response body with Gson and passes the UserInfoData directly to the
 * Promise's resolve.
 */
package com.example.tanhuos.api

import com.example.tanhuos.api.model.UserInfoData
import com.google.gson.Gson

internal class UserInfoResolver (
    private val resolve: (data: UserInfoData) -> Unit
) : Function1<String, Unit> {
    override fun invoke(json: String) {
        resolve.invoke(Gson().fromJson(json, UserInfoData::class.java))
    }
}
