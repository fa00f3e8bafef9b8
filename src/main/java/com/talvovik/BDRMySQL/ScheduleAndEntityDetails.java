package com.talvovik.BDRMySQL;

import java.util.HashMap;
import java.util.Map;
import org.javatuples.Pair;

/**
 * A backup's schedule details for immutability: its names and plugin, each backup directory's
 * expiration time and id value, and each host's data source machine id.
 */
public class ScheduleAndEntityDetails
{
	/**
	 * The names start as "", not null, until a row fills them.
	 */
	public String m_backupName = "";
	public String m_clientName = "";
	public int m_pluginType;

	// Directory id to (expiration time, id value)
	public Map<Integer, Pair<Long, Integer>> m_mDirIDAndExpirationDetails = new HashMap<Integer, Pair<Long, Integer>>();
	// Agent UUID to data source machine id
	public Map<String, Integer> m_mHostUUIDAndDataSrcMacID = new HashMap<String, Integer>();

	// Rows come newest backup first, so the entry already held for a directory (the newest) is kept
	public void PopulateExpirationDetailsMap(int dirID, long expTime, int idVal)
	{
		m_mDirIDAndExpirationDetails.putIfAbsent(dirID, new Pair<Long, Integer>(expTime, idVal));
	}

	/**
	 * Unlike the directory map, a later row for the same agent replaces the earlier one.
	 */
	public void PopulateHostDetailsMap(String agentUUID, int dataSrcMacID)
	{
		m_mHostUUIDAndDataSrcMacID.put(agentUUID, dataSrcMacID);
	}
}
