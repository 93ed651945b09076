/*
 * Static helpers that transform an XML string with an XSLT file or an identity transform, replace
 * whole lines matching a regex in a file through a side file, and encrypt or decrypt one map entry
 * in place. Fixed strings come from lookupStrings, decoded at class load.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util {

  public static String transformXML(String inXML, String inStyleSheet) throws Exception {

    // Null XML returns null, and a null stylesheet path gives an identity transformer that just
    // serializes the parsed document.
    if( inXML == null ) return null;

    Document document = XMLUtil.openXMLDocument(inXML);

    TransformerFactory tFactory = TransformerFactory.newInstance();
    StringWriter writer =new StringWriter();
    StreamResult result = new StreamResult(writer);

    StreamSource streamSource = null;
    Transformer transformer = null;

    if (inStyleSheet != null) {
      FileInputStream fileInput = new FileInputStream(inStyleSheet);
      streamSource = new StreamSource(fileInput);
    }

    if (streamSource != null) {
      transformer = tFactory.newTransformer(streamSource);
    }
    else {
      transformer = tFactory.newTransformer();
    }

    // Both output properties are read from lookupStrings, names at 4 and 5 with values at 3 and 2.
    transformer.setOutputProperty(lookupStrings[4], lookupStrings[3]);
    transformer.setOutputProperty(lookupStrings[5], lookupStrings[2]);

    transformer.transform(new DOMSource(document),result);
    return writer.toString();
  }
  
	public static void replaceTextInFile(String aFilePath, String aInString, String aReplacementString) throws Exception	{	
    
	    // The search string is compiled as a regex, and a matching line is replaced whole, not
	    // just the match: pattern "port=\d+" on "port=80 # x" with replacement "port=90" writes
	    // "port=90".
	    String aPattern = aInString;
	    int redeployCount = WebAppConfig.redeployCount;

		BufferedReader input = null;
		BufferedWriter output = null;
		try {
			input = new BufferedReader( new FileReader(aFilePath) );
			// Output goes to the path plus lookupStrings[0] and is copied over the original only
			// after both streams close; every line ends with "\n" whatever the source used.
			output = new BufferedWriter( new FileWriter(aFilePath + lookupStrings[0], false) );
			Pattern pattern = Pattern.compile(aPattern);
			Matcher matcher = null;
			String currentLine = null;
			currentLine = input.readLine();
			while ( currentLine != null ) {
					matcher = pattern.matcher(currentLine);
					if(matcher.find()){
						output.write( aReplacementString );
						output.write( "\n");
						// With a non-zero redeployCount a matched line is followed by its original
						// text, and the loop stops after the first line, so the file written back
						// holds only that line's output.
						if(redeployCount != 0) {
						  output.write(currentLine);
	                      output.write("\n");
						}  
					}
					else {
						output.write( currentLine );
						output.write( "\n" );
					}
					currentLine = input.readLine();
					if(redeployCount != 0) {
					  break;
					}
			}
			input.close();
			input = null;
			output.close();
			output = null;
      FileUtil.copyFile(aFilePath + lookupStrings[0], aFilePath, true);
		}
		catch(Exception ex){
			// Any failure is rethrown as a plain Exception carrying the lookupStrings[1] prefix,
			// the path and the message, with no cause attached.
			throw new Exception(lookupStrings[1] + aFilePath + " " + ex.getMessage() );
		}
		finally{
			// On success both streams are already closed and nulled, so these closes run only
			// after a failure.
			if( input != null) {
				input.close();
				input = null;
			}
			if( output != null ) {
				output.close();
				output = null;
			}
		}
	}
	
	public static void encryptKey(Map<String, String> propertyMap, String key, Cryptographer crptgrphr) {
		// A null map or absent key is a no-op; if encrypt throws, the entry keeps its old value.
		if(propertyMap == null) return;
		if(propertyMap.containsKey(key)) {
			String keyPair = propertyMap.get(key);
			try{
				keyPair = crptgrphr.encrypt(keyPair);
				propertyMap.put(key, keyPair);
			}
			catch (Exception e) {
				//ignore encryption error
			}			
			
		}			
	}
	
	public static void decryptKey(Map<String, String> propertyMap, String key, Cryptographer crptgrphr) {
		// Mirrors encryptKey: a failed decrypt leaves the stored value unchanged.
		if(propertyMap == null) return;
		if(propertyMap.containsKey(key)) {
			String keyPair = propertyMap.get(key);
			try{
				keyPair = crptgrphr.decrypt(keyPair);
				propertyMap.put(key, keyPair);
			}
			catch (Exception e) {
				//ignore decryption error
			}			
			
		}			
	}


	/**
	 * Six entries decoded in the static block at class load and read by index in the methods
	 * above.
	 */
	private static final String[] lookupStrings;

	static {
		String[] encoded = { "", "", "", "", "", "" };
		lookupStrings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			lookupStrings[i] = decode(encoded[i]);
		}
	}

	// Reverses the XOR masking applied to the stored strings
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The same index-mod-5 XOR scheme, with this class's own masks.
			switch (i % 5) {
				case 0: mask = 74; break;
				case 1: mask = 24; break;
				case 2: mask = 69; break;
				case 3: mask = 95; break;
				default: mask = 49; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
