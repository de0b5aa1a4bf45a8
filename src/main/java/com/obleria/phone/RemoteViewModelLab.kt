package com.obleria.phone

import android.annotation.SuppressLint
import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.lifecycle.viewModelScope
import com.obleria.audio.AudioEnvironment
import com.obleria.audio.json
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The capture is 16-bit mono at 44.1 kHz, so eight seconds is 705,600 bytes of samples.
private const val SAMPLE_RATE = 44_100
private const val SECONDS = 8

/**
 * Records eight seconds from the microphone into a WAV file under cacheDir/recordings/, the folder
 * @xml/file_paths shares, and hands the file to onDone. recording stays true while it runs, and a
 * call made meanwhile is ignored.
 */
fun RemoteViewModel.record(onDone: (File) -> Unit) {
    if (recording.value) return
    recording.value = true
    val folder = File(getApplication<Application>().cacheDir, "recordings")
    viewModelScope.launch {
        try {
            val file = withContext(Dispatchers.IO) {
                captureWav(File(folder, "ObleRia-${System.currentTimeMillis()}.wav"))
            }
            onDone(file)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            message("Recording failed: ${error.message}")
        } finally {
            recording.value = false
        }
    }
}

/**
 * The phone's report: the audio environment read now and every saved calibration measurement.
 */
fun RemoteViewModel.reportText(): String = JSONObject()
    .put("environment", AudioEnvironment.read(getApplication()).json())
    .put("calibrations", JSONArray(calibrations.value.map { it.json() }))
    .toString(2)

// MainActivity asks for RECORD_AUDIO before record runs.
@SuppressLint("MissingPermission")
private fun captureWav(file: File): File {
    val pcm = ByteArray(SAMPLE_RATE * 2 * SECONDS)
    val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val input = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minimum, 8_192)
    )
    try {
        check(input.state == AudioRecord.STATE_INITIALIZED) { "the microphone could not be opened." }
        input.startRecording()
        var offset = 0
        while (offset < pcm.size) {
            val read = input.read(pcm, offset, minOf(4_096, pcm.size - offset))
            check(read >= 0) { "the microphone stopped ($read)." }
            offset += read
        }
        input.stop()
    } finally {
        input.release()
    }
    file.parentFile?.mkdirs()
    file.outputStream().buffered().use {
        it.write(wavHeader(pcm.size))
        it.write(pcm)
    }
    return file
}

// The 44-byte RIFF header of a PCM WAV file, little-endian as the format requires.
private fun wavHeader(dataBytes: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
    .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(dataBytes)
    .array()
