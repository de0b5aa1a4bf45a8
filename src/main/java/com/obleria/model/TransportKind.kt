/*
 * Ways of reaching the TV; ConnectionState defaults to WIFI.
 */
package com.obleria.model

enum class TransportKind { BLUETOOTH, WIFI, COMPANION }
