/*
 * Captures a snapshot of the device's build identity, music-stream volume, output devices and
 * output mixer properties, and turns it into JSON. The companion's read queries AudioManager and
 * Build once per call and builds an immutable value, using typeName to label each output's device
 * type. json then flattens that value and its outputs into nested JSON objects and arrays. No
 * state is kept between calls, so a later read is needed to see changed volume or newly connected
 * devices.
 */
package com.obleria.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

data class AudioEnvironment(
    val manufacturer: String,
    val model: String,
    val android: String,
    val sdk: Int,
    val build: String,
    val volume: Int,
    val maxVolume: Int,
    val fixedVolume: Boolean,
    val outputs: List<AudioOutput>,
    val sampleRate: String,
    val framesPerBuffer: String,
) {
    /**
     * Builds a new JSONObject on each call, using the property names as keys plus a fixed
     * systemDelay entry and an outputs array.
     */
    fun json(): JSONObject = JSONObject()
        .put("manufacturer", manufacturer)
        .put("model", model)
        .put("android", android)
        .put("sdk", sdk)
        .put("build", build)
        .put("volume", volume)
        .put("maxVolume", maxVolume)
        .put("fixedVolume", fixedVolume)
        .put("sampleRate", sampleRate)
        .put("framesPerBuffer", framesPerBuffer)
        // System-wide delay is reported as unsupported; it needs the privileged MODIFY_AUDIO_ROUTING API.
        .put("systemDelay", "unsupported: privileged MODIFY_AUDIO_ROUTING API")
        .put("outputs", JSONArray().apply {
            // Outputs keep their list order, and each integer list becomes a JSONArray, so an
            // empty list is written as [] rather than left out.
            outputs.forEach { o ->
                put(JSONObject()
                    .put("id", o.id)
                    .put("name", o.name)
                    .put("type", o.type)
                    .put("sampleRates", JSONArray(o.sampleRates))
                    .put("channelCounts", JSONArray(o.channelCounts))
                    .put("encodings", JSONArray(o.encodings)))
            }
        })

    companion object {
        fun read(context: Context): AudioEnvironment {
            val am = context.getSystemService(AudioManager::class.java)
            // getProperty returns null when the device does not report a value, so sampleRate and
            // framesPerBuffer then hold "not exposed" instead of a number string.
            return AudioEnvironment(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                android = Build.VERSION.RELEASE,
                sdk = Build.VERSION.SDK_INT,
                build = Build.DISPLAY,
                volume = am.getStreamVolume(AudioManager.STREAM_MUSIC),
                maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                fixedVolume = am.isVolumeFixed,
                outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { device ->
                    AudioOutput(
                        id = device.id,
                        name = device.productName.toString(),
                        type = typeName(device.type),
                        sampleRates = device.sampleRates.toList(),
                        channelCounts = device.channelCounts.toList(),
                        encodings = device.encodings.toList(),
                    )
                },
                sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) ?: "not exposed",
                framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) ?: "not exposed",
            )
        }

        // Only the listed device types get readable labels; any other code n falls through to
        // "Android type n", so unknown devices still get a label.
        fun typeName(type: Int) = when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
            AudioDeviceInfo.TYPE_HDMI_EARC -> "HDMI eARC"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Built-in speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Wired headphones"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE headset"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth LE speaker"
            else -> "Android type $type"
        }
    }
}
