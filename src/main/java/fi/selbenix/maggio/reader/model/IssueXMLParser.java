/*
 * Reads an issue package's XML description with a pull parser and builds an Issue object graph of
 * articles, pages, per-orientation page data, HTML overlays and ad metadata. parse hands the
 * stream to parsePrivate, which sets up the parser, closes the stream and delegates to
 * parseIssueWithParser; that method walks the document and passes each "items" subtree to
 * parseArticles, which calls parsePage, which in turn calls parseObjectsPositioned and
 * parseObject. Each sub-parser loops over events until its own end tag, so the caller's loop
 * resumes just after that subtree. One AdInfo map per "items" element is filled by parseObject and
 * stored on the issue. After parsing, spread-layout issues get ad page sizes adjusted and
 * mixed-orientation spreads locked to one orientation.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser {
	// MARK: - Properties

	private final SimpleDateFormat mDateFormat;

	/**
	 * A null namespace makes parser.require match elements by name alone, which fits namespace
	 * processing being switched off in parsePrivate.
	 */
	private static final String NAMESPACE = null; // No namespace

	// MARK: - Lifecycle

	public IssueXMLParser() {
		super();

		// Expects a date, a 24-hour time and a numeric zone offset such as +0200; Locale.US keeps
		// parsing independent of the device locale.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	}

	// MARK: - Private

	private void checkCurrentPageOrientationAtElement(PageOrientation pageOrientation, String element)
			throws XMLParsingException {
		// Guards child elements that must sit inside a verticalpage or horizontalpage element;
		// outside them parsePage keeps pageOrientation null, because it resets it at each
		// orientation end tag.
		if (pageOrientation == null) {
			throw new XMLParsingException("Current pageOrientation is null in '" + element + "' element");
		}
	}

	/**
	 * Creates the file reference lazily, so the first of ppreview, content_data, mdf, bitmap_store
	 * or text_store creates it and later ones fill fields on the same object.
	 */
	private PageFileReference currentPageFileReference(PageOrientation pageOrientation) {
		if (pageOrientation.getPageFileReference() == null) {
			PageFileReference result = new PageFileReference();
			pageOrientation.setPageFileReference(result);
			return result;
		} else {
			return pageOrientation.getPageFileReference();
		}
	}

	/**
	 * A missing attribute counts as false; a present value goes through parseBoolean, so "true" or
	 * a positive integer gives true.
	 */
	private boolean getBooleanAttribute(XmlPullParser parser, String attributeName) {
		String value = parser.getAttributeValue(null, attributeName);

		if (value != null) {
			return parseBoolean(value);
		} else {
			return false;
		}
	}

	/**
	 * Width and height are required; the original size is optional and may be stored as null.
	 */
	private PageOrientation getPageOrientation(XmlPullParser parser, Orientation orientation) throws XMLParsingException {
		PageOrientation result = new PageOrientation();
		result.setOrientation(orientation);

		Size normalSize = getSizeAttributes(parser, "width", "height");
		if (normalSize == null) {
			throw new XMLParsingException("Page size cannot be null");
		}
		result.setPageSize(normalSize);

		Size originalSize = getSizeAttributes(parser, "original_width", "original_height");
		result.setOriginalPageSize(originalSize);

		return result;
	}

	/**
	 * Returns null when either attribute is missing, but throws when both are present and either
	 * lies outside 1..9999, e.g. width="768" height="1024" gives Size(768, 1024) while width="0"
	 * throws; non-numeric text throws NumberFormatException from Integer.parseInt.
	 */
	private Size getSizeAttributes(XmlPullParser parser, String widthAttributeName, String heightAttributeName)
			throws XMLParsingException {
		String widthStr = parser.getAttributeValue(null, widthAttributeName);
		String heightStr = parser.getAttributeValue(null, heightAttributeName);
		if ((widthStr != null) && (heightStr != null)) {
			int width = Integer.parseInt(widthStr);
			int height = Integer.parseInt(heightStr);

			if ((width > 0) && (width < 10000) && (height > 0) && (height < 10000)) {
				return new Size(width, height);
			} else {
				throw new XMLParsingException("Invalid size");
			}
		} else {
			return null;
		}
	}

	/**
	 * Starts on the items start tag and returns at its end tag, tracking one open article at a
	 * time: an item start creates it with showInToc true and a fresh page list, field elements
	 * fill it, page elements add parsed pages, and the item end attaches the pages and appends it.
	 * A nested item, or a field element outside an item, throws.
	 */
	private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean replacingAdsWithDownloadedContent) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "items");
		ArrayList<Article> articles = new ArrayList<>();
		Article article = null;
		int eventType = parser.getEventType();

		ArrayList<Page> pages = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("item")) {
					if (article != null) {
						throw new XMLParsingException("Current article is not null when starting a new one");
					}
					article = new Article();
					article.setShowInToc(true);
					pages = new ArrayList<>();
				} else if (name.equals("id")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setID(parseText(parser));
				} else if (name.equals("id")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setID(parseText(parser));
				} else if (name.equals("guid")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setGuid(parseText(parser));
				} else if (name.equals("category")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setKicker(parseText(parser));
				} else if (name.equals("title")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setTitle(parseText(parser));
				} else if (name.equals("description")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setShortDescription(parseText(parser));
				} else if (name.equals("author")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setAuthor(parseText(parser));
				} else if (name.equals("intent")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					String intent = parseText(parser);
					// Only the exact text "not_shown_in_toc" hides the article from the table of
					// contents; any other value, including an empty one, shows it.
					article.setShowInToc(!(intent != null && intent.equals("not_shown_in_toc")));
				} else if (name.equals("spread_layout")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					String spreadLayoutString = parseText(parser);
					// Only "right" selects FIRST_PAGE_ON_RIGHT; anything else, including an empty
					// value, sets DEFAULT.
					if (spreadLayoutString != null && spreadLayoutString.equals("right")) {
						article.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
					} else {
						article.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
					}
				} else if (name.equals("author")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					article.setAuthor(parseText(parser));
				} else if (name.equals("page")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element.");
					}
					Page page = parsePage(parser, adInfos, replacingAdsWithDownloadedContent);
					// parsePage returns null for pages flagged replaceable while ads are being
					// replaced, so those pages are left out of the article.
					if (page != null) {
						page.setArticle(article);
						pages.add(page);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("item")) {
					if (article == null) {
						throw new XMLParsingException("No article in '" + name + "' element end.");
					}
					article.setPages(pages);
					articles.add(article);
					article = null;
					pages = null;
				} else if (name.equals("items")) {
					if (article != null) {
						throw new XMLParsingException("Article not null in '" + name + "' element end.");
					}
					// Normal exit; reaching the end of the document without the items end tag
					// falls through to the exception below.
					return articles;
				}
			}
			eventType = parser.next();
		}
		throw new XMLParsingException("Unexpected articles parsing end reached");
	}

	private boolean parseBoolean(String booleanText) {
		if (booleanText == null) {
			return false;
		}
		boolean result;
		try {
			// "true" in any letter case short-circuits to true; otherwise Integer.parseInt
			// decides, so "1" gives true, "0" false, and text such as "yes" throws
			// NumberFormatException, which the catch turns into false.
			result = Boolean.parseBoolean(booleanText) || (Integer.parseInt(booleanText) > 0);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * An empty or unparseable date yields null instead of failing the whole parse; only the
	 * warning records the bad value.
	 */
	private Date parseDate(String dateString) {
		if (dateString == null || dateString.length() == 0) {
			return null;
		} else {
			try {
				return mDateFormat.parse(dateString);
			} catch (ParseException e) {
				Log.warn("Coulnd't parse date '" + dateString + "'.");
				return null;
			}
		}
	}

	private String parseFilePath(String urlString) throws XmlPullParserException, IOException, XMLParsingException {
		if (!urlString.startsWith("file://")) {
			return null; // URL not of expected form
		}
		String fileString = urlString.substring(7);
		return fileString;
	}

	/**
	 * Scans to the end of the document rather than stopping at the issue end tag; the issue start
	 * tag builds the Issue, later elements fill it, and the spread-layout adjustments run after
	 * the loop.
	 */
	private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "issue");

		Issue result = null;
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("issue")) {
					String zoomable = parser.getAttributeValue(null, "zoom_enabled");
					String usesSpreads = parser.getAttributeValue(null, "use_spreads");
					String maximumZoomFactorStr = parser.getAttributeValue(null, "maximum_zoom_factor");
					String date = parser.getAttributeValue(null, "published_date");
					String version = parser.getAttributeValue(null, "display_type");
					String productName = parser.getAttributeValue(null, "product_name");
					String productTag = parser.getAttributeValue(null, "product_tag");
					String metadataVersionStr = parser.getAttributeValue(null, "metadata_version");
					String packageVersionStr = parser.getAttributeValue(null, "package_version");
					String guid = parser.getAttributeValue(null, "guid");
					String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");

					// A missing or non-numeric version or zoom attribute throws here, and
					// parsePrivate turns that into a logged null result.
					int metadataVersion = Integer.parseInt(metadataVersionStr);
					int packageVersion = Integer.parseInt(packageVersionStr);
					double maximumZoomFactor = Float.parseFloat(maximumZoomFactorStr);
					// The zoom factor must lie in 1.0..10.0 inclusive, e.g. 2.5 passes and 0.5
					// fails; on any failed check every attribute is logged and null is returned
					// instead of an Issue.
					if ((guid == null) || (usesSpreads == null) || (metadataVersion < Issue.METADATA_VERSION_MINIMUM) || (packageVersion < Issue.METADATA_VERSION_MINIMUM) || (maximumZoomFactor < 1.0) || (maximumZoomFactor > 10.0)) {
						Log.warn("Invalid issue element attributes:");
						for (int scanIndex = 0; scanIndex < parser.getAttributeCount(); scanIndex++) {
							Log.warn("     '" + parser.getAttributeName(scanIndex) + "' = '" +
									parser.getAttributeValue(scanIndex) + "'");
						}
						return null;
					}
					Date dateDate = parseDate(date);
					boolean usesSpreadsBool = parseBoolean(usesSpreads);
					boolean zoomableBool = parseBoolean(zoomable);
					result = new Issue();
					result.setGUID(guid);
					result.setMetadataVersion(metadataVersion);
					result.setPackageVersion(packageVersion);
					result.setVariantName(version);
					result.setProductName(productName);
					result.setProductTag(productTag);
					result.setPublishDate(dateDate);
					result.setSupportsZooming(zoomableBool);
					result.setMaximumZoomFactor((float) maximumZoomFactor);
					result.setUsesSpreadLayout(usesSpreadsBool);
					result.setAdSlotName(adSlotName);
				} else if (name.equals("prerenderportraitsize_unzoomed")) {
					if (result == null) {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
					result.setSupportsPortrait(true);
				} else if (name.equals("prerenderlandscapesize_unzoomed")) {
					if (result == null) {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
					result.setSupportsLandscape(true);
				} else if (name.equals("issuedescription")) {
					if (result == null) {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
					result.setTitle(parseText(parser));
				} else if (name.equals("longdescription")) {
					if (result == null) {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
					result.setLongDescription(parseText(parser));
				} else if (name.equals("items")) {
					if (result == null) {
						throw new XMLParsingException("No issue in '" + name + "' element.");
					}
					// Ads count as replaceable only when the issue has an ad slot name, which lets
					// parsePage drop pages flagged as replaceable.
					HashMap<String, AdInfo> adInfos = new HashMap<>();
					ArrayList<Article> articles = parseArticles(parser, adInfos, result.getAdSlotName() != null);
					// The back-reference is set here because articles are built before they are
					// linked to the issue.
					for (Article item : articles) {
						item.setIssue(result);
					}
					result.setArticles(articles);
					result.setAdInfos(adInfos);
				} else if (name.equals("common_bitmap_store")) {
					String urlString = parseText(parser);
					result.setCommonBitmapStorePath(parseFilePath(urlString));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("issue")) {
				}
			}
			eventType = parser.next();
		}
		if (result != null && result.usesSpreadLayout()) {
			// Give ad pages a landscape orientation if missing, and screen-sized page sizes.
			for (Page page : result.getPages()) {
				// Pages with an ad ID are those that parseObject tagged from an ad element; they
				// get screen-sized pages, a landscape orientation with an empty file reference
				// being added when absent and an existing portrait one being resized.
				if (page.getAdID() != null) {
					if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE)) {
						PageOrientation landscapeOrientation = new PageOrientation();
						landscapeOrientation.setOrientation(Orientation.LANDSCAPE);
						landscapeOrientation.setPageSize(result.getScreenLandscapeSize());
						landscapeOrientation.setPageFileReference(new PageFileReference());
						page.setLandscapePageOrientation(landscapeOrientation);
					}
					if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT)) {
						page.getPortraitPageOrientation().setPageSize(result.getScreenPortraitSize());
					}
				}
			}

			// Check if there are mixed orientations and set forced orientation to spread if so.
			for (Spread spread : result.getSpreads()) {
				// Both flags start true and are ANDed per page, so each ends true only when every
				// page in the spread has that orientation; e.g. a portrait-only page beside a page
				// with both orientations leaves portrait true and landscape false, forcing
				// PORTRAIT. An empty spread leaves both true and forces nothing.
				boolean onePortraitPageFound = true;
				boolean oneLandscapePageFound = true;
				for (Page spreadPage : spread.getPages()) {
					onePortraitPageFound = onePortraitPageFound && spreadPage.hasPageOrientationForOrientation(Orientation.PORTRAIT);
					oneLandscapePageFound = oneLandscapePageFound && spreadPage.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
				}
				// At least one orientation must be shared by every page of the spread, or there is
				// no orientation to force.
				Assertions.assertTrue(onePortraitPageFound || oneLandscapePageFound);
				if (!onePortraitPageFound || !oneLandscapePageFound) {
					spread.setForcedPageOrientation(onePortraitPageFound ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
				}
			}
		}

		return result;
	}

	/**
	 * Collects one object element into locals and acts at its end tag: an htmloverlay type appends
	 * an HtmlOverlay with the root path and intrinsic size to the orientation's overlay list. An
	 * ad child element registers an AdInfo under its tag in adInfos and marks the page returned by
	 * pageOrientation.getPage() with that ad ID.
	 */
	private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "object");
		boolean isHtmlOverlay = false;
		String filePath = null;
		Size intrinsicSize = null;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("type")) {
					String typeString = parseText(parser);
					// parseText returns an empty string rather than null for an empty element, so
					// equals is called on a non-null value.
					if (typeString.equals("htmloverlay")) {
						isHtmlOverlay = true;
					}
				} else if (name.equals("root")) {
					String path = parseText(parser);
					filePath = parseFilePath(path);
				} else if (name.equals("intrinsic_size")) {
					String widthString = parser.getAttributeValue(null, "width");
					String heightString = parser.getAttributeValue(null, "height");
					// Unlike getSizeAttributes, both attributes are required here; a missing one
					// makes Integer.parseInt throw NumberFormatException.
					int width = Integer.parseInt(widthString);
					int height = Integer.parseInt(heightString);

					if ((width > 0) && (width < 10000) && (height > 0) && (height < 10000)) {
						intrinsicSize = new Size(width, height);
					} else {
						throw new XMLParsingException("Invalid size");
					}
				} else if (name.equals("richie_ad")) {
					String adID = parser.getAttributeValue(null, "tag");
					String packageURL = parser.getAttributeValue(null, "url");
					String byteSizeString = parser.getAttributeValue(null, "size");
					// The size must parse as a long, and a malformed url throws
					// MalformedURLException before the validity check below runs.
					long byteSize = Long.parseLong(byteSizeString);
					URL packageURLURL = new URL(packageURL);
					if ((adID == null) || (adID.length() == 0) || (byteSize <= 0)) {
						throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + packageURL + "', size='" + byteSizeString + "'");
					}
					AdInfo adInfo = new AdInfo();
					adInfo.setIdentifier(adID);
					adInfo.setPackageURL(packageURLURL);
					adInfo.setByteSize(byteSize);
					// A repeated tag replaces the earlier AdInfo under the same key.
					adInfos.put(adID, adInfo);
					pageOrientation.getPage().setAdID(adID);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("object")) {
					if (isHtmlOverlay) {
						HtmlOverlay htmlOverlay = new HtmlOverlay();
						htmlOverlay.setFilePath(filePath);
						htmlOverlay.setIntrinsicSize(intrinsicSize);
						ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
						// The overlay list is created on the first overlay and stored back on the
						// orientation so later objects append to it.
						if (htmlOverlays == null) {
							htmlOverlays = new ArrayList<>();
						}

						htmlOverlays.add(htmlOverlay);
						pageOrientation.setHtmlOverlays(htmlOverlays);
					}

					return;
				}
			}
			eventType = parser.next();
		}
		throw new XMLParsingException("Unexpected page parsing end reached");
	}

	/**
	 * Passes each object child to parseObject and returns at the matching end tag; other children
	 * are stepped over without effect.
	 */
	private void parseObjectsPositioned(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "objects_positioned");

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("object")) {
					parseObject(parser, pageOrientation, adInfos);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("objects_positioned")) {
					return;
				}
			}
			eventType = parser.next();
		}
		throw new XMLParsingException("Unexpected page parsing end reached");
	}

	/**
	 * pageOrientation tracks the open verticalpage or horizontalpage element, so file children
	 * attach to that orientation. At each orientation end tag the file reference type is chosen,
	 * and at the page end tag the page is returned, or null when it is flagged replaceable and ads
	 * are being replaced.
	 */
	private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean replacingAdsWithDownloadedContent) throws XmlPullParserException, IOException, XMLParsingException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "page");

		Page page = new Page();
		PageOrientation pageOrientation = null;
		boolean justAdPageHere = false;

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("guid")) {
					page.setGuid(parseText(parser));
				} else if (name.equals("analytics_id")) {
					page.setAnalyticsID(parseText(parser));
				} else if (name.equals("page")) {
					// The loop starts on the page start tag itself, so its attributes are read in
					// the first iteration.
					justAdPageHere = getBooleanAttribute(parser, "replaceable_by_customized_ads");
					page.setNoAdsAfter(getBooleanAttribute(parser, "no_ads_after"));
				} else if (name.equals("verticalpage")) {
					pageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
					page.setPortraitPageOrientation(pageOrientation);
				} else if (name.equals("horizontalpage")) {
					pageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
					page.setLandscapePageOrientation(pageOrientation);
				} else if (name.equals("ppreview")) {
					checkCurrentPageOrientationAtElement(pageOrientation, name);
					String previewFileUrl = parseText(parser);
					String previewFilePath = parseFilePath(previewFileUrl);
					currentPageFileReference(pageOrientation).setFilePath(previewFilePath);
				} else if (name.equals("content_data")) {
					checkCurrentPageOrientationAtElement(pageOrientation, name);
					String contentDataFileUrl = parseText(parser);
					String contentDataFilePath = parseFilePath(contentDataFileUrl);
					currentPageFileReference(pageOrientation).setContentDataPath(contentDataFilePath);
				} else if (name.equals("objects_positioned")) {
					if (pageOrientation == null) {
						throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
					}
					parseObjectsPositioned(parser, pageOrientation, adInfos);
				} else if (name.equals("mdf")) {
					checkCurrentPageOrientationAtElement(pageOrientation, name);
					String mdfUrl = parseText(parser);
					String mdfPath = parseFilePath(mdfUrl);
					currentPageFileReference(pageOrientation).setMdfPath(mdfPath);
				} else if (name.equals("bitmap_store")) {
					checkCurrentPageOrientationAtElement(pageOrientation, name);
					String bitmapStoreUrl = parseText(parser);
					String bitmapStorePath = parseFilePath(bitmapStoreUrl);
					currentPageFileReference(pageOrientation).setBitmapStorePath(bitmapStorePath);
				} else if (name.equals("text_store")) {
					checkCurrentPageOrientationAtElement(pageOrientation, name);
					String textStoreUrl = parseText(parser);
					String textStorePath = parseFilePath(textStoreUrl);
					currentPageFileReference(pageOrientation).setTextStorePath(textStorePath);
				} else if (name.equals("thumbnail")) {
					if (pageOrientation == null) {
						throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
					}
					// The thumbnail size is optional and is null when either attribute is missing.
					Size size = getSizeAttributes(parser, "width", "height");
					String urlString = parseText(parser);
					PageFileReference fileReference = new PageFileReference();
					fileReference.setFilePath(parseFilePath(urlString));
					Thumbnail thumbnail = new Thumbnail();
					thumbnail.setFileReference(fileReference);
					thumbnail.setSize(size);
					// A single thumbnail, with thumbnails and large image marked as already processed
					pageOrientation.setThumbnails(new ArrayList<Thumbnail>(Arrays.asList(thumbnail)));
					pageOrientation.setThumbnailsProcessed(true);
					pageOrientation.setLargeImageProcessed(true);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String name = parser.getName();
				if (name.equals("verticalpage") || name.equals("horizontalpage")) {
					// Also creates an empty reference for an orientation with no file children.
					// With no preview path the type is MDF when an mdf path exists and UNKNOWN
					// otherwise; with one, the extension decides, e.g. "/pages/p1.jpg" gives "jpg"
					// for typeFromFileExtension.
					PageFileReference currentPageFileReference = currentPageFileReference(pageOrientation);
					String resolutionLessPath = currentPageFileReference.getFilePath();
					if (resolutionLessPath == null) {
						if (currentPageFileReference.getMdfPath() != null) {
							currentPageFileReference.setType(PageFileReference.PageFileReferenceType.MDF);
						} else {
							currentPageFileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
						}
					} else {
						String extension = MimeTypeMap.getFileExtensionFromUrl(resolutionLessPath);
						PageFileReference.PageFileReferenceType type = PageFileReference.typeFromFileExtension(extension);
						currentPageFileReference.setType(type);
					}
					// Resetting here makes file elements outside an orientation throw, and keeps
					// the assertion at the page end tag true.
					pageOrientation = null;
				} else if (name.equals("page")) {
					Assertions.assertTrue(pageOrientation == null);
					// The page is dropped only when it is flagged replaceable and replacement is
					// on; in the other three combinations it is returned.
					if (!justAdPageHere || !replacingAdsWithDownloadedContent) {
						return page;
					} else {
						return null;
					}
				}
			}
			eventType = parser.next();
		}
		throw new XMLParsingException("Unexpected page parsing end reached");
	}

	/**
	 * Any exception during setup or parsing is logged and turned into a null result, and the
	 * stream is closed in every case, so the caller gives up the stream. nextTag moves onto the
	 * root element so require in parseIssueWithParser finds the issue start tag.
	 */
	private Issue parsePrivate(InputStream inputStream) throws XmlPullParserException, IOException, XMLParsingException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();

			return parseIssueWithParser(parser);
		} catch (Exception e) {
			Log.error("Parsing issue failed with exception", e);
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				Log.error("Closing issue InputStream failed with exception", e);
			}
		}
		return null;
	}

	/**
	 * Advances one event: on text it returns that text and moves to the next tag, normally the
	 * element's end tag; otherwise it returns an empty string and leaves the parser on that event,
	 * such as the end tag of an empty element.
	 */
	private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	// MARK: - API

	public Issue parse(InputStream inputStream) throws XMLParsingException {
		// Failures that escape parsePrivate are wrapped in XMLParsingException; since parsePrivate
		// logs and swallows its own exceptions, a failed parse mostly shows up here as a null
		// return.
		try {
			return parsePrivate(inputStream);
		} catch (Exception e) {
			Log.error("Parsing issue failed with exception", e);
			throw new XMLParsingException("XML parsing error", e);
		}
	}
}
