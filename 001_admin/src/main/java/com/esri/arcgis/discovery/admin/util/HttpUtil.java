package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility for performing http and https requests.
 */

public class HttpUtil {
    /**
     * The connection timeout in ms.
     */
    public static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Encoded string constants, decoded once when the class is loaded.
     */
	private static final String[] lookupStrings;
	static{
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		lookupStrings = decoded;
	}

	/**
	 * Decodes a string by XOR-ing each character with a repeating five value key.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 111;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 6;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
public static JSONObject postFilesToURL(String urlStr, Map<String,String> files, Map<String,String> extraParams, String username, String password) throws Exception  {
    	
        DefaultHttpClient httpclient = null;
        try {
	        if (extraParams == null)
	        	extraParams = new HashMap<String,String>();
            if (!extraParams.containsKey(""))
            	extraParams.put("",lookupStrings[3]);
            
            httpclient = getNewHttpClient(urlStr);
            if (username != null && password != null) {
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            }
            HttpPost httppost = new HttpPost(urlStr);
            httppost.getParams().setParameter(lookupStrings[1], new Integer(CONNECTION_TIMEOUT)); 
        	MultipartEntity entity = new MultipartEntity();
        	
        	if( files != null) {
        		Iterator<String> itr = files.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	String fileLoc = files.get(name);
		        	FileBody fileBody = new FileBody(new File(fileLoc));
		        	entity.addPart(name, fileBody);
		        }
        	}
        	if( extraParams != null) {
        		Iterator<String> itr = extraParams.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	StringBody stringBody = new StringBody(extraParams.get(name));
		        	entity.addPart(name, stringBody);
		        }
        	}
            httppost.setEntity(entity);
            httppost.setHeader(lookupStrings[0], AdminTokenUtil.ADMIN_REFERER);
            httppost.setHeader(lookupStrings[2], AdminTokenUtil.ADMIN_REFERER);
            
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String respStr = httpclient.execute(httppost, responseHandler);
	        if (respStr == null) {
	        	throw new Exception(
	        			AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
	        }
	        JSONObject retObj = new JSONObject(respStr);
	        return retObj;
        } 
        catch (IOException e) {
	    	String hostName = getHost(urlStr);
	    	throw new java.io.IOException(
	    			AgsadminLogCode.AGS_CONNECTION_ERROR.params(hostName).message());
        }
        finally {
	        if( httpclient != null) {
	        	httpclient.getConnectionManager().shutdown();
	        }
        }
	
    }
    
    
    /**
     * Post multiple files to a URL as a series of Input Streams.
     * @param urlStr - The URL to post the files to.
     * @param inpStreams - Map containg a form entity name as the key and a file accessible as an InputStream as the value. 
     * @param extraParams - Any parameters to add to the post.
     * @param headers - Headers to add to the request.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.
     * @return - A JSONObject representing the response.
     * @throws Exception - The call could not be completed normally.
     */
 	
