package com.obleria.bluetooth

/**
 * Orders hosts by name alone, so hosts with equal names compare as equal.
 */
private val hidHostNameComparator: Comparator<HidHost> = compareBy { it.name }
