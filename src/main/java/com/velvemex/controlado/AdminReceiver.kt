/*
 * Empty device-admin receiver; its component identifies this app to policy calls.
 */
package com.velvemex.controlado

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
