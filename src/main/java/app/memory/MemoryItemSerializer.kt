/*
 * Reads and writes MemoryItem by hand with four fields. text is required, and id, time and source
 * fall back to defaults when absent. Reading accepts fields in any order, or all four in sequence
 * when the format supports it. Writing leaves source out when it holds its default.
 */
package app.memory

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor

@OptIn(InternalSerializationApi::class)
object MemoryItemSerializer : GeneratedSerializer<MemoryItem> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.torlano.app.data.memory.MemoryItem") {
            // Indices 0 to 3 are the ones deserialize and serialize use, and childSerializers
            // lists the same types in the same order.
            element("id", Long.serializer().descriptor, isOptional = true); element("text", String.serializer().descriptor); element("time", Long.serializer().descriptor, isOptional = true); element("source", String.serializer().descriptor, isOptional = true)
        }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Long.serializer(), String.serializer(), Long.serializer(), String.serializer())

    override fun deserialize(decoder: Decoder): MemoryItem {
        val dec = decoder.beginStructure(descriptor)
        // Absent id and time become the clock at decode time, and absent source becomes "user".
        var id = System.currentTimeMillis(); var text: String? = null; var time = System.currentTimeMillis(); var source = "user"
        // Sequential decoding expects all four fields in descriptor order, so it reads them
        // without asking for indices.
        if (dec.decodeSequentially()) { id = dec.decodeLongElement(descriptor, 0); text = dec.decodeStringElement(descriptor, 1); time = dec.decodeLongElement(descriptor, 2); source = dec.decodeStringElement(descriptor, 3) }
        else while (true) { when (val i = dec.decodeElementIndex(descriptor)) {
            CompositeDecoder.DECODE_DONE -> break
            0 -> id = dec.decodeLongElement(descriptor, 0)
            1 -> text = dec.decodeStringElement(descriptor, 1)
            2 -> time = dec.decodeLongElement(descriptor, 2)
            3 -> source = dec.decodeStringElement(descriptor, 3)
            else -> throw SerializationException("An unknown field for index $i")
        } }
        dec.endStructure(descriptor)
        // A document without text stops here with a NullPointerException.
        return MemoryItem(id, text!!, time, source)
    }

    override fun serialize(encoder: Encoder, value: MemoryItem) {
        val enc = encoder.beginStructure(descriptor)
        // id and time are compared with the clock at write time, so they are written unless the
        // format skips defaults and the value is that exact millisecond.
        if (enc.shouldEncodeElementDefault(descriptor, 0) || value.id != System.currentTimeMillis()) enc.encodeLongElement(descriptor, 0, value.id)
        enc.encodeStringElement(descriptor, 1, value.text)
        if (enc.shouldEncodeElementDefault(descriptor, 2) || value.time != System.currentTimeMillis()) enc.encodeLongElement(descriptor, 2, value.time)
        // Skipping "user" is safe for round trips, since decoding puts "user" back when source is
        // absent.
        if (enc.shouldEncodeElementDefault(descriptor, 3) || value.source != "user") enc.encodeStringElement(descriptor, 3, value.source)
        enc.endStructure(descriptor)
    }
}
