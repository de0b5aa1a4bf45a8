/*
 * Describes one feature, its support status and an explanatory detail.
 */
package com.obleria.model

data class Capability(val id: String, val title: String, val support: Support, val detail: String)
