package fi.selbenix.maggio.reader.crosswords;

import com.google.gson.JsonElement;

/**
 * The "feat" object of a page's content data, as Gson maps it. Only the presence of its
 * "crosswords" part is read: it marks the page as one that gets the crosswords overlay.
 */
public class CrosswordsPageModel {
    public JsonElement crosswords;

    public boolean hasCrosswords() {
        return crosswords != null && !crosswords.isJsonNull();
    }
}
