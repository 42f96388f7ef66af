/*
 * Binary size units in bytes: 1,048,576 and 1,073,741,824.
 */
package app.renbero.shared.routing

const val MEBIBYTE = 1024L * 1024L
const val GIBIBYTE = 1024L * MEBIBYTE
