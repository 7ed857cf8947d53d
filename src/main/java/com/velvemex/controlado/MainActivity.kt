package com.velvemex.controlado

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme

/** Tela de entrada: mostra o ControlledScreen e liga a sincronizacao em segundo plano. */
class MainActivity : ComponentActivity() {

    private val vm: ControlledViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SyncWorker.schedulePeriodic(this)
        SyncWorker.enqueueOneTime(this)
        setContent {
            MaterialTheme {
                ControlledScreen(vm)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Depois do comando adb o app e reaberto: rele se agora e Device Owner.
        vm.refreshDeviceOwner()
    }
}
