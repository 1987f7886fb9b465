// Stand-in for com.mj.permission.DynamicPermissionEmitter (not served by Maven Central): checks each
// permission and asks the user for the missing ones. The callback gets one entry per permission; when all
// are held it runs at once, otherwise once the user has answered the request.
package com.mj.permission

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class DynamicPermissionEmitter(private val activity: ComponentActivity) {

    interface ApplyPermissionsCallback {
        fun applyPermissionResult(permissionMap: Map<String, DynamicPermissionEntity>)
    }

    fun emitterPermission(callback: ApplyPermissionsCallback, vararg permissions: String) {
        val result = LinkedHashMap<String, DynamicPermissionEntity>()
        val missing = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                result[permission] = DynamicPermissionEntity(permission, true)
            } else {
                missing.add(permission)
            }
        }
        if (missing.isEmpty()) {
            callback.applyPermissionResult(result)
            return
        }
        // The registry (not registerForActivityResult) may be used at any point of the lifecycle.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "com.mj.permission." + System.identityHashCode(this),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { answers ->
            launcher.unregister()
            for (permission in missing) {
                result[permission] = DynamicPermissionEntity(permission, answers[permission] == true)
            }
            callback.applyPermissionResult(result)
        }
        launcher.launch(missing.toTypedArray())
    }
}
