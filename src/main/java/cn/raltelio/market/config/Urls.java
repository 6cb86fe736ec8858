/*
 * Holds the server root address and the page addresses built from it.
 */
package cn.raltelio.market.config;

public class Urls {

    public static String baseUrl = "http://data.market-api.example/";

    /**
     * These finals are computed once when the class loads, so assigning baseUrl later does not
     * change helpUrl, aboutUrl or qqLoginUrl.
     */
    public static final String helpUrl = baseUrl + "Help.aspx";
    /**
     * Ends with an empty Version value; callers append the version text.
     */
    public static final String aboutUrl = baseUrl + "about.aspx?Version=";
    public static final String qqLoginUrl = baseUrl + "QQGoLogin.aspx";
}
