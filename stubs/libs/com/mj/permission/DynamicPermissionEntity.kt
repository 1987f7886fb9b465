// Stand-in for com.mj.permission.DynamicPermissionEntity (not served by Maven Central): one permission
// and whether the app holds it.
package com.mj.permission

class DynamicPermissionEntity(val permissionName: String, val isGranted: Boolean)
