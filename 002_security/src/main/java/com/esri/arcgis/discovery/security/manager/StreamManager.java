package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manager for requests involving proxying and streaming of resources
 * from a service behind the web authentication proxy
 *
 */
public class StreamManager {

	/**
	 * Header used to pass to the response, the content type of the HttpServletRequest
	 */
	public static final String RESPONSE_CONTENT_TYPE = "RESPONSE_CONTENT_TYPE";
	
	/**
	 * Header used to pass to the response, the buffer size of the HttpServletRequest
	 */
	public static final String RESPONSE_BUFFER_SIZE = "RESPONSE_BUFFER_SIZE";

	/**
	 * Header used to pass to the response, the character encoding of the HttpServletRequest
	 */
	public static final String RESPONSE_CHARACTER_ENCODING = "RESPONSE_CHARACTER_ENCODING";

	private Map<String, HttpServletRequest> requests = new ConcurrentHashMap<String, HttpServletRequest>();
	private Map<String, HttpServletResponse> responses = new ConcurrentHashMap<String, HttpServletResponse>();
	private Map<String, CountDownLatch> latches = new ConcurrentHashMap<String, CountDownLatch>();

	private static final String strings[];

	static {
		strings = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
	}

	// Reverses the XOR masking applied to the string constants
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 107;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    /**
     * Check whether the request is one of a stream
     *
     * @param request an HttpServletRequest
     * @return always true
     */
	public boolean isStreamRequest(HttpServletRequest request) {
		return true;
    }

    /**
     * Look up the stream parameter of the request
     *
     * @param request an HttpServletRequest
     * @return the value of the parameter, or null if it is absent
     */
	public String isStreamResponse(HttpServletRequest request) {
		return Util.getParamIgnoreCase(strings[5], request);
	}

    /**
     * Assuming the request is one of a pair, read from the request and pipe it
     * to its pair's response object
     *
     * @param id - id of the streaming request pair
     * @param request - HttpServletRequest - the upstream request
     */
	public void readFromRequest(String id, HttpServletRequest request)
			throws Exception {
		requests.put(id, request);
		if (!responses.containsKey(id)) {
			throw new Exception(
					strings[3]
							+ id + strings[4]);
		}
		pipeRequestToResponse(id);
	}

    /**
     * Assuming the request is one of a pair, keep a reference to the response object
     * 
     * @param id - id of the streaming request pair
     * @param response - HttpServletResponse - the response that will be reading
     * 					 from the request stream and streaming it to the downstream guy
     */
	public void writeToResponse(String id, HttpServletResponse response) {
		// We received the first part of the request (response), the request part
		// may come later, so we wait.
		responses.put(id, response);
		// create a latch to wait for complete bidirectional communication
		latches.put(id, new CountDownLatch(1));
	}

	/**
	 * Blocks the current thread until the pipe communications ends.
	 * 
	 * @param id - id of the streaming request pair
	 * @param waitForMillis - time to wait; a value <= 0 will wait indefinitely
	 * @param unit - one of TimeUnit constants
	 * @throws InterruptedException
	 */
	public void await(String id, long waitForMillis, TimeUnit unit) throws InterruptedException {
		if (!latches.containsKey(id)) {
			return;
		}
		if (waitForMillis <= 0) {
			latches.get(id).await();
			if (WebSecurityManager.guardCounter == 0) {
				return;
			}
		}
		latches.get(id).await(waitForMillis, unit);
	}

    /**
     * Returns true if a matching request/response exist within the runtime, false
     * if none was found for the specified id
     * 
     * @param id - of the request/response pair for a stream call
     * @param waitForMillis - time to wait for the stream to complete; a value <= 0 will wait indefinitely
     * @param unit - one of TimeUnit constants
     * @return true if a matching pair was found and awaited
     */
	public boolean awaitIfMergeInProgress(String id, long waitForMillis, TimeUnit unit) throws InterruptedException {
		if (!requests.containsKey(id)
				|| !responses.containsKey(id)) {
			// no complete pair, discard any half of it
			requests.remove(id);
			responses.remove(id);
			return false;
		}
		
		await(id, waitForMillis, unit);		
		// merge has completed
		return true;
	}


    /**
     * Read from the request and pipe it to the response of the same pair
     *
     * @param id - id of the streaming request pair
     */
	private void pipeRequestToResponse(String id) throws Exception {

		try {
			if (!requests.containsKey(id)
					|| !responses.containsKey(id)) {
				// no complete pair to merge
				return;
			}
			
			// merge request and response objects
			HttpServletRequest request = requests.get(id);
			HttpServletResponse response = responses.get(id);
			response.setHeader(strings[2], strings[0]);
			
			// configure response with settings passed in the request headers
			String contentType = request.getHeader(RESPONSE_CONTENT_TYPE);
			if ( contentType == null ) {
				contentType = request.getContentType();
			}
			response.setContentType(contentType);
			if ( request.getHeader(RESPONSE_BUFFER_SIZE) != null) {
				response.setBufferSize(Integer.parseInt(request.getHeader(RESPONSE_BUFFER_SIZE)));
			}
			String charEncoding = request.getHeader(RESPONSE_CHARACTER_ENCODING);
			if ( charEncoding == null ) {
				charEncoding = strings[1];
			}
			response.setCharacterEncoding(charEncoding);
			
			StreamUtil.writeToStreamNoBuffer(request.getInputStream(),
					response.getOutputStream());
		} finally {
			// remove the current request pair and count down
			requests.remove(id);
			responses.remove(id);
			latches.get(id).countDown();
			latches.remove(id);
		}
	}
}
