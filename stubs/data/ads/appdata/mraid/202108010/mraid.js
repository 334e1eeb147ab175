// MRAID script of the stub ad server (made for the stub server). It gives an ad's page the mraid
// object and sends its notifications to the app through RichieAndroidJSI.
(function () {
    var listeners = {};
    var callbacks = {};
    var nextCallback = 1;
    var viewable = false;
    function send(name, parameter, object) {
        if (window.RichieAndroidJSI) {
            RichieAndroidJSI.messageReceived(name, parameter || "", JSON.stringify(object || {}));
        }
    }
    function notify(type, extra) {
        var data = { notificationType: type, adIdentifier: window.richieAdIdentifier || document.title };
        for (var key in extra || {}) data[key] = extra[key];
        send("notification", "", data);
    }
    window.mraid = {
        getVersion: function () { return "2.0"; },
        getState: function () { return "default"; },
        isViewable: function () { return viewable; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
        },
        open: function (url) { notify("fi.selbenix.openUrlNotification", { url: url }); },
        close: function () { send("close"); },
        richie: {
            logEvent: function (path) { notify("richie.analyticsevent", { payload: { event_name_path: path } }); },
            setPersistedParameter: function (key, value) { send("setPersistedParameter", "", { key: key, value: value }); },
            getPersistedParameter: function (key, callback) {
                var id = String(nextCallback++); callbacks[id] = callback;
                send("getPersistedParameter", id, { key: key });
            },
            nativeRequest: function (request, callback) {
                var id = String(nextCallback++); callbacks[id] = callback;
                send("nativeRequest", id, request);
            },
            onNativeResponse: function (id, answer) {
                var callback = callbacks[id]; delete callbacks[id];
                if (callback) callback(answer);
            },
            setViewable: function (isViewable) {
                viewable = isViewable;
                (listeners.viewableChange || []).forEach(function (l) { l(isViewable); });
            }
        }
    };
})();
