/*
 * Support statuses that a Capability can report.
 */
package com.obleria.model

enum class Support { SUPPORTED, UNSUPPORTED, UNTESTED, PERMISSION_REQUIRED, UNAVAILABLE }
