/*
 * Passes string messages both ways between native code and a page in a WebView. Outgoing:
 * callHandler wraps the name, data and an optional callback id, and dispatchMessage evaluates a
 * call to the injected script's _handleMessageFromJava on the UI thread. Incoming: the script
 * calls JsInterface, which moves to the UI thread, and handleMessageFromJs either completes a
 * pending responseCallbacks entry or routes the message to a named or default handler. In that
 * second case the handler gets a callback that sends a response back.
 * loadWebViewJavascriptBridgeJs must run after each page load before the page can use the bridge.
 */
package com.galdelin.szpaper.util;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 与网页js互相传值的桥。网页在收到 WebViewJavascriptBridgeReady 事件后可用
 * WebViewJavascriptBridge.send(data, callback)（交给默认handler）、
 * callHandler(name, data, callback) 和 registerHandler(name, handler)。
 * 它只开启js并加一个js接口，不替换activity自己的WebViewClient。
 */
public class WebViewJavascriptBridge {
	/**
	 * The JsInterface object appears in the page as a global under this name, and BRIDGE_JS calls
	 * it by the same name.
	 */
	private static final String JS_INTERFACE = "_WebViewJavascriptBridge";
	/** 页面加载完后注入的js，网页与本地之间的消息都是json串 */
	private static final String BRIDGE_JS = "(function(){"
			+ "if(window.WebViewJavascriptBridge)return;"
			+ "var handlers={},callbacks={},uid=0;"
			+ "function send(m,cb){if(cb){var id='js_cb_'+(++uid);callbacks[id]=cb;m.callbackId=id;}"
			+ JS_INTERFACE + "._handleMessageFromJs(JSON.stringify(m));}"
			+ "window.WebViewJavascriptBridge={"
			+ "send:function(data,cb){send({data:data},cb);},"
			+ "registerHandler:function(name,h){handlers[name]=h;},"
			+ "callHandler:function(name,data,cb){send({handlerName:name,data:data},cb);},"
			+ "_handleMessageFromJava:function(m){"
			+ "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];if(cb)cb(m.responseData);return;}"
			+ "var h=handlers[m.handlerName];if(!h)return;"
			+ "h(m.data,m.callbackId?function(r){send({responseId:m.callbackId,responseData:r});}:undefined);}};"
			+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
			+ "e.bridge=WebViewJavascriptBridge;document.dispatchEvent(e);})();";

	private Activity activity;
	private WebView webView;
	private WVJBHandler messageHandler;
	/**
	 * Handlers for messages that carry a handlerName. Registering a name again replaces the
	 * earlier handler.
	 */
	private Map<String, WVJBHandler> messageHandlers = new HashMap<String, WVJBHandler>();
	/**
	 * Native callbacks that wait for a page reply, keyed by their java_cb_ id. An entry is removed
	 * only when its reply arrives.
	 */
	private Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<String, WVJBResponseCallback>();
	/**
	 * The java_cb_ prefix keeps these ids apart from the page's js_cb_ ids.
	 */
	private long uniqueId = 0;

	public interface WVJBHandler {
		void handle(String data, WVJBResponseCallback jsCallback);
	}

	public interface WVJBResponseCallback {
		void callback(String data);
	}

	/**
	 * @param handler 处理网页用 send 发来的消息
	 */
	public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler handler) {
		this.activity = activity;
		this.webView = webView;
		this.messageHandler = handler;
		// The interface object is reachable from the page only once JavaScript is enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JsInterface(), JS_INTERFACE);
	}

	public void registerHandler(String handlerName, WVJBHandler handler) {
		messageHandlers.put(handlerName, handler);
	}

	public void callHandler(String handlerName, String data) {
		callHandler(handlerName, data, null);
	}

	public void callHandler(String handlerName, String data, WVJBResponseCallback responseCallback) {
		JSONObject message = new JSONObject();
		message.put("handlerName", handlerName);
		message.put("data", data);
		if (responseCallback != null) {
			// The counter is incremented first, so the first id is java_cb_1.
			String callbackId = "java_cb_" + (++uniqueId);
			responseCallbacks.put(callbackId, responseCallback);
			message.put("callbackId", callbackId);
		}
		dispatchMessage(message);
	}

	/** 在页面加载结束时调用，把桥的js注入页面 */
	public void loadWebViewJavascriptBridgeJs(WebView webView) {
		// The script returns at once if window.WebViewJavascriptBridge already exists, so a second
		// injection neither redefines the bridge nor fires the Ready event again.
		webView.evaluateJavascript(BRIDGE_JS, null);
	}

	private void dispatchMessage(JSONObject message) {
		// toJSONString yields an object literal, so the message is a valid JavaScript argument.
		final String js = "WebViewJavascriptBridge._handleMessageFromJava(" + message.toJSONString() + ");";
		// evaluateJavascript must run on the UI thread, so this lets callHandler and response
		// callbacks be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(js, null);
			}
		});
	}

	private void handleMessageFromJs(String json) {
		JSONObject message = JSON.parseObject(json);
		// A responseId marks a reply to an earlier callHandler, and no handler runs for it.
		String responseId = message.getString("responseId");
		if (responseId != null) {
			// Removing the entry makes each callback fire at most once. An unknown or repeated id
			// is ignored.
			WVJBResponseCallback responseCallback = responseCallbacks.remove(responseId);
			if (responseCallback != null)
				responseCallback.callback(message.getString("responseData"));
			return;
		}
		WVJBResponseCallback responseCallback = null;
		final String callbackId = message.getString("callbackId");
		if (callbackId != null) {
			// A reply callback exists only when the page passed one. Otherwise the handler
			// receives null.
			responseCallback = new WVJBResponseCallback() {
				@Override
				public void callback(String data) {
					JSONObject response = new JSONObject();
					response.put("responseId", callbackId);
					response.put("responseData", data);
					dispatchMessage(response);
				}
			};
		}
		String handlerName = message.getString("handlerName");
		// Without a handlerName the message came from the page's send and goes to the default
		// handler. An unknown name is dropped, and the page's callback never fires.
		WVJBHandler handler = handlerName == null ? messageHandler : messageHandlers.get(handlerName);
		if (handler != null)
			handler.handle(message.getString("data"), responseCallback);
	}

	public class JsInterface {
		/** 网页发来的消息在js线程上到达，交给界面线程处理 */
		@JavascriptInterface
		public void _handleMessageFromJs(final String json) {
			// JavascriptInterface methods run on a WebView background thread. This hop keeps the
			// handler maps and handlers on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleMessageFromJs(json);
				}
			});
		}
	}
}
