/*
 * Default app shortcuts; voice commands match "open <name>" against these names in lowercase.
 */
package com.obleria.model

object FavoriteApps {
    val defaults = listOf(
        AppShortcut("YouTube", "https://www.youtube.com/tv"),
        AppShortcut("Netflix", "https://www.netflix.com"),
        AppShortcut("Prime Video", "https://app.primevideo.com"),
    )
}
