/*
 * Scales interleaved 16-bit PCM by a gain that glides toward a target. A per-frame limiter cuts at
 * once when a peak would exceed the ceiling and recovers slowly afterwards. Gain and limit persist
 * between calls, so one instance serves one continuous stream.
 */
package `in`.selvotra.music

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class PcmGain(rate: Int) {
    /**
     * These are one-pole coefficients for an 8 ms ramp and an 80 ms release; at 48000 Hz, ramp = 1
     * − e^(−1/384) ≈ 0.0026 per frame.
     */
    private val ramp = (1 - Math.exp(-1.0 / (0.008 * rate))).toFloat()
    private val release = (1 - Math.exp(-1.0 / (rate * 0.08))).toFloat()
    private var gain = 1f
    private var limit = 1f

    // Moves the gain smoothly toward the target and limits each frame so the
    // scaled peak stays below the ceiling.
    fun process(input: ByteBuffer, output: ByteBuffer, channels: Int, target: Float) {
        if (target == 1f && abs(gain - 1f) < 1e-4f && abs(limit - 1f) < 1e-4f) {
            gain = 1f; limit = 1f; output.put(input)
            return
        }
        while (input.remaining() >= channels * 2) {
            gain += (target - gain) * ramp
            var peak = 0
            for (c in 0 until channels)
                peak = maxOf(peak, abs(
                    input.getShort(input.position() + c * 2).toInt()))
            val ceiling = if (target == 1f) 32767f else 31128f
            // For example, a peak of 30000 at gain 1.5 gives 31128 / 45000 ≈ 0.69, so the limit
            // drops to 0.69 at once.
            val safe = min(1f, ceiling / max(1f, peak * gain))
            limit = if (safe < limit) safe else limit + (safe - limit) * release
            repeat(channels) {
                output.putShort((input.getShort() * gain * limit)
                    .roundToInt().coerceIn(-32768, 32767).toShort())
            }
        }
    }
}
