/*
 * Enumerates three named outcomes of a chunk store attempt.
 */
package app.renbero.shared.file

enum class ChunkStoreResult { STORED, DUPLICATE, OUT_OF_RANGE }
