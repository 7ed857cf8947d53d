/*
 * Fixed list of eight suggested apps, each pairing a display name with its Android package name;
 * Kotlin builds it once, when the object is first used.
 */
package com.velvemex.shared

/** Lista de apps sugeridos no seletor. */
object PresetApps {
    val list: List<BlockableApp> = listOf(
        BlockableApp("YouTube", "com.google.android.youtube"),
        BlockableApp("TikTok", "com.zhiliaoapp.musically"),
        BlockableApp("Instagram", "com.instagram.android"),
        BlockableApp("Roblox", "com.roblox.client"),
        BlockableApp("Free Fire", "com.dts.freefireth"),
        BlockableApp("Minecraft", "com.mojang.minecraftpe"),
        BlockableApp("Chrome", "com.android.chrome"),
        BlockableApp("WhatsApp", "com.whatsapp")
    )
}
