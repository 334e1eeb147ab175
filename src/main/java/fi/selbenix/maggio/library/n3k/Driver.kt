package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

/** Entry point for the n3k layout system, implementing the core layout algorithm. Most of the time calling
 * Driver.process will be all you need, and almost everything else will be used internally. */
internal class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator
) {

    fun process(articleItems: Array<NewsItem>, layoutSpec: LayoutSpecification): List<List<ListPositionedItem>> {
        return process(
            itemInfos(articleItems, screenLayouter),
            layoutSpec
        )
    }

    private fun process(
        items: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): List<List<ListPositionedItem>> {
        val displayItems = sizeCalculator.displayItems(items, layoutModifiers)
        // Column positions are taken before placement because the omit-placeholder decision is
        // made on columnItems, not on placed items.
        val columnItems = columnCalc.position(displayItems)

        /**
         * Adjacent placeholder removal is modelled as new StylingLayoutModifiers, so the driver
         * restarts its pipeline after adding them.
         * */
        if (layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages != null && !layoutModifiers.containsOmitPlaceholder) {
            // The containsOmitPlaceholder check means this pass runs only on a call that does not
            // yet carry omit-placeholder modifiers. The threshold comes straight from the spec.
            val omitPlaceholderModifiers = makeOmitAdjacentModifiers(
                threshold = requireNotNull(layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages),
                columnItems
            )

            if (omitPlaceholderModifiers.isNotEmpty()) {
                // The restart begins again from the original items, with the new modifiers added
                // to the existing ones. Sizes and columns are recomputed with the placeholders
                // omitted.
                return process(items, layoutSpec, layoutModifiers.adding(omitPlaceholderModifiers))
            }
        }

        val placedItems = placementCalculator.position(columnItems)

        // Force height modifiers are generated for carousels and uniform height groups, then the
        // pipeline is run again with those modifiers applied.
        if (!layoutModifiers.containsForceHeight) {
            // This is skipped when force-height modifiers are already present, so a restart that
            // carries them does not generate them again.
            val newModifiers = mutableListOf<AddLayoutModifier>()

            if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                val carousels = findCarousels(placedItems)
                newModifiers.addAll(makeForceHeightModifiers(carousels))
            }

            val uniformHeightConfigurations = layoutSpec.layoutModifiers.forceUniformHeight
            newModifiers.addAll(uniformHeightConfigurations
                .flatMap { uniformHeightConfiguration ->
                    val articlesToForce = placedItems.mapNotNull {
                        // Select all articles in column if the first article matches the configuration.
                        val articlesInColumn = it.mapNotNull { it.article }

                        // Only the first article of a column decides for the whole column. Columns
                        // without articles give null and are dropped. When requireCollection is
                        // set, the article must also have a collectionTitle.
                        articlesInColumn.firstOrNull()
                            ?.articleItem?.articleInfo?.article
                            ?.takeIf {  article ->
                                article.listLayoutStyle == uniformHeightConfiguration.listLayoutStyle && (
                                if (uniformHeightConfiguration.requireCollection) article.collectionTitle != null else true
                                )
                            }
                            ?.let { articlesInColumn }
                    }
                    makeForceHeightModifiers(articlesToForce)
                }
            )

            if (newModifiers.isNotEmpty()) {
                // Existing modifiers are kept, and the new ones are appended after them.
                return process(
                    items,
                    layoutSpec,
                    layoutModifiers = StylingLayoutModifiers(layoutModifiers.modifiers + newModifiers)
                )
            }
        }

        // This is reached only when neither pass produced new modifiers.
        return placedItems
    }
}
