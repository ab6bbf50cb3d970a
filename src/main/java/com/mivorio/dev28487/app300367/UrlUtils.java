package com.mivorio.dev28487.app300367;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class UrlUtils {
    /**
     * Resolves a possibly relative URL.
     * 
     * @param url         A full or relative URL that points to a resource
     * @param currentUrl     A full URL that is related to the first parameter
     * @return A full URL that points to a resource
     */
    public static String resolveUrl(String url, String currentUrl) {
        if ( url == null ) {
            return "";
        }
        // Absolute http, https and rtsp URLs are returned unchanged. The length checks keep
        // substring() in range for short inputs.
        boolean isAbsoluteUrl = 
                (url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5))
                || url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6))
                || url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5)));
        if ( isAbsoluteUrl ) {
            return url;
        }
        String result = "";
        try {
            URI base = new URI(currentUrl);
            URI relative = new URI(url);
            URI absolute = base.resolve(relative);
            result = (absolute != null ? absolute.toString() : "");
            // A result that URLUtil rejects becomes "", the same as a syntax error.
            if ( !URLUtil.isValidUrl(result) ) {
                result = "";
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
    
    /**
     * Returns true if the active network is connected and is not a
     * non-roaming Wi-Fi or Ethernet connection.
     */
    public static boolean isOnlineNetwork(Context context) {
        NetworkInfo mobile;
        NetworkInfo active = getActiveNetworkInfo(context);
        // This is true only for non-roaming Wi-Fi or Ethernet, so a roaming Wi-Fi connection
        // counts as online.
        boolean isLocalNetwork = 
                active != null && !active.isRoaming() && (
                    active.getType() == ConnectivityManager.TYPE_ETHERNET || active.getType() == ConnectivityManager.TYPE_WIFI);
        if ( !isLocalNetwork ) {
            if ( (mobile = getActiveNetworkInfo(context)) != null && mobile.isConnected() ) {
                return true;
            }
        }
        return false;
    }
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
    
    /** Returns true if a HEAD request to the URL answers with status 200.
     */
    public static boolean isUrlReachable(String urlString) {
        boolean result = false;
        try {
            // Null, empty, unparsable or unreachable input all give false.
            if ( urlString == null || urlString.length() == 0 ) {
                return false;
            }
            URI myUri = new URI(urlString);
            URL urlObj = myUri.toURL();
            // Other schemes give false through the ClassCastException below.
            HttpURLConnection http = (HttpURLConnection)urlObj.openConnection();
            try {
                http.setRequestMethod("HEAD");
                // getResponseCode() connects.
                result = http.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                http.disconnect();
            }
        } catch (java.net.URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // A relative URL: toURL needs an absolute one.
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }
}