    public static JSONObject postInputStreamToURL(String urlStr, Map<String,InputStream> inpStreams, Map<String,String> extraParams, Map<String,String> headers, String username, String password) throws Exception  {
        
    	DefaultHttpClient httpclient = null;
    	try{
    		if (extraParams == null)
	        	extraParams = new HashMap<String,String>();
            if (!extraParams.containsKey(""))
            	extraParams.put("", lookupStrings[3]);
	        httpclient = getNewHttpClient(urlStr);
	        if (username != null && password != null) {
		        httpclient.getCredentialsProvider().setCredentials( AuthScope.ANY,  new UsernamePasswordCredentials(username, password));
	        }
	        HttpPost httppost = new HttpPost(urlStr);
	        httppost.getParams().setParameter(lookupStrings[1], new Integer(CONNECTION_TIMEOUT));
        	MultipartEntity entity = new MultipartEntity();
	        if( inpStreams != null) {
        		Iterator<String> itr = inpStreams.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	InputStream inp = inpStreams.get(name);
		        	InputStreamBody inpBody = new InputStreamBody( inp, name);
		        	entity.addPart(name, inpBody);
		        }
        	}
	        if( extraParams != null) {
        		Iterator<String> itr = extraParams.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	StringBody stringBody = new StringBody(extraParams.get(name));
		        	entity.addPart(name, stringBody);
		        }
        	}
	        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
	        if (extraParams != null){
	        	Iterator<String> iter = extraParams.keySet().iterator();
                while (iter.hasNext()) {
                        String key = iter.next();
                        nvp.add(new BasicNameValuePair(key, extraParams.get(key)));
                }
	        }
	        httppost.setEntity(entity);
	        if( headers == null) {
	        	httppost.setHeader(lookupStrings[0], AdminTokenUtil.ADMIN_REFERER);
	            httppost.setHeader(lookupStrings[2], AdminTokenUtil.ADMIN_REFERER);
	        }
        	else {
		        for(String key: headers.keySet()) {
		        	String value = headers.get(key);	    
		        	httppost.setHeader(key, value);
		        }
        	}
	        
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String respStr = httpclient.execute(httppost, responseHandler);
	        if (respStr == null) {
	        	throw new Exception(
	        			AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
	        }
	        JSONObject retObj = new JSONObject(respStr);
	        return retObj;
	    }
    	catch(IOException e) {
	    	String hostName = getHost(urlStr);
	    	throw new java.io.IOException(
	    			AgsadminLogCode.AGS_CONNECTION_ERROR.params(hostName).message());
    	}    	
       	finally {
	        if( httpclient != null) {
	        	httpclient.getConnectionManager().shutdown();
	    	}
        }
    	
	}


	public static JSONObject postInputStreamToURL(String urlStr,Map<String, InputStream> inpStreams, Map<String, String> extraParams,  String username,  String password) throws Exception
    {
        return postInputStreamToURL( urlStr, inpStreams,extraParams, null, username,password); 
    }
    
    /**
     * Post pairs of name/value parameters to a URL.
     * @param urlStr - The URL to post the files to.
     * @param extraParams : Map containg a form entity name as the key and value pairs that will be posted.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.
     * @return - A JSONObject representing the response.
     * @throws Exception - The call could not be completed normally.
     */
    public static JSONObject postPropsToURL(String urlStr, Map<String,String> extraParams, String username, String password) throws Exception {
    	
    	if( extraParams == null)
            extraParams = new HashMap<String,String>();
        if (!extraParams.containsKey(""))
            extraParams.put("",lookupStrings[3]);
        if (AsyncJobsManager.isJobAsync()) {
            extraParams.put(lookupStrings[12], AsyncJobsManager.getAsyncJobId());
        }
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        if (extraParams != null){
        	Iterator<String> iter = extraParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                nvp.add(new BasicNameValuePair(key, extraParams.get(key)));
            }
        }
    	return HttpUtil.postToURL( urlStr, nvp, null, username,  password );
    	
    }
    
    public static JSONObject postMultValPropsToURL(String urlStr, Map<String,List<String>> extraParams, String username, String password) throws Exception 
    {
    	List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        if (extraParams != null){
        	Iterator<String> iter = extraParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
    			List<String> vals = extraParams.get(key);
    			if( vals != null)
    			{
    				Iterator<String> valIter = vals.iterator();
    				while (valIter.hasNext())
    				{
    					String val = valIter.next();
    					nvp.add(new BasicNameValuePair(key, val));
    				}
    			}
            }
        }
        nvp.add(new BasicNameValuePair("", lookupStrings[3]));
        return HttpUtil.postToURL( urlStr, nvp, null, username,  password );
    
    	
    }
    
    /**
     * Send a post request to a url and get back a response as a JSONObject.
     * 
     * @param urlStr - The URL to post to.
     * @param nvp - Paramaters to post.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.  
     * @return - A JSONObject representing the response.
     * @throws Exception - The call could not be completed normally.
     */
    public static JSONObject postToURL( String urlStr,List<NameValuePair> nvp, Map<String,String> headers, String username, String password) throws Exception
    {
        DefaultHttpClient httpclient = null;
        try {
        	
			httpclient = getNewHttpClient(urlStr);
			
			if (username != null && password != null) 
			{
	            httpclient.getCredentialsProvider().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials(username, password) );
	        }
			
			HttpPost httppost = new HttpPost(urlStr);
			httppost.getParams().setParameter(lookupStrings[1], new Integer(CONNECTION_TIMEOUT));
            httppost.setEntity(new UrlEncodedFormEntity(nvp, lookupStrings[8]));
            if (headers != null) {
		        for(String key: headers.keySet()) {
		        	String value = headers.get(key);
		        	httppost.setHeader(key, value);
		        }
            }
            if (headers == null || !(headers.containsKey(lookupStrings[0]) || headers.containsKey(lookupStrings[2]))) {
            	httppost.setHeader(lookupStrings[0], AdminTokenUtil.ADMIN_REFERER);
                httppost.setHeader(lookupStrings[2], AdminTokenUtil.ADMIN_REFERER);
                LoggerFactory.getAdminLogger().debug(lookupStrings[13]+ AdminTokenUtil.ADMIN_REFERER);
            }

	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
	        String respStr = httpclient.execute(httppost, responseHandler);
	        if (respStr == null) {
	        	throw new Exception(
	        			AgsadminLogCode.REMOTE_ADMIN_UNRESPONSIVE.message());
	        }
	        
	        JSONObject retObj = new JSONObject(respStr);
	        return retObj;
        } 
        catch(IOException e) {
        	e.printStackTrace();
	    	String hostName = getHost(urlStr);
	    	throw new java.io.IOException(
	    			AgsadminLogCode.AGS_CONNECTION_ERROR.params(hostName).message());
	  		    	
        } 
	    finally {
            if( httpclient != null) {
        	    httpclient.getConnectionManager().shutdown();
            }
        }
    	
    }
    
    /**
     * Sends a get request to the specified URL and returns the results in an InputStream.
     * 
     * @param urlStr - The URL to send the get request to.  If extraParams are not null the code will construct an appropriate query string by appending this URL and the extraParams. 
     * @param extraParams - Parameters to append to the URL as a query string.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.
     * @return - The response as an InputStream.
     * @throws Exception - The call could not be completed normally.
     */
    public static InputStream getFromURL(String urlStr, Map<String,String> extraParams, String username, String password) throws Exception
    {
        return getFromURL( urlStr, extraParams, username,  password, null);
    }
    /**
     * Send a post request to a url and get back a JSONobject from the response.
     * 
     * @param urlStr - The URL to post to.
     * @param extraParams - Paramaters to post.
     * @param headers - Headers to add to the request.
     * @return - A JSONObject representing the response.
     * @throws Exception - The call could not be completed normally.
     */
    public static JSONObject postPropsToURL(String urlStr, Map<String,String> extraParams, Map<String,String> headers) throws Exception 
    {
    	
    	if( extraParams == null)
            extraParams = new HashMap<String,String>();
        if (!extraParams.containsKey(""))
            extraParams.put("",lookupStrings[3]);
        if (AsyncJobsManager.isJobAsync()) {
            extraParams.put(lookupStrings[12], AsyncJobsManager.getAsyncJobId());
        }
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        if (extraParams != null){
        	Iterator<String> iter = extraParams.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                nvp.add(new BasicNameValuePair(key, extraParams.get(key)));
            }
        }
    	return HttpUtil.postToURL( urlStr, nvp, headers, null,  null );
    }
    
    
    
    /**
     * Sends a get request to the specified URL and returns the results in an InputStream.
     * 
     * @param urlStr - The URL to send the get request to.  If extraParams are not null the code will construct an appropriate query string by appending this URL and the extraParams. 
     * @param extraParams - Parameters to append to the URL as a query string.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.
     * @param headers - Headers to send with the request.
     * @return - The response as an InputStream.
     * @throws Exception - The call could not be completed normally.
     */
    public static InputStream getFromURL(String urlStr, Map<String,String> extraParams, String username, String password,Map<String,String> headers) throws Exception {
        
    	DefaultHttpClient httpclient = null;
    	try {
    		if (extraParams == null)
    			extraParams = new HashMap<String,String>();
            if (!extraParams.containsKey(""))
            	extraParams.put("",lookupStrings[3]);
            String queryStr = "";
            if( extraParams != null) {
        		Iterator<String> itr = extraParams.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	String val = extraParams.get(name);
		        	name = URLEncoder.encode(name,lookupStrings[8]);
		        	val = URLEncoder.encode(val,lookupStrings[8]);
		        	queryStr += name + "" + val + "";
		        }
		        
	        }
            urlStr += "" + queryStr;
	        httpclient = getNewHttpClient(urlStr);
            
	        if (username != null && password != null) 
	        	httpclient.getCredentialsProvider().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials(username, password) );
	        
            HttpGet httpget = new HttpGet(urlStr);
            httpget.getParams().setParameter(lookupStrings[1], new Integer(CONNECTION_TIMEOUT)); 
            if (headers == null || (!headers.containsKey(lookupStrings[0]) && !headers.containsKey(lookupStrings[2])))
            {
	            httpget.setHeader(lookupStrings[0], AdminTokenUtil.ADMIN_REFERER);
	            httpget.setHeader(lookupStrings[2], AdminTokenUtil.ADMIN_REFERER);
            }
            if (headers != null) {
		        for(String key: headers.keySet()) {
		        	String value = headers.get(key);
		        	httpget.setHeader(key, value);
		        }
            }
            
	        HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
	        InputStream in = entity.getContent();
            
	        byte[] bytes = StreamUtil.readBytesFromStream(in);
	        InputStream rtnIn = new ByteArrayInputStream(bytes);
	        return rtnIn;
	    } 
    	catch(IOException e)
    	{
    		String host = getHost(urlStr);
    		throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    	}
    	finally {
	        if( httpclient != null) {
	        	httpclient.getConnectionManager().shutdown();
	        }
        }	
    }
    
    /**
     * Sends a get request to the specified URL and returns the results in an object that holds the input stream as its content as well as the content size.
     * 
     * @param urlStr - The URL to send the get request to.  If extraParams are not null the code will construct an appropriate query string by appending this URL and the extraParams. 
     * @param extraParams - Parameters to append to the URL as a query string.
     * @param username - Username to be authenticated with.
     * @param password - Password to be authenticated with.
     * @return - The response as a DownloadFile object.
     * @throws Exception - The call could not be completed normally.
     */
    public static DownloadFileResponse getDownloadFileResponseFromURL(String urlStr, Map<String,String> extraParams, String username, String password) throws Exception {
        
    	DefaultHttpClient httpclient = null;
    	try {
    		if (extraParams == null)
    			extraParams = new HashMap<String,String>();
            String queryStr = "";
            if( extraParams != null) {
        		Iterator<String> itr = extraParams.keySet().iterator();
		        while(itr.hasNext() ) {
		        	String name = itr.next();
		        	String val = extraParams.get(name);
		        	name = URLEncoder.encode(name,lookupStrings[8]);
		        	val = URLEncoder.encode(val,lookupStrings[8]);
		        	queryStr += name + "" + val + "";
		        }
		        
	        }
            urlStr += "" + queryStr;
	        httpclient = getNewHttpClient(urlStr);
            
	        if (username != null && password != null) 
	        	httpclient.getCredentialsProvider().setCredentials( AuthScope.ANY, new UsernamePasswordCredentials(username, password) );
	        
            HttpGet httpget = new HttpGet(urlStr);
            httpget.getParams().setParameter(lookupStrings[1], new Integer(CONNECTION_TIMEOUT)); 
            
            httpget.setHeader(lookupStrings[0], AdminTokenUtil.ADMIN_REFERER);
            httpget.setHeader(lookupStrings[2], AdminTokenUtil.ADMIN_REFERER);
            
            HttpResponse response = httpclient.execute(httpget);
            DownloadFileResponse dfr = new DownloadFileResponse();
            HttpEntity entity = response.getEntity();
            
            Header[] headers = response.getAllHeaders();
            String filterStr="";
            for(int x=0;x<headers.length; x++) {
            	if( headers[x].getName().equalsIgnoreCase(lookupStrings[14])) {
            		String header = headers[x].getValue();
            		if( header == null)
            			break;
            		int pos = header.indexOf(lookupStrings[15]);
            		if( pos > 0) {
            			filterStr = header.substring(pos+10, header.length() -1);
            		}
            		// only the first matching header is used
            		break;
            	}
            }
           
            dfr.setFilename(filterStr);
            InputStream in = entity.getContent();
            
	        byte[] bytes = StreamUtil.readBytesFromStream(in);
	        dfr.setFileLength(bytes.length);
	        InputStream rtnIn = new ByteArrayInputStream(bytes);
	        dfr.setInstream(rtnIn);
	        return dfr;
	    } 
    	catch(IOException e) 
    	{
    		String host = getHost(urlStr);
    		throw new IOException(AgsadminLogCode.AGS_CONNECTION_ERROR.params(host).message());
    	}
    	finally {
	        if( httpclient != null) {
	        	httpclient.getConnectionManager().shutdown();
	        }
        }	
    }
    
    public static class DownloadFileResponse {
    	int fileLength;
    	String filename;
    	InputStream instream;
		public DownloadFileResponse() {
		}
		public DownloadFileResponse(int fileLength, String filename,
				InputStream instream) {
			super();
			this.fileLength = fileLength;
			this.filename = filename;
			this.instream = instream;
		}
		public int getFileLength() {
			return fileLength;
		}
		public void setFileLength(int fileLength) {
			this.fileLength = fileLength;
		}
		public String getFilename() {
			return filename;
		}
		public void setFilename(String filename) {
			this.filename = filename;
		}
		public InputStream getInstream() {
			return instream;
		}
		public void setInstream(InputStream instream) {
			this.instream = instream;
		}
    	
    }
    
 	/**
     * Assert that a JSON Object represents a successfully completed Admin API response.
     * @param jsonRespObj - The JSONObject response object to inspect for success of failure.
     * @param url - The URL to that was the source of the object.  Used only for error messaging.
     * @throws Exception - This should be thrown if the respObj does not represent a successful response.
     */
    public static void assertResponseSuccess( JSONObject jsonRespObj, String url) throws Exception {
        
    	if( jsonRespObj.has(lookupStrings[17])) {
    		String status = jsonRespObj.getString(lookupStrings[17]);
    		if( status.equalsIgnoreCase(lookupStrings[20])) {
    		    StringBuilder msg = new StringBuilder();
    			msg.append(lookupStrings[22]);
    			JSONArray msgArr = jsonRespObj.optJSONArray(lookupStrings[19]);
    			if( msgArr != null) {
    				msg = new StringBuilder();
    				for(int i=0; i<msgArr.length(); i++) {
    					msg.append(msgArr.get(i));
    				}
    			}
    			throw new Exception(
    					AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, msg).message()); 
    		}	
    	}
    	else if( jsonRespObj.has(lookupStrings[16])) {
    		if( !jsonRespObj.getBoolean(lookupStrings[16])) {
    		    StringBuilder msg = new StringBuilder();
    		    msg.append(lookupStrings[18]);
    			JSONArray msgArr = jsonRespObj.optJSONArray(lookupStrings[19]);
    			if( msgArr != null) {
    				msg = new StringBuilder();
    				for(int i=0; i<msgArr.length(); i++) {
    					msg.append(msgArr.get(i));
    				}
    			}
    			throw new Exception(
    					AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, msg).message());
    		}
    	}
    	if( jsonRespObj.has(lookupStrings[20])){
    		String msg = jsonRespObj.getJSONObject(lookupStrings[20]).optString(lookupStrings[21]);
    		if( msg == null)
    			msg = lookupStrings[22];
			throw new Exception(
					AgsadminLogCode.AGS_HOST_RETURNED_ERROR.params(url, msg).message());
    		
    	}
    }
    

    
    /**
     * This is used to lookup the contents of urls.  The method performs a GET operation on the url.
     * <code>urlStr<code> should not contain any query parameters.  If this url responds to the GET then <code>true</code>
     * is returned
     * @param urlStr - The url to perform the GET on.
     * @return - Return true if the url responds to the GET else false.
     */
    public static boolean isURLAlive(String urlStr) {

    	if( urlStr == null)
    		return false;
        URL url = null;
    	DefaultHttpClient httpclient = null;
        HttpGet httpget = null;
        try {
        	url = new URL(urlStr);
        	String protocol = url.getProtocol().toLowerCase();
        	if( protocol.equals(lookupStrings[9])) {
        		URLConnection con = url.openConnection();
        		con.connect();
        		return true;
        	}
            httpget = new HttpGet(urlStr);
            httpclient = getNewHttpClient(urlStr);
	        HttpResponse response = httpclient.execute(httpget);
	        response.getEntity();
	        return true;
        } catch(Exception ex) {
        	if( httpget != null) {
        		httpget.abort();
        	}
        	return false;
        }
        finally {
	        if( httpclient != null) {
	        	httpclient.getConnectionManager().shutdown();
	        }
        }
    }

    /**
     * Get the host part of the url.
     * @param urlStr - The URL to parse.
     * @return - The host part of the URL.
     */
    public static String getHost( String urlStr ) {
          
    	if( urlStr == null)
            return null;
        URL url; 
        try {
            url = new URL( urlStr);
        } catch(Exception ex) {
            return null;
        }
        return url.getHost();
    }
    
    /**
     * Get the https equivalent of the specified url to the ArcGIS Server Admin.
     * @param urlStr - The URI of the ArcGIS Server Site REST Admin or ArcGIS Server Admin.
     * @return - The 'https' equivalent admin url.
     */
    public static String getHttpsAdminUrl( String urlStr ) {
    	
    	if( urlStr == null)
            return null;
    	
    	if( urlStr.startsWith(lookupStrings[6]  ))
    		return urlStr;
    	else {
    		urlStr = urlStr.replace(lookupStrings[5], lookupStrings[6]);
    		return urlStr.replace(lookupStrings[4], lookupStrings[7]);
    	}
    }
    
    /**
     * Get the http equivalent of the specified url to the ArcGIS Server Admin.
     * @param urlStr - The URI of the ArcGIS Server Site REST Admin or ArcGIS Server Admin.
     * @return - The 'http' equivalent admin url.
     */
    public static String getHttpAdminUrl( String urlStr ) {
    	
    	if( urlStr == null)
            return null;
    	
    	if( urlStr.startsWith(lookupStrings[5]  ))
    		return urlStr;
    	else {
    		urlStr = urlStr.replace(lookupStrings[6], lookupStrings[5]);
    		return urlStr.replace(lookupStrings[7], lookupStrings[4]);
    	}
    }
    
    /**
     * Gets the url that is the compliment to the original url.  In other words for http there will be a corresponding https and vice versa.
     * @param urlStr - The original url from which to derive the complimenting url.
     * @return - The complementing url.
     */
    public static String getAdminUrlComplement(String urlStr ) {
    	
    	if( urlStr == null)
            return null;
    	
    	if( urlStr.startsWith(lookupStrings[6]) && urlStr.contains(lookupStrings[7]))
    		return urlStr.replace(lookupStrings[6], lookupStrings[5]).replace(lookupStrings[7], lookupStrings[4]);
    	else if( urlStr.startsWith(lookupStrings[5]) && urlStr.contains(lookupStrings[4]))
    		return urlStr.replace(lookupStrings[5], lookupStrings[6]).replace(lookupStrings[4], lookupStrings[7]);
    	else
    		return urlStr;
    	
    }

    static private TrustManager[] trustManagers = null;
   
    /**
     * Creat an HTTPClient for the specified URL.  The main reason for its existence is to allow the client to work with self signed certificates.
     * @param urlStr - The url for which to acquire the client.
     * @return - The HTTPClient.
     * @throws Exception - The call could not be completed normally.
     */
    public static DefaultHttpClient getNewHttpClient(String urlStr) throws Exception 
    {
    	Args.checkForNull(urlStr);
        URL url = new URL(urlStr);
        String protocol = url.getProtocol().toLowerCase();
    	if( protocol.equalsIgnoreCase(lookupStrings[9]))
    		return new DefaultHttpClient();
    	
        try {
            SSLContext context = SSLContext.getInstance( lookupStrings[10] );
            
            X509TrustManager tm = new X509TrustManager() {
            	
                public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                }

                public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                }
                
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
            
			context.init(null, new TrustManager[] { tm }, new SecureRandom());
			SSLSocketFactory ssf = new SSLSocketFactory(context, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			Scheme sch = new Scheme(lookupStrings[11], port, ssf);
			SchemeRegistry sr = new SchemeRegistry();
			sr.register(sch);
			ThreadSafeClientConnManager tspc = new ThreadSafeClientConnManager(sr);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(tspc);
			return httpClient;
			
        } catch (Exception e) {
            throw e;
        }
    }
}
