package com.esri.arcgis.discovery.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Util {
    public static int flagCount;
    public static final String HELP_XML = "";
    public static final String HELP_FOLDER = "";
    public static final String TOKEN_SERVICE_HELP_ID = "";

  /** Masked string table, unmasked once when the class is loaded. */
  private static final String[] STRINGS = decode(new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "" });

  /** Reverses the XOR masking applied to the string table. */
  private static String[] decode(String[] masked) {
    final int[] mask = { 107, 51, 114, 58, 104 };
    for (int i = 0; i < masked.length; i++) {
      char[] chars = masked[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ mask[j % mask.length]);
      }
      masked[i] = new String(chars).intern();
    }
    return masked;
  }
 
  /** Case insensitive get for servlet parameters: get("f") is same as get("F") */
  public static String getParamIgnoreCase(String key, ServletRequest request) {
    if(key ==null || request == null)
      return null;
    Enumeration erator = request.getParameterNames();
    while (erator.hasMoreElements()){
      String pKey = (String)erator.nextElement();
      if(key.equalsIgnoreCase(pKey))
        return request.getParameter(pKey);
    }
    return null;
    
  }
  
  
  /** 
   * Performs trim and then checks whether the length is zero
   * @param str the string to check
   * @return true if the string is null or contains only whitespace
   */
  public static boolean isEmpty(String str){
    if(str == null)
      return true;
    str= str.trim();
    return (str.length() <= 0);
  }
  /**
   * Returns value from a name value map, optionally ignoring case in key
   * @param key
   * @param params
   * @return  null if map is null, key is null or key not found.
   */
  public static String getParamValue(String key, Map params, boolean shouldIgnoreCase){
    if(params == null || key == null)
      return null;
    Set keys = params.keySet();
    for (Iterator itr = keys.iterator();itr.hasNext();){  
      String k = (String) itr.next();
      if((shouldIgnoreCase && key.equalsIgnoreCase(k)) || key.equals(k)){
        Object o = params.get(k);
        if(o == null)
          return null;
    
        return (o instanceof String[])? ((String[])o)[0]: o.toString();
      }
    }
    return null;
  }
  

     /**
     * Writes a new cookie value into the response object. The name specified is used
     * as name of cookie. The cookie is encrypted first before writing it.
     * If the specified cookie value or the name is null,
     * no cookie is written into the response object.
     *
     * @param res         The HttpServletResponse object to add cookie to.
     * @param name        The name of cookie.
     * @param value     The value of cookie.
     * @throws java.lang.Exception If fails to encrypt the value of the cookie.
     * @see #getDecryptedCookieValue(javax.servlet.http.HttpServletRequest, java.lang.String)
     */
    public static void addEncyptedCookie(HttpServletResponse res, String name, String value)
            throws Exception {

        // if cookie name or value is not specified, return without writing it to response
        if (name == null || value == null)
            return;

        String encValue = new Cryptographer().encrypt(value);

            // replace characters not allowed in a cookie value
            encValue = encValue.replace('+', '-');  
            encValue = encValue.replace('/', '_');
            encValue = encValue.replace('=', '.');
      
        // write cookie
        Cookie portalAppCookie = new Cookie(name, encValue);

        // set the path of the cookie
        portalAppCookie.setPath("");

        // set cookie to expire in 60 mins. i.e. 3600 secs.
        portalAppCookie.setMaxAge(60 * 60);

        res.addCookie(portalAppCookie);

    }

    /**
     * Gets the cookie stored in http request object for the specified name.
     * A cookie is stored using the name specified. The cookie is decrypted before being returned.
     * Returns null if cookie name is not specified or not found.
     *
     * @param request The request carrying the cookies.
     * @param name  The name of the cookie whose value is to be returned
     * @return      The value of the cookie or null if cookie value or name is not specified.
     * @throws java.lang.Exception           If problem occurs while decrypting the cookie value.
     * @see #addEncyptedCookie (javax.servlet.http.HttpServletResponse, java.lang.String, java.lang.String)
     */
    public static String getDecryptedCookieValue(HttpServletRequest request, String name)
            throws Exception {
        // return null if cookie name is not specified
        if (name == null)
            return null;
        Cookie cookies[] = request.getCookies();

        if (cookies == null)
            return null;

        String cookieValue = null, cName = null;
        for (Cookie c : cookies) {
            cName = c.getName();

            if (name.equals(cName)) {
                cookieValue = c.getValue();

                if (cookieValue != null && cookieValue.length() > 0) {

                    // Convert back the characters which we had replaced while writing the cookie.
                    cookieValue = cookieValue.replace('_', '/');
                    cookieValue = cookieValue.replace('-', '+');
                    cookieValue = cookieValue.replace('.', '=');

                    return new Cryptographer().decrypt(cookieValue);
                }
            }
          
        }
    return null;
    }
  public static String getUserRolesAsString(List<String> roles) {
    if(roles ==null || roles.size()==0)
      return null;
    StringBuffer buf = new StringBuffer();
    for(String role: roles){
      buf.append(role +"");
    }
    int bufSize = buf.length()>0?buf.length() -1: 0;
    return buf.substring(0, bufSize);
    
  }
  
  
  public static String encodeHtml(String sInput) {
    if (sInput == null || sInput.length() == 0)
        return "";
    StringBuilder sOut = new StringBuilder(sInput.length());
    boolean lastspace = false;
    for (int i = 0, len = sInput.length(); i < len; i++) {
      char c = sInput.charAt(i);

      if (c == ' ') {
        if (lastspace) {
          lastspace = false;
          sOut.append(STRINGS[1]);
        } else {
          lastspace = true;
          sOut.append(c);
        }
      } else {
        lastspace = false;
        if (c == '"')
          sOut.append(STRINGS[4]);
        else if (c == '&')
          sOut.append(STRINGS[3]);
        else if (c == '<')
          sOut.append(STRINGS[5]);
        else if (c == '>')
          sOut.append(STRINGS[0]);
        else {
          int ci = 0xffff & c;
          if (ci < 160)
            sOut.append(c);
          else {
            sOut.append(STRINGS[2]);
            sOut.append(new Integer(ci).toString());
            sOut.append(';');
          }
        }
      }
    }
    return sOut.toString();
  }  
