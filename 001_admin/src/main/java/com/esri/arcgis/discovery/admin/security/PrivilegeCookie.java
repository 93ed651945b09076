/*
 * Carries a username, a Privilege and an expiration time as an encrypted string. toString joins a
 * random long, the expiration, the username and the privilege with ';' and encrypts the result
 * through the site's admin token manager. fromString decrypts, splits and checks expiry, returning
 * null for anything it cannot accept.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.Args;

import java.security.SecureRandom;

public class PrivilegeCookie {	
	
	private static final SecureRandom random = new SecureRandom();
	private long expiration = -1L;
	private String username = null;
	private Privilege privilege = null;
	
	public PrivilegeCookie(String username, Privilege privilege, long expiration){
		Args.checkForNull(username, privilege);
		this.expiration = expiration;
		this.username = username;
		this.privilege = privilege;
	}

	public long getExpiration() {
		return expiration;
	}

	public String getUsername() {
		return username;
	}

	public Privilege getPrivilege() {
		return privilege;
	}

	@Override 
	public String toString(){
		try{
			// The leading random number makes the plain text differ between cookies with the same
			// fields; fromString ignores it as comp[0].
			String cookie = new String(""+random.nextLong() + ";"+expiration +";"+username+";"+privilege);
			return SiteManager.getInstance().getAdminTokenManager().encrypt(cookie);
		}catch(AdminException ae){
			throw new RuntimeException(ae);
		}
	}
	
	public static PrivilegeCookie fromString(String cookie){
		try{
			String text = SiteManager.getInstance().getAdminTokenManager().decrypt(cookie);
			String comp[] = text.split(";");
			// Exactly four parts are required, so a username such as "a;b" splits into five parts
			// and the cookie is rejected.
			if( comp.length != 4 )
				return null;
			
			long expiration = Long.parseLong(comp[1]);
			// A cookie is refused once the current time in milliseconds is strictly past its
			// expiration.
			if( System.currentTimeMillis() > expiration )
				return null;
			
			String username = comp[2];
			String privileges = comp[3];
			// Privilege.valueOf throws for an unknown name, and the catch below then turns that
			// into a null result.
			return new PrivilegeCookie(username, Privilege.valueOf(privileges), expiration);
		}catch(Exception ae){
			ae.printStackTrace();
		}
		return null;
	}
}
