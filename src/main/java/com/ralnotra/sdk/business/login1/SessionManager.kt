/*
 * Owns the game's Login and Logout events and the session they produce. Login waits for Init, maps
 * the name to a LoginType and starts DefaultLoginFlow. The flow ends either in onLoginFailed or in
 * a SetRegion post. onRegion turns that post into the Login post, the uid and login flag, a Reg or
 * Login push, and the game's answer. Each ending takes and clears loginEventId, so a request is
 * answered at most once.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.Flow998_DataGetUser
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.ResultCodes
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.push.PushEvent
import com.ralnotra.sdk.business.push.PushEventDispatcher
import com.ralnotra.sdk.business.push.PushParam
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest
import com.ralnotra.sdk.common.event.dispatch
import java.util.concurrent.CancellationException

/** The logged-in session: answers the game's Login and Logout. */
class SessionManager : EventHandler {
    private val flow = DefaultLoginFlow(this)
    private var region: String? = null
    /**
     * -1 means no login is waiting for an answer.
     */
    private var loginEventId = -1
    private var loginType = ""

    fun region(): String? = region

    fun uid(): String? = flow.user?.getUid()

    fun getUserName(): String? = flow.user?.getName()

    override fun bindQueue(queue: EventQueue) {}

    override fun getEventHandlers(): List<Event<*, *>> = listOf(
        EventRegistration(SdkEvent.Login.ordinal, ::callLogin).after(SdkEvent.Init.ordinal),
        EventRegistration(SdkEvent.Logout.ordinal, ::callLogout),
    )

    override fun getEventSubscriptions(): List<EventRequest<*>> = listOf(
        EventRequest { _, data: String?, _ -> onRegion(data) }.after(SdkEvent.SetRegion.ordinal)
    )

    private fun callLogin(eventId: Int, name: String?, context: EventHandlerContext) {
        val type = LoginType.fromString(name ?: "")
            ?: return dispatch(eventId, ResultCodes.loginFailCode, LangText.LoginNoSupport.ordinal)
        loginEventId = eventId
        loginType = type.name
        flow.login(type, false)
    }

    /** The region is set for the session's user: the login is done. */
    private fun onRegion(data: String?) {
        region = data
        // With no user yet, the region is stored but loginEventId stays set for a later SetRegion.
        val user = flow.user ?: return
        val eventId = loginEventId.also { loginEventId = -1 }
        // A SetRegion with no pending login, such as a second one, only updates the region.
        if (eventId < 0) return
        val uid = user.getUid()
        // This post is the Login event that the handlers filtered on Login wait for.
        EventBus.post(SdkEvent.Login.ordinal, uid, true)
        AppConfig.uidRef.value = uid
        AppMetaConfig.loginFlag = true
        val push = mapOf(PushParam.Uid to uid, PushParam.Method to loginType)
        PushEventDispatcher.dispatch(if (flow.isNew) PushEvent.Reg else PushEvent.Login, push)
        val result = Flow998_DataGetUser(uid, user.getName(), user.getPhoto(), region, flow.country)
        dispatch(eventId, ResultCodes.loginSuccessCode, LangText.Success.ordinal, result)
    }

    internal fun onLoginFailed(err: Throwable?) {
        val eventId = loginEventId.also { loginEventId = -1 }
        // The uid is cleared only when no earlier login succeeded, so a failed re-login keeps the
        // signed-in uid.
        if (!AppMetaConfig.loginFlag) AppConfig.uidRef.value = ""
        err?.let { ErrorReporter.report(it) }
        // The error was reported above, so it is logged even when no request is pending.
        if (eventId < 0) return
        if (err is CancellationException) {
            dispatch(eventId, ResultCodes.loginCancelCode, LangText.LoginCancel.ordinal)
        } else {
            dispatch(eventId, ResultCodes.loginFailCode, LangText.LoginFail.ordinal)
        }
    }

    /** Once nothing holds CanLogout: signs out and clears the session. */
    private fun callLogout(eventId: Int, arg: Any?, context: EventHandlerContext) {
        // A false from the subscription answers Timeout and leaves the session as it was.
        EventBus.subscribe(SdkEvent.CanLogout.ordinal, 30) { ok ->
            if (!ok) return@subscribe dispatch(eventId, 0, LangText.Timeout.ordinal)
            flow.logout()
            EventBus.remove(SdkEvent.Login.ordinal)
            EventBus.remove(SdkEvent.SetRegion.ordinal)
            region = null
            AppConfig.uidRef.value = ""
            AppMetaConfig.loginFlag = false
            dispatch(eventId, 1, LangText.Success.ordinal)
        }
    }
}
