/*
 * Runs a sender and a receiver through one whole file transfer inside a single process, doing the
 * caller's crypto with TestCrypto. The two sides negotiate from each other's decoded capability
 * advertisements, and a route is chosen for the content. The sender then signs an offer that
 * travels in a LAN frame and is verified on arrival, and each chunk is sealed with AES/GCM,
 * encoded, decoded, opened and copied into place. Every message goes through its codec's encode
 * and then decode, so the wire layouts are exercised without a network. The order matters: the
 * receiver is built from the verified offer, the sender takes the acceptance before handing out
 * chunk indexes, and the final acknowledgement closes both lifecycles.
 */
package app.renbero.shared

import app.renbero.shared.core.CapabilityAdvertisementCodec
import app.renbero.shared.core.CapabilityAgreement
import app.renbero.shared.core.CapabilityNegotiator
import app.renbero.shared.core.DeviceCapabilities
import app.renbero.shared.core.PlatformKind
import app.renbero.shared.core.ProductFeature
import app.renbero.shared.core.ProtocolRange
import app.renbero.shared.file.FileAccept
import app.renbero.shared.file.FileAck
import app.renbero.shared.file.FileChunk
import app.renbero.shared.file.FileChunkEnvelope
import app.renbero.shared.file.FileId
import app.renbero.shared.file.FileKey
import app.renbero.shared.file.FileOffer
import app.renbero.shared.file.FileProtocolCodec
import app.renbero.shared.file.FileProtocolValidation
import app.renbero.shared.file.IncomingFileTransfer
import app.renbero.shared.file.OutgoingFileTransfer
import app.renbero.shared.lan.LanApplicationCodec
import app.renbero.shared.lan.LanApplicationMessage
import app.renbero.shared.routing.ContentClass
import app.renbero.shared.routing.NetworkSnapshot
import app.renbero.shared.routing.RoutePlanner
import app.renbero.shared.routing.RouteRequest
import app.renbero.shared.routing.TransportKind
import app.renbero.shared.routing.UserTransportPolicy

