/*
 * Checks under Robolectric that the generated R ids resolve to the expected resource names and
 * feed the app label and launcher icon. It also checks that AdminReceiver is this package's single
 * receiver for the device-admin-enabled action, guarded by BIND_DEVICE_ADMIN and pointing at the
 * policies xml. Finally, a DeviceAdminInfo built from it must match BlockManager.adminComponent.
 */
package com.velvemex.controlado

import android.Manifest
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {

    @Test
    fun resourcesCarryRIdsAndAdminReceiverIsDeclaredWithItsPolicies() {
        val ctx = RuntimeEnvironment.getApplication()
        val res = ctx.resources
        // getResourceName returns package:type/entry, and substringAfter(':') drops the package
        // part.
        assertEquals("string/app_name", res.getResourceName(R.string.app_name).substringAfter(':'))
        assertEquals("mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher).substringAfter(':'))
        assertEquals("drawable/ic_launcher_foreground",
            res.getResourceName(R.drawable.ic_launcher_foreground).substringAfter(':'))
        assertEquals("color/ic_launcher_background",
            res.getResourceName(R.color.ic_launcher_background).substringAfter(':'))
        assertEquals("UnlockTask", res.getString(R.string.app_name))
        assertEquals(R.mipmap.ic_launcher, ctx.applicationInfo.icon)

        // single() fails if no receiver, or more than one, answers the enabled action within this
        // package.
        val receptor = ctx.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(ctx.packageName),
            PackageManager.GET_META_DATA,
        ).single()
        assertEquals(AdminReceiver::class.java.name, receptor.activityInfo.name)
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receptor.activityInfo.permission)
        assertEquals(R.xml.device_admin_policies,
            receptor.activityInfo.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        // Reads the policies xml as the system does when the admin is set; a bad file throws.
        assertEquals(BlockManager.adminComponent(ctx), DeviceAdminInfo(ctx, receptor).component)
    }
}
