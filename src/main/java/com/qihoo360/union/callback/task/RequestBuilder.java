/*
 * Builds the URL and HTTP request for a stat report from a mode number and a HashMap of values.
 * buildUrl picks a query builder by mode: 0 uses buildOtherParams, 1 uses buildInstallParams, and
 * 2 and 3 use buildDownloadParams. It then either appends that query directly or passes it through
 * encodeParam and sends it as a single para value. createRequest works apart from this: given the
 * finished URL and the same mode, it returns an HttpGet for modes 1 to 3 and an HttpPost
 * otherwise. The query builders only read from the map, so a key the caller did not put is written
 * as the text null.
 */
package com.qihoo360.union.callback.task;

import android.content.Context;

import com.qihoo360.union.security.codec.ByteTransform;
import com.qihoo360.union.utils.ApkInstaller;
import com.qihoo360.union.utils.Logger;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class RequestBuilder {
    public static String buildUrl(Context context, int mode, String url,
            Object param) {
        // Starts empty, so a mode outside 0 to 3 selects no builder and an empty query goes on to
        // the encoding step.
        String paras = "";

        switch (mode) {
        case 0:
            paras = buildOtherParams(context, param);
            break;
        case 1:
            paras = buildInstallParams(context, param);
            break;
        case 2:
        case 3:
            paras = buildDownloadParams(context, param);
            break;
        }

        StringBuilder builder = new StringBuilder();
        // Mode 0 appends its query as built, its value URL-encoded. Every other mode transforms,
        // encrypts and URL-encodes its whole query into the single "para" value.
        if (mode == 0) {
            builder.append(url).append("?").append(paras);
        } else {
            // URL-encoding comes last so that whatever characters encrypt returns are escaped
            // before they go into the URL.
            String encoded = URLEncoder.encode(encodeParam(paras));
            builder.append(url).append("?para=").append(encoded);
        }
        return builder.toString();
    }

    /**
     * Returns app= followed by the URL-encoded value, where String.valueOf turns a missing app
     * entry into the text null. Returns null when param is not a HashMap.
     */
    private static String buildOtherParams(Context context, Object param) {
        String returnValue = null;
        if (param != null && param instanceof HashMap) {
            HashMap params = (HashMap) param;
            StringBuilder builder = new StringBuilder();
            builder.append("app=").append(URLEncoder.encode(String.valueOf(params.get("app"))));
            returnValue = builder.toString();
        }
        return returnValue;
    }

    /**
     * Turns the query's bytes, in the platform default charset, into a string through
     * ByteTransform. It then encrypts that string with a key made of a fixed prefix plus
     * Logger.getKeySuffix(). The result is the value buildUrl URL-encodes.
     */
    private static String encodeParam(String paras) {
        String hex = new String(ByteTransform.transform(paras.getBytes()));
        return ApkInstaller.encrypt(hex, "<ENCRYPTION_KEY_PREFIX>"
                + Logger.getKeySuffix());
    }

    /**
     * Only the mode picks the HTTP method: context is not read and the URL is used as given, so
     * the query must already be in it, as buildUrl puts it there.
     */
    public static HttpUriRequest createRequest(String url, int mode,
            Context context) {
        HttpUriRequest request;

        switch (mode) {
        case 1:
        case 2:
        case 3:
            request = new HttpGet(url);
            break;
        default:
            request = new HttpPost(url);
        }

        return request;
    }

    /**
     * Builds the eleven-key query shared by modes 2 and 3. Values are appended raw, without
     * URL-encoding, because buildUrl encodes the whole encrypted string instead. Returns null when
     * param is not a HashMap.
     */
    private static String buildDownloadParams(Context context, Object param) {
        String returnValue = null;

        if (param != null && param instanceof HashMap) {
            HashMap params = (HashMap) param;
            StringBuilder builder = new StringBuilder();
            builder.append("packageId=").append(params.get("packageId"))
                    .append("&appid=").append(params.get("appid"))
                    .append("&pkgName=").append(params.get("pkgName"))
                    .append("&appVersion=").append(params.get("appVersion"))
                    .append("&sdkVersion=").append(params.get("sdkVersion"))
                    .append("&deviceID=").append(params.get("deviceID"))
                    .append("&deviceModel=").append(params.get("deviceModel"))
                    .append("&carrier=").append(params.get("carrier"))
                    .append("&access=").append(params.get("access"))
                    .append("&os=").append(params.get("os"))
                    .append("&timestamp=").append(params.get("timestamp"));
            returnValue = builder.toString();
        }
        return returnValue;
    }

    /**
     * Builds the twelve-key query for mode 1. Unlike the download query, it carries appKey and
     * insPkg and has no appid. Returns null when param is not a HashMap.
     */
    private static String buildInstallParams(Context context, Object param) {
        String returnValue = null;
        if (param != null && param instanceof HashMap) {
            HashMap params = (HashMap) param;
            StringBuilder builder = new StringBuilder();
            builder.append("packageId=").append(params.get("packageId"))
                    .append("&pkgName=").append(params.get("pkgName"))
                    .append("&appKey=").append(params.get("appKey"))
                    .append("&insPkg=").append(params.get("insPkg"))
                    .append("&appVersion=").append(params.get("appVersion"))
                    .append("&sdkVersion=").append(params.get("sdkVersion"))
                    .append("&deviceID=").append(params.get("deviceID"))
                    .append("&deviceModel=").append(params.get("deviceModel"))
                    .append("&carrier=").append(params.get("carrier"))
                    .append("&access=").append(params.get("access"))
                    .append("&os=").append(params.get("os"))
                    .append("&timestamp=").append(params.get("timestamp"));
            returnValue = builder.toString();
        }
        return returnValue;
    }
}