/** Two devices send one file over the LAN, doing the caller's part with the JDK's own crypto. */
fun main() {
    // 1. Each side advertises its capabilities; the other decodes them and both negotiate.
    fun capabilities(id: String, platform: PlatformKind, maxFileBytes: Long) = DeviceCapabilities(
        id, platform, ProtocolRange(1, 3), setOf(TransportKind.LOCAL_LAN, TransportKind.WEBRTC_DIRECT),
        setOf(ProductFeature.TEXT, ProductFeature.UNIVERSAL_FILES), 65_536, maxFileBytes,
    )
    // The two advertisements differ only in id, platform and maximum file size: 1 shl 31
    // (2,147,483,648 bytes) for the sender and 1 shl 24 (16,777,216 bytes) for the receiver. The
    // printed maxFileBytes shows which limit the agreement keeps.
    val senderAd = CapabilityAdvertisementCodec.encode(capabilities("sender-laptop", PlatformKind.MACOS, 1L shl 31))
    val receiverAd = CapabilityAdvertisementCodec.encode(capabilities("receiver-phone", PlatformKind.ANDROID, 1L shl 24))
    // Each advertisement is decoded with the id it should carry, and the !! throws if decode
    // returns null. The cast to Accepted throws ClassCastException when negotiation gives any
    // other outcome, which ends the example.
    val agreement = CapabilityNegotiator.negotiate(
        CapabilityAdvertisementCodec.decode(senderAd, "sender-laptop")!!,
        CapabilityAdvertisementCodec.decode(receiverAd, "receiver-phone")!!,
    ) as CapabilityAgreement.Accepted
    println("1. negotiated protocol ${agreement.protocol}, transports ${agreement.transports}, files up to ${agreement.maxFileBytes} bytes")

    // 2. The content is generated; the planner picks the route for it.
    val content = TestCrypto.bytes(5_000)
    // check throws IllegalStateException when allows returns false for universal files of this
    // 5,000-byte content.
    check(CapabilityNegotiator.allows(agreement, ProductFeature.UNIVERSAL_FILES, 4_096, content.size.toLong()))
    // The snapshot says only that the local peer is reachable, and the request classes the content
    // as video of 5,000 bytes. The chosen transport and its reason are printed.
    val route = RoutePlanner().choose(
        UserTransportPolicy(), NetworkSnapshot(localPeerReachable = true), RouteRequest(ContentClass.FILE_VIDEO, content.size.toLong()),
    )
    println("2. route ${route.transport} (${route.reason})")

    // 3. The sender signs the offer and sends it in a LAN frame; the receiver verifies it.
    val origin = TestCrypto.Ed25519Key()
    // The smallest chunk size the validation accepts is used, so the 5,000 bytes spread over
    // several chunks. chunkCount derives their number from the same two values.
    val chunkSize = FileProtocolValidation.MIN_CHUNK_BYTES
    // The offer is first built with an empty originSignature, because the bytes that get signed
    // are encodeOfferForSigning of this unsigned form.
    val unsignedOffer = FileOffer(
        FileId(TestCrypto.bytes(16)), TestCrypto.bytes(8), "report.bin", "application/octet-stream", content.size.toLong(), chunkSize,
        FileProtocolValidation.chunkCount(content.size.toLong(), chunkSize), 1_000, 3_600_000, TestCrypto.sha256(content), ByteArray(0),
    )
    // copy keeps every other field, so the offer that is sent differs from the signed form only in
    // its signature.
    val offer = unsignedOffer.copy(originSignature = origin.sign(FileProtocolCodec.encodeOfferForSigning(unsignedOffer)))
    val frame = LanApplicationCodec.file(FileProtocolCodec.encode(offer))
    // The frame is decoded back to its file-protocol payload and then to the offer. Either cast
    // throws if the bytes hold some other message kind.
    val received = FileProtocolCodec.decode((LanApplicationCodec.decode(frame) as LanApplicationMessage.FileProtocol).encoded) as FileOffer
    // The receiver rebuilds the signed bytes by clearing the signature to an empty array, the same
    // form the sender signed. If verify returns false, check throws before any transfer state
    // exists.
    val signedBytes = FileProtocolCodec.encodeOfferForSigning(received.copy(originSignature = ByteArray(0)))
    check(TestCrypto.verify(origin.publicKey, signedBytes, received.originSignature))
    // The incoming transfer is created only after the signature has been verified.
    val receiver = IncomingFileTransfer(received)
    println("3. offer of ${received.byteCount} bytes in ${received.chunkCount} chunks, signature verified, ${frame.size}-byte frame")

    // 4. The receiver accepts; the sender seals each wanted chunk, the receiver opens and marks it.
    val sender = OutgoingFileTransfer(offer)
    // The acceptance carries a storage budget of 1 shl 20 (1,048,576 bytes) and goes through
    // encode and decode before onAccept. The sender takes it before it is asked for any chunk
    // index.
    sender.onAccept(FileProtocolCodec.decode(FileProtocolCodec.encode(receiver.acceptance(storageBudgetBytes = 1L shl 20))) as FileAccept)
    // The content key is random. From here on the receiver reads only the decoded FileKey copy,
    // never this array.
    val contentKey = TestCrypto.bytes(FileChunkEnvelope.CONTENT_KEY_BYTES)
    val key = FileProtocolCodec.decode(FileProtocolCodec.encode(FileKey(offer.fileId, contentKey))) as FileKey
    val reassembled = ByteArray(content.size)
    // The loop stops when nextChunkIndex returns null.
    while (true) {
        val index = sender.nextChunkIndex() ?: break
        // A chunk spans index*chunkSize up to the next boundary, clamped to the content size, so
        // only the last chunk can be shorter.
        val plain = content.copyOfRange(index * chunkSize, minOf(content.size, (index + 1) * chunkSize))
        // The nonce and the associated data both come from the file id and chunk index, and the
        // associated data also binds the plaintext size and the offer's content hash. A chunk
        // replayed under another index, size or file therefore fails its tag check.
        val sealed = TestCrypto.seal(
            contentKey, FileChunkEnvelope.nonce(offer.fileId, index),
            FileChunkEnvelope.associatedData(offer.fileId, index, plain.size, offer.contentSha256), plain,
        )
        val chunk = FileProtocolCodec.decode(FileProtocolCodec.encode(FileChunk(offer.fileId, index, sealed))) as FileChunk
        // The receiver cannot read the plaintext size from the chunk, which carries only the file
        // id, index and sealed bytes. It derives the size as the sealed length minus the GCM tag
        // length.
        val plainSize = chunk.sealedBytes.size - FileChunkEnvelope.TAG_BYTES
        // open throws AEADBadTagException if the key, nonce, associated data or ciphertext differ
        // from what was sealed.
        val opened = TestCrypto.open(
            key.contentKey, FileChunkEnvelope.nonce(received.fileId, chunk.chunkIndex),
            FileChunkEnvelope.associatedData(received.fileId, chunk.chunkIndex, plainSize, received.contentSha256), chunk.sealedBytes,
        )
        // The opened bytes are written at chunkIndex*chunkSize, the same offset the sender read
        // them from.
        opened.copyInto(reassembled, chunk.chunkIndex * received.chunkSize)
        // The receiver marks a chunk only after open has succeeded. The printed value is whatever
        // onCryptographicallyVerifiedChunk returns.
        println("   chunk ${chunk.chunkIndex}: ${chunk.sealedBytes.size} sealed bytes opened, ${receiver.onCryptographicallyVerifiedChunk(chunk.chunkIndex)}")
    }
    // finalAcknowledgement is forced non-null. By this point every chunk index the sender handed
    // out has been marked.
    sender.onAck(FileProtocolCodec.decode(FileProtocolCodec.encode(receiver.finalAcknowledgement()!!)) as FileAck)
    println("4. sender ${sender.route.state.lifecycle}, receiver ${receiver.route.state.lifecycle}")
    // Both SHA-256 values are printed as hex, so the reassembled content can be compared with the
    // hash the offer carried.
    println("   offer SHA-256       ${TestCrypto.hex(received.contentSha256)}")
    println("   reassembled SHA-256 ${TestCrypto.hex(TestCrypto.sha256(reassembled))}")
}
