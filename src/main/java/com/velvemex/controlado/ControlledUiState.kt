/*
 * Immutable screen state whose defaults describe an unpaired, unblocked, non-owner screen with no
 * tasks, no loading and no error.
 */
package com.velvemex.controlado

import com.velvemex.shared.TaskItem

data class ControlledUiState(
    val pairingCode: String? = null,
    val tasks: List<TaskItem> = emptyList(),
    val blockedPackages: List<String> = emptyList(),
    val isBlocked: Boolean = false,
    val isDeviceOwner: Boolean = false,
    val isLoading: Boolean = false,
    val isGeneratingCode: Boolean = false,
    val error: String? = null
)
