/*
 * Account record with a required username, an optional password, profile text, a secret question
 * and answer, and a disabled flag, converted to and from JSON under the key constants declared
 * here. toJSON and fromJSONString form the round trip that clone relies on. The boolean argument
 * of fromJSONString decides whether the password and secret answer are read back.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

public class User implements Serializable {

	public final static String USERS = "users";
	public final static String USER = "user";
	/**
	 * USERNAME through DISABLED are the keys toJSON writes and fromJSONString reads. Renaming one
	 * changes the stored format, and records written under the old name lose that field when read.
	 */
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	public final static String EMAIL = "email";
	public final static String DESC = "description";
	public final static String FULLNAME = "fullname";
	public final static String SECRET_QUEST = "secretQuestion";
	public final static String SECRET_ANSWER = "secretAnswer";			
	public final static String DISABLED = "disabled";

	private String username = null;
	private String password = null;
	private String email = null;
	private String fullname = null;
	private String description = null;
	private String secretQuestion = null;
	private String secretAnswer = null;
	private boolean disabled = false; // user can be enabled / disabled

	public User(String _username, String _password) {
		Args.checkForNull(_username, _password);
		username = _username;
		password = _password;
	}

	/**
	 * Leaves the password null; fromJSONString uses this form when the password is absent or the
	 * flag is false.
	 */
	public User(String _username) {
		Args.checkForNull(_username);
		username = _username;
	}
	
	public void setPassword(String _password) {
		password = _password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String _email) {
		email = _email;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String _fullname) {
		fullname = _fullname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String _description) {
		description = _description;
	}

	public String getSecretQuestion() {
		return secretQuestion;
	}

	public void setSecretQuestion(String _secretQuestion) {
		secretQuestion = _secretQuestion;
	}

	public void setSecretAnswer(String _secretAnswer) {
		secretAnswer = _secretAnswer;
	}

	public String getSecretAnswer() {
		return secretAnswer;
	}
	
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	@Override
	public User clone() {
		// Copies through JSON with the flag set to true, so the password and secret answer carry
		// over. A secret question or answer set without its partner is dropped, because toJSON
		// writes neither key unless both are non-null; for example, a question with a null answer
		// clones to a user with no question.
		return User.fromJSONString(toJSON().toString(), true);
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(USERNAME, username);
		jsonObject.putOpt(PASSWORD, password);
		jsonObject.putOpt(DESC, description);
		jsonObject.putOpt(EMAIL, email);
		jsonObject.putOpt(FULLNAME, fullname);

		if (secretAnswer != null && secretQuestion != null){			
			jsonObject.put(SECRET_QUEST, secretQuestion);
			jsonObject.put(SECRET_ANSWER, secretAnswer);			
		}
		
		jsonObject.putOpt(DISABLED, disabled);
		
		return jsonObject;
	}

	public static User fromJSONString(String str, boolean decrypt) { 
		JSONObject jsonObject = new JSONObject(str);
		String pass = null;
		User user = null;

		String userName = jsonObject.getString(USERNAME);
				
		// With decrypt false, any stored password is ignored and the one-argument constructor
		// builds the user, leaving the password null.
		if (decrypt && jsonObject.has(PASSWORD)) {
			pass = jsonObject.getString(PASSWORD);
			user = new User(userName, pass);
		} else {
			user = new User(userName);
		}

		if (jsonObject.has(EMAIL)) {
			user.setEmail(jsonObject.getString(EMAIL));
		}

		if (jsonObject.has(DESC)) {
			user.setDescription(jsonObject.getString(DESC));
		}

		if (jsonObject.has(FULLNAME)) {
			user.setFullname(jsonObject.getString(FULLNAME));
		}

		// The question is read whatever the flag, but the answer below is read only when decrypt
		// is true.
		if (jsonObject.has(SECRET_QUEST)) {
			user.setSecretQuestion(jsonObject.getString(SECRET_QUEST));
		}

		if (decrypt && jsonObject.has(SECRET_ANSWER)) {
			user.setSecretAnswer(jsonObject.getString(SECRET_ANSWER));
		}
			
		// When the key is missing, disabled keeps its default of false, so such records load as
		// enabled.
		if (jsonObject.has(DISABLED)) {
			user.setDisabled(jsonObject.getBoolean(DISABLED));
		}
		return user;
	}

}
