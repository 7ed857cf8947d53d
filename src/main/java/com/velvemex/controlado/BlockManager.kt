/*
 * Suspends or unsuspends app packages through the device policy manager, but only while this app
 * is device owner. apply first blocks uninstalling this app. It then sets the blocked flag on the
 * cleaned target list. Finally it unsuspends packages from Prefs.lastPackages that the new list no
 * longer contains.
 */
package com.velvemex.controlado

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

object BlockManager {

    fun adminComponent(context: Context): ComponentName =
        ComponentName(context, AdminReceiver::class.java)

    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        return dpm?.isDeviceOwnerApp(context.packageName) == true
    }

    fun apply(context: Context, packages: List<String>, blocked: Boolean): Boolean {
        // Returns false without any policy change unless this app is device owner. True only means
        // the calls were attempted, since runCatching swallows their failures.
        if (!isDeviceOwner(context)) return false
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        val admin = adminComponent(context)

        // Keep this app from being uninstalled while it is the device owner
        runCatching { dpm.setUninstallBlocked(admin, context.packageName, true) }

        // Trims names, drops blanks and this app's own package, and removes duplicates; e.g. ["
        // a", "a ", ""] becomes ["a"].
        val targets = packages.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != context.packageName }
            .distinct()
            .toList()
        if (targets.isNotEmpty()) {
            runCatching { dpm.setPackagesSuspended(admin, targets.toTypedArray(), blocked) }
        }
        // Packages on the last saved list that this one no longer has are released.
        val removed = Prefs.lastPackages(context) - packages
        if (removed.isNotEmpty()) {
            runCatching { dpm.setPackagesSuspended(admin, removed.toTypedArray(), false) }
        }
        return true
    }
}
