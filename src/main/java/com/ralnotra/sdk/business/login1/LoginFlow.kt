/*
 * Runs the shared login sequence. doRequestUserInfo drives one handler from a client id token to a
 * user info request, then passes accepted info to setRegionInfo, whose own handler may post a
 * region event. Failed steps retry after three seconds on the main executor and report only the
 * 1st, 51st, 101st failure and so on. Subclasses supply the manager, the user and the login entry
 * points.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.MessageBuilder
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.NormalizedString
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.common.logger.Logger2
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

abstract class LoginFlow {
    abstract val manager: SessionManager

    val logger = Logger2(this::class)

    abstract fun login(type: LoginType, silent: Boolean)

    internal abstract fun updateUser(user: LoginUser, firstLogin: Boolean)

    abstract fun setAutoLogin(autoLogin: Boolean)

    abstract val user: LoginUser?

    abstract fun checkSession(silent: Boolean, callback: (Boolean) -> Unit)

    internal fun doRequestUserInfo(
        uid: String, user: LoginUser? = null,
        normalized: NormalizedString? = null
    ) {
        // 0: waiting for the client id token, 1: waiting for the user info
        val phase = atomic(0)
        // With a user, the flow goes back to phase 0 and waits on the user's login result. Without
        // one, it requests user info at once, with no id_token.
        val handleClientId: (Int) -> Unit = { eventId ->
            if (user != null) {
                phase.value = 0
                user.onLoginResult(eventId)
            } else {
                phase.value = 1
                TokenRequester().request(uid, mapOf("data" to normalized), 1, eventId)
            }
        }
        var attempt = 0
        // Int.MAX_VALUE fills the argument that setRegionInfo names times. The handler's event id
        // then starts the flow through handleClientId.
        EventBus.register(Int.MAX_VALUE) { eventId, arg: Any?, context ->
            if (phase.value == 0) {
                if (arg is Throwable) {
                    attempt++
                    if (attempt % 50 == 1) {
                        val info = ErrorInfo(
                            "clientIdToken_fail",
                            MessageBuilder.start("attempt=").append(attempt).append(',')
                                .append(arg.message).toString(), arg
                        )
                        ErrorReporter.report(info)
                    }
                    MainExecutor.schedule(3.seconds) {
                        handleClientId(eventId)
                    }
                    return@register
                }
                phase.value = 1
                TokenRequester().request(
                    uid, mapOf("data" to normalized, "id_token" to arg), 1, eventId
                )
            } else {
                // A null info answer restarts from the client id step after three seconds.
                if (arg == null) {
                    phase.value = 0
                    MainExecutor.schedule(3.seconds) {
                        handleClientId(eventId)
                    }
                    return@register
                }
                // The event is finished before the check. So info rejected by AppConfig.checker,
                // or any info when no user was given, ends the flow.
                context.handle.finish(eventId)
                val info = arg as UserInfo
                if (AppConfig.checker.check(info)) {
                    user?.let { setRegionInfo(uid, user, info, Int.MAX_VALUE) }
                }
            }
        }.also { eventId ->
            handleClientId(eventId)
        }
    }

    /**
     * The handler gets null on success. On a Throwable it asks the user again after three seconds
     * unless the event id is -1. On success it finishes the event and posts SetRegion with
     * info.data, unless AppConfig.checker accepts uid.
     */
    fun setRegionInfo(
        uid: String, user: LoginUser, info: UserInfo, times: Int
    ) {
        var retry = 0
        EventBus.register(times) { eventId, arg: Throwable?, context ->
            if (arg != null) {
                retry++
                if (retry % 50 == 1) {
                    val info = ErrorInfo(
                        "setRegionInfo_fail", MessageBuilder.start("attempt=").append(retry)
                            .append(',').append(arg.message).toString()
                    )
                    ErrorReporter.report(info)
                }
                if (eventId != -1) {
                    MainExecutor.schedule(3.seconds) {
                        user.onInfoResult(info, eventId)
                    }
                }
                return@register
            }
            context.handle.finish(eventId)
            if (AppConfig.checker.check(uid)) {
                return@register
            }
            EventBus.post(SdkEvent.SetRegion.ordinal, info.data)
        }.also { eventId ->
            user.onInfoResult(info, eventId)
        }
    }
}
