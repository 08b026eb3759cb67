/*
 * Text for the SPP error codes: 1xxx connect, 2xxx send and receive, 3xxx session, 4xxx heartbeat.
 * messageFor and message are the same lookup under two names.
 */
package com.welmedex.ai.spp

object SppErrorMessages {
    private val messages = mapOf(
        1001 to "已连接，无需重复连接",
        1002 to "正在连接中",
        1005 to "连接异常",
        1008 to "重连次数已用尽",
        2001 to "SPP 发送失败",
        2002 to "数据回调异常",
        2005 to "发送队列已满",
        3001 to "SPP 未连接",
        3002 to "未设置连接委托",
        3003 to "SPP 未初始化，请先调用 init",
        4001 to "心跳超时"
    )

    fun messageFor(code: Int): String = messages[code] ?: "未知错误($code)"

    fun message(code: Int): String = messageFor(code)
}