/**
 * The context URL for controller servlet. 
 * @see #getRequestBaseUrl(HttpServletRequest)
 * @param _hsReq The servlet request object containing client info
 * @return The context URL for allowing token transactions
 */
public static String getTokenContextURL(HttpServletRequest _hsReq){
    String baseUrl = getRequestBaseUrl(_hsReq);
    if (baseUrl.lastIndexOf(STRINGS[6]) < 0){
        baseUrl += STRINGS[6];
    }
    return baseUrl;
}
/**
 * Base URL for request. 
 * @see #getTokenContextURL(HttpServletRequest)
 * @param _hsReq A request object containing client info
 * @return The base URL for request
 */
private static String getRequestBaseUrl(HttpServletRequest _hsReq){
    String result;
    result = _hsReq.getHeader(STRINGS[17]);
    if (result == null){
        result = _hsReq.getHeader(STRINGS[18]);
        if (result != null && result.toLowerCase().startsWith(STRINGS[15])){
            int posFirst = result.indexOf('/', result.indexOf(STRINGS[13]) + 2);
            int posLast = result.toLowerCase().indexOf(STRINGS[9], posFirst + 1);
            if (posLast > 0){
                result = result.substring(0, posLast);
            }
        } else{
            String proxyBase = _hsReq.getHeader(STRINGS[19]);
            if (proxyBase != null && proxyBase.length() > 0){
                String rh = _hsReq.getServerName();
                StringBuffer requestUrl = _hsReq.getRequestURL();
                result = requestUrl.toString();
                result = result.replaceFirst(STRINGS[10] + rh + STRINGS[16] + rh + "" + _hsReq.getServerPort() + STRINGS[11], 
                                                                                     STRINGS[12] + proxyBase + "");
                int posFirst = result.indexOf('/', result.indexOf(STRINGS[13]) + 2);
                int posLast = result.toLowerCase().indexOf(STRINGS[9], posFirst + 1);
                if (posLast > 0){
                    result = result.substring(0, posLast);
                }
            } else{
                String contextPath = _hsReq.getContextPath();
                contextPath = contextPath.toLowerCase().replace(STRINGS[14], "");
                String url = _hsReq.getRequestURL().toString();
                result = url.substring(0, url.length() - _hsReq.getRequestURI().length()) + contextPath;
            }
        }
    }
    if (result.endsWith("")){
        result = result.substring(0, result.lastIndexOf('/'));
    }
    return result;
}

/**
 * Post the request to the connection in body parameter and return the server's response as a string
 * @param connection the URL to post to
 * @param body the request body, may be null
 * @return the string response from server
 */
