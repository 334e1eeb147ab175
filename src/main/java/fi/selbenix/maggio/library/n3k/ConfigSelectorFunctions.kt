package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.io.model.AppConfig

// The steps of ConfigSelector's pipeline; the work is done by the Java statics of ConfigSelectorKt.

internal data class ConfigAndAssets(val config: ConfigSelector.N3KConfig, val assetAccess: AssetAccess)

internal data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)

internal data class AssetProcessingResult(val config: ConfigSelector.N3KConfig, val spec: LayoutSpecification?)

internal val specFinder: (ConfigAndAssets) -> AssetLoadResult = { ConfigSelectorKt.loadConfigAsset(it.config, it.assetAccess) }

internal val specParser: (AssetLoadResult) -> AssetProcessingResult = { ConfigSelectorKt.processAsset(it) }

internal val selectionMapper: (AssetProcessingResult) -> ConfigSelector.Selection = { ConfigSelectorKt.findSpecification(it) }

internal val appConfigListenerMapper: (AppConfig) -> ConfigSelector.N3KConfig = { ConfigSelector.N3KConfig(it.news3000Config, it.news3000Asset) }

/** Asset packs from the same folder count as the same pack. */
internal val assetsDistinctComparator: (AssetPack, AssetPack) -> Boolean = { a, b -> a.assetsDir == b.assetsDir }
