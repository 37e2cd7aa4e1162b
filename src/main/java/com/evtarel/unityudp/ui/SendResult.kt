/*
 * Outcome of a send; isPartial marks sends where only some targets succeeded.
 */
package com.evtarel.unityudp.ui

data class SendResult(
    val message: String,
    val isSuccess: Boolean,
    val isPartial: Boolean = false
)
