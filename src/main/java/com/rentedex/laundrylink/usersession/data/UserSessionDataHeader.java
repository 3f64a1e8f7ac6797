package com.rentedex.laundrylink.usersession.data;

import j5.c_2;

/**
 * Only the Version and Hash fields that every UserSessionData class declares first.
 */
public final class UserSessionDataHeader {

	@c_2(value="Version", alternate="a")
	public String Version;
	
	@c_2(value="Hash", alternate="b")
	public String Hash;
	
}
