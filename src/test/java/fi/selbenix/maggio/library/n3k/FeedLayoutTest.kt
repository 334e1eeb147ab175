/*
 * Robolectric tests for laying out a news feed from a JSON layout specification. DriverFactory
 * builds a driver for a view size, or returns null when no screen layout's conditional holds. The
 * driver's process turns articles into rows of positioned items. FeedStylingController wraps this:
 * it publishes rows on positionedArticles and image nodes on imagesObservable, and lays out again
 * after changeItemHeight or setNewViewInfo. The spec helper puts article layouts and layout
 * modifiers into one fixed JSON template, so each test varies only those parts.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.ads.NormalClock
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedLayoutTest {
    @Before
    fun configureLocale() {
        LocaleContextHolder.INSTANCE.configure(LocaleContext(RuntimeEnvironment.getApplication(), Locale.ROOT))
    }

    private val driverFactory = DriverFactory(NewsArticleDateFormatter(DateFormatter(true)), NormalClock(), TypefaceMetrics())
    private val assetAccess = AssetAccess.fromAssetPack(AssetPack.noAssetPack())
    /**
     * At 400 wide the width >= 300 screen layout applies. Each column is (400 - 10 - 10 side - 10
     * separator) / 2 = 185.
     */
    private val viewInfo = ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, 400.0, 800.0))

    /** Two columns from 300 dp up, 185 dp wide at 400 dp; one article layout and one title layout. */
    private fun spec(articleLayouts: String, modifiers: String = "{}"): LayoutSpecification =
        registerTypeAdapters(GsonBuilder()).create().fromJson(
            """{
              "enable": true,
              "layoutModifiers": $modifiers,
              "screenLayouts": [
                {"conditional": "width >= 300", "columns": 2, "sides": 10, "separator": 10, "top": 5,
                 "bindings": [{"name": "gap", "value": "16px"}]}
              ],
              "fonts": [{"family": "Body", "weight": 400, "style": "normal", "typeface": "sans-serif"}],
              "colors": [{"name": "ink", "variants": {"light": "#111111", "dark": "#eeeeee"}}],
              "textStyles": {"body": {"color": "ink", "size": 16, "family": "Body", "weight": 400}},
              "articleLayouts": $articleLayouts,
              "titleLayouts": [{"conditional": "self.titleInfo.type == 'collection'", "content": {"type": "styling",
                "content": [{"type": "text", "id": "title", "source": "self.titleInfo.title", "textStyle": "body"}]}}]
            }""",
            LayoutSpecification::class.java
        )

    /**
     * Padding names sizes three ways: the binding gap, the same binding through self.root, and
     * literal numbers. gap is 16px, which at view scale 2.0 is 8, so left and top match the
     * literal right and bottom.
     */
    private val cardLayout = """[{"conditional": "true", "content": {"type": "styling", "tapTarget": "self.article",
        "padding": {"left": "gap", "top": "self.root.gap", "right": 8, "bottom": 8},
        "content": [
          {"type": "image", "id": "photo", "source": "self.article.imageUrl", "height": "100"},
          {"type": "text", "id": "headline", "source": "self.article.title", "textStyle": "body"}
        ]}}]"""

    /**
     * imageUrl goes into rawValues, which the layout reads as self.article.imageUrl. The file name
     * is the title's length, so First and Third both give 5.jpg and Second gives 6.jpg.
     */
    private fun article(title: String, collection: String? = null, style: String? = null) = NewsArticle().apply {
        this.title = title
        collectionTitle = collection
        listLayoutStyle = style
        rawValues = mapOf("imageUrl" to "http://127.0.0.1:18765/n3k/${title.length}.jpg")
    }

    /**
     * Lays items out directly on the test thread, with no controller. requireNotNull fails the
     * test if no screen layout fits the view.
     */
    private fun layOut(spec: LayoutSpecification, vararg items: NewsItem): List<List<ListPositionedItem>> =
        requireNotNull(driverFactory.makeDriver(assetAccess, spec, StylingLog(), 1.0, viewInfo)).process(arrayOf(*items), spec)

    @Test
    fun loadLaysOutFeedAndReEmitsOnHeightAndViewChanges() {
        // load publishes asynchronously, so results are collected by a test observer and awaited
        // by count.
        val controller = FeedStylingController(driverFactory)
        val positions = controller.positionedArticles.test()
        controller.load(arrayOf(article("First"), article("Second"), article("Third", "Sports")), spec(cardLayout), assetAccess, 1.0, viewInfo)
        positions.awaitCount(1).assertValueCount(1)
        val rows = positions.values()[0]

        // [First, Second] side by side, then the collection title, then Third in its own row
        assertEquals(listOf(2, 1, 1), rows.map { it.size })
        assertTrue(rows[1][0] is ListPositionedItem.SectionTitle)
        val first = rows[0][0].positionedItem
        // The first card starts at side margin 10 and the screen layout's top 5.
        assertEquals(LayoutRect(10.0, 5.0, first.frame.width, first.frame.height), first.frame)
        // Second column x: 10 side + 185 column + 10 separator = 205.
        assertEquals(205.0, rows[0][1].positionedItem.frame.x, 0.0)
        // The section title row starts at the bottom of the taller card in the row above.
        assertEquals(rows[0].maxOf { it.positionedItem.frame.maxY }, rows[1][0].positionedItem.frame.y, 0.0)

        // the image fills the padded column (185 - 8 - 8), the text is measured below it
        val (photo, headline) = first.children
        assertEquals(LayoutRect(8.0, 8.0, 169.0, 100.0), photo.frame)
        val text = headline.displayItem as DisplayItem.Text
        assertEquals("First", text.text)
        // Headline y 108 = top padding 8 + photo height 100. The card's height then adds the
        // bottom padding 8 after the headline.
        assertEquals(108.0, headline.frame.y, 0.0)
        assertTrue(headline.frame.height > 0.0)
        assertEquals(headline.frame.maxY + 8.0, first.frame.height, 0.0)
        // The tapTarget self.article evaluates to a wrapper around the article, not the raw
        // NewsArticle.
        assertTrue(first.displayItem.tapTarget is EvaluationNamespaceArticleWrapper)

        // Image nodes are published apart from the rows, one per card in feed order.
        val images = controller.imagesObservable.timeout(10, TimeUnit.SECONDS).blockingFirst()
        assertEquals(listOf("/n3k/5.jpg", "/n3k/6.jpg", "/n3k/5.jpg"), images.map { (it.content as DisplayItem.Image.ImageContent.URL).url.path })

        val titleFrame = rows[1][0].positionedItem.frame
        val thirdY = rows[2][0].positionedItem.frame.y
        // Growing the title at index (1, 0) by 50 moves the next row down by exactly 50 in the
        // second emission.
        controller.changeItemHeight(NewsListIndex(1, 0), titleFrame.height + 50.0)
        positions.awaitCount(2)
        assertEquals(thirdY + 50.0, positions.values()[1][2][0].positionedItem.frame.y, 0.0)

        // The two view changes together yield exactly one more emission, and it is an empty list.
        controller.setNewViewInfo(viewInfo)
        controller.setNewViewInfo(viewInfo.copy(rect = LayoutRect(0.0, 0.0, 600.0, 800.0)))
        positions.awaitCount(3).assertValueCount(3)
        assertEquals(emptyList<Any>(), positions.values()[2])
    }

    @Test
    fun loadAskedWhileOneRunsLaysOutTheLatestItemsAfterIt() {
        val controller = FeedStylingController(driverFactory)
        val positions = controller.positionedArticles.test()
        // Three loads back to back. Only the last item set must end up laid out, and its three
        // articles give rows of sizes 2 and 1.
        controller.load(arrayOf(article("First")), spec(cardLayout), assetAccess, 1.0, viewInfo)
        controller.load(arrayOf(article("Dropped")), spec(cardLayout), assetAccess, 1.0, viewInfo)
        controller.load(arrayOf(article("First"), article("Second"), article("Third")), spec(cardLayout), assetAccess, 1.0, viewInfo)
        // the first load may or may not still run when the others are asked for; the latest is laid out last either way
        // (the pool is shared with the layouts that earlier tests' news tabs left queued)
        val end = System.currentTimeMillis() + 60000
        // Polls for up to a minute until the latest emission has that shape, since the order and
        // timing of earlier emissions are not fixed.
        while (positions.values().lastOrNull()?.map { it.size } != listOf(2, 1) && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        assertEquals(listOf(2, 1), positions.values().last().map { it.size })
    }

    @Test
    fun noScreenLayoutFitsNarrowView() {
        val narrow = ViewInfo(ColorMode.LIGHT, 2.0, LayoutRect(0.0, 0.0, 200.0, 800.0))
        // At 200 wide the only screen layout's width >= 300 fails, so makeDriver returns null
        // instead of a driver.
        assertNull(driverFactory.makeDriver(assetAccess, spec(cardLayout), StylingLog(), 1.0, narrow))
    }

    @Test
    fun failingExpressionsSkipTheirLayoutOrNode() {
        // The first layout's conditional fails on a missing chain, and that layout is skipped. In
        // the second layout, the node whose height expression fails is dropped while its sibling
        // is kept.
        val layouts = """[
          {"conditional": "self.article.missing.deeper > 1", "content": {"type": "styling", "content": []}},
          {"conditional": "true", "content": {"type": "styling", "content": [
            {"type": "rectangle", "id": "broken", "height": "nothing.here"},
            {"type": "rectangle", "id": "bar", "height": 4, "backgroundColor": "redColor"}
          ]}}]"""
        val rows = layOut(spec(layouts), article("A"))
        val children = rows.single().single().positionedItem.children
        assertEquals(listOf("bar"), children.map { it.displayItem.nodeId })
        // The remaining bar spans the whole 185 column at height 4, from the origin, because this
        // card has no padding.
        assertEquals(LayoutRect(0.0, 0.0, 185.0, 4.0), children[0].frame)
    }

    @Test
    fun squeezeLimitsTheFirstSqueezableChild() {
        val layouts = """[{"conditional": "true", "content": {"type": "styling", "height": 60, "squeezeOrder": ["headline"],
          "content": [
            {"type": "text", "id": "headline", "source": "self.article.title", "textStyle": "body", "height": 50},
            {"type": "rectangle", "id": "bar", "height": 30}
          ]}}]"""
        // the host measures text on one line, so the headline's height is given: 50 + 30 overflows 60 by 20
        val card = layOut(spec(layouts), article("Headline")).single().single().positionedItem
        val (headline, bar) = card.children
        // squeezeOrder names the headline, so it alone gives up the 20 of overflow: 50 - 20 = 30.
        // The bar follows at y 30, and the card keeps its fixed 60.
        assertEquals(30.0, headline.frame.height, 0.0)
        assertEquals(30.0, bar.frame.y, 0.0)
        assertEquals(60.0, card.frame.height, 0.0)
    }

    @Test
    fun uniformHeightForcesRowToTallestArticle() {
        // Each rectangle's height is its article's title length: 5 for Short against 22 for the
        // longer title.
        val layouts = """[{"conditional": "true", "content": {"type": "styling", "content": [
            {"type": "rectangle", "height": "length(self.article.title)"}]}}]"""
        // forceUniformHeight applies to articles whose listLayoutStyle is big, and both articles
        // here are.
        val modifiers = """{"forceUniformHeight": [{"listLayoutStyle": "big"}]}"""
        val short = article("Short", style = "big")
        val long = article("A much longer headline", style = "big")
        val unforced = layOut(spec(layouts), short, long).single().map { it.positionedItem.frame.height }
        assertTrue(unforced[0] < unforced[1])
        val forced = layOut(spec(layouts, modifiers), short, long).single().map { it.positionedItem.frame.height }
        // With the modifier both cards in the row take the taller card's height.
        assertEquals(listOf(unforced[1], unforced[1]), forced)
    }
}
