package com.talvovik.SecurityCheckUtil;

import com.talvovik.SGLogger.SGLogger;

/**
 * Checks made on a chunk file path before vacuum touches the file.
 */
public class SecurityCheckUtil
{
	private static final String[] CHUNK_FILE_EXTENSIONS = { ".sgcf", ".fbm", ".bdm" };
	private static final String SPECIAL_CHARACTERS = ";&|`$<>\"'*?!%";

	/**
	 * False when a segment of the path is "..", or when repoName is given and no segment equals it.
	 */
	public static boolean ValidateFilePathWithRepoName(String a_strPath, int a_iRepoID, SGLogger a_oLog, String a_strRepoName)
	{
		// Without a repository name the repository check passes, and only the ".." check applies.
		boolean l_bRepoNameFound = (a_strRepoName == null || a_strRepoName.isEmpty());
		// Both separators split the path, so "a/../b" and "a\..\b" both fail. Empty segments from
		// doubled separators match nothing.
		for (String l_strSegment : a_strPath.split("[/\\\\]"))
		{
			if (l_strSegment.equals(".."))
			{
				a_oLog.error("Path traversal segment found in path:" + a_strPath + ":repoID:" + a_iRepoID);
				return false;
			}
			// The match is exact and case sensitive, so a segment that only contains the name does
			// not count.
			if (l_strSegment.equals(a_strRepoName))
			{
				l_bRepoNameFound = true;
			}
		}
		if (!l_bRepoNameFound)
		{
			a_oLog.error("Path is not under the repository:" + a_strRepoName + ":path:" + a_strPath + ":repoID:" + a_iRepoID);
		}
		return l_bRepoNameFound;
	}

	public static boolean IsValidFileExtension(String a_strPath, SGLogger a_oLog)
	{
		for (String l_strExtension : CHUNK_FILE_EXTENSIONS)
		{
			// Case sensitive: "c1.SGCF" is rejected.
			if (a_strPath.endsWith(l_strExtension))
			{
				return true;
			}
		}
		a_oLog.error("Not a chunk file extension:" + a_strPath);
		return false;
	}

	/**
	 * True when the path holds a control character or a shell special character.
	 */
	public static boolean CheckForSpecialCharacters(String a_strPath, SGLogger a_oLog)
	{
		for (char l_cChar : a_strPath.toCharArray())
		{
			// Tabs and newlines count as control characters.
			if (Character.isISOControl(l_cChar) || SPECIAL_CHARACTERS.indexOf(l_cChar) != -1)
			{
				a_oLog.error("Special character found in path:" + a_strPath);
				return true;
			}
		}
		return false;
	}
}