private static String postAndReadResponse(String connection, String body) throws Exception{
  String charset = STRINGS[20];
  HttpURLConnection connectionObject = null;
  try {
	URL url = new URL(connection);
    connectionObject= (HttpURLConnection)url.openConnection();
    
    connectionObject.setUseCaches(false);
    connectionObject.setDoInput(true);
    connectionObject.setDoOutput(true);
    
    //Send request
    DataOutputStream wr = new DataOutputStream (new BufferedOutputStream(connectionObject.getOutputStream()));
    byte[] bodyArr = new byte[1];
    int len= 0;
    if(!isEmpty(body)){
      bodyArr = body.getBytes(charset);
      len = bodyArr.length;
    }
		wr.write(bodyArr, 0, len);
    wr.flush();
    wr.close ();
    int responseCode = connectionObject.getResponseCode();
    
    if (responseCode != HttpURLConnection.HTTP_OK) {
      String exceptionMsg =responseCode +"";
      String msg = connectionObject.getResponseMessage();
      if(msg != null)
        exceptionMsg += STRINGS[22] + msg;;
      exceptionMsg +="";
      throw new Exception (STRINGS[21] );
    }
    String response = readStreamAsString(connectionObject.getInputStream(), charset);
    return response;
  } catch(Exception e){
    throw new Exception(STRINGS[21]);
  }
  
}

/**
 * Reads the response stream as an in-memory string. 
 * 
 * @param inputStream    The stream object from which the text is to be received.
 * @param streamEncoding or charSet The character encoding to use while reading the stream from HttpResponse object (Ex: "UTF-8", "ISO-8859-1" etc.)
 * @return               The string containing the text received from the response stream.
 */
