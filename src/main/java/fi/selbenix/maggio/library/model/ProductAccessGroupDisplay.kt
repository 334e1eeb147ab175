package fi.selbenix.maggio.library.model

/**
 * The config's product_access_group_display, read by Gson and handed to the library swiper.
 */
class ProductAccessGroupDisplay
