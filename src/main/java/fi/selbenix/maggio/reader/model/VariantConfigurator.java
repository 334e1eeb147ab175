package fi.selbenix.maggio.reader.model;

import android.content.Context;
import android.view.WindowManager;

import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the list of image variant names in order of preference, most preferred first.
 */
public class VariantConfigurator {
    public static class VariantConfig {
        public final int width;
        public final int height;
        public final String name;

        public VariantConfig(int width, int height, String name) {
            this.width = width;
            this.height = height;
            this.name = name;
        }
    }

    private VariantConfigurator() {
    }

    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayResolution resolution = new DisplayResolution(windowManager.getDefaultDisplay(), context);
        // Calling this also loads the native libraries; the result decides webp support.
        boolean wbpSupported =  IssueRenderingLifecycle.loadNativeLibraries();

        return buildPrioritizedSupportedVariantsList(resolution.portraitScreenWidth, resolution.portraitScreenHeight,
                wbpSupported);
    }

    public static String[] buildPrioritizedSupportedVariantsList(int displayPortraitWidth, int displayPortraitHeight,
                                                                 boolean wbpSupported) {

        List<VariantConfig> variantList = buildVariantList(
                displayPortraitWidth, displayPortraitHeight, getDefaultVariantConfigs(wbpSupported));

        return getVariantNamesFromConfigs(variantList);
    }

    private static List<VariantConfig> buildVariantList(int displayPortraitWidth, int displayPortraitHeight,
                                                        List<VariantConfig> defaultVariants) {

        List<VariantConfig> orderedVariants = new ArrayList<>();
        List<VariantConfig> webpVariants = new ArrayList<>();
        for (VariantConfig defaultVariant: defaultVariants) {
            // The m2021 and m2017 variants always stay ahead of the webp ones, in their default
            // order.
            if (defaultVariant.name.equals("m2017") || defaultVariant.name.equals("m2021")) {
                // these variants are just added to the ordered variants.
                orderedVariants.add(defaultVariant);
            } else {
                // webp variants are sorted later according to display size
                webpVariants.add(defaultVariant);
            }
        }
        // Assumes webpVariants runs from largest to smallest, as getDefaultVariantConfigs
        // provides.
        int primaryVariantIndex = getPrimaryVariantIndex(displayPortraitWidth, displayPortraitHeight, webpVariants);
        List<VariantConfig> subList;
        if (primaryVariantIndex == -1) {
            // No primary variant was found, serve the variants from the smallest
            // in ascending order
            Collections.reverse(webpVariants);
            orderedVariants.addAll(webpVariants);
        } else {
            // Put the primary variant first in the queue and the ones lower in resolution in
            // descending order and finally the ones that have grown in resolution in ascending
            // order.

            // grab the primary and the ones lower in resolution and add them to the list
            subList = webpVariants.subList(primaryVariantIndex, webpVariants.size());
            orderedVariants.addAll(subList);

            if (primaryVariantIndex > 0) {
                // grab the higher in resolution and add them in reverse order
                subList = webpVariants.subList(0, primaryVariantIndex);
                // subList is a view, so this also reverses that range of webpVariants, which is
                // not read afterwards.
                Collections.reverse(subList);
                orderedVariants.addAll(subList);
            }
        }

        return orderedVariants;
    }

    private static List<VariantConfig> getDefaultVariantConfigs(boolean wbpSupported) {
        List<VariantConfig> result = new ArrayList<>();
        // Only offered when bitmaps of at least 4096 pixels fit and the native libraries loaded.
        if (isM2017Eligible(wbpSupported)) {
            result.add(new VariantConfig(1620, 2092, "m2021"));
            result.add(new VariantConfig(1536, 2048, "m2017"));
        }
        // Listed from largest to smallest; buildVariantList relies on this order.
        result.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        result.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        result.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        result.add(new VariantConfig(800, 1147, "android_webp_800"));
        result.add(new VariantConfig(720, 1110, "android_webp_720"));
        result.add(new VariantConfig(600, 891, "android_webp_600"));
        result.add(new VariantConfig(540, 832, "android_webp_540"));
        result.add(new VariantConfig(480, 672, "android_webp_480"));
        return result;
    }

    private static boolean isM2017Eligible(boolean wbpSupported) {
        return (MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096 &&
                wbpSupported);
    }

    /**
     * Scans from the largest variant. Variants larger in both dimensions are skipped. Returns -1
     * for an empty list or when every variant is larger in both dimensions.
     */
    private static int getPrimaryVariantIndex(int displayPortraitWidth, int displayPortraitHeight,
                                              List<VariantConfig> variantlist) {
        int primaryIndex = -1;
        int size = variantlist.size();
        for (int i = 0; i < size; i++) {
            VariantConfig variantConfig = variantlist.get(i);
            boolean isEqualSize = variantConfig.width == displayPortraitWidth &&
                    variantConfig.height == displayPortraitHeight;
            // ^ on booleans is exclusive or: true when exactly one dimension is at least the
            // display's.
            boolean isEitherWiderOrTaller = (variantConfig.width >= displayPortraitWidth ^
                    variantConfig.height >= displayPortraitHeight);
            boolean isNarrowerAndShorter = variantConfig.width < displayPortraitWidth &&
                    variantConfig.height < displayPortraitHeight;
            if (isEqualSize || isEitherWiderOrTaller) {
                // The current variant is equal (width and height) to the display resolution or
                // has one dimension larger and the other smaller.
                // this is the primary variant
                primaryIndex = i;
                break;
            } else if (isNarrowerAndShorter) {
                // The current variant is both narrower and shorter than the display resolution,
                // so we will pick the previous one as primary.
                if (i > 0) {
                    primaryIndex = i - 1;
                } else {
                    // If even the first variant is smaller in both dimensions, it becomes the
                    // primary.
                    primaryIndex = i;
                }
                break;
            }
        }

        // Steps back to the next larger variant. For 720x1280 the match is 800 (index 3), which
        // yields 1080 (index 2).
        if (primaryIndex > 0) {
            // there is even higher resolution available, we add that before primary
            primaryIndex--;
        }
        return primaryIndex;
    }

    /**
     * Keeps the order of the list.
     */
    private static String[] getVariantNamesFromConfigs(List<VariantConfig> variantList) {
        String[] names = new String[variantList.size()];
        int size = names.length;
        for (int i = 0; i < size; i++) {
            names[i] = variantList.get(i).name;
        }

        return names;
    }
}
