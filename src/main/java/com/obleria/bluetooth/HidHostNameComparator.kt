/*
 * Orders hosts by their name, ascending.
 */
package com.obleria.bluetooth

internal val hidHostNameComparator: Comparator<HidHost> = compareBy { it.name }
