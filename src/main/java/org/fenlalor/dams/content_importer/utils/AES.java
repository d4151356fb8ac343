package org.fenlalor.dams.content_importer.utils;

import org.fenlalor.dams.content_importer.exceptions.ContentImporterRuntimeException;

/**
 * Stand-in: this build holds no decoder for the program's own hidden strings, so dec always
 * refuses. Only an https host together with --props reaches it (App.initJks), and that
 * combination is not supported in this build.
 */
public class AES
{
	private AES() {}

	public static String dec(String strToDecrypt, String secret)
	{
		throw new ContentImporterRuntimeException("Loading a JKS through --props over https is not supported in this build.");
	}
}
