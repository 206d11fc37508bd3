/*
 * Converts EmotionState values to and from any kotlinx.serialization format as one structure of 52
 * named, optional elements: 42 floats, then six longs, a string, a long, a string and a long. The
 * descriptor fixes each element's index and name, and deserialize, serialize and childSerializers
 * all refer to elements by those same indices. deserialize starts every field at a starting value
 * and overwrites only the elements the input carries. serialize leaves out any element whose value
 * equals that same starting value, unless the format asks for defaults. The two sides stay
 * compatible only while the starting values in deserialize and the compared values in serialize
 * are identical.
 */
package emotion

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.FloatSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Opting in to InternalSerializationApi lets the object implement GeneratedSerializer and use the
 * internal descriptor and primitive serializer types imported above.
 */
@OptIn(InternalSerializationApi::class)
object EmotionStateSerializer : GeneratedSerializer<EmotionState> {
    /**
     * Reads one EmotionState from the decoder. Every field first takes a starting value. Then
     * either all 52 elements are read in index order, or the element loop reads only the elements
     * the input names. Fields that are never read keep their starting values, so an empty
     * structure yields an EmotionState made entirely of starting values.
     */
    override fun deserialize(decoder: Decoder): EmotionState {
        // The descriptor is read once into a local and passed to each element call, so every call
        // names the same element layout.
        val serialDesc = descriptor
        // beginStructure opens the nested structure, and the endStructure call after both branches
        // closes it. Every element read goes through the returned composite rather than the outer
        // decoder.
        val composite = decoder.beginStructure(serialDesc)
        // These starting values are what a field gets when its element is absent, and they must
        // equal the values serialize compares against. For example, serialize skips joy when it is
        // 0.4f, and decoding then gives joy 0.4f again, so the round trip holds only while both
        // numbers match.
        var joy = 0.4f
        var sadness = 0.08f
        var anger = 0.04f
        var fear = 0.10f
        var surprise = 0.18f
        var disgust = 0.03f
        var trust = 0.62f
        var love = 0.38f
        var longing = 0.10f
        var guilt = 0.04f
        var compassion = 0.65f
        var gratitude = 0.25f
        var loneliness = 0.10f
        var remorse = 0.05f
        var calm = 0.62f
        var anticipation = 0.42f
        var empathy = 0.72f
        var protectiveness = 0.55f
        var affection = 0.42f
        var arousal = 0.22f
        var pride = 0.22f
        var shame = 0.04f
        var anxiety = 0.12f
        var nostalgia = 0.15f
        var admiration = 0.25f
        var contentment = 0.42f
        var frustration = 0.08f
        var boredom = 0.08f
        var hope = 0.55f
        var determination = 0.55f
        var oxytocin = 0.45f
        var cortisol = 0.20f
        var dopamine = 0.52f
        var serotonin = 0.60f
        var adrenaline = 0.15f
        var prolactin = 0.45f
        var gaba = 0.52f
        var endorphins = 0.35f
        var intimacy = 0.36f
        var familiarity = 0.52f
        var respect = 0.65f
        var attachment = 0.42f
        // The six timestamp fields and the two event times start at 0L, the same value serialize
        // omits, so a missing key and a stored 0L decode alike.
        var lastUpdatedAt = 0L
        var lastUserAt = 0L
        var lastAssistantAt = 0L
        var lastProactiveAt = 0L
        var lastUserMessageAt = 0L
        var lastAssistantMessageAt = 0L
        // The two string fields start with the same value serialize treats as their default, so an
        // omitted string reads back as exactly that value.
        var pendingHealthEvent = ""
        var pendingHealthEventAt = 0L
        var lastHealthEventType = ""
        var lastHealthEventAt = 0L

        // decodeSequentially returns true only for formats that promise every element is present
        // and in descriptor order. In that case the decoder is read 52 times in index order with
        // no per-element index lookup. Formats that may omit or reorder keys, such as JSON, return
        // false and use the loop branch.
        if (composite.decodeSequentially()) {
            // In this branch the call order is the reading order, so moving or inserting a line
            // here without matching the descriptor would read a value into the wrong field.
            joy = composite.decodeFloatElement(serialDesc, 0)
            sadness = composite.decodeFloatElement(serialDesc, 1)
            anger = composite.decodeFloatElement(serialDesc, 2)
            fear = composite.decodeFloatElement(serialDesc, 3)
            surprise = composite.decodeFloatElement(serialDesc, 4)
            disgust = composite.decodeFloatElement(serialDesc, 5)
            trust = composite.decodeFloatElement(serialDesc, 6)
            love = composite.decodeFloatElement(serialDesc, 7)
            longing = composite.decodeFloatElement(serialDesc, 8)
            guilt = composite.decodeFloatElement(serialDesc, 9)
            compassion = composite.decodeFloatElement(serialDesc, 10)
            gratitude = composite.decodeFloatElement(serialDesc, 11)
            loneliness = composite.decodeFloatElement(serialDesc, 12)
            remorse = composite.decodeFloatElement(serialDesc, 13)
            calm = composite.decodeFloatElement(serialDesc, 14)
            anticipation = composite.decodeFloatElement(serialDesc, 15)
            empathy = composite.decodeFloatElement(serialDesc, 16)
            protectiveness = composite.decodeFloatElement(serialDesc, 17)
            affection = composite.decodeFloatElement(serialDesc, 18)
            arousal = composite.decodeFloatElement(serialDesc, 19)
            pride = composite.decodeFloatElement(serialDesc, 20)
            shame = composite.decodeFloatElement(serialDesc, 21)
            anxiety = composite.decodeFloatElement(serialDesc, 22)
            nostalgia = composite.decodeFloatElement(serialDesc, 23)
            admiration = composite.decodeFloatElement(serialDesc, 24)
            contentment = composite.decodeFloatElement(serialDesc, 25)
            frustration = composite.decodeFloatElement(serialDesc, 26)
            boredom = composite.decodeFloatElement(serialDesc, 27)
            hope = composite.decodeFloatElement(serialDesc, 28)
            determination = composite.decodeFloatElement(serialDesc, 29)
            oxytocin = composite.decodeFloatElement(serialDesc, 30)
            cortisol = composite.decodeFloatElement(serialDesc, 31)
            dopamine = composite.decodeFloatElement(serialDesc, 32)
            serotonin = composite.decodeFloatElement(serialDesc, 33)
            adrenaline = composite.decodeFloatElement(serialDesc, 34)
            prolactin = composite.decodeFloatElement(serialDesc, 35)
            gaba = composite.decodeFloatElement(serialDesc, 36)
            endorphins = composite.decodeFloatElement(serialDesc, 37)
            intimacy = composite.decodeFloatElement(serialDesc, 38)
            familiarity = composite.decodeFloatElement(serialDesc, 39)
            respect = composite.decodeFloatElement(serialDesc, 40)
            attachment = composite.decodeFloatElement(serialDesc, 41)
            // From index 42 the calls switch to decodeLongElement. Each decode call's type has to
            // match the element type listed for that index in childSerializers: for example, index
            // 48 is a String and index 49 a Long.
            lastUpdatedAt = composite.decodeLongElement(serialDesc, 42)
            lastUserAt = composite.decodeLongElement(serialDesc, 43)
            lastAssistantAt = composite.decodeLongElement(serialDesc, 44)
            lastProactiveAt = composite.decodeLongElement(serialDesc, 45)
            lastUserMessageAt = composite.decodeLongElement(serialDesc, 46)
            lastAssistantMessageAt = composite.decodeLongElement(serialDesc, 47)
            // Indices 48 and 50 are the only String elements. They sit between Long elements, so
            // the read kinds alternate here rather than running in one block.
            pendingHealthEvent = composite.decodeStringElement(serialDesc, 48)
            pendingHealthEventAt = composite.decodeLongElement(serialDesc, 49)
            lastHealthEventType = composite.decodeStringElement(serialDesc, 50)
            lastHealthEventAt = composite.decodeLongElement(serialDesc, 51)
        } else {
            // The loop asks the decoder which element comes next, so keys may arrive in any order
            // and any subset may be present. For input holding only joy 0.9 and cortisol 0.5, the
            // loop runs three times: index 0 sets joy, index 31 sets cortisol, and DECODE_DONE
            // ends it, while the other 50 fields keep their starting values. If the decoder
            // reports the same index twice, the later read overwrites the earlier one.
            var done = false
            while (!done) {
                // Any index other than DECODE_DONE or 0 through 51 reaches the else branch, which
                // throws UnknownFieldException carrying that index and stops decoding before any
                // EmotionState is built.
                when (val index = composite.decodeElementIndex(serialDesc)) {
                    // DECODE_DONE is the only way out of the loop. It is a negative sentinel, not
                    // an element index, so it can never clash with a field case.
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> joy = composite.decodeFloatElement(serialDesc, 0)
                    1 -> sadness = composite.decodeFloatElement(serialDesc, 1)
                    2 -> anger = composite.decodeFloatElement(serialDesc, 2)
                    3 -> fear = composite.decodeFloatElement(serialDesc, 3)
                    4 -> surprise = composite.decodeFloatElement(serialDesc, 4)
                    5 -> disgust = composite.decodeFloatElement(serialDesc, 5)
                    6 -> trust = composite.decodeFloatElement(serialDesc, 6)
                    7 -> love = composite.decodeFloatElement(serialDesc, 7)
                    8 -> longing = composite.decodeFloatElement(serialDesc, 8)
                    9 -> guilt = composite.decodeFloatElement(serialDesc, 9)
                    10 -> compassion = composite.decodeFloatElement(serialDesc, 10)
                    11 -> gratitude = composite.decodeFloatElement(serialDesc, 11)
                    12 -> loneliness = composite.decodeFloatElement(serialDesc, 12)
                    13 -> remorse = composite.decodeFloatElement(serialDesc, 13)
                    14 -> calm = composite.decodeFloatElement(serialDesc, 14)
                    15 -> anticipation = composite.decodeFloatElement(serialDesc, 15)
                    16 -> empathy = composite.decodeFloatElement(serialDesc, 16)
                    17 -> protectiveness = composite.decodeFloatElement(serialDesc, 17)
                    18 -> affection = composite.decodeFloatElement(serialDesc, 18)
                    19 -> arousal = composite.decodeFloatElement(serialDesc, 19)
                    20 -> pride = composite.decodeFloatElement(serialDesc, 20)
                    21 -> shame = composite.decodeFloatElement(serialDesc, 21)
                    22 -> anxiety = composite.decodeFloatElement(serialDesc, 22)
                    23 -> nostalgia = composite.decodeFloatElement(serialDesc, 23)
                    24 -> admiration = composite.decodeFloatElement(serialDesc, 24)
                    25 -> contentment = composite.decodeFloatElement(serialDesc, 25)
                    26 -> frustration = composite.decodeFloatElement(serialDesc, 26)
                    27 -> boredom = composite.decodeFloatElement(serialDesc, 27)
                    28 -> hope = composite.decodeFloatElement(serialDesc, 28)
                    29 -> determination = composite.decodeFloatElement(serialDesc, 29)
                    30 -> oxytocin = composite.decodeFloatElement(serialDesc, 30)
                    31 -> cortisol = composite.decodeFloatElement(serialDesc, 31)
                    32 -> dopamine = composite.decodeFloatElement(serialDesc, 32)
                    33 -> serotonin = composite.decodeFloatElement(serialDesc, 33)
                    34 -> adrenaline = composite.decodeFloatElement(serialDesc, 34)
                    35 -> prolactin = composite.decodeFloatElement(serialDesc, 35)
                    36 -> gaba = composite.decodeFloatElement(serialDesc, 36)
                    37 -> endorphins = composite.decodeFloatElement(serialDesc, 37)
                    38 -> intimacy = composite.decodeFloatElement(serialDesc, 38)
                    39 -> familiarity = composite.decodeFloatElement(serialDesc, 39)
                    40 -> respect = composite.decodeFloatElement(serialDesc, 40)
                    41 -> attachment = composite.decodeFloatElement(serialDesc, 41)
                    // Each case must use the same decode call as the sequential branch for its
                    // index, because the two branches are alternative readers of one layout.
                    42 -> lastUpdatedAt = composite.decodeLongElement(serialDesc, 42)
                    43 -> lastUserAt = composite.decodeLongElement(serialDesc, 43)
                    44 -> lastAssistantAt = composite.decodeLongElement(serialDesc, 44)
                    45 -> lastProactiveAt = composite.decodeLongElement(serialDesc, 45)
                    46 -> lastUserMessageAt = composite.decodeLongElement(serialDesc, 46)
                    47 -> lastAssistantMessageAt = composite.decodeLongElement(serialDesc, 47)
                    // pendingHealthEvent is read as a String here, matching index 48's entry in
                    // childSerializers. A Long read at this index would disagree with the layout.
                    48 -> pendingHealthEvent = composite.decodeStringElement(serialDesc, 48)
                    49 -> pendingHealthEventAt = composite.decodeLongElement(serialDesc, 49)
                    50 -> lastHealthEventType = composite.decodeStringElement(serialDesc, 50)
                    51 -> lastHealthEventAt = composite.decodeLongElement(serialDesc, 51)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // endStructure runs only after the sequential reads or the loop finish. If a read throws,
        // the method exits before this point and no EmotionState is built.
        composite.endStructure(serialDesc)
        // The object is built only after all reads, with named arguments, so the order of the
        // locals does not have to follow the constructor's parameter order.
        return EmotionState(
            joy = joy,
            sadness = sadness,
            anger = anger,
            fear = fear,
            surprise = surprise,
            disgust = disgust,
            trust = trust,
            love = love,
            longing = longing,
            guilt = guilt,
            compassion = compassion,
            gratitude = gratitude,
            loneliness = loneliness,
            remorse = remorse,
            calm = calm,
            anticipation = anticipation,
            empathy = empathy,
            protectiveness = protectiveness,
            affection = affection,
            arousal = arousal,
            pride = pride,
            shame = shame,
            anxiety = anxiety,
            nostalgia = nostalgia,
            admiration = admiration,
            contentment = contentment,
            frustration = frustration,
            boredom = boredom,
            hope = hope,
            determination = determination,
            oxytocin = oxytocin,
            cortisol = cortisol,
            dopamine = dopamine,
            serotonin = serotonin,
            adrenaline = adrenaline,
            prolactin = prolactin,
            gaba = gaba,
            endorphins = endorphins,
            intimacy = intimacy,
            familiarity = familiarity,
            respect = respect,
            attachment = attachment,
            lastUpdatedAt = lastUpdatedAt,
            lastUserAt = lastUserAt,
            lastAssistantAt = lastAssistantAt,
            lastProactiveAt = lastProactiveAt,
            lastUserMessageAt = lastUserMessageAt,
            lastAssistantMessageAt = lastAssistantMessageAt,
            pendingHealthEvent = pendingHealthEvent,
            pendingHealthEventAt = pendingHealthEventAt,
            lastHealthEventType = lastHealthEventType,
            lastHealthEventAt = lastHealthEventAt
        )
    }

    /**
     * Writes the 52 elements in index order. Each element whose value equals its starting value in
     * deserialize is skipped unless shouldEncodeElementDefault says the format wants defaults.
     * Skipped elements are absent rather than written as null, so deserialize must restore them
     * from its starting values.
     */
    override fun serialize(encoder: Encoder, value: EmotionState) {
        val serialDesc = descriptor
        // All element writes go through this composite, and the endStructure call after the last
        // element closes it.
        val composite = encoder.beginStructure(serialDesc)
        // Values equal to their defaults are written only when the format asks for defaults.
        if (composite.shouldEncodeElementDefault(serialDesc, 0) || value.joy.compareTo(0.4f) != 0) composite.encodeFloatElement(serialDesc, 0, value.joy)
        // Float.compareTo is used here, which gives a total order, so only a value exactly equal
        // to 0.08f is skipped, and a NaN value compares unequal and is written. For example,
        // sadness 0.08f with defaults off writes nothing, and deserialize then restores 0.08f.
        if (composite.shouldEncodeElementDefault(serialDesc, 1) || value.sadness.compareTo(0.08f) != 0) composite.encodeFloatElement(serialDesc, 1, value.sadness)
        if (composite.shouldEncodeElementDefault(serialDesc, 2) || value.anger.compareTo(0.04f) != 0) composite.encodeFloatElement(serialDesc, 2, value.anger)
        if (composite.shouldEncodeElementDefault(serialDesc, 3) || value.fear.compareTo(0.10f) != 0) composite.encodeFloatElement(serialDesc, 3, value.fear)
        if (composite.shouldEncodeElementDefault(serialDesc, 4) || value.surprise.compareTo(0.18f) != 0) composite.encodeFloatElement(serialDesc, 4, value.surprise)
        if (composite.shouldEncodeElementDefault(serialDesc, 5) || value.disgust.compareTo(0.03f) != 0) composite.encodeFloatElement(serialDesc, 5, value.disgust)
        if (composite.shouldEncodeElementDefault(serialDesc, 6) || value.trust.compareTo(0.62f) != 0) composite.encodeFloatElement(serialDesc, 6, value.trust)
        if (composite.shouldEncodeElementDefault(serialDesc, 7) || value.love.compareTo(0.38f) != 0) composite.encodeFloatElement(serialDesc, 7, value.love)
        if (composite.shouldEncodeElementDefault(serialDesc, 8) || value.longing.compareTo(0.10f) != 0) composite.encodeFloatElement(serialDesc, 8, value.longing)
        if (composite.shouldEncodeElementDefault(serialDesc, 9) || value.guilt.compareTo(0.04f) != 0) composite.encodeFloatElement(serialDesc, 9, value.guilt)
        if (composite.shouldEncodeElementDefault(serialDesc, 10) || value.compassion.compareTo(0.65f) != 0) composite.encodeFloatElement(serialDesc, 10, value.compassion)
        if (composite.shouldEncodeElementDefault(serialDesc, 11) || value.gratitude.compareTo(0.25f) != 0) composite.encodeFloatElement(serialDesc, 11, value.gratitude)
        if (composite.shouldEncodeElementDefault(serialDesc, 12) || value.loneliness.compareTo(0.10f) != 0) composite.encodeFloatElement(serialDesc, 12, value.loneliness)
        if (composite.shouldEncodeElementDefault(serialDesc, 13) || value.remorse.compareTo(0.05f) != 0) composite.encodeFloatElement(serialDesc, 13, value.remorse)
        if (composite.shouldEncodeElementDefault(serialDesc, 14) || value.calm.compareTo(0.62f) != 0) composite.encodeFloatElement(serialDesc, 14, value.calm)
        if (composite.shouldEncodeElementDefault(serialDesc, 15) || value.anticipation.compareTo(0.42f) != 0) composite.encodeFloatElement(serialDesc, 15, value.anticipation)
        if (composite.shouldEncodeElementDefault(serialDesc, 16) || value.empathy.compareTo(0.72f) != 0) composite.encodeFloatElement(serialDesc, 16, value.empathy)
        if (composite.shouldEncodeElementDefault(serialDesc, 17) || value.protectiveness.compareTo(0.55f) != 0) composite.encodeFloatElement(serialDesc, 17, value.protectiveness)
        if (composite.shouldEncodeElementDefault(serialDesc, 18) || value.affection.compareTo(0.42f) != 0) composite.encodeFloatElement(serialDesc, 18, value.affection)
        // arousal and pride share the value 0.22f, and several other fields share values too. Each
        // line must therefore be checked against its own field's starting value in deserialize,
        // not against its neighbour's.
        if (composite.shouldEncodeElementDefault(serialDesc, 19) || value.arousal.compareTo(0.22f) != 0) composite.encodeFloatElement(serialDesc, 19, value.arousal)
        if (composite.shouldEncodeElementDefault(serialDesc, 20) || value.pride.compareTo(0.22f) != 0) composite.encodeFloatElement(serialDesc, 20, value.pride)
        if (composite.shouldEncodeElementDefault(serialDesc, 21) || value.shame.compareTo(0.04f) != 0) composite.encodeFloatElement(serialDesc, 21, value.shame)
        if (composite.shouldEncodeElementDefault(serialDesc, 22) || value.anxiety.compareTo(0.12f) != 0) composite.encodeFloatElement(serialDesc, 22, value.anxiety)
        if (composite.shouldEncodeElementDefault(serialDesc, 23) || value.nostalgia.compareTo(0.15f) != 0) composite.encodeFloatElement(serialDesc, 23, value.nostalgia)
        if (composite.shouldEncodeElementDefault(serialDesc, 24) || value.admiration.compareTo(0.25f) != 0) composite.encodeFloatElement(serialDesc, 24, value.admiration)
        if (composite.shouldEncodeElementDefault(serialDesc, 25) || value.contentment.compareTo(0.42f) != 0) composite.encodeFloatElement(serialDesc, 25, value.contentment)
        if (composite.shouldEncodeElementDefault(serialDesc, 26) || value.frustration.compareTo(0.08f) != 0) composite.encodeFloatElement(serialDesc, 26, value.frustration)
        if (composite.shouldEncodeElementDefault(serialDesc, 27) || value.boredom.compareTo(0.08f) != 0) composite.encodeFloatElement(serialDesc, 27, value.boredom)
        if (composite.shouldEncodeElementDefault(serialDesc, 28) || value.hope.compareTo(0.55f) != 0) composite.encodeFloatElement(serialDesc, 28, value.hope)
        if (composite.shouldEncodeElementDefault(serialDesc, 29) || value.determination.compareTo(0.55f) != 0) composite.encodeFloatElement(serialDesc, 29, value.determination)
        if (composite.shouldEncodeElementDefault(serialDesc, 30) || value.oxytocin.compareTo(0.45f) != 0) composite.encodeFloatElement(serialDesc, 30, value.oxytocin)
        if (composite.shouldEncodeElementDefault(serialDesc, 31) || value.cortisol.compareTo(0.20f) != 0) composite.encodeFloatElement(serialDesc, 31, value.cortisol)
        if (composite.shouldEncodeElementDefault(serialDesc, 32) || value.dopamine.compareTo(0.52f) != 0) composite.encodeFloatElement(serialDesc, 32, value.dopamine)
        if (composite.shouldEncodeElementDefault(serialDesc, 33) || value.serotonin.compareTo(0.60f) != 0) composite.encodeFloatElement(serialDesc, 33, value.serotonin)
        if (composite.shouldEncodeElementDefault(serialDesc, 34) || value.adrenaline.compareTo(0.15f) != 0) composite.encodeFloatElement(serialDesc, 34, value.adrenaline)
        if (composite.shouldEncodeElementDefault(serialDesc, 35) || value.prolactin.compareTo(0.45f) != 0) composite.encodeFloatElement(serialDesc, 35, value.prolactin)
        if (composite.shouldEncodeElementDefault(serialDesc, 36) || value.gaba.compareTo(0.52f) != 0) composite.encodeFloatElement(serialDesc, 36, value.gaba)
        if (composite.shouldEncodeElementDefault(serialDesc, 37) || value.endorphins.compareTo(0.35f) != 0) composite.encodeFloatElement(serialDesc, 37, value.endorphins)
        if (composite.shouldEncodeElementDefault(serialDesc, 38) || value.intimacy.compareTo(0.36f) != 0) composite.encodeFloatElement(serialDesc, 38, value.intimacy)
        if (composite.shouldEncodeElementDefault(serialDesc, 39) || value.familiarity.compareTo(0.52f) != 0) composite.encodeFloatElement(serialDesc, 39, value.familiarity)
        if (composite.shouldEncodeElementDefault(serialDesc, 40) || value.respect.compareTo(0.65f) != 0) composite.encodeFloatElement(serialDesc, 40, value.respect)
        if (composite.shouldEncodeElementDefault(serialDesc, 41) || value.attachment.compareTo(0.42f) != 0) composite.encodeFloatElement(serialDesc, 41, value.attachment)
        // Long fields compare with != against 0L. A timestamp of 0L is omitted when defaults are
        // off, and any other value, including a negative one, is written.
        if (composite.shouldEncodeElementDefault(serialDesc, 42) || value.lastUpdatedAt != 0L) composite.encodeLongElement(serialDesc, 42, value.lastUpdatedAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 43) || value.lastUserAt != 0L) composite.encodeLongElement(serialDesc, 43, value.lastUserAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 44) || value.lastAssistantAt != 0L) composite.encodeLongElement(serialDesc, 44, value.lastAssistantAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 45) || value.lastProactiveAt != 0L) composite.encodeLongElement(serialDesc, 45, value.lastProactiveAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 46) || value.lastUserMessageAt != 0L) composite.encodeLongElement(serialDesc, 46, value.lastUserMessageAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 47) || value.lastAssistantMessageAt != 0L) composite.encodeLongElement(serialDesc, 47, value.lastAssistantMessageAt)
        // String fields compare by content with !=, so any string that differs from the default is
        // written, whatever its length.
        if (composite.shouldEncodeElementDefault(serialDesc, 48) || value.pendingHealthEvent != "") composite.encodeStringElement(serialDesc, 48, value.pendingHealthEvent)
        if (composite.shouldEncodeElementDefault(serialDesc, 49) || value.pendingHealthEventAt != 0L) composite.encodeLongElement(serialDesc, 49, value.pendingHealthEventAt)
        if (composite.shouldEncodeElementDefault(serialDesc, 50) || value.lastHealthEventType != "") composite.encodeStringElement(serialDesc, 50, value.lastHealthEventType)
        if (composite.shouldEncodeElementDefault(serialDesc, 51) || value.lastHealthEventAt != 0L) composite.encodeLongElement(serialDesc, 51, value.lastHealthEventAt)
        // Closing the structure after index 51 lets the format finish the object, for example by
        // writing the closing brace in JSON.
        composite.endStructure(serialDesc)
    }

    /**
     * Returns one serializer per element in index order: Float for indices 0 to 41, Long for 42 to
     * 47, String at 48, Long at 49, String at 50 and Long at 51. Adding or reordering an element
     * means changing this array, the descriptor and both method bodies together.
     */
    override fun childSerializers(): Array<out KSerializer<*>> {
        return arrayOf(FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, FloatSerializer, LongSerializer, LongSerializer, LongSerializer, LongSerializer, LongSerializer, LongSerializer, StringSerializer, LongSerializer, StringSerializer, LongSerializer)
    }

    /**
     * The descriptor is built with this object as its serializer and a declared count of 52, and
     * that count must match the number of addElement calls. Because this object is passed in, the
     * element types come from childSerializers rather than being stated here.
     */
    private val generatedDescriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.torlano.app.core.emotion.EmotionState", this, 52).apply {
        // The true argument marks the element optional, so input missing this key is accepted and
        // the field keeps its starting value from deserialize.
        addElement("joy", true)
        addElement("sadness", true)
        addElement("anger", true)
        addElement("fear", true)
        addElement("surprise", true)
        addElement("disgust", true)
        addElement("trust", true)
        addElement("love", true)
        addElement("longing", true)
        addElement("guilt", true)
        addElement("compassion", true)
        addElement("gratitude", true)
        addElement("loneliness", true)
        addElement("remorse", true)
        addElement("calm", true)
        addElement("anticipation", true)
        addElement("empathy", true)
        addElement("protectiveness", true)
        addElement("affection", true)
        addElement("arousal", true)
        addElement("pride", true)
        addElement("shame", true)
        addElement("anxiety", true)
        addElement("nostalgia", true)
        addElement("admiration", true)
        addElement("contentment", true)
        addElement("frustration", true)
        addElement("boredom", true)
        addElement("hope", true)
        addElement("determination", true)
        addElement("oxytocin", true)
        addElement("cortisol", true)
        addElement("dopamine", true)
        addElement("serotonin", true)
        addElement("adrenaline", true)
        addElement("prolactin", true)
        addElement("gaba", true)
        addElement("endorphins", true)
        addElement("intimacy", true)
        addElement("familiarity", true)
        addElement("respect", true)
        addElement("attachment", true)
        // Elements 42 to 51 hold the timestamps and event fields. Their names are the keys
        // serialize writes and the element loop looks up.
        addElement("lastUpdatedAt", true)
        addElement("lastUserAt", true)
        addElement("lastAssistantAt", true)
        addElement("lastProactiveAt", true)
        addElement("lastUserMessageAt", true)
        addElement("lastAssistantMessageAt", true)
        // Element 48 is one of the two String elements, and its position between Long elements
        // must stay in step with childSerializers.
        addElement("pendingHealthEvent", true)
        addElement("pendingHealthEventAt", true)
        addElement("lastHealthEventType", true)
        addElement("lastHealthEventAt", true)
    }

    /**
     * The getter returns the one descriptor built when the object is initialised, so every call
     * sees the same instance and the same indices.
     */
    override val descriptor: SerialDescriptor
        get() = generatedDescriptor
}
