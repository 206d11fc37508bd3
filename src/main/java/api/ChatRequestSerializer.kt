/*
 * Hand-written kotlinx serializer for ChatRequest that maps its eight properties to fixed element
 * indices 0 to 7, with JSON keys such as max_tokens and max_completion_tokens. The descriptor is
 * built from childSerializers. deserialize reads elements by index into local variables and builds
 * the request only at the end. serialize always writes model and messages, and writes each
 * optional element only when the format asks for defaults or the value differs from its default.
 */
package api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

// `thinking` is kept as raw JSON and forwarded unchanged.
@OptIn(ExperimentalSerializationApi::class)
internal object ChatRequestSerializer : KSerializer<ChatRequest> {
    /**
     * These two must stay declared above descriptor, because object properties initialise in order
     * and the descriptor builder calls childSerializers, which reads them.
     */
    private val messagesSerializer = ListSerializer(LlmMessage.serializer())
    private val toolsSerializer = ListSerializer(ToolSpec.serializer())
    /**
     * The order of elements here fixes the indices that deserialize, serialize and
     * childSerializers use, so all three must stay aligned.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.torlano.app.data.llm.ChatRequest") {
        val children = childSerializers()
        element("model", children[0].descriptor)
        element("messages", children[1].descriptor)
        // isOptional lets a decoder accept input without this key, while model and messages carry
        // no such flag.
        element("stream", children[2].descriptor, isOptional = true)
        element("temperature", children[3].descriptor, isOptional = true)
        element("max_tokens", children[4].descriptor, isOptional = true)
        element("max_completion_tokens", children[5].descriptor, isOptional = true)
        element("thinking", children[6].descriptor, isOptional = true)
        element("tools", children[7].descriptor, isOptional = true)
    }
    override fun deserialize(decoder: Decoder): ChatRequest {
        val composite = decoder.beginStructure(descriptor)
        var model: String? = null
        var messages: List<LlmMessage>? = null
        // stream is true when its key is absent, which matches serialize writing it only when it
        // is false.
        var stream = true
        var temperature: Double? = null
        var maxTokens: Int? = null
        var maxCompletionTokens: Int? = null
        var thinking: JsonElement? = null
        var tools: List<ToolSpec>? = null
        // This branch runs only when the format promises every element in declaration order, so no
        // index lookup is needed.
        if (composite.decodeSequentially()) {
            model = composite.decodeStringElement(descriptor, 0)
            messages = composite.decodeSerializableElement(descriptor, 1, messagesSerializer)
            stream = composite.decodeBooleanElement(descriptor, 2)
            temperature = composite.decodeNullableSerializableElement(descriptor, 3, Double.serializer())
            maxTokens = composite.decodeNullableSerializableElement(descriptor, 4, Int.serializer())
            maxCompletionTokens = composite.decodeNullableSerializableElement(descriptor, 5, Int.serializer())
            thinking = composite.decodeNullableSerializableElement(descriptor, 6, JsonElement.serializer())
            tools = composite.decodeNullableSerializableElement(descriptor, 7, toolsSerializer)
        } else {
            while (true) {
                // A result of -1 means the structure is exhausted, and any other unmatched index
                // reaches the else branch and throws.
                val i = composite.decodeElementIndex(descriptor)
                when (i) {
                    0 -> model = composite.decodeStringElement(descriptor, 0)
                    // Passing the earlier value gives the element serializer the previous result
                    // when the same key appears twice.
                    1 -> messages = composite.decodeSerializableElement(descriptor, 1, messagesSerializer, messages)
                    2 -> stream = composite.decodeBooleanElement(descriptor, 2)
                    3 -> temperature = composite.decodeNullableSerializableElement(descriptor, 3, Double.serializer(), temperature)
                    4 -> maxTokens = composite.decodeNullableSerializableElement(descriptor, 4, Int.serializer(), maxTokens)
                    5 -> maxCompletionTokens = composite.decodeNullableSerializableElement(descriptor, 5, Int.serializer(), maxCompletionTokens)
                    6 -> thinking = composite.decodeNullableSerializableElement(descriptor, 6, JsonElement.serializer(), thinking)
                    7 -> tools = composite.decodeNullableSerializableElement(descriptor, 7, toolsSerializer, tools)
                    -1 -> break
                    else -> throw SerializationException("An unknown field for index $i")
                }
            }
        }
        composite.endStructure(descriptor)
        // If model or messages never appeared, the !! throws a NullPointerException instead of
        // building a request.
        return ChatRequest(model!!, messages!!, stream, temperature, maxTokens, maxCompletionTokens, thinking, tools)
    }
    override fun serialize(encoder: Encoder, value: ChatRequest) {
        val query = encoder.beginStructure(descriptor)
        query.encodeStringElement(descriptor, 0, value.model)
        query.encodeSerializableElement(descriptor, 1, messagesSerializer, value.messages)
        // Under default settings, a request with stream = true and null temperature, token limits,
        // thinking and tools emits only model and messages, and stream = false adds "stream":
        // false.
        if (query.shouldEncodeElementDefault(descriptor, 2) || !value.stream) query.encodeBooleanElement(descriptor, 2, value.stream)
        if (query.shouldEncodeElementDefault(descriptor, 3) || value.temperature != null) query.encodeNullableSerializableElement(descriptor, 3, Double.serializer(), value.temperature)
        if (query.shouldEncodeElementDefault(descriptor, 4) || value.maxTokens != null) query.encodeNullableSerializableElement(descriptor, 4, Int.serializer(), value.maxTokens)
        if (query.shouldEncodeElementDefault(descriptor, 5) || value.maxCompletionTokens != null) query.encodeNullableSerializableElement(descriptor, 5, Int.serializer(), value.maxCompletionTokens)
        if (query.shouldEncodeElementDefault(descriptor, 6) || value.thinking != null) {
            query.encodeNullableSerializableElement(descriptor, 6, JsonElement.serializer(), value.thinking)
        }
        if (query.shouldEncodeElementDefault(descriptor, 7) || value.tools != null) {
            query.encodeNullableSerializableElement(descriptor, 7, toolsSerializer, value.tools)
        }
        query.endStructure(descriptor)
    }
    /**
     * The order must match the descriptor's element indices, and the nullable wrappers mark
     * indices 3 to 7 as accepting null.
     */
    fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer(),
            messagesSerializer,
            Boolean.serializer(),
            Double.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            JsonElement.serializer().nullable,
            toolsSerializer.nullable
        )
    }
}
