// Ad selector of the stub ad server (made for the stub server, not a copy of any real one).
// Ads are listed below. For a slot it picks, among the enabled ads that may run in that slot and
// have not reached their display cap, the one displayed least so far (the earlier one on a tie).
// Its state ({displays: {id: n}, misses: {id: n}}) is handed back with every pick and stored by
// the app. globalParameters (get/set) are the app's persisted ad parameters.
var ads = [
    { identifier: "ad-sport", url: "http://127.0.0.1:18765/ads/packages/ad-sport.zip", slots: ["page", "swiper"], maxDisplays: 3 },
    { identifier: "ad-news", url: "http://127.0.0.1:18765/ads/packages/ad-news.zip", slots: ["page", "swiper"], maxDisplays: 100 },
    { identifier: "ad-tv", url: "http://127.0.0.1:18765/ads/packages/ad-tv.zip", slots: ["frontpage"], maxDisplays: 100 }
];
var enabled = {};
var state = { displays: {}, misses: {} };

function count(map, id) {
    return map[id] || 0;
}

function getAdList() {
    return { ads: ads.map(function (ad) { return { identifier: ad.identifier, url: ad.url }; }) };
}

function enableAd(id) {
    enabled[id] = true;
}

function getAd(slot) {
    var best = null;
    for (var i = 0; i < ads.length; i++) {
        var ad = ads[i];
        if (!enabled[ad.identifier] || ad.slots.indexOf(slot) < 0) continue;
        if (count(state.displays, ad.identifier) >= ad.maxDisplays) continue;
        if (best === null || count(state.displays, ad.identifier) < count(state.displays, best.identifier)) best = ad;
    }
    if (best === null) return null;
    globalParameters.set("lastSelectedAd", best.identifier);
    return { identifier: best.identifier, state: state };
}

function adDidDisplay(id, slot) {
    state.displays[id] = count(state.displays, id) + 1;
}

function adDidNotDisplay(id, slot) {
    state.misses[id] = count(state.misses, id) + 1;
}

function getState() {
    return state;
}

function setState(newState) {
    state = { displays: newState.displays || {}, misses: newState.misses || {} };
}
