/*
 * Lets kotlinx.serialization read and write AdType as one bare string, so configs write "rewarded"
 * rather than an object.
 */
package adsmanager.core.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes an AdType as its [AdType.stringValue]. Decoding accepts the string value or the
 * constant name, in any case.
 */
object AdTypeSerializer : KSerializer<AdType> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("adsmanager.core.api.AdType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: AdType) {
        // Always writes the lowercase stringValue, so a type decoded from its constant name is
        // written back as its string value.
        encoder.encodeString(value.stringValue)
    }

    override fun deserialize(decoder: Decoder): AdType {
        val text = decoder.decodeString()
        // Example: "Rewarded", "rewarded" and "REWARDED" all give REWARDED; "video" matches no
        // entry and throws SerializationException to the decoder's caller.
        return AdType.entries.firstOrNull {
            it.stringValue.equals(text, ignoreCase = true) || it.name.equals(text, ignoreCase = true)
        } ?: throw SerializationException("Unknown ad type: $text")
    }
}
