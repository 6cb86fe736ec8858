/*
 * Describes one API call (base address, path, query parameters and expected ApiResponse subclass)
 * and turns it into a request URL. buildUrl reads every part through overridable getters, so a
 * subclass changes the URL either by setting the protected fields or by overriding getBaseUrl,
 * getPath or getParams. buildQuery supplies the part after "?".
 */
package cn.raltelio.market.util.http.request;

import android.content.Context;

import cn.raltelio.market.config.Urls;
import cn.raltelio.market.util.text.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 描述: 请求
 */
public class ApiRequest
{

    protected int requestType = 1;

    protected String baseUrl = Urls.baseUrl;

    /**
     * Starts empty, so without a subclass setting it the URL is just the base address plus any
     * query.
     */
    protected String path = "";

    protected Map<String, String> params = new HashMap<String, String>();

    protected Class<? extends ApiResponse> responseClass;

    protected boolean cacheable = true;

    public ApiRequest()
    {

    }

    public int getRequestType()
    {
        return requestType;
    }

    public String buildUrl(Context context) throws UnsupportedEncodingException
    {
        StringBuilder sbUrl = new StringBuilder();
        String path = getPath();
        // 不是完整地址时加上基础地址
        if (!path.contains("http"))
        {
            sbUrl.append(getBaseUrl());
        }
        sbUrl.append(getPath());
        String query = buildQuery();
        // An empty parameter map yields an empty query, so no trailing "?" is added.
        if (!StringUtils.isEmpty(query))
            sbUrl.append("?" + query);
        return sbUrl.toString();
    }



    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getPath()
    {
        return path;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public Class<? extends ApiResponse> getResponseClass()
    {
        return responseClass;
    }

    /**
     * Only values are URL-encoded as UTF-8, so "a b" becomes "a+b", while keys are appended as
     * they are. Pairs follow HashMap iteration order, not insertion order, and each value must be
     * a non-null string for URLEncoder.encode.
     */
    public String buildQuery() throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        Map<String, String> params = getParams();
        if (params != null && params.size() > 0)
        {
            Set<String> keys = params.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext())
            {
                String key = it.next();
                String value = params.get(key);
                String valuw = URLEncoder.encode(value, "UTF-8");
                sb.append(key + "=" + valuw);
                // The "&" goes only between pairs, so one pair gives "k=v" with no trailing
                // separator.
                if (it.hasNext())
                {
                    sb.append("&");
                }
            }
        }
        return sb.toString();
    }
 
}
