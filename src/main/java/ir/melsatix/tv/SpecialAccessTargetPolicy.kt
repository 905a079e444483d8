/*
 * Decides whether a settings activity is a special-access root screen. Only exported system
 * activities qualify, and they match on their lowercased simple class name or on the simple name
 * of their fragment class.
 */
package ir.melsatix.tv

import java.util.Locale

internal object SpecialAccessTargetPolicy {
    private val rootNames = setOf("specialappaccessactivity", "specialaccesssettingsactivity", "specialaccessactivity")
    private val fragmentNames = setOf("specialappaccess", "specialaccesssettings")

    fun isRoot(name: String, fragment: String?, exported: Boolean, systemApp: Boolean): Boolean {
        if (!exported || !systemApp) return false
        // Strips the package and any outer class, so a.b.Outer$SpecialAccessActivity becomes
        // specialaccessactivity.
        val direct = name.substringAfterLast('.').substringAfterLast('$').lowercase(Locale.ROOT)
        val fragmentSimpleName = (fragment ?: "").substringAfterLast('.').lowercase(Locale.ROOT)
        return direct in rootNames || fragmentSimpleName in fragmentNames
    }
}
