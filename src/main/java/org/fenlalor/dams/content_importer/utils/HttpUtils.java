package org.fenlalor.dams.content_importer.utils;

import java.util.Base64;

public class HttpUtils
{
	/**
	 * Create a basic authorization string given entered credentials
	 *
	 * @param user The user id
	 * @param password The user credentials.
	 *
	 * @return The authorization string
	 */
	public static String getAuthString (String user, String password)
	{
		return "Basic "+
				   Base64.getEncoder()
						   .encodeToString((user+":"+password).getBytes());
	}
}
