/*
 * Holds one user's seven profile fields. All are set once in the constructor and only read after,
 * so a changed profile means building a new object.
 */
package com.calnevel.newOnAir.object;

/**
 * One user as UserParse reads it and as the register and profile forms fill it. The password is
 * not kept here; it travels beside the object.
 */
public class UserObject {
	/**
	 * The constructor takes these in the same order; since all are Strings, swapping two arguments
	 * still compiles.
	 */
	String username, fullname, email, phone, gender, idcard, indovision;

	public UserObject(String username, String fullname, String email, String phone, String gender,
			String idcard, String indovision) {
		this.username = username;
		this.fullname = fullname;
		this.email = email;
		this.phone = phone;
		this.gender = gender;
		this.idcard = idcard;
		this.indovision = indovision;
	}

	public String getUsername() {
		return username;
	}
	public String getFullname() {
		return fullname;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public String getGender() {
		return gender;
	}
	public String getIdcard() {
		return idcard;
	}
	public String getIndovision() {
		return indovision;
	}
}
