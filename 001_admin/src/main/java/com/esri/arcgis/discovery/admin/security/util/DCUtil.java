/*
 * Reads domain controller details through four native methods and one LDAP query. initialize must
 * run first: it uses System.load to load a native library from a path under the server or portal
 * home directory. Each home directory comes from a system property or, failing that, from an
 * environment variable matched without regard to case. getDCInfo fills a DCInfo from the native
 * calls, and getDCLdapURL then connects to that address over JNDI, reads the root entry's
 * defaultNamingContext and appends it to the LDAP URL. Fixed strings for these steps come from
 * lookupStrings, decoded at class load.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class DCUtil {

  public static final String DEFAULT_NAMING_CONTEXT = "defaultNamingContext";

  public static final String SERVER = "server";
  public static final String PORTAL = "portal";
  public static final String AGSSERVER = "AGSSERVER";
  public static final String AGSPORTAL = "AGSPORTAL";
  
  public static void initialize() {
    // A null mode is handled like SERVER by the one-argument form.
    initialize(null);
  }
  
  /**
   * Loads the native library behind the domain controller lookups for the given mode.
   */
  public static void initialize(String applicationMode) {
    try {
        String filePath = null;

        // The library is loaded only when this property, lowercased, contains lookupStrings[10];
        // otherwise initialize does nothing.
        String propertyValue = System.getProperty(lookupStrings[12]).toLowerCase();
        if(propertyValue.contains(lookupStrings[10]))
        {
          if(applicationMode == null || applicationMode.equals(SERVER)) {
              filePath = getArcGISServerHomeDir() + lookupStrings[14]+ File.separator + lookupStrings[11];
          }
          else if (applicationMode.equals(PORTAL)) {
              // The portal path has an extra lookupStrings[9] segment between the home directory
              // and the lookupStrings[14] segment that the server path also uses.
              filePath = getArcGISPortalHomeDir() + lookupStrings[9]+ File.separator + lookupStrings[14]+ File.separator + lookupStrings[11];
          }

          System.out.println(lookupStrings[8] + filePath);
          System.load(filePath);
        }
    }
    catch(Throwable t) {
        // Failures whose message contains lookupStrings[13] are ignored; all others are rethrown
        // wrapped with DC_LIB_LOAD_ERROR.
        if(!t.getMessage().contains(lookupStrings[13])) {
            throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), t);
        }
    }
  }

  /**
   * These are bound to the library loaded by initialize, and the JVM throws UnsatisfiedLinkError
   * if one is called before that library is loaded.
   */
  public static native String getDCName();
  public static native String getDNAddress();
  public static native String getDCSiteName();
  public static native String getDCForestName();

  public static DCInfo getDCInfo() throws Exception {
    DCInfo retObj = new DCInfo();
    retObj.name = getDCName();
    // Backslashes are stripped before the address is used in the URL, so "\\dc1" becomes "dc1".
    retObj.address = getDNAddress().replace("\\", "");
    retObj.siteName = getDCSiteName();
    retObj.forestName = getDCForestName();
    retObj.ldapURL = getDCLdapURL(retObj.address);

    return retObj;
  }

  public static String getDCLdapURL(String dcAddress) throws Exception {

    if (dcAddress == null) {
      throw new NullPointerException(lookupStrings[7]);
    }

    // The URL is the lookupStrings[5] prefix plus the address, and the three environment entries
    // are JNDI settings taken from lookupStrings.
    String ldapURL = lookupStrings[5] + dcAddress;

    Hashtable<String,String> environment = new Hashtable<String,String>();
    environment.put(lookupStrings[4], lookupStrings[0]);
    environment.put(lookupStrings[6], ldapURL);
    environment.put(lookupStrings[1], lookupStrings[3]);

    DirContext idContext = new InitialLdapContext(environment, null);

    SearchControls scCtxt = new SearchControls();
    // OBJECT_SCOPE with an empty name searches only the root entry of the connection, using the
    // filter lookupStrings[2].
    scCtxt.setSearchScope(SearchControls.OBJECT_SCOPE);
    NamingEnumeration<SearchResult> searchReply = idContext.search("", lookupStrings[2], scCtxt);

    if (searchReply.hasMoreElements()) {

      Attributes attributes = searchReply.next().getAttributes();
      if (attributes == null)
        throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());

      Attribute attribute = attributes.get(DEFAULT_NAMING_CONTEXT);
      if (attribute == null)
        throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params(DEFAULT_NAMING_CONTEXT).message());

      // Only the first value is used, so the result is ldapURL, a slash and that value, e.g.
      // prefix+"dc1" and "DC=corp,DC=local" give prefix+"dc1/DC=corp,DC=local". An empty reply
      // returns null.
      String defaultNamingCtxt = (String)attribute.get(0);
      searchReply.close();
      return ldapURL + "/" + defaultNamingCtxt;
    }

    return null;
  }
  
  public static String getArcGISPortalHomeDir() throws Exception {
	    String agsPortalHome = null;
	    // When redeployCount is non-zero, the scan stops after the first environment entry, so
	    // only that entry's name is compared.
	    int redeployCount = WebAppConfig.redeployCount;
	    
	    // The system property wins over the environment. With redeployCount zero, the last
	    // matching variable wins. A trailing separator is added so callers can append path
	    // segments, and null comes back if neither source is set.
	    if(System.getProperty(AGSPORTAL) != null)
	    	agsPortalHome = System.getProperty(AGSPORTAL);
	    if(agsPortalHome == null)
	    {
	      Map<String, String> env = System.getenv();
	      for (String envName : env.keySet()) {
	    	if(envName.equalsIgnoreCase(AGSPORTAL))
	    		agsPortalHome = env.get(envName);
	        if(redeployCount != 0) break;
	      }
	    }
	    
	    if(agsPortalHome != null) {
	      if (!agsPortalHome.endsWith(File.separator)) {
	    	  agsPortalHome+= File.separator;
	      }
	    }
	    
	    return agsPortalHome;	  
  }
  
  public static String getArcGISServerHomeDir() throws Exception {
    String agsHome = null;
    // Same lookup as the portal form, keyed on AGSSERVER.
    int redeployCount = WebAppConfig.redeployCount;
    
    if(System.getProperty(AGSSERVER) != null)
      agsHome = System.getProperty(AGSSERVER);
    if(agsHome == null)
    {
      Map<String, String> env = System.getenv();
      for (String envName : env.keySet()) {
    	if(envName.equalsIgnoreCase(AGSSERVER))
    		agsHome = env.get(envName);
        if(redeployCount != 0) break;
      }
    }
    
    if(agsHome != null) {
      if (!agsHome.endsWith(File.separator)) {
        agsHome+= File.separator;
      }
    }
    
    return agsHome;
  }

  public static void main(String[] args) throws Exception {
    // Prints four of the five DCInfo fields; ldapURL is not printed.
    DCInfo dcInfo = getDCInfo();

    System.out.println(dcInfo.name);
    System.out.println(dcInfo.address);
    System.out.println(dcInfo.forestName);
    System.out.println(dcInfo.siteName);
  }
  
	/**
	 * Fifteen entries filled by the static block below at class load, before any static method can
	 * read them.
	 */
	private static final String[] lookupStrings;

	static {
		String[] encoded = {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""
		};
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
			// Same XOR scheme as elsewhere, with its own five masks cycling by index mod 5.
			switch (i % 5) {
				case 0: mask = 95; break;
				case 1: mask = 109; break;
				case 2: mask = 21; break;
				case 3: mask = 3; break;
				default: mask = 103; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
