/*
 * Possible results of a device authorization check, each naming one outcome.
 */
package app.renbero.shared.trust

enum class DeviceAuthorization {
  ALLOWED, UNKNOWN_ROOT, BAD_SIGNATURE, NOT_YET_VALID, EXPIRED, REVOKED, PERMISSION_DENIED
}
