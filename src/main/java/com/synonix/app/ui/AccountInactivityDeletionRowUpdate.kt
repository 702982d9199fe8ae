package com.synonix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

// Function reference to the local `update` function of AccountInactivityDeletionRow.
internal class AccountInactivityDeletionRowUpdate(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val token: State<String>,
    private val checked: MutableState<Boolean>,
    private val status: MutableState<String>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "update",
    "AccountInactivityDeletionRow\$update(Lkotlinx/coroutines/CoroutineScope;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/State;" +
        "Landroidx/compose/runtime/MutableState;" +
        "Landroidx/compose/runtime/MutableState;Z)V",
    0
), Function1<@JvmSuppressWildcards Boolean, Unit> {
    /**
     * Arity 1: the Boolean is the trailing Z in the signature and is passed after the captured
     * state.
     */
    override fun invoke(p1: @JvmSuppressWildcards Boolean) {
        // Each call acts on the scope and states captured when this reference was built.
        `AccountInactivityDeletionRow$update`(scope, busy, token, checked, status, p1)
    }
}
