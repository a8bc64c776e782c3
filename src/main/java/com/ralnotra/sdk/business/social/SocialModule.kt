/*
 * Routes four social events, each keyed by an SdkEvent ordinal, to handlers that register a
 * one-shot callback on the event queue and then start a service call that reports through that
 * callback id. Each callback dispatches 1 with Success or 0 with Fail for the original event id.
 * The module keeps two pieces of state: a timestamped invite-count cache, and the bind status that
 * callSocialFrom writes and callSocialInviteReward reads. That status is therefore only meaningful
 * once a From bind has completed.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.SdkRefCounters
import com.ralnotra.sdk.business.eventHookCanNotLogout
import com.ralnotra.sdk.business.push.EventLogger
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest
import com.ralnotra.sdk.common.event.HookedEventRegistration
import com.ralnotra.sdk.common.event.dispatch
import com.ralnotra.sdk.common.event.eventBus

/**
 * 社交模块
 *
 * 职责：
 * - 社交邀请功能
 * - 分享统计
 * - 邀请关系绑定
 */
class SocialModule : EventHandler {

    /**
     * Returns an empty list, so this module asks for no events; it only serves the ones listed in
     * getEventHandlers.
     */
    override fun getEventSubscriptions(): List<EventRequest<*>> {
        return emptyList()
    }

    /**
     * Every registration carries the Login ordinal as its filter. Only the From and InviteReward
     * handlers are paired with eventHookCanNotLogout.
     */
    override fun getEventHandlers(): List<Event<*, *>> {
        return listOf(
            EventRegistration(SdkEvent.SocialInvite.ordinal, ::callSocialInvite)
                .withFilter(SdkEvent.Login.ordinal),

            EventRegistration(SdkEvent.SocialInviteCount.ordinal, ::callSocialInviteCount)
                .withFilter(SdkEvent.Login.ordinal),

            HookedEventRegistration(SdkEvent.SocialFrom.ordinal, ::callSocialFrom, ::eventHookCanNotLogout)
                .withFilter(SdkEvent.Login.ordinal),

            HookedEventRegistration(SdkEvent.SocialInviteReward.ordinal, ::callSocialInviteReward, ::eventHookCanNotLogout)
                .withFilter(SdkEvent.Login.ordinal),
        )
    }

    // 缓存的邀请数量结果（用于 socialInviteCount）
    private var cachedInviteResult: Pair<Long, Int>? = null

    // 缓存的绑定状态（用于 socialInviteReward）
    private var inviteStatus: Int = 0

    // 负责把邀请内容发送到对应渠道
    private val inviteSender = InviteSender(this)

    /**
     * Left empty on purpose; each handler reaches its queue through the EventHandlerContext it
     * receives instead.
     */
    override fun bindQueue(queue: EventQueue) {
        // 业务模块不需要实现此方法
    }

    /**
     * 社交邀请处理
     */
    private fun callSocialInvite(eventId: Int, type: String, context: EventHandlerContext): Unit {
        // The log entry is written before the invite info is fetched, so it is recorded even when
        // the invite later fails.
        EventLogger.log(
            AppConfig.appId,
            "invite",
            mapOf("tab_a" to type)
        )

        val callbackId = context.queue.register { _: Int, result: Pair<String, String>?, _: EventHandlerContext ->
            if (result != null) {
                // This second callback is registered on the global bus rather than the context
                // queue, and the sender reports its result code through it. Only code 1 counts as
                // success.
                val onSent = eventBus().register { _: Int, code: Int, _: EventHandlerContext ->
                    if (code == 1) {
                        dispatch(eventId, 1, LangText.Success.ordinal)
                    } else {
                        dispatch(eventId, 0, LangText.Fail.ordinal)
                    }
                }

                // The type must be exactly "fb" to use sendFb; any other string, including an
                // empty one, goes to sendOther.
                if (type == "fb") {
                    inviteSender.sendFb(result.first, result.second, onSent)
                } else {
                    inviteSender.sendOther(result.first, result.second, onSent)
                }
            } else {
                dispatch(eventId, 0, LangText.Fail.ordinal)
            }
        }
        InviteInfoService().requestInviteInfo(type, callbackId)
    }

    /**
     * 社交邀请奖励处理
     */
    private fun callSocialInviteReward(eventId: Int, data: Any?, context: EventHandlerContext): Unit {
        // 绑定状态不为 1 时，先通知 Success
        if (inviteStatus != 1) {
            // While the status is anything other than 1 (the default is 0), a Success is
            // dispatched at once, and validation then dispatches a second result for the same id.
            dispatch(eventId, 1, LangText.Success.ordinal)
        }

        val callbackId = context.queue.register { _: Int, result: Boolean, _: EventHandlerContext ->
            if (result) {
                dispatch(eventId, 1, LangText.Success.ordinal)
            } else {
                dispatch(eventId, 0, LangText.Fail.ordinal)
            }
            // Runs after either outcome, so the counter is decremented once per validation
            // response.
            SdkRefCounters.updateLogoutRefCount(false)
        }
        InviteValidationService().validateInvite(callbackId)
    }

    /**
     * 获取邀请数量处理
     */
    private fun callSocialInviteCount(eventId: Int, data: Any?, context: EventHandlerContext): Unit {
        // 检查缓存（10秒内）
        val cached = cachedInviteResult
        // For example, an entry cached at t=1000 ms and read at t=9000 ms gives 8000 < 10000, so
        // the cached count is returned without a request.
        if (cached != null && System.currentTimeMillis() - cached.first < 10000L) {
            dispatch(eventId, 1, LangText.Success.ordinal, cached.second)
            return
        }

        val callbackId = context.queue.register { _: Int, result: Pair<Long, Int>?, _: EventHandlerContext ->
            if (result != null) {
                // Only non-null results replace the cache; a failure leaves any older entry in
                // place.
                cachedInviteResult = result
                dispatch(eventId, 1, LangText.Success.ordinal, result.second)
            } else {
                dispatch(eventId, 0, LangText.Fail.ordinal)
            }
        }
        InviteService().checkAndFetchInvites(callbackId)
    }

    /**
     * 绑定 From 参数处理
     */
    private fun callSocialFrom(eventId: Int, data: Any?, context: EventHandlerContext): Unit {
        val callbackId = context.queue.register { _: Int, result: Int?, _: EventHandlerContext ->
            if (result != null) {
                // This value is what callSocialInviteReward checks against 1.
                inviteStatus = result
                dispatch(eventId, 1, LangText.Success.ordinal, result)
            } else {
                dispatch(eventId, 0, LangText.Fail.ordinal)
            }
            SdkRefCounters.updateLogoutRefCount(false)
        }
        BindService().bindAccount(callbackId)
    }
}