private static String readStreamAsString(InputStream inputStream, String streamEncoding)
{        

    InputStreamReader    isReader = null;
    BufferedReader        bufferedReader = null;
    StringBuffer        sbResponse = new StringBuffer("");        
    
    try{
            if(streamEncoding == null){
                isReader = new InputStreamReader(inputStream);
            } else{
                isReader = new InputStreamReader(inputStream, streamEncoding);
            }
            bufferedReader = new BufferedReader(isReader);

            String szSingleLine = bufferedReader.readLine();
            while(szSingleLine != null){
                sbResponse.append(szSingleLine);
                szSingleLine = bufferedReader.readLine();
            }

            return sbResponse.toString();
        } catch(IOException e){ 
            return null; 
        }
}
 /**
  * The method establishes a connection with the URL and checks whether it is alive or not. 
  * 
  * @param _fileUrl
  * @return boolean True if the url is alive else false*/
   public static boolean isURLAlive(String _fileUrl) {
       if(_fileUrl==null){
           return false;
       }
       try {   
           HttpURLConnection con = (HttpURLConnection) new URL(_fileUrl).openConnection();
           con.setUseCaches(false);
           con.setDoInput(true);
           con.setDoOutput(true);
           DataOutputStream wr = new DataOutputStream (new BufferedOutputStream(con.getOutputStream()));
           byte[] bodyArr = new byte[1];
           int len= 0;
      
           wr.write(bodyArr, 0, len);
         wr.flush();
         wr.close ();
           int responseCode = con.getResponseCode();
           if(responseCode != HttpURLConnection.HTTP_OK) { // http returned error response
               return false;
           } 
       } catch (Exception e) {
           return false;
       }
       return true;      
   }
   
   /**
    * A help link is provided per API supported by the service. The doc file name would be constant 
    * followed by a locale ID if available.
    *
    * @param originUrl
    * @return the help url for the specified doc identifier, this method tries to get the relevant doc file in this order -
    *  1. locale specific document
    *  2. language specific document
    *  3. generic document 
    *  4. empty string if no display locale is available
    */
  private static String resolveHelpLink(String originUrl){ 
    String rootFolderUrl = originUrl.substring(0, originUrl.lastIndexOf(TOKEN_SERVICE_HELP_ID));     
    String helpUrl = "";
    Locale locale = OSUtil.getDisplayLocale();
    if (locale != null){
      final String localizedHelpFile =  rootFolderUrl + HELP_FOLDER + TOKEN_SERVICE_HELP_ID + 
                                        locale.toString() + STRINGS[24];
      if (Util.isURLAlive(localizedHelpFile)){ 
        helpUrl = localizedHelpFile;          
      } else{
        final String languageHelpFile =  rootFolderUrl + HELP_FOLDER + TOKEN_SERVICE_HELP_ID + 
                                         locale.getLanguage() + STRINGS[24];
        if (Util.isURLAlive(languageHelpFile)){
          helpUrl = languageHelpFile;         
        } else{
          helpUrl = rootFolderUrl + HELP_FOLDER 
                  + STRINGS[23] + STRINGS[25];
        }
      }
    }
    return helpUrl;
  }

  /**
   * Get Help documentation for the when user selects the help link from token service home.
   * 
   * @param servletConfig
   * @param request
   * @return help URL String. 
   * It looks up a help contents document for the display locale, its language or the default
   * locale, and otherwise falls back to {@link #resolveHelpLink(String)}.
   */
  public static String getTokenServiceHelpLink(ServletConfig servletConfig, HttpServletRequest request)
  {
    String helpurl = "";
    String complete = "";
    String baseUrl = getRequestBaseUrl(request);
    
    try {
    if(baseUrl==null){
        return helpurl;
    }
    
    String tokenPath = baseUrl;
    if(tokenPath.toLowerCase().contains(STRINGS[26])){
    	String context = request.getContextPath();
    	tokenPath = baseUrl.substring(0, baseUrl.indexOf(context));
      String folder = context.toLowerCase().substring(0, context.indexOf(STRINGS[6]));
      tokenPath += folder;
    }
  
    String helpFileXMLUrl =  "";
    Locale locale = OSUtil.getDisplayLocale();
    String confirmedLocale = STRINGS[28];
    String map_XML = null;
    if (locale != null){
       helpFileXMLUrl = tokenPath + HELP_FOLDER + HELP_XML + 
           "" + locale.toString() + "";
      try {
        map_XML = postAndReadResponse(helpFileXMLUrl, null);
        confirmedLocale = locale.toString();
      } catch (Exception e) {                   
      } 
    }
    
    if(map_XML == null && locale != null){
      helpFileXMLUrl =  tokenPath + HELP_FOLDER + HELP_XML + 
                        "" + locale.getLanguage() + "";
      try {
        map_XML = postAndReadResponse(helpFileXMLUrl, null);
        confirmedLocale = locale.getLanguage();
      } catch (Exception e) {                   
      } 
    }
    
    if(map_XML == null){
      helpFileXMLUrl = tokenPath + HELP_FOLDER + HELP_XML + 
                       "" + STRINGS[28] + "";
      try {
        map_XML = postAndReadResponse(helpFileXMLUrl, null);
        confirmedLocale = STRINGS[28];
      } catch (Exception e) {                   
      } 
    }   
    
    if (map_XML != null) {
      //Get the doc whose id has been provided and pass its file name
      Document XMLdoc = null;
      XMLdoc = XMLUtil.createXMLDocumentFromString (map_XML);    
      /*
      build the help file url registered for this service and the doc id 
      */
      try {
        String xpath = "";
        Object o = XMLUtil.runXPathQuery(xpath, XMLdoc.getDocumentElement(), XPathConstants.NODE);
        if(o!=null && o instanceof Node){
          NamedNodeMap nm = ((Node)o).getAttributes();
          String doc = nm.getNamedItem(STRINGS[27]).getTextContent();
          return tokenPath + HELP_FOLDER + confirmedLocale + "" + doc;
        }
      } catch (Exception ce) {
      }              
    }
    helpurl = resolveHelpLink(baseUrl);
  } catch(Exception e){
    helpurl="";
      }    
      return helpurl;
  } 
  /**
   * Case insensitive get for Http servlet headers.
   * 
   * get("Connection") is same as get("connection").
   * <code>null</code> is returned if the key is not found.
   * 
   * @param key key is case insensitive; two particular header names are treated as equivalent.
   * @param hsreq a valid HTTP servlet request. <code>null</code> will throw a NullPointerException.
   * @return Header value
   * 
   * @throws NullPointerException if the request object is null
   */
  public static String getHeaderIgnoreCase(String key, HttpServletRequest hsreq) {
    String value = null;
    Enumeration erator = hsreq.getHeaderNames();
    while (erator.hasMoreElements()) {
      String pKey = (String) erator.nextElement();
      value = hsreq.getHeader(pKey);
      if (pKey.equalsIgnoreCase(key) && !value.equals("")) {
        return value.trim();
      } else if ((key.equalsIgnoreCase(STRINGS[7]) || key.equalsIgnoreCase(STRINGS[8])) && (pKey.equalsIgnoreCase(STRINGS[7]) || pKey.equalsIgnoreCase(STRINGS[8]))) {
        return value.trim();
      } else {
        continue;
      }
    }
    return null;
  }
}
