/*
 * Runs SyncWorker.doWork directly, built by TestListenableWorkerBuilder and awaited with
 * runBlocking, against an in-process BackendStub named by the servidor.url property. One test
 * covers a device-owner run that suspends a package, records the state in Prefs and releases the
 * package on a later run. The other covers the results with no saved code and with the server
 * down.
 */
package com.velvemex.controlado

import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.velvemex.shared.UnlockTaskApi
import com.velvemex.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {

    private val backend = BackendStub().start()
    private val api = UnlockTaskApi(backend.url)
    private val app = RuntimeEnvironment.getApplication()
    private val youtube = "com.google.android.youtube"

    @Before
    fun iniciar() {
        System.setProperty("servidor.url", backend.url)
    }

    @After
    fun parar() {
        backend.stop()
        System.clearProperty("servidor.url")
    }

    /**
     * Each call builds a fresh worker, so consecutive calls act like separate scheduled runs that
     * share only Prefs and the device policy state.
     */
    private fun sincronizar() =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun doWorkAppliesAndSavesTheStateAsDeviceOwner() {
        val codigo = api.criarFamilia()
        api.criarTarefa(codigo, "Ler", "")
        api.salvarAppsBloqueados(codigo, listOf(youtube))
        Prefs.savePairingCode(app, codigo)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = youtube })
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = BlockManager.adminComponent(app)
        // The device owner is set before the run, and the suspension asserted below depends on it.
        shadowOf(dpm).setDeviceOwner(admin)

        assertEquals(Result.success(), sincronizar())
        assertTrue(dpm.isPackageSuspended(admin, youtube))
        assertTrue(Prefs.lastBlocked(app))
        assertEquals(listOf(youtube), Prefs.lastPackages(app))

        // Taken off the list while still blocked: the next run releases it.
        api.salvarAppsBloqueados(codigo, emptyList())
        assertEquals(Result.success(), sincronizar())
        assertFalse(dpm.isPackageSuspended(admin, youtube))
    }

    @Test
    fun doWorkSucceedsWithoutACodeAndRetriesWhenTheServerIsDown() {
        // With the server stopped, a run with no saved pairing code still succeeds, while a saved
        // code turns the failed request into retry and leaves lastBlocked false.
        backend.stop()
        assertEquals(Result.success(), sincronizar())
        Prefs.savePairingCode(app, "ABC123")
        assertEquals(Result.retry(), sincronizar())
        assertFalse(Prefs.lastBlocked(app))
    }
}
