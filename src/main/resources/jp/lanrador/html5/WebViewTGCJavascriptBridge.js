// Injected by JavascriptBridge once the page reports TGCJavascriptBridge undefined.
// Native -> page: TGCJavascriptBridge._handleMessageFromNative('{"handlerName":...,"data":...}')
// calls the handler the page registered under handlerName with data (a string).
// Page -> native: alert texts read by BridgeChromeClient.onJsAlert.
(function () {
    var handlers = {};
    window.TGCJavascriptBridge = {
        // changeState, didDiscovered, didFailedWithError, didScanned, didScannedStrengthOrder
        registerHandler: function (handlerName, handler) {
            handlers[handlerName] = handler;
        },
        startScan: function () {
            window.alert('startScan');
        },
        stopScan: function () {
            window.alert('stopScan');
        },
        setOptimizationMode: function (value) {
            window.alert('setOptimizationMode:' + value);
        },
        _handleMessageFromNative: function (json) {
            var message = JSON.parse(json);
            var handler = handlers[message.handlerName];
            if (handler) handler(message.data);
        }
    };
    // Lets the page register its handlers before the first message arrives.
    document.dispatchEvent(new Event('TGCJavascriptBridgeReady'));
})();
