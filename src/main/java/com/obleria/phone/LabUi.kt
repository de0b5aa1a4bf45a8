/*
 * Builds a scrolling Compose screen where the user picks a relative delay correction, types manual
 * before and after measurements, and saves them through the view model. The correction is held
 * twice: an integer that drives the label, slider and save call, and a text mirror that is parsed
 * only when the apply button is tapped. Saved calibrations from the view model's flow are shown in
 * reverse list order, and each one can be loaded back into the form. Recording and both exports
 * are left to callbacks from the caller, and the view model's recording flag locks the record
 * button.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.obleria.audio.DelayPlan
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun LabScreen(vm: RemoteViewModel, record: () -> Unit, export: () -> Unit, exportTv: () -> Unit) {
    // Each form value uses rememberSaveable, so edits survive configuration changes such as
    // rotation.
    var correction by rememberSaveable { mutableIntStateOf(0) }
    var correctionText by rememberSaveable { mutableStateOf("0") }
    var name by rememberSaveable { mutableStateOf("Motorola + JBL") }
    var before by rememberSaveable { mutableStateOf("") }
    var after by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("TV audio delay +250 ms; Bluetooth delay 0 ms; Bluetooth still later (user observation).") }
    val calibrations by vm.calibrations.collectAsStateWithLifecycle()
    // While true, this flag disables the record button and shows the progress bar.
    val recording by vm.recording.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("AUDIO SYNC LAB", "Measure first. Change only what the device exposes.")
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    "Delays apply only to this app's own test audio. Compare the result on the TV before and after every change.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Text(
            "Desired relative correction: ${if (correction > 0) "+" else ""}$correction ms",
            style = MaterialTheme.typography.titleMedium,
        )
        // A range of −500 to 500 with 99 steps gives 101 stops, 10 ms apart. Each value is
        // rounded, passed through DelayPlan.from, and its correctionMs is stored. The text field
        // is then rewritten so the two copies match.
        Slider(
            value = correction.toFloat(),
            onValueChange = { correction = DelayPlan.from(it.roundToInt()).correctionMs; correctionText = correction.toString() },
            valueRange = -500f..500f,
            steps = 99,
        )
        Text(
            "Negative: request extra delay on internal-speaker test audio. Positive: request extra delay on Bluetooth test audio. No audio is advanced into the past.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Typing here changes only the text, and correction stays as it was until APPLY EXACT
        // VALUE is tapped.
        OutlinedTextField(
            value = correctionText,
            onValueChange = { correctionText = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Exact correction (ms, −500 to 500)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row {
            TextButton({
                // toIntOrNull returns null for text such as "", "12.5" or a number too large for
                // an Int, and null shows the message instead. Valid text goes through
                // DelayPlan.from like the slider value, and the field is rewritten to the
                // resulting correctionMs.
                correctionText.toIntOrNull()?.let { correction = DelayPlan.from(it).correctionMs; correctionText = correction.toString() }
                    ?: vm.message("Enter a whole number between −500 and 500.")
            }) { Text("APPLY EXACT VALUE") }
            TextButton({ correction = 0; correctionText = "0" }) { Text("ZERO") }
        }
        SectionTitle("COMPARE ON THE TV", "The companion contains the actual tone and flash test")
        Text(
            "1. Open Audio Sync Lab in the TV companion. Start with low volume.\n2. Listen with each speaker separately, then together.\n3. Try independent app routes only if both are exposed. Verify the reported routes.\n4. Record estimates below, with Bluetooth-later latency as a positive number. Repeat the same test after a change.",
        )
        Text(
            "App-controlled test audio is separate from protected playback in other apps. Routing may collapse to a single output on your TV.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Share the result") }, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(before, { before = it }, Modifier.weight(1f), label = { Text("Before ms") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            OutlinedTextField(after, { after = it }, Modifier.weight(1f), label = { Text("After ms") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Routing and speaker-balance observations") }, minLines = 3)
        // The values are read when the button is tapped. Before and after are passed as raw
        // strings, so any parsing happens in saveCalibration. The work runs in the view model's
        // scope, so it is not cancelled when this composable leaves the screen.
        Button(onClick = { vm.viewModelScope.launch { vm.saveCalibration(name, before, after, correction, notes) } }) { Text("SAVE MEASUREMENT") }

        SectionTitle("MICROPHONE CAPTURE", "Eight seconds of local WAV recording; no automatic latency claim")
        Text(
            "Start the TV clicks, place this phone where you listen, then record. The microphone may include voices and room noise. Recording happens only after your tap and microphone permission.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The label and enabled state both follow the recording flow. A second tap cannot start
        // another recording until the flag goes back to false.
        OutlinedButton(record, enabled = !recording) { Text(if (recording) "Recording… 8 seconds" else "Record & export WAV") }
        if (recording) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton(export) { Text("Export calibration report JSON") }
        OutlinedButton(exportTv) { Text("Export TV calibration profiles JSON") }
        Text(
            "The TV report includes the TV’s own routes and calibration profiles. Start and pair its local session in Devices first.",
            style = MaterialTheme.typography.bodySmall,
        )
        // asReversed gives a reversed view of the list without copying it. The last stored
        // calibration is drawn first.
        calibrations.asReversed().forEach { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall)
                    // A null beforeMs or afterMs is shown as a dash rather than the text "null".
                    Text("Target ${item.correctionMs} ms · before ${item.beforeMs ?: "—"} ms · after ${item.afterMs ?: "—"} ms", style = MaterialTheme.typography.bodySmall)
                    Text("Manual estimate · ${item.notes}", style = MaterialTheme.typography.bodySmall)
                    // Copies every saved field back into the form. Null measurements become empty
                    // strings so those fields appear blank. The saved correctionMs is assigned
                    // directly and does not pass through DelayPlan.from.
                    TextButton({ correction = item.correctionMs; correctionText = correction.toString(); name = item.name; before = item.beforeMs?.toString().orEmpty(); after = item.afterMs?.toString().orEmpty(); notes = item.notes }) { Text("USE") }
                }
            }
        }
        // Adds space after the last calibration card so it is not flush with the bottom of the
        // scroll area.
        Spacer(Modifier.height(16.dp))
    }
}
