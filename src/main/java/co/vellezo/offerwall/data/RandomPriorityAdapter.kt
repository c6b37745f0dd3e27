/*
 * Gson adapter for Ad.priority that adds a random value below 0.001 to each parsed number. A value
 * that cannot be read becomes 0, and write does nothing.
 */
package co.vellezo.offerwall.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.util.Random

/**
 * 읽은 priority 값에 작은 난수를 더한다.
 */
class RandomPriorityAdapter : TypeAdapter<Float>() {
    override fun read(input: JsonReader): Float {
        return try {
            (input.nextDouble().toFloat() + Random().nextFloat() / 1000)
        } catch (ignored: Exception) {
            0f
        }
    }

    override fun write(writer: JsonWriter, value: Float?) {}
}
