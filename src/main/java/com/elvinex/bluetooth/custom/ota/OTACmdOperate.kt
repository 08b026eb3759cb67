/*
 * Runs an over-the-air firmware update over custom Bluetooth commands sent through
 * CustomCommandManager. startOta hands the work to a command thread, which sends a start control
 * command and waits for the device to report a connection-parameter change. It then sends a file
 * header and reads the file in chunks on a transfer thread, sending each as a numbered data
 * packet. An empty end packet and a verify command follow. The volatile fields sequence,
 * fileStream, fileSize, sentBytes and sending are shared between these threads, and the sending
 * flag is what stops the data loop.
 */
package com.elvinex.bluetooth.custom.ota

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jieli.jl_rcsp.model.base.BaseError
import command.CustomCommandManager
import command.OnCustomCommandCallback
import command.OnCustomCommandListener
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OTACmdOperate {

    // 线程池配置
    private val commandExecutor = Executors.newSingleThreadExecutor()
    /**
     * The chunk loop in transferStream runs on this thread, apart from the command thread, so a
     * long file read does not hold up command handling.
     */
    private val transferExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var sequence = 0
    @Volatile
    private var fileStream: InputStream? = null
    @Volatile
    private var fileSize: Long = 0
    @Volatile
    private var sentBytes: Long = 0
    /**
     * Only used to fire the 15-second timeout in awaitConnectParamUpdate.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Used only to deliver onProgress on the main thread; the other listener methods run on
     * whichever thread reports them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Error codes used below: 1001 start, 1002 header, 1003 exception, 1005 close, 1007 data, 1009
     * verify send, 1010 verify mismatch, 1012 read or stop, 1013 timeout; a non-null BaseError is
     * passed through with its own code and message.
     */
    interface OtaListener {
        fun onStart(fileSize: Long)
        fun onProgress(percent: Float)
        fun onSuccess()
        fun onError(code: Int, message: String)
    }

    // 是否正在发送文件数据
    @Volatile
    private var sending = false

    /**
     * Each byte becomes two uppercase hex digits plus a space, so bytes 0x0A and 0xFF give "0A FF
     * " with a trailing space.
     */
    fun toHexString(bytes: ByteArray): String {
        return buildString{
            bytes.forEach {
                append(String.format("%02X ", it))
            }
        }
    }

    private fun closeFileStream(listener: OtaListener?) {
        // Cleared before closing, so the transfer loop exits at its next check instead of reading
        // from a closed stream.
        sending = false
        try {
            fileStream?.close()
        } catch (e: IOException) {
            // A close failure is only reported when a listener is given; stopOta passes null, so
            // it stays silent there.
            listener?.onError(1005, "Resource cleanup failed: ${e.message}")
        } finally {
            fileStream = null
        }
    }

    /**
     * Never cancelled; each updateProgress call launches a new coroutine in it.
     */
    val scope = CoroutineScope(Dispatchers.Default)

    // 停止OTA
    fun stopOta() {
        // Clearing sending first ends the data loop, then control command 1 is sent; the result is
        // only logged and never reaches an OtaListener.
        closeFileStream(null)
        sendCommand(OtaCommand.controlCommand(1), object : OnCustomCommandCallback {
            override fun onSuccess(
                bluetoothDevice: BluetoothDevice?,
                data: ByteArray?
            ) {
                logError("stopOTA success......")
            }

            override fun onError(
                bluetoothDevice: BluetoothDevice?,
                baseError: BaseError?
            ) {
                logError("stopOTA 失败：${baseError?.message}")
            }
        })
    }

    fun queryVersion(callback: OnCustomCommandCallback){
        // Goes to CustomCommandManager directly rather than through sendCommand, and false asks
        // for a response, so the version reply arrives in data.
        CustomCommandManager.sendCustomCommand(false, OtaCommand.versionQueryCommand(), object : OnCustomCommandCallback{
            override fun onSuccess(device: BluetoothDevice?, data: ByteArray?) {
                callback.onSuccess(device, data)
            }

            override fun onError(device: BluetoothDevice?, error: BaseError?) {
                logError("OTA版本获取失败：${error?.message}")
                callback.onError(device, error)
            }
        })
    }

    // 公共发送方法
    @OptIn(ExperimentalStdlibApi::class)
    fun sendCommand(
        data: ByteArray,
        callback: OnCustomCommandCallback?,
        isNoResponse: Boolean = false,
    ) {
        // Data packets pass isNoResponse = true, while control, header and verify commands use the
        // default false and wait for a reply.
        logError("发送命令：isNoResponse = $isNoResponse ${toHexString(data)}")
        CustomCommandManager.sendCustomCommand(isNoResponse, data, object : OnCustomCommandCallback {
            override fun onSuccess(bluetoothDevice: BluetoothDevice?, data: ByteArray?) {
                logError("发送命令成功：${data?.toHexString()}")
                callback?.onSuccess(bluetoothDevice, data)
            }

            override fun onError(
                bluetoothDevice: BluetoothDevice?,
                baseError: BaseError?
            ) {
                logError("发送命令失败：${baseError?.message}")
                callback?.onError(bluetoothDevice, baseError)
            }
        })
    }

    private fun transferStream(ota_pkg_length: Int, inputStream: InputStream?, listener: OtaListener?, callback: OnCustomCommandCallback?) {
        // Payload per packet is the packet length minus 36; a chunk of 244 gives 208 payload
        // bytes.
        val buffer = ByteArray(ota_pkg_length - 36)
        try {
            var bytesRead: Int
            while (sending) {
                // A null stream counts as a read of 0 bytes, so the loop keeps going without
                // adding to sentBytes.
                bytesRead = inputStream?.read(buffer) ?: 0
                // End of file: the flag is cleared, an empty data packet with sequence 0 is sent,
                // then the callback moves on to verification.
                if(bytesRead == -1){
                    sending = false
                    logError("发送完成...")
                    val endPkg = OtaCommand.dataCommand(0, ByteArray(0))
                    sendCommand(endPkg, null, true)
                    // The same 20 ms pause as between data packets, so the end packet is not
                    // followed straight away by the verify command.
                    Thread.sleep(20)
                    callback?.onSuccess(null, null)
                    break
                }
                // The last read may be shorter than the buffer; copyOf trims it so no stale bytes
                // are sent.
                val validData = buffer.copyOf(bytesRead)
                val dataPkg = OtaCommand.dataCommand(sequence.toByte(), validData)
                sendCommand(dataPkg, null,true)

                sentBytes += bytesRead
                updateProgress(listener)
                // Sequence wraps after 255 back to 0; toByte keeps the low eight bits, so 200 is
                // sent as the byte C8.
                sequence = (sequence + 1) % 256
                Thread.sleep(20)
            }
        } catch (e: IOException) {
            logError("读取文件错误：${e.message}")
            sending = false
            callback?.onError(null, BaseError(1012, "读取文件错误"))
        }finally {
            // If the loop left while sending was still true, for example through an exception other
            // than a read error, a 1012 stop error is reported; a read error is reported once, above.
            if(sending){
                callback?.onError(null, BaseError(1012, "OTA 停止发送文件"))
            }
        }
    }

    private fun logError(message: String) {
        Log.e(OtaCommand::class.java.simpleName, message)
    }

    fun startOta(filePath: String, chunk: Int, listener: OtaListener?) {
        // Only blocks a new start once sending is true, which is after the file header is
        // acknowledged.
        if (sending) {
            listener?.onError(1001, "OTA already in progress")
            return
        }
        commandExecutor.execute { startFileTransfer(filePath, listener, chunk) }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun startFileTransfer(filePath: String, listener: OtaListener?, chunk: Int) {
        try {
            // Counters are reset before any command is sent, so the progress of a new run starts
            // from zero.
            sequence = 0
            sentBytes = 0
            val file = File(filePath)
            fileSize = file.length()
            logError("发送开始命令...... ${OtaCommand.fileHeaderCommand(fileSize).toHexString()} $filePath")
            // 开始命令
            sendCommand(OtaCommand.controlCommand(0),
                object : OnCustomCommandCallback {
                override fun onSuccess(device: BluetoothDevice?, data: ByteArray?) {
                    logError("发送开始命令 success......")
                    // Blocks the thread running this callback for up to 15 seconds until the
                    // device reports FF 01 00.
                    if (!awaitConnectParamUpdate()) {
                        logError("等待连接参数切换超时")
                        listener?.onError(1013, "等待连接参数切换超时")
                        return
                    }
                    logError("连接参数切换成功，开始发送文件头")
                    // 发送文件头
                    sendCommand(OtaCommand.fileHeaderCommand(fileSize),
                        object : OnCustomCommandCallback {
                            override fun onSuccess(device: BluetoothDevice?, data: ByteArray?) {
                                logError("发送文件头 success......")
                                // 初始化进度
                                listener?.onStart(fileSize)

                                // 创建文件流并开始传输
                                fileStream = FileInputStream(file)
                                sending = true

                                // 启动异步传输
                                transferExecutor.execute {
                                    transferStream(chunk, fileStream, listener, object : OnCustomCommandCallback {
                                        override fun onSuccess(
                                            bluetoothDevice: BluetoothDevice?,
                                            data: ByteArray?
                                        ) {
                                            logError("发送文件数据 success......")
                                            // Built from the file path; the reply to this command
                                            // decides whether the update succeeded.
                                            val verifyCommand = OtaCommand.verifyCommand(filePath)
                                            sendCommand(verifyCommand, object : OnCustomCommandCallback {
                                                override fun onSuccess(
                                                    bluetoothDevice: BluetoothDevice?,
                                                    data: ByteArray?
                                                ) {
                                                    logError("发送校验命令 success......")
                                                    // A null or empty reply counts as a verify failure
                                                    // with code 1010.
                                                    if (data != null && data.isNotEmpty() && OtaCommand.isVerifySuccess(data)) {
                                                        logError("校验成功")
                                                        listener?.onSuccess()
                                                    } else {
                                                        listener?.onError(1010, "校验失败")
                                                    }
                                                }

                                                override fun onError(
                                                    bluetoothDevice: BluetoothDevice?,
                                                    baseError: BaseError?
                                                ) {
                                                    if (baseError == null) {
                                                        listener?.onError(1009, "OTA 发送校验命令失败。")
                                                    } else {
                                                        listener?.onError(baseError.code, baseError.message)
                                                    }
                                                }
                                            })
                                        }

                                        override fun onError(
                                            bluetoothDevice: BluetoothDevice?,
                                            baseError: BaseError?
                                        ) {
                                            if (baseError == null) {
                                                listener?.onError(1007, "OTA 文件数据发送失败。")
                                            } else {
                                                listener?.onError(baseError.code, baseError.message)
                                            }
                                        }
                                    })
                                    // The transfer has ended: sending is cleared and the file closed.
                                    closeFileStream(listener)
                                }
                            }

                            override fun onError(device: BluetoothDevice?, baseError: BaseError?) {
                                if (baseError == null) {
                                    listener?.onError(1002, "OTA 文件头发送失败。")
                                } else {
                                    listener?.onError(baseError.code, baseError.message)
                                }
                            }
                        })
                }

                override fun onError(device: BluetoothDevice?, baseError: BaseError?) {
                    if (baseError == null) {
                        listener?.onError(1001, "OTA 开始失败。")
                    } else {
                        listener?.onError(baseError.code, baseError.message)
                    }
                }
            })
        } catch (e: Exception) {
            listener?.onError(1003, "File transfer failed: ${e.message}")
        }
    }

    private fun updateProgress(listener: OtaListener?) {
        // Once sending is false, for example after the end of file, no further progress is posted.
        if (!sending) return
        scope.launch {
            // The ratio is read after the 200 ms delay, so it shows sentBytes at that moment
            // rather than at the call; 5120 of 10240 bytes gives 50.0.
            delay(200)
            val progress = (sentBytes.toFloat() / fileSize * 100).coerceIn(0f, 100f)
            logError("传输进度：$progress%")
            mainHandler.post { listener?.onProgress(progress) }
        }
    }

    /**
     * Returns true only if an FF 01 00 report arrives before the 15-second timeout; either path
     * removes the listener and releases the latch.
     */
    private fun awaitConnectParamUpdate(): Boolean {
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        val listener = object : OnCustomCommandListener {
            override fun onCustomCommand(device: BluetoothDevice?, data: ByteArray?) {
                // 设备上报 FF 01 00 表示连接参数更新成功
                if (data != null
                    && data.size >= 3
                    && data[0] == 0xFF.toByte()
                    && data[1] == 0x01.toByte()
                    && data[2] == 0x00.toByte()
                ) {
                    logError("收到连接参数更新成功上报")
                    success.set(true)
                    // Removed inside the callback so later reports do not set success or count
                    // down again.
                    CustomCommandManager.removeOnCustomCommandListener(this)
                    latch.countDown()
                }
            }
        }
        CustomCommandManager.addOnCustomCommandListener(listener)
        // After 15 s the timeout releases the latch with success still false, and the method
        // returns false.
        val timeoutFuture = scheduler.schedule({
            logError("连接参数更新等待超时")
            CustomCommandManager.removeOnCustomCommandListener(listener)
            latch.countDown()
        }, 15L, TimeUnit.SECONDS)
        try {
            latch.await()
        } catch (e: InterruptedException) {
            // On interrupt the flag is restored and the method returns whatever success holds,
            // normally false.
            Thread.currentThread().interrupt()
        }
        // cancel(false) stops the timeout task if it has not run yet; it does not interrupt it
        // once started.
        timeoutFuture.cancel(false)
        return success.get()
    }
}
