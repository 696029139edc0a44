// 页面与App之间的JS桥（页面端），由 WVJBWebViewClient 在页面加载完成时注入
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }

    var messageHandlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;

    function _doSend(message) {
        if (window.WVJBInterface && window.WVJBInterface.notice) {
            window.WVJBInterface.notice(JSON.stringify(message));
        } else if (window.console) {
            console.log('WebViewJavascriptBridge: WVJBInterface not found');
        }
    }

    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    function callHandler(handlerName, data, responseCallback) {
        if (arguments.length === 2 && typeof data === 'function') {
            responseCallback = data;
            data = null;
        }
        var message = { handlerName: handlerName, data: data };
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        _doSend(message);
    }

    function _handleMessageFromJava(message) {
        if (typeof message === 'string') {
            message = JSON.parse(message);
        }
        if (!message) {
            return;
        }
        if (message.responseId) {
            // App 对页面 callHandler 的回复
            var callback = responseCallbacks[message.responseId];
            if (!callback) {
                return;
            }
            delete responseCallbacks[message.responseId];
            callback(message.responseData);
            return;
        }

        var responseCallback = function () {};
        if (message.callbackId) {
            var callbackId = message.callbackId;
            responseCallback = function (responseData) {
                _doSend({ responseId: callbackId, responseData: responseData });
            };
        }
        var handler = messageHandlers[message.handlerName];
        if (!handler) {
            if (window.console) {
                console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName);
            }
            return;
        }
        try {
            handler(message.data, responseCallback);
        } catch (e) {
            if (window.console) {
                console.log('WebViewJavascriptBridge: handler error ' + e);
            }
        }
    }

    var bridge = {
        registerHandler: registerHandler,
        callHandler: callHandler,
        _handleMessageFromJava: _handleMessageFromJava
    };
    window.WebViewJavascriptBridge = bridge;

    // 兼容先于桥安装而登记的回调
    var callbacks = window.WVJBCallbacks;
    if (callbacks) {
        window.WVJBCallbacks = undefined;
        for (var i = 0; i < callbacks.length; i++) {
            callbacks[i](bridge);
        }
    }

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);
    readyEvent.bridge = bridge;
    document.dispatchEvent(readyEvent);
})();
