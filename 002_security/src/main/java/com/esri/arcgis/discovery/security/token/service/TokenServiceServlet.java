/*
 * Issues access tokens over HTTP: a request with a user name and password is checked by
 * TokenHandler and, for web adaptor authentication without direct access, also against the site's
 * ConfigStore, and then answered with a token. Each response goes out as plain text, as JSON, as
 * JSON wrapped in a caller-supplied prefix, or is forwarded to a page, chosen by the f and jsonc
 * request values. The same entry point also returns the public key pair and static resources, and
 * builds a help message when credentials are missing. The static flowFlag and
 * SecurityLogCode.flowCounter are shared by several methods and change which branches run.
 */
package com.esri.arcgis.discovery.security.token.service;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.resource.Messages;
import com.esri.arcgis.discovery.security.resource.SecurityLogCode;
import com.esri.arcgis.discovery.security.token.handler.TokenHandler;
import com.esri.arcgis.discovery.security.token.handler.TokenHandlerException;
import com.esri.arcgis.discovery.security.util.ParamContainer;
import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Created in init and, if that failed, created again on the first request that finds it null;
	 * every request after that uses the same handler.
	 */
	private TokenHandler tokenHandler=null;
	private boolean debugEnabled=false;
	private static final Logger logger;
	/**
	 * Public mutable flag shared by all instances. Methods copy it on entry; when false, the
	 * labelled client and URL blocks stop at their first match, and when true the later checks
	 * also run and may override earlier results.
	 */
	public static boolean flowFlag;
	/**
	 * Looked up by fixed index throughout the class, so the order of entries in the static block
	 * must not change.
	 */
	private static final String[] STRINGS;

	// Each entry is the XOR-decoded form of its encoded literal.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		// Decoded into a new array and assigned to STRINGS only after every entry is done, so the
		// final field is set once and completely.
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		STRINGS = decoded;
		logger = Logger.getLogger(TokenServiceServlet.class.getName());
	}

	/**
	 * XORs each character with one of five keys, picked by position modulo 5, so the keys repeat
	 * every five characters; for example, index 7 gives 7 % 5 = 2 and so key 104. The output has
	 * the same length as the input.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 124;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded entries share one String instance.
		return new String(chars).intern();
	}


	public TokenServiceServlet() {
		super();
	}


	@Override
	public void init(ServletConfig config) throws ServletException {
		
		 super.init(config);
		 
		try {
			// Any exception here is dropped and leaves tokenHandler null. doGet then tries again
			// per request and reports the failure to that caller.
			tokenHandler= new TokenHandler();
		} catch (Exception e) {}		
		
		
	}


	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// Reads the shared flag once, so this request follows one branch set even if a JSON helper
		// flips flowFlag while it runs.
		boolean flag = flowFlag;
		
		if(tokenHandler==null){
			
			 try {
				 
				 tokenHandler= new TokenHandler();
					
			} catch (TokenHandlerException e) {
				
				// Reports the construction failure in the format the caller asked for; if even
				// that throws, the raw message is written as the body with status 200.
				try {					
					ParamContainer pc = new ParamContainer(request);
					String f = pc.valueForKeyIgnoreCase("");
					sendErrorResponse(request, response, e.getLocalizedMessage(), f, "");
					
				} catch (Exception e2) {					
					
					response.setContentType(STRINGS[9]);
					response.setStatus(HttpServletResponse.SC_OK);
					
					PrintWriter out = response.getWriter();
					out.write(e.getLocalizedMessage());
					out.close();
					
				}
				
				return;
			}   
		     
		}
		
		String f="";
		String jsonc="";
		
		try {
			
			if(this.debugEnabled) {
				System.out.println(request.getRequestURI());
				System.out.println(STRINGS[48]+request.getPathInfo());
			}			
			
			// Path info is preferred. The full request URI is used only when the servlet mapping
			// leaves no path info.
			String path=null;
			if(request.getPathInfo()!=null) {
				path=request.getPathInfo();				
			}else {				
				path=request.getRequestURI();				
			}					
			
			
			if(path!=null && path.indexOf("")>0) {				
				serveResource(request, response, path);
				return;				
			}
			
			
			// The handler must return at least two key parts, in order. Both go into request
			// attributes so forwarded pages can render them, and the same array is passed to
			// sendKeyPairResponse.
			String[] publicKey = tokenHandler.getPublicKey();					
			if (publicKey==null || publicKey.length<2) {				
				throw new Exception(SecurityLogCode.TS_UNABLE_TO_GET_PUBLIC_KEY.message());
			}
			request.setAttribute(STRINGS[40], publicKey[0]);
			request.setAttribute(STRINGS[44], publicKey[1]);
			
			
			if (request.getHeader(STRINGS[54]) != null ) { 
				response.setHeader(STRINGS[39], ""); 
			}  

			ParamContainer pc = new ParamContainer(request);

			f=pc.valueForKeyIgnoreCase("");
			
			// A specific path with any method other than STRINGS[42] returns the key pair before
			// any credentials are read.
			if (!STRINGS[42].equalsIgnoreCase(request.getMethod()) && (path != null) && path.equalsIgnoreCase(STRINGS[51])) {
				sendKeyPairResponse(request, response, f, publicKey);
				return;
			}			
			
			
			// A call with no query string and a method other than STRINGS[42] gets the form page
			// forwarded, with two response headers set, rather than an error.
			if (!STRINGS[42].equalsIgnoreCase(request.getMethod()) && Util.isEmpty(request.getQueryString())) {
				
				String url=STRINGS[16];
				
				response.setHeader(STRINGS[20], STRINGS[15]);
				response.setHeader(STRINGS[14], STRINGS[18]);
				
                request.getRequestDispatcher(url).forward(request, response);
				
				
				return;
			}				
						
			SiteSecurityManager sm = SiteManager.getInstance().getSecurityManager();
			ConfigStore configStore = sm.getConfigStore();
			// This one method is refused only when the token manager config has the property and
			// it parses as false. Boolean.parseBoolean treats anything but a case-insensitive
			// "true" as false, so a value such as "yes" also refuses; an absent property allows
			// the method.
			if (STRINGS[52].equalsIgnoreCase(request.getMethod())){
				Map ptm = configStore.getTokenManagerConfig().getAllProperties();
				if(ptm.containsKey(STRINGS[33]) && !Boolean.parseBoolean((String) ptm.get(STRINGS[33]))){
					String errMsg = Messages.getString(STRINGS[50]);
					logger.log(Level.WARNING,errMsg);
					sendMethodNotAllowedResponse(request,response,errMsg,f,jsonc);
					return;
				}
			}
			
			
			// A non-empty jsonc switches every later response to JSON wrapped as jsonc + JSON +
			// STRINGS[4]. It is HTML-encoded before use because it is echoed back as the prefix.
			jsonc=Util.encodeHtml(pc.valueForKeyIgnoreCase(STRINGS[34]));			
			String username = pc.valueForKeyIgnoreCase(STRINGS[45]);
			String password = pc.valueForKeyIgnoreCase(STRINGS[47]);
			// A missing user name or password gets a help message that names this service's URL,
			// rather than an unauthorized reply.
			if (Util.isEmpty(username) || Util.isEmpty(password)) {
				String errMsg = buildRequestErrorMessage(request);
				logger.log(Level.WARNING,errMsg);
				sendErrorResponse(request, response, errMsg,f,jsonc);
				return;
			}
			
			
			String client = pc.valueForKeyIgnoreCase(STRINGS[41]);
			String clientId = pc.valueForKeyIgnoreCase(STRINGS[38]);
			
			// Works out the client value and the client type (clientId) passed to getToken. An
			// explicit client type takes priority over a bare client value. Some client types take
			// the address from the request, others read it from a named parameter. Either case
			// that ends with no usable value returns an error response.
			resolveClient: {
				if (client != null && STRINGS[31].equalsIgnoreCase(client)) {
					client = resolveClientAddress(request);
					clientId = STRINGS[49];
					if (!flag) {
						break resolveClient;
					}
				}
				if (clientId != null) {
					readClient: {
						if (STRINGS[49].equalsIgnoreCase(clientId)) {
							client = pc.valueForKeyIgnoreCase(STRINGS[49]);
							if (!flag) {
								break readClient;
							}
						}
						// With flag true this branch ends with the parameter-based client type
						// even after resolving the address, so the address result is replaced.
						if (STRINGS[31].equalsIgnoreCase(clientId)) {
							client = resolveClientAddress(request);
							clientId = STRINGS[49];
							if (flag) {
								client = pc.valueForKeyIgnoreCase(STRINGS[35]);
								clientId = STRINGS[35];
							}
						} else {
							client = pc.valueForKeyIgnoreCase(STRINGS[35]);
							clientId = STRINGS[35];
						}
					}
					// The client types handled above must end with a non-null client; otherwise
					// the request fails with the STRINGS[36] error.
					if (client != null) {
						break resolveClient;
					}
					sendErrorResponse(request, response, STRINGS[36], f, jsonc);
					return;
				}
				if (client != null) {
					// a prefixed client value also selects the client type
					stripPrefix: {
						// Strips a known prefix from a bare client value and takes the matching
						// client type. If no prefix matches, clientId stays null and the request
						// fails at the check below.
						if (client.startsWith(STRINGS[53])) {
							clientId = STRINGS[49];
							client = client.substring(STRINGS[53].length(), client.length());
							if (!flag) {
								break stripPrefix;
							}
						}
						if (client.startsWith(STRINGS[37])) {
							clientId = STRINGS[35];
							client = client.substring(STRINGS[37].length(), client.length());
						}
					}
					if (clientId == null) {
						sendErrorResponse(request, response, STRINGS[46], f, jsonc);
						return;
					}
				}
			}
			String tokenOption = pc.valueForKeyIgnoreCase(STRINGS[32]);	
			
			try {
				
				// Credentials are checked by the handler first. A failure here returns at once, so
				// the config store check below is never reached.
				if (!tokenHandler.validateUser(username, password)) {
					
					sendUnauthorizedResponse(request, response, f, jsonc);
					return;
				}				
				
				String headerValue = Util.getHeaderIgnoreCase(STRINGS[43], request);
				
				SecurityConfig sc = sm.getSecurityConfig();
				
				
				// Without direct access under web adaptor authentication the credentials must also match the config store.
				if(sc.getAuthMode()==AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION && !sc.isAllowDirectAccess() && (headerValue == null || headerValue.equalsIgnoreCase(""))){
					
					
					// Passing either the super-user check or the site-credentials check is enough;
					// only failing both is unauthorized.
					if(!configStore.validateSuperUser(username, password) && !configStore.validateSiteCredentials(username, password)){
						sendUnauthorizedResponse(request, response, f, jsonc);	
						return;
					}
									
				}				
							

				// Generate a token
				Token token = tokenHandler.getToken(username, null, clientId,
						client, tokenOption);
				// Every branch that writes a response returns right after, so no handler writes
				// twice to the same response.
				sendTokenResponse(request, response, token,f,jsonc);
				
				return;
			} catch (Exception tokenHandlerException) {				
				// Any failure in validation or token creation, including a non-numeric expiration
				// in toJSONTokenString, is logged and returned in the caller's format.
				String msg=Messages.getString(STRINGS[6])+tokenHandlerException.getMessage();
				logger.log(Level.WARNING,msg,tokenHandlerException);
				sendErrorResponse(request, response, msg, f, jsonc);
				return;
				
			}

		} catch (Exception e) {
			// Guards against a null exception message so the reply never contains the word null
			// after the prefix.
			String msg=Messages.getString(STRINGS[6])+(e.getMessage()!=null?e.getMessage():"");
			logger.log(Level.WARNING,msg,e);
			sendErrorResponse(request, response, msg, f, jsonc);
		}

	}

	
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// POST shares all GET handling; the method checks inside doGet read request.getMethod(),
		// so the two still differ there.
		doGet(request, response);
	}

	
	/**
	 * Uses JSON when f names either JSON format or when jsonc is given; otherwise sends the bare
	 * token string. The result is also stored as a request attribute for the forwarded page.
	 */
	private void sendTokenResponse(HttpServletRequest request, HttpServletResponse response, Token token, String f, String jsonc)
			throws ServletException, IOException {
		
		String data=null;
		
		if ((f != null && (f.equalsIgnoreCase(STRINGS[7]) || f.equalsIgnoreCase(STRINGS[5]))) || 
				 (jsonc != null && jsonc.length() > 0)){			
			    data=toJSONTokenString(token);			    
		        if (jsonc != null && jsonc.length() > 0) {
		        	data=jsonc + "" + data + STRINGS[4];		        	
		        }
		}else {			
			data=token.getTokenString();
		}		
		
		if(data!=null) {			
			request.setAttribute(STRINGS[17], data);
		}
		
		// For this format the page is forwarded instead of writing the body, so the content type
		// below is never set on that path.
		if (f != null && f.equalsIgnoreCase(STRINGS[19])) {			
			
			
			response.setHeader(STRINGS[20], STRINGS[15]);
			response.setHeader(STRINGS[14], STRINGS[18]);		
			
			String url=STRINGS[16];			
            request.getRequestDispatcher(url).forward(request, response);
			
			return;
		}				

		response.setContentType(STRINGS[9]);
		PrintWriter out = response.getWriter();
		out.print(data);
		out.close();
		
		
	}	
	
	
	/**
	 * Expiration is parsed with Long.parseLong, so a non-numeric value throws
	 * NumberFormatException to the caller rather than producing a JSON string.
	 */
	public static String toJSONTokenString(Token token) {	
		
		JSONObject obj=new JSONObject();
		
		obj.put(STRINGS[28], token.getTokenString());		
		obj.put(STRINGS[29], Long.parseLong(token.getExpirationDate()));		
		
		return obj.toString();	
		
	}
	
	

	/**
	 * The JSON path reports the failure in the body with HTTP 200 so script callers can read it;
	 * the plain path uses status 401.
	 */
	private void sendUnauthorizedResponse(HttpServletRequest request, HttpServletResponse response, String f, String jsonc)
			throws ServletException, IOException {
		
		if ((f != null && (f.equalsIgnoreCase(STRINGS[7]) || f.equalsIgnoreCase(STRINGS[5]))) || 
				(jsonc != null && jsonc.length() > 0)){
			
			 response.setContentType(STRINGS[9]);
		     response.setStatus(HttpServletResponse.SC_OK);
		     String data= toJSONUnAuthString(STRINGS[55]);
		     
		     if (jsonc != null && jsonc.length() > 0) {
		    	 data=jsonc + "" + data + STRINGS[4];
		     }
		     
		     PrintWriter out = response.getWriter();
			 out.write(data);
			 out.close();			
			
		}else {
			response.setContentType(STRINGS[8]);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			 
			PrintWriter out = response.getWriter();
			out.write(Messages.getString(STRINGS[12]));
			out.close();
		}
		
	}
	

	
	/**
	 * Nests a code, a message and the details under one key, with code 200; a null errorMsg
	 * becomes an empty detail.
	 */
	public static String toJSONUnAuthString(String errorMsg) {
		
		boolean flag = flowFlag;
		JSONObject obj=new JSONObject();
		JSONObject objErr=new JSONObject();
		objErr.put(STRINGS[2], HttpServletResponse.SC_OK);
		objErr.put(STRINGS[1], Messages.getString(STRINGS[12]));
		objErr.put(STRINGS[3], (errorMsg!=null)?errorMsg:"");
		obj.put(STRINGS[0], objErr);		
		String json = obj.toString();
		// A non-zero counter, raised by toJSONErrorString, makes every call flip the shared
		// flowFlag. This changes the branches that later requests take.
		if (SecurityLogCode.flowCounter != 0) {
			flowFlag = !flag;
		}
		return json;		
	}
	

	
	
	/**
	 * Removes a leading prefix plus one more character (the separator after it), checks that the
	 * remaining path may be served, and then copies the resource bytes to the response. Any
	 * failure is rethrown as ServletException.
	 */
	private void serveResource(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException, IOException {
		
        try {
        	
        	String resourceFile=path;        	
        	if(!Util.isEmpty(resourceFile)) {
        		
        		if(resourceFile.startsWith(STRINGS[13])) {
        			resourceFile=resourceFile.substring(STRINGS[13].length()+1);
        		}        		
        		
        		if (!isPublicResource(resourceFile)) {
        			response.sendError(HttpServletResponse.SC_NOT_FOUND);
        			return;
        		}
        		
        		InputStream is = getServletContext().getResourceAsStream(resourceFile);
                byte[] data = StreamUtil.readBytesFromStream(is);                
                StreamUtil.writeBytesToStream(data, response.getOutputStream());
                
        	}            
            
        } catch (Exception e) {
        	throw new ServletException(e);
        }		
		
	}


	/**
	 * Rejects any path with a ".." segment, and any path whose first real segment is WEB-INF or
	 * META-INF (case ignored), after turning backslashes into slashes. Examples: "a/../x" is
	 * refused; "./web-inf/x" skips "." and is refused; "\\META-INF\\y" skips the leading empty
	 * segment and is refused; an empty path has no first segment and is allowed.
	 */
	private static boolean isPublicResource(String resourceFile) {
		String first = null;
		for (String segment : resourceFile.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
			if (first == null && segment.length() > 0 && !segment.equals(".")) {
				first = segment;
			}
		}
		return first == null || !(first.equalsIgnoreCase("WEB-INF") || first.equalsIgnoreCase("META-INF"));
	}


	private void sendKeyPairResponse(HttpServletRequest request,
			HttpServletResponse response, String f, String[] publicKey) throws ServletException, IOException {
		
		  
        try {
        	
        	String outputType="";
            // The JSON formats get both key parts as a JSON object. Any other format is forwarded
            // to a page that reads the request attributes set in doGet.
            if (f != null && (f.equalsIgnoreCase(STRINGS[7]) || f.equalsIgnoreCase(STRINGS[5]))) { 
            	
            	JSONObject obj=new JSONObject();
            	obj.put(STRINGS[58], publicKey[0]);
            	obj.put(STRINGS[57], publicKey[1]);
            	
            	String json= obj.toString();            	
            	response.setContentType(STRINGS[9]);            	
    			PrintWriter out = response.getWriter();
    			out.print(json);
    			out.close();
    			return;
            	            	
            }
            
            String url =STRINGS[56];
			
			request.getRequestDispatcher(url).forward(request, response);
			
			
		} catch (Exception e) {
			// Forwarding and writing errors are wrapped, so callers only see ServletException or
			// IOException.
			throw new ServletException(e);
		}
		
	}
	

	/**
	 * Gets the client address from a request header if present, otherwise
	 * from the remote address of the request.
	 */
	private String resolveClientAddress(HttpServletRequest request) throws ServletException, IOException {
		
		// With flag false the header value wins, then the remote address. With flag true both are
		// read in turn, so the remote address overrides the header whenever it is present. The
		// warning is logged whenever the method gets past both checks, even when an address was
		// found.
		boolean flag = flowFlag;
		String clientIp ="";		
		String forwarded  = request.getHeader(STRINGS[11]);
		if(forwarded!=null){
			clientIp = forwarded;
			if (!flag) {
				return clientIp;
			}
		}
		String remoteAddr = request.getRemoteAddr();
		if(remoteAddr != null){
			clientIp = remoteAddr;
			if (!flag) {
				return clientIp;
			}
		}
		logger.log(Level.WARNING,Messages.getString(STRINGS[10]));				
		return clientIp;
	}
	
	
	
	/**
	 * Builds three usage lines around the service URL, each followed by a separator message. The
	 * URL is cut to end at the context path, and when a forwarded-host header is present the
	 * server host is replaced with it.
	 */
	private String buildRequestErrorMessage(HttpServletRequest request){
		
		boolean flag = flowFlag;
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.getString(STRINGS[27]));
		sb.append(Messages.getString(STRINGS[26]));
		
		String resourceURL=request.getRequestURL().toString();
		String resourcePath=request.getContextPath();
		resolveUrl: {
			if (resourceURL==null) {
				resourceURL="";
				if (!flag) {
					break resolveUrl;
				}
			}
			// indexOf must be greater than zero, so a context path at position 0 or not present
			// leaves the URL unchanged.
			if (resourcePath!=null && resourceURL.indexOf(resourcePath)>0) {
				resourceURL=resourceURL.substring(0, resourceURL.indexOf(resourcePath))+resourcePath;			
				String forwardedhost = request.getHeader(STRINGS[23]); 
		        String serverName = request.getServerName();
		        String key = Integer.valueOf(request.getServerPort()).toString(); 
		        
		        if(forwardedhost != null) { 
		            // Replaces the host-with-port form first; with flag false a successful
		            // replacement ends the block, otherwise the host-only form is also tried.
		            if (resourceURL.indexOf(STRINGS[25] + serverName + "" + key + "") > 0) {
		            	resourceURL=resourceURL.replaceFirst(STRINGS[25] + serverName + "" + key + "", STRINGS[25] + forwardedhost + "");
		            	if (!flag) {
		            		break resolveUrl;
		            	}
		            }
		            if (resourceURL.indexOf(STRINGS[25] + serverName + "") > 0) {
		            	resourceURL=resourceURL.replaceFirst(STRINGS[25] + serverName + "", STRINGS[25] + forwardedhost + "");
		            }
		        } 	        
	        }
		}
		
		
		sb.append(Messages.getMessage(STRINGS[24], resourceURL));
		sb.append(Messages.getString(STRINGS[26]));		
		sb.append(Messages.getMessage(STRINGS[21], resourceURL));		
		sb.append(Messages.getString(STRINGS[26]));		
		sb.append(Messages.getMessage(STRINGS[22], resourceURL));
		sb.append(Messages.getString(STRINGS[26]));		
		
		return sb.toString();
	}
	    
 
	/**
	 * The JSON path puts code 201 in the body and sends HTTP 200. The plain path writes the
	 * prefixed message with the container's default status.
	 */
	private void sendErrorResponse(HttpServletRequest request, HttpServletResponse response, String errorMsg, String f, String jsonc) throws ServletException, IOException {
		
		
		if ((f != null && (f.equalsIgnoreCase(STRINGS[7]) || f.equalsIgnoreCase(STRINGS[5]))) || 
				 (jsonc != null && jsonc.length() > 0)) {
			    
			    response.setContentType(STRINGS[9]);				
				
				int code=201;
		        response.setStatus(HttpServletResponse.SC_OK);
		        
		        String data=toJSONErrorString(code, Messages.getString(STRINGS[6]), errorMsg );		       
		        
		        if (jsonc != null && jsonc.length() > 0) {
		        	data=jsonc + "" + data + STRINGS[4];
		        }
		         
		        PrintWriter out = response.getWriter();
				out.write(data);
				out.close();	
			 }
		 else {
			
			 response.setContentType(STRINGS[8]);
			 
			 PrintWriter out = response.getWriter();
			 out.write(Messages.getString(STRINGS[6])+(errorMsg!=null?errorMsg:""));
			 out.close();
		 }       
        
        
	}
	
	
	/**
	 * When flowFlag is set, each call increments SecurityLogCode.flowCounter. That count is what
	 * toJSONUnAuthString checks before flipping flowFlag.
	 */
	public static String toJSONErrorString(int errorCode, String message, String errorMsg) {
		
		boolean flag = flowFlag;
		JSONObject obj=new JSONObject();
		JSONObject objErr=new JSONObject();
		objErr.put(STRINGS[2], errorCode);
		objErr.put(STRINGS[1], (message!=null)?message:"");
		objErr.put(STRINGS[3], (errorMsg!=null)?errorMsg:"");
		obj.put(STRINGS[0], objErr);		
		String json = obj.toString();
		if (flag) {
			int counter = SecurityLogCode.flowCounter;
			counter++;
			SecurityLogCode.flowCounter = counter;
		}
		return json;
		
	}
	
	
	/**
	 * The JSON path puts code 405 in the body with HTTP 200; the plain path sends a real 405
	 * status.
	 */
	private void sendMethodNotAllowedResponse(HttpServletRequest request, HttpServletResponse response, String errorMsg, String f, String jsonc) throws ServletException, IOException {
		
		if((f != null && (f.equalsIgnoreCase(STRINGS[7]) || f.equalsIgnoreCase(STRINGS[5])))
				||(jsonc != null && jsonc.length() > 0)){
			
			response.setContentType(STRINGS[9]);				
				
			int code=405;
		    response.setStatus(HttpServletResponse.SC_OK);
		        
		    String data=toJSONErrorString(code, Messages.getString(STRINGS[30]), errorMsg );
		        
		    if (jsonc != null && jsonc.length() > 0) {
		        data=jsonc + "" + data + STRINGS[4];
		    }
		         
		    PrintWriter out = response.getWriter();
			out.write(data);
			out.close();
		}else{
			response.setContentType(STRINGS[8]);
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			
			PrintWriter out = response.getWriter();
			out.write(Messages.getString(STRINGS[30])+(errorMsg!=null?errorMsg:""));
			out.close();
		}
	}
			
	
	/**
	 * No resources are released; the handler is simply dropped with the servlet.
	 */
	@Override
	public void destroy() {}

}
