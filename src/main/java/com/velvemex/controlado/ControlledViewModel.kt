/*
 * Keeps the controlled device in step with the server through one StateFlow. A pairing code,
 * either saved earlier or created by generateCode, starts a poll loop. Each pass fetches the
 * server state, decides whether the device is blocked, passes that to BlockManager and Prefs, and
 * publishes the result to the UI. Failures become a readable message in the error field.
 */
package com.velvemex.controlado

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velvemex.shared.ApiException
import com.velvemex.shared.Servidor
import com.velvemex.shared.TaskStatus
import com.velvemex.shared.UnlockCalculator
import com.velvemex.shared.UnlockTaskApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ControlledViewModel(application: Application) : AndroidViewModel(application) {

    private val api = UnlockTaskApi()

    private val _state = MutableStateFlow(
        ControlledUiState(
            pairingCode = Prefs.pairingCode(application),
            isDeviceOwner = BlockManager.isDeviceOwner(application)
        )
    )
    val state: StateFlow<ControlledUiState> = _state.asStateFlow()

    /**
     * Holds the one running poll loop; startPolling cancels it before starting another, so only
     * one loop polls at a time.
     */
    private var pollingJob: Job? = null

    init {
        // Se ja existe codigo salvo, comeca a sincronizar automaticamente.
        _state.value.pairingCode?.let { startPolling(it) }
    }

    /** Relê se este app e Device Owner e atualiza o estado. */
    fun refreshDeviceOwner() {
        _state.update { it.copy(isDeviceOwner = BlockManager.isDeviceOwner(getApplication<Application>())) }
    }

    /** Cria uma familia nova e inicia o polling. */
    fun generateCode() {
        // While a creation is in flight, further taps return here, so a second family is not
        // created.
        if (_state.value.isGeneratingCode) return
        _state.update { it.copy(isGeneratingCode = true, error = null) }
        viewModelScope.launch {
            try {
                val code = withContext(Dispatchers.IO) { api.criarFamilia() }
                // Saving before polling lets init resume with the same code after the app
                // restarts.
                Prefs.savePairingCode(getApplication(), code)
                _state.update { it.copy(pairingCode = code, isGeneratingCode = false) }
                startPolling(code)
            } catch (e: Exception) {
                _state.update { it.copy(isGeneratingCode = false, error = friendlyError(e)) }
            }
        }
    }

    /**
     * Marca uma tarefa como concluida a partir deste aparelho. Leva para aguardando.
     */
    fun markDone(taskId: String) {
        val code = _state.value.pairingCode ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.definirStatus(code, taskId, TaskStatus.AGUARDANDO_APROVACAO)
                }
                // Refreshing right away shows the new status without waiting up to POLL_MS for the
                // loop.
                refreshOnce(code)
            } catch (e: Exception) {
                _state.update { it.copy(error = friendlyError(e)) }
            }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun startPolling(code: String) {
        pollingJob?.cancel()
        // isLoading stays true until the first refreshOnce ends, whether it succeeds or fails.
        _state.update { it.copy(isLoading = true) }
        pollingJob = viewModelScope.launch {
            // Runs until the job is cancelled, by a new startPolling or when viewModelScope ends.
            // A failed fetch does not end the loop because refreshOnce catches its own errors.
            while (true) {
                refreshOnce(code)
                delay(POLL_MS)
            }
        }
    }

    /** Busca o estado uma vez e atualiza; o lockdown segue o estado do servidor. */
    private suspend fun refreshOnce(code: String) {
        try {
            val estado = withContext(Dispatchers.IO) { api.obterEstado(code) }
            // The blocked flag is worked out again from the task list on every fetch, so the lock
            // follows the latest server data.
            val blocked = UnlockCalculator.isBlocked(estado.tarefas)
            val ctx = getApplication<Application>()

            // === LOCKDOWN ===
            BlockManager.apply(ctx, estado.blockedPackages, blocked)
            Prefs.saveLastState(ctx, blocked, estado.blockedPackages)

            _state.update {
                it.copy(
                    tasks = estado.tarefas,
                    blockedPackages = estado.blockedPackages,
                    isBlocked = blocked,
                    isDeviceOwner = BlockManager.isDeviceOwner(ctx),
                    isLoading = false,
                    error = null
                )
            }
        } catch (e: Exception) {
            // On failure the previous tasks and lock state stay as they were; only the loading
            // flag and the error change.
            _state.update { it.copy(isLoading = false, error = friendlyError(e)) }
        }
    }

    private fun friendlyError(e: Throwable): String {
        // Only an ApiException with status 404 gets the missing-code text. A 500 or a network
        // error gets the generic text with the server URL.
        return if ((e as? ApiException)?.httpStatus == 404) {
            "Este codigo nao existe mais no servidor. Gere um codigo novo ou avise quem controla."
        } else {
        "Nao foi possivel falar com o servidor (${Servidor.url}). Verifique a internet deste celular. " +
            "Detalhe: ${e.message}"
        }
    }

    companion object {
        /**
         * The wait starts after each refresh ends, so a 500 ms request gives a cycle of about 3.5
         * s.
         */
        private const val POLL_MS = 3_000L
    }
}
