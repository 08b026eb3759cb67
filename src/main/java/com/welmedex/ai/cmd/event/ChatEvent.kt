/*
 * Lists the dialog events of a voice conversation, each with an integer code and a Chinese
 * description, and converts a raw code back into its constant through fromValue.
 */
package com.welmedex.ai.cmd.event

/**
 * 对话事件类型枚举
 * 用于表示语音对话过程中的各种事件状态
 * 
 */
enum class ChatEvent(val value: Int, val description: String) {
    STB_DIALOG_EVENT_NULL(0, "无效事件"),
    STB_DIALOG_EVENT_SERVICE_AUTH_BEGIN(1, "服务认证开始"),
    STB_DIALOG_EVENT_SERVICE_AUTH_SUCCESS(2, "服务认证成功"),
    STB_DIALOG_EVENT_SERVICE_AUTH_FAILED(3, "服务认证失败"),
    STB_DIALOG_EVENT_SERVICE_AUTH_TIMEOUT(4, "服务认证超时"),
    STB_DIALOG_EVENT_SERVICE_CONNECT_BEGIN(5, "服务连接开始"),
    STB_DIALOG_EVENT_SERVICE_CONNECT_SUCCESS(6, "服务连接成功"),
    STB_DIALOG_EVENT_SERVICE_CONNECT_FAIL(7, "服务连接失败"),
    STB_DIALOG_EVENT_SERVICE_CONNECT_TIMEOUT(8, "服务连接超时"),
    STB_DIALOG_EVENT_SERVICE_DISCONNECTED(9, "服务已断开"),
    STB_DIALOG_EVENT_IDLE(10, "空闲状态"),
    STB_DIALOG_EVENT_DIALOG_BEGIN(11, "对话开始"),
    STB_DIALOG_EVENT_DIALOG_END(12, "对话结束"),
    STB_DIALOG_EVENT_START_WITH_DIALOG_ID(13, "使用对话 ID 开始对话"),
    STB_DIALOG_EVENT_RECORDING(14, "正在录音"),
    STB_DIALOG_EVENT_RECORD_TIMEOUT(15, "录音超时"),
    STB_DIALOG_EVENT_RSP_WAITING(16, "等待响应"),
    STB_DIALOG_EVENT_RSP_TIMEOUT(17, "响应超时"),
    STB_DIALOG_EVENT_PLAYING(18, "正在播放"),
    STB_DIALOG_EVENT_PLAY_END(19, "播放结束"),
    STB_DIALOG_EVENT_ANSWER_TIME(20, "回答时间"),
    STB_DIALOG_EVENT_ASK_FAIL(21, "ack失败");

    companion object {
        /**
         * 根据值获取对应的枚举
         * @param value 状态值
         * @return 对应的枚举值，如果未找到则抛出异常
         */
        fun fromValue(value: Int): ChatEvent {
            // Does a linear search over every constant by value. For example, 14 gives
            // STB_DIALOG_EVENT_RECORDING. Unlike the Sco enums, which fall back to a default, a
            // code with no match such as 22 throws IllegalArgumentException, so callers must
            // handle that exception.
            return values().find { it.value == value }
                ?: throw IllegalArgumentException("未知的对话事件值: $value")
        }
    }
}
