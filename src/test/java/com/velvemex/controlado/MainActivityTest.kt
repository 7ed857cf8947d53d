/*
 * Drives MainActivity end to end under Robolectric against an in-process BackendStub, found
 * through the servidor.url system property. UnlockTaskApi is used beside the screen to seed
 * families, tasks and blocked lists and to read back what the app wrote. Before each test,
 * androidx.startup, WorkManager and view model statics are cleared and the startup provider is
 * started by hand, so every launch initialises as in a fresh process. Scenarios opened by abrir
 * are closed after the test, before the backend stops.
 */
package com.velvemex.controlado

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.velvemex.shared.TaskStatus
import com.velvemex.shared.UnlockTaskApi
import com.velvemex.stubs.BackendStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so the home's list is not pushed below the bottom edge.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = BackendStub().start()
    private val api = UnlockTaskApi(backend.url)
    private val app = RuntimeEnvironment.getApplication()
    private val telas = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun iniciar() {
        System.setProperty("servidor.url", backend.url)
        // A new process on a device: androidx.startup, WorkManager and the view model factory keep
        // instances in statics that would outlive each test's application.
        for ((classe, campo) in listOf(AppInitializer::class.java to "sInstance",
                ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
                WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance")) {
            // The fields are static, so set takes a null receiver; nulling them makes the next
            // getInstance build new objects for this test's application.
            classe.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        }
        // The host's part: a device starts the manifest's providers, Robolectric does not.
        Robolectric.setupContentProvider(
            InitializationProvider::class.java, "com.velvemex.controlado.androidx-startup")
    }

    @After
    fun parar() {
        telas.forEach { it.close() }
        backend.stop()
        System.clearProperty("servidor.url")
    }

    private fun abrir() = ActivityScenario.launch(MainActivity::class.java).also { telas += it }

    /**
     * True when at least one node contains the text, so a fragment such as "Nao foi possivel"
     * matches the full message.
     */
    private fun aparece(texto: String) = compose.onAllNodesWithText(texto, substring = true)
        .fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls the compose tree for up to 10 000 ms; waitUntil throws if the text never shows,
     * failing the test.
     */
    private fun esperar(texto: String) = compose.waitUntil(10_000) { aparece(texto) }

    /** Lets the view model's 3 s polling delay pass. */
    private fun proximaConsulta() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /**
     * Creates a family with one task per title and saves its code in Prefs, so the app starts
     * already paired; returns the code and the task ids in title order.
     */
    private fun familia(vararg titulos: String): Pair<String, List<String>> {
        val codigo = api.criarFamilia()
        val ids = titulos.map { api.criarTarefa(codigo, it, "").id }
        Prefs.savePairingCode(app, codigo)
        return codigo to ids
    }

    @Test
    fun startShowsPairingAndEnqueuesBothSyncWorks() {
        abrir()
        compose.onNodeWithText("Gerar codigo de pareamento").assertIsDisplayed()
        val workManager = WorkManager.getInstance(app)
        // Each of the two unique work names must hold exactly one work after a single launch.
        for (nome in listOf("unlocktask-sync-periodico", "unlocktask-sync-agora")) {
            assertEquals(nome, 1, workManager.getWorkInfosForUniqueWork(nome).get().size)
        }
    }

    @Test
    fun pairingShowsAndSavesTheCodeAndAServerErrorIsClearedByOk() {
        // The first launch points the app at loopback port 1, where the request is expected to
        // fail, so pairing shows the server error, which OK must dismiss.
        System.setProperty("servidor.url", "http://127.0.0.1:1")
        val semServidor = abrir()
        compose.onNodeWithText("Gerar codigo de pareamento").performClick()
        esperar("Nao foi possivel falar com o servidor")
        compose.onNodeWithText("OK").performClick()
        compose.waitUntil(10_000) { !aparece("Nao foi possivel") }
        semServidor.close()

        // The second launch, against the in-process backend, must show the new code, keep it in
        // Prefs and have created the family on the server.
        System.setProperty("servidor.url", backend.url)
        abrir()
        compose.onNodeWithText("Gerar codigo de pareamento").performClick()
        esperar("Codigo para o controlador")
        val codigo = Prefs.pairingCode(app)!!
        compose.onNodeWithText(codigo).assertIsDisplayed()
        assertTrue(api.familiaExiste(codigo))
    }

    @Test
    fun savedCodeResumesPollingAndTheLockdownFollowsTheTasks() {
        val (codigo, ids) = familia("Lavar a louca", "Ler")
        val youtube = "com.google.android.youtube"
        val jogo = "com.exemplo.jogo"
        // The app's own package is on the list as well; the later checks expect it never to be
        // suspended.
        api.salvarAppsBloqueados(codigo, listOf(youtube, jogo, app.packageName))
        for (pacote in listOf(youtube, jogo)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pacote })
        }

        val tela = abrir()
        esperar("Lavar a louca")
        for (texto in listOf("APPS BLOQUEADOS", "Ler", codigo, "- YouTube", "- com.exemplo.jogo")) {
            compose.onNodeWithText(texto).assertIsDisplayed()
        }
        // Not Device Owner: the card's adb command names the real admin receiver.
        val aviso = compose.onNodeWithText("ATENCAO", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // Takes the text after "set-device-owner " up to the line end and parses it as a
        // ComponentName; the !! fails unless it has package/class form.
        val admin = ComponentName.unflattenFromString(
            aviso.substringAfter("set-device-owner ").substringBefore('\n'))!!
        assertEquals(BlockManager.adminComponent(app), admin)

        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        // Setting the device owner and then cycling STARTED to RESUMED fires onResume, whose
        // refreshDeviceOwner must hide the warning card.
        shadowOf(dpm).setDeviceOwner(admin)
        tela.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { !aparece("ATENCAO") }
        // Becoming owner alone suspends nothing; suspension waits for the next poll.
        assertFalse(dpm.isPackageSuspended(admin, youtube))
        proximaConsulta()
        // waitForIdle inside the condition lets recomposition and main-looper work run between
        // checks.
        compose.waitUntil(10_000) { compose.waitForIdle(); dpm.isPackageSuspended(admin, youtube) }
        assertFalse(dpm.isPackageSuspended(admin, app.packageName))
        assertTrue(Prefs.lastBlocked(app))

        // Taken off the list while blocked: released at the next poll, the rest stays suspended.
        api.salvarAppsBloqueados(codigo, listOf(jogo, app.packageName))
        proximaConsulta()
        compose.waitUntil(10_000) { compose.waitForIdle(); !aparece("YouTube") }
        assertFalse(dpm.isPackageSuspended(admin, youtube))
        assertTrue(dpm.isPackageSuspended(admin, jogo))

        // Once every task is APROVADA, the lockdown lifts: the suspended package is released,
        // lastBlocked turns false, and lastPackages still holds the server's last list.
        ids.forEach { api.definirStatus(codigo, it, TaskStatus.APROVADA) }
        proximaConsulta()
        esperar("APPS LIBERADOS")
        assertFalse(dpm.isPackageSuspended(admin, jogo))
        assertFalse(Prefs.lastBlocked(app))
        assertEquals(setOf(jogo, app.packageName), Prefs.lastPackages(app).toSet())
    }

    @Test
    fun markDoneMovesTheTaskToAwaitingApproval() {
        val (codigo, ids) = familia("Arrumar o quarto")
        abrir()
        esperar("Arrumar o quarto")
        compose.onNodeWithText("Marcar como feito").performClick()
        esperar("Feito! Esperando a aprovacao de quem controla.")
        assertEquals(TaskStatus.AGUARDANDO_APROVACAO,
            api.obterEstado(codigo).tarefas.single { it.id == ids[0] }.status)
    }

    @Test
    fun aCodeTheServerNoLongerKnowsShowsTheMessage() {
        // The backend never issued this code, so the state request gets 404 and the screen must
        // show the missing-code message.
        Prefs.savePairingCode(app, "SUMIU1")
        abrir()
        esperar("Este codigo nao existe mais")
    }
}
