package `in`.selvotra.music

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * Boost is its own processor: its node stays in the chain and processes every buffer, even at 100%.
 * The gain is percent / 100, with percent clamped to 100..200.
 */
class BoostProcessor : BaseAudioProcessor() {

    @Volatile var percent: Int = 100

    private lateinit var dsp: PcmGain

    override fun onConfigure(format: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (format.encoding != C.ENCODING_PCM_16BIT) throw AudioProcessor.UnhandledAudioFormatException(format)
        return format
    }

    override fun onFlush() {
        // Rebuilt on each flush; a zero sample rate becomes 1.
        dsp = PcmGain(inputAudioFormat.sampleRate.coerceAtLeast(1))
    }

    override fun queueInput(input: ByteBuffer) {
        // The pipeline hands an empty input as AudioProcessor.EMPTY_BUFFER, which is also the
        // output buffer before the first allocation: copying it into itself would throw.
        if (!input.hasRemaining()) return
        val out = replaceOutputBuffer(input.remaining())
        // Read once per buffer so a change from another thread applies to the whole buffer; 150
        // gives gain 1.5.
        val p = percent.coerceIn(100, 200)
        dsp.process(input, out, inputAudioFormat.channelCount, p / 100f)
        // Makes the written samples readable as output.
        out.flip()
    }
}
