/*
 * Maps only the Version and Hash keys, and Gson also accepts the alternate keys a and b when
 * reading.
 */
package com.rentedex.laundrylink.usersession.data;

import com.google.gson.annotations.SerializedName;

public final class UserSessionDataHeader {

	@SerializedName(value="Version", alternate="a")
	public String Version;
	
	@SerializedName(value="Hash", alternate="b")
	public String Hash;
	
}
