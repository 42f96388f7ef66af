/*
 * Maps numeric wire codes to file message kinds.
 */
package app.renbero.shared.file

enum class FileMessageKind(val code: Int) {
  OFFER(1),
  ACCEPT(2),
  CHUNK(3),
  WANT(4),
  ACK(5),
  CANCEL(6),
  KEY(7),
  MEDIA(8),
  ;

  companion object {
    /**
     * Unknown codes such as 0 or 9 yield null instead of throwing.
     */
    fun fromCode(code: Int): FileMessageKind? = entries.firstOrNull { it.code == code }
  }
}
