/*
 * Static helpers that build HTTP GET URLs, either by appending a map of key/value pairs to a given
 * URL or by reading a base URL and its parameters from the first placement entry of a JSON object.
 * Both builders join pairs with "&" and keep a counter so that no "&" follows the last pair.
 * getProviderRequest is the shared step that goes into the first key's "provider"."request"
 * object, and getRequestType reads the response type from there. The class cannot be instantiated.
 */
package com.zendelia.sdk.util.network;

import com.zendelia.sdk.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private NetworkUtil() {
        // do nothing
    }

    /**
     *
     * @param url
     *            the URL to which the GET parameters are appended
     * @param parameterMap
     *            key/value pairs represented as map; values can be null
     * @return String containing the URL with GET parameters appended (URLs
     *         containing question marks have to be passed, see example below)
     *
     *         <pre>
     * {@code
     * Map<String, String> parameterMap = new HashMap<String, String>();
     * parameterMap.put("key1", "value1");
     * parameterMap.put("key2", "value2");
     * String url = createHttpGetURL(baseUrl + "?", parameterMap);
     * }
     * </pre>
     *
     */
    public static String createHttpGetURL(String url, Map<String, String> parameterMap) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (parameterMap != null && !parameterMap.isEmpty()) {
            // A separator is added right after url, so a base ending in "?" gives for example
            // "base?&key1=value1&key2=value2"; a null or empty map leaves url unchanged.
            urlBuilder.append("&");
            int count = 0;
            for (String key : parameterMap.keySet()) {
                String value = parameterMap.get(key);
                urlBuilder.append(key);
                urlBuilder.append("=");
                if (value != null) {
                    // Only the value goes through Util.encodeUrl; keys are appended as given, and
                    // a null value leaves "key=" with nothing after it.
                    urlBuilder.append(Util.encodeUrl(value));
                }
                // The counter marks the last entry (index size - 1) so that no "&" follows it.
                if (!(count == parameterMap.size() - 1)) {
                    urlBuilder.append("&");
                }
                count++;
            }
        }
        return urlBuilder.toString();
    }

    @Deprecated
    public static String getRequestType(JSONObject jObject) throws JSONException {
        if (jObject == null) {
            throw new IllegalArgumentException("Parameter jObject must not be null.");
        }
        // Returns null when jObject has no keys; getString throws JSONException when
        // "response_type" is absent.
        JSONObject providerRequest = getProviderRequest(jObject);
        if (providerRequest != null) {
            return providerRequest.getString("response_type");
        }
        return null;
    }

    public static String createHttpGetURLFromJSONObject(JSONObject rtbAdPlacement) throws JSONException {
        StringBuilder urlBuilder = new StringBuilder();
        if (rtbAdPlacement == null) {
            throw new IllegalArgumentException("Parameter jObject must not be null");
        }
        // With an empty placement object, providerRequest is null and the method returns an empty
        // string.
        JSONObject providerRequest = getProviderRequest(rtbAdPlacement);
        if (providerRequest != null) {
            String baseURL = providerRequest.getString("url");
            if (!providerRequest.has("parameter")) {
                return urlBuilder.append(baseURL).toString();
            }
            JSONObject urlParameter = providerRequest.getJSONObject("parameter");
            Iterator<?> it = urlParameter.keys();
            if (urlParameter.length() > 0) {
                urlBuilder.append(baseURL + "?");
                urlBuilder.append("&");
                int count = 0;
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = urlParameter.getString(key);
                    // the "m" parameter is not passed on
                    if (!key.equals("m")) {
                        urlBuilder.append(key);
                        urlBuilder.append("=");
                        // Values are appended without encoding, unlike in createHttpGetURL.
                        urlBuilder.append(value);
                        // The last written pair has index length - 1, or length - 2 when "m" is
                        // present, because "m" is skipped and not counted; that pair gets no
                        // trailing "&".
                        if (!(count == urlParameter.length() - (urlParameter.has("m") ? 2 : 1))) {
                            urlBuilder.append("&");
                        }
                        count++;
                    }
                }
            } else {
                return urlBuilder.append(baseURL).toString();
            }
        }
        return urlBuilder.toString();
    }

    @Deprecated
    public static Map<String, String> createAppropriateMapRequest(Object... parameters) {
        Map<String, String> requestMap = new HashMap<String, String>();

        // Arguments are read as alternating key and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value, and a non-String element throws
        // ClassCastException.
        for (int i = 0; i < parameters.length; i += 2) {
            String key = (String) parameters[i];
            String value = (String) parameters[i + 1];
            // For a repeated key the first value is kept and later ones are ignored.
            if (!requestMap.containsKey(key)) {
                requestMap.put(key, value);
            }
        }

        return requestMap;
    }

    @Deprecated
    private static JSONObject getProviderRequest(JSONObject jObject) throws JSONException {
        if (jObject == null) {
            throw new IllegalArgumentException("Parameter jObject must not be empty");
        }

        Iterator<?> it = jObject.keys();

        // Only the first key the iterator yields is used and any further entries are ignored;
        // getJSONObject throws JSONException if "provider" or "request" is missing.
        if (it.hasNext()) {
            JSONObject resultObject = jObject.getJSONObject((String) it.next());
            return resultObject.getJSONObject("provider").getJSONObject("request");
        }
        return null;
    }
}
