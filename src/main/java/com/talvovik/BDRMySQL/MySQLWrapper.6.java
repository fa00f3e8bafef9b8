package com.talvovik.BDRMySQL;

import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import org.javatuples.Pair;

public class MySQLWrapper {

    Connection conn = null;
    Connection shardDBConn = null;
    Connection subShardDBConn = null;
    Connection chunkDBConn = null;
    Connection chunkDBConnForOriDb = null;
    Statement stmt = null;
    /**
     * Many methods below park their result set in this shared field and reset or close it
     * themselves, so calls on one instance must not overlap.
     */
    ResultSet rSet = null;
    int repoID = 0;
    boolean m_isNewDb = false;
    SGLogger log4j;

    public static int MYSQL_MAIN_DATABASE = 1;
    public static int SQLITE_SHARD_DATABASE = 2;

    int blockMetaDataDBType;
    int m_iMainDBType;

    /**
     * Returns the prefix up to and including the slash before the first "/DBs/", with backslashes
     * first turned into slashes. For example, "C:\data\DBs\a.db" gives "C:/data/". Returns null
     * for null input or when the marker is absent.
     */
    private String getPathBeforeDBs(String fullPath) {

        if (fullPath == null) {

            return null;

        }

        // Normalize backslashes to forward slashes
        fullPath = fullPath.replace("\\", "/");

        String marker = "/DBs/";
        int index = fullPath.indexOf(marker);

        if (index == -1) {

            return null; // marker not found

        }

        return fullPath.substring(0, index + 1); // include the trailing '/'

    }

    /**
     * Counterpart of getPathBeforeDBs that returns the rest from "DBs/" on. For example,
     * "C:\data\DBs\a.db" gives "DBs/a.db". The two results joined give back the slash-normalized
     * path. Returns null for null input or when the marker is absent.
     */
    private String getPathFromDBs(String fullPath) {

        if (fullPath == null) {

            return null;

        }

        // Normalize backslashes to forward slashes
        fullPath = fullPath.replace("\\", "/");

        String marker = "/DBs/";
        int index = fullPath.indexOf(marker);

        if (index == -1) {

            return null; // marker not found

        }

        return fullPath.substring(index + 1); // starts at "DBs/"

    }

    /**
     * This returns back up name present in database using group id
     *
     * @return String with name of the backup
     *
     */
    public String GetBackupNameUsingGroupID(int backupGroupID) {
        // Returns "" when no group has this ID. SQL errors are rethrown wrapped in a
        // RuntimeException.
        String query = "SELECT SG_GROUP_NAME AS BACKUP_NAME FROM SG_GROUPS WHERE SG_GROUP_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setInt(1, backupGroupID);  // SQL index starts at 1

            try (ResultSet rSet = stmt.executeQuery()) {
                if (rSet.next()) {
                    return rSet.getString("BACKUP_NAME");
                }
            }
            return "";
        } catch (SQLException ex) {
            String error = "Error while getting backup name for group ID: "
                    + backupGroupID + " — " + ex.getMessage();
            ex.printStackTrace();
            throw new RuntimeException(error, ex);
        }
    }

    /**
     * This returns map containing details of client and back up present in
     * database using repoID
     *
     * @param repoID
     *            Repository ID of which client name and backup should be found
     * @return Tree map containing details of client and its corresponding backup
     */

    public TreeMap GetBackupAndClientNameUsingRepoID(int repoID) {
        String backupName = "";
        String clientName = "";
        // The map holds at most one entry, mapping backup name to client name. It is empty when
        // the repository has no group or the group has no parent row.
        TreeMap backupAndClientMap = new TreeMap();
        try {
            // -1 marks "no group found" and skips the second lookup.
            int backupGrpID = -1;
            String query = "SELECT GROUP_ID FROM SG_GROUP_REPOSITORY_DETAILS WHERE REPOSITORY_ID=?";
            PreparedStatement stmt = conn.prepareStatement(query);
            int index = 1;
            stmt.setInt(index++, repoID);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                backupGrpID = rSet.getInt("GROUP_ID");
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            if (backupGrpID != -1) {

                // Self-join on SG_GROUPS: SG1 is the backup group and SG2 is its parent, the
                // client group.
                query = "SELECT SG1.SG_GROUP_NAME as BACKUP_NAME, SG2.SG_GROUP_NAME as CLIENT_NAME "
                        + "FROM SG_GROUPS as SG1, SG_GROUPS as SG2 "
                        + "WHERE SG2.SG_GROUP_ID=SG1.PARENT_GROUP_ID and SG1.SG_GROUP_ID=?";
                stmt = conn.prepareStatement(query);
                index = 1;
                stmt.setInt(index++, backupGrpID);
                rSet = stmt.executeQuery();

                if (rSet.next()) {
                    backupName = rSet.getString("BACKUP_NAME");
                    clientName = rSet.getString("CLIENT_NAME");
                    backupAndClientMap.put(backupName, clientName);
                }
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return backupAndClientMap;
        } catch (SQLException ex) {
            String error = "Error while getting client and backup details from db repoID:"
                    + repoID + ":error:" + ex.getMessage();
            log4j.info(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public TreeMap<Integer, String> GetAllRepoDetails() {
        TreeMap<Integer, String> repoDetails = new TreeMap<Integer, String>();

        try {

            String query = "SELECT REPOSITORY_ID ,REPOSITORY_BACKUP_PATH  FROM  SG_REPOSITORY_PATH_DETAILS";
            PreparedStatement stmt = conn.prepareStatement(query);
            rSet = stmt.executeQuery();
            while (rSet.next()) {
                int repoId = rSet.getInt("REPOSITORY_ID");
                String repoName = rSet.getString("REPOSITORY_BACKUP_PATH");
                // If two rows share an ID, the later row overwrites the earlier one.
                repoDetails.put(repoId, repoName);
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
            return repoDetails;
        } catch (Exception ex) {
            String error = "Error while getting all repository details :error:"
                    + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    public ArrayList<String> GetFullBackupCountForRepoIds(int repoId, String clientName, String backupName) {

        ArrayList<String> dirNames = new ArrayList();
        try {
            String query = "SELECT  DIRECTORY_NAME  FROM FULL_BACKUP_DETAILS ";
            String conditionQuery = " WHERE CLIENT_NAME = ? AND BACKUP_NAME = ?";

            query = query + conditionQuery;
            PreparedStatement stmt = shardDBConn.prepareStatement(query);
            int index = 1;
            stmt.setString(index++, clientName);
            stmt.setString(index++, backupName);

            rSet = stmt.executeQuery();


            // Only the first matching row is collected, so the list has at most one entry.
            if (rSet.next()) {
                String dirName = rSet.getString("DIRECTORY_NAME");
                dirNames.add(dirName);
            }


            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return dirNames;
    }


    public Map<Integer, Map<Integer, Double>> GetBlockCountsAndCFID() {
        Map<Integer, Map<Integer, Double>> chunkFileDetails = new TreeMap<Integer, Map<Integer, Double>>();
        chunkFileDetails.clear();
        // Counts blocks per chunk file: total rows and the sum of ISDEL over rows with ISDEL of at
        // most 1. Rows marked -1 by UpdateBulkForTheBlock still pass this filter.
        String query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 group by cFID order by delBlocks desc";

        try {

            int repoType = GetBackupRepositoryType(repoID);
            ArrayList<Integer> fullBackupIDs = new ArrayList();
            fullBackupIDs.clear();

            // For a rotated repository, restrict the query to the full backups on the current volume.
            if (repoType == 2) {

                fullBackupIDs = GetFullBackupsUnderCurrentRotatedRepoVolume();

                StringBuilder fullBkpIdsInCurDrive = new StringBuilder();
                query = " select cFID, count(*) as totBlocks, sum(ISDEL) as delBlocks from BLOCK_SEEK_POS where ISDEL <= 1 and FBID in (";

                boolean addComma = false;
                // Emits one placeholder per ID, comma separated. For example, three IDs give "FBID
                // in (?, ?, ?)". The binding loop below must walk the same list in the same order.
                for (int i = 0; i < fullBackupIDs.size(); i++) {

                    if (addComma) {
                        query = query + ", ?";
                    } else {
                        query = query + "?";
                        addComma = true;
                    }
                }

                log4j.info("fullBkpIdsInCurrentDrive:::" + fullBkpIdsInCurDrive);
                query = query + ") group by cFID order by delBlocks desc";

            }

            log4j.info("GetBlockCountsAndCFID:::" + query);

            PreparedStatement stmt = subShardDBConn.prepareStatement(query);

            // Placeholders are numbered from 1 in list order, matching the text built above.
            if (repoType == 2) {
                int index = 1;
                for (int i = 0; i < fullBackupIDs.size(); i++) {
                    stmt.setInt(index++, fullBackupIDs.get(i));
                }
            }
            rSet = stmt.executeQuery();
            // Rows are only read into the map when the main database is not MySQL. Otherwise the
            // map comes back empty.
            if (m_iMainDBType != MYSQL_MAIN_DATABASE) {

                while (rSet.next()) {
                    Integer cFID = rSet.getInt("cFID");
                    Integer totalBlocks = rSet.getInt("totBlocks");
                    Double deletedBlocks = 0.0;
                    // Some drivers hand back the SUM column as an integer type, so this falls back
                    // to reading it as an int and widening it.
                    try {
                        deletedBlocks = rSet.getDouble("delBlocks");
                    } catch (ClassCastException e) {
                        Integer delBlocks = rSet.getInt("delBlocks");
                        deletedBlocks = delBlocks.doubleValue();
                    }

                    // Each inner map holds exactly one entry, mapping total blocks to deleted
                    // blocks, keyed under its cFID.
                    Map<Integer, Double> blockDetails = new TreeMap<Integer, Double>();
                    blockDetails.clear();
                    blockDetails.put(totalBlocks, deletedBlocks);
                    chunkFileDetails.put(cFID, blockDetails);
                }
            }

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            log4j.error("Error while fetching block counts from BLOCK_SEEK_POS" + query);
            e.printStackTrace();
            // On any SQL error the caller gets an empty map rather than partial results.
            chunkFileDetails.clear();
        }

        return chunkFileDetails;
    }

    public long GetTotalBlockCountForDB() {
        // The SQLite shard layout keeps block rows in RECOVERY_META_DATA keyed by BIDX instead of
        // BLOCK_SEEK_POS.
        String query = " select count(*) as blockCount from BLOCK_SEEK_POS where sBID > -1";
        if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
            query = "select count(*) as blockCount from RECOVERY_META_DATA where BIDX > -1";
        }
        long toRet = 0;
        try {
            PreparedStatement stmt = subShardDBConn.prepareStatement(query);
            rSet = stmt.executeQuery();
            if (rSet.next()) {
                toRet = rSet.getLong("blockCount");
            }
            log4j.info("GetTotalBlockCountForDB : toRet1 = " + toRet);
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            // Errors are logged and swallowed, so 0 is returned both for an empty table and for a
            // failed query.
            e.printStackTrace();
            log4j.error("GetTotalBlockCountForDB Query Error : " + e.getMessage());
        }
        log4j.info("GetTotalBlockCountForDB : toRet2 = " + toRet);
        return toRet;
    }

    public void CleanAllDeletedBlocks(int sCFID, String chunkType) {
        String tableName = "BLOCK_SEEK_POS";
        // With the SQLite shard layout this method never deletes anything.
        if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
            System.out.println("CleanAllDeletedBlocks is returning by not doing anything :" + sCFID);
            return;
        } else if (chunkType.equals(".bdm")) {
            tableName = "BACKUP_DIRECTORIES_CHUNK_DETAILS";
        } else if (chunkType.equals(".fbm")) {
            tableName = "FULL_BACKUP_CHUNK_DETAILS";
        }
        String delQuery = "delete from " + tableName + " where CFID = ? and ISDEL =1";
        System.out.println("Removing entry ::" + delQuery + ":::" + chunkType);

        try {
            PreparedStatement stmt = subShardDBConn.prepareStatement(delQuery);
            int index = 1;
            stmt.setInt(index++, sCFID);
            stmt.executeUpdate();
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            String error = "Error while cleaning all deleted blocks from " + tableName + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
            throw new RuntimeException(error);
        }
    }

    /**
     * Builds, but does not run, a query against CHUNK_META_DATA restricted to the (BIDX,
     * FILE_VERSION_ID) pairs found in RECOVERY_META_DATA for this cFID. Returns "" when there are
     * no such rows and null on an SQL error.
     */
    public String GetValidBlockSeekPosQuery(int cFID, boolean includeSpos) {
        try {
            log4j.info("After entering valid block seek pos::" + cFID);
            String getValidBlockSeekPosQuery = "";
            String getValidBlockQuery = "SELECT * FROM RECOVERY_META_DATA WHERE CFID=?";
            PreparedStatement getValidBlockPreparedStat;
            getValidBlockPreparedStat = subShardDBConn.prepareStatement(getValidBlockQuery);
            int index = 1;
            getValidBlockPreparedStat.setInt(index++, cFID);
            rSet = getValidBlockPreparedStat.executeQuery();
            StringBuilder getValidBlockSPos = new StringBuilder();
            while (rSet.next()) {
                int bidx = rSet.getInt("BIDX");
                int l_iFileVersionID = rSet.getInt("FILE_VERSION_ID");
                // Pairs are inlined as literal integers. For example, rows (5,2) and (7,3) give
                // "(5,2),(7,3)". The comma goes only between pairs.
                if (getValidBlockSPos.length() > 0) {
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append("(");
                    getValidBlockSPos.append(Integer.toString(bidx));
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append(Integer.toString(l_iFileVersionID));
                    getValidBlockSPos.append(")");
                } else {
                    getValidBlockSPos.append("(");
                    getValidBlockSPos.append(Integer.toString(bidx));
                    getValidBlockSPos.append(",");
                    getValidBlockSPos.append(Integer.toString(l_iFileVersionID));
                    getValidBlockSPos.append(")");
                }
            }
            if (getValidBlockSPos.length() > 0) {
                // With includeSpos the query has three placeholders, in the order cFID, lower sPos
                // and upper sPos. Without it, cFID is the only placeholder.
                getValidBlockSeekPosQuery = " SELECT sPos, bidx, FILE_VERSION_ID  FROM CHUNK_META_DATA WHERE cFID =? AND sPos >=? AND sPos <=? AND (bidx,file_version_id) IN ( values " + getValidBlockSPos.toString() + " ) order by sPos asc ";
                if (!includeSpos) {
                    getValidBlockSeekPosQuery = " SELECT sPos, bidx, FILE_VERSION_ID  FROM CHUNK_META_DATA WHERE cFID =? AND (bidx,file_version_id) IN ( values " + getValidBlockSPos.toString() + " ) order by sPos asc ";
                }
            } else {
                log4j.info("There is no block found for the chunk file id."
                        + "Hence returning empty query.");
            }
            System.out.println("getValidBlockSeekPosQuery " + getValidBlockSeekPosQuery + "\n");
            log4j.info("getValidBlockSeekPosQuery" + getValidBlockSeekPosQuery + "\n");
            if (rSet != null) {
                rSet.close();
            }
            if (getValidBlockPreparedStat != null) {
                getValidBlockPreparedStat.close();
            }
            return getValidBlockSeekPosQuery;
        } catch (SQLException e) {
            System.err.println("Error While getting valid block query: " + e.getMessage());
            log4j.error("Error closing the prepared statement: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns (sPos, FILE_VERSION_ID) pairs in ascending sPos order for one chunk file within the
     * inclusive offset range.
     */
    public ArrayList<Pair<Double, Integer>> GetSeekPosSetWithFileVersionID(int cFID,
            int startOffset, int endOffset, int isDel, int isDup) {
        ArrayList SeekPosList = new ArrayList();
        SeekPosList.clear();
        PreparedStatement getSeekPosPreparedStat = null;
        try {
            String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
            // The new SQLite layout reads through chunkDBConnForOriDb using the query built by
            // GetValidBlockSeekPosQuery. An empty query there means the chunk has no blocks and
            // yields an empty list.
            if ((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb) {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, true);
                if (getSeekPosQuery.isEmpty()) {
                    log4j.info("There is no block found for the chunk file id."
                            + "Hence returning empty SeekPosList.");
                    return SeekPosList;
                }
                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            } else {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }


            int index = 1;

            getSeekPosPreparedStat.setInt(index++, cFID);
            // The SQLite query has no isDel placeholder, so binding it only for other layouts
            // keeps the later positions aligned.
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE) {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }
            getSeekPosPreparedStat.setInt(index++, startOffset);
            getSeekPosPreparedStat.setInt(index++, endOffset);

            log4j.info("getSeekPosQuery::" + getSeekPosQuery + ":" + cFID + ":" + isDel + ":"
                    + startOffset + ":" + endOffset);

            rSet = getSeekPosPreparedStat.executeQuery();
            while (rSet.next()) {
                SeekPosList.add(new Pair<Double, Integer>(rSet.getDouble("sPos"), rSet.getInt("FILE_VERSION_ID")));
            }
        } catch (SQLException ex) {
            log4j.error("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID
                    + ":error:" + ex.getMessage(), ex);
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        } finally {
            // Runs on every exit from the try block, including the early empty return and the
            // rethrow, so the statement and the shared rSet are always released.
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        log4j.info("SeekPosList :: " + SeekPosList.size());
        return SeekPosList;
    }

    /**
     * Same lookup as GetSeekPosSetWithFileVersionID but returns only the first column, sPos, in
     * ascending order.
     */
    public ArrayList<Double> GetSeekPosSet(int cFID, int startOffset, int endOffset,
            int isDel, int isDup) {
        ArrayList SeekPosList = new ArrayList();
        SeekPosList.clear();
        PreparedStatement getSeekPosPreparedStat = null;
        try {
            String getSeekPosQuery = " select sPos from BLOCK_SEEK_POS WHERE cFID =? and isDel =? and sPos >=? and sPos <=? order by sPos asc ";
            if ((blockMetaDataDBType == SQLITE_SHARD_DATABASE) && m_isNewDb) {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, true);
                if (getSeekPosQuery.isEmpty()) {
                    log4j.info("There is no block found for the chunk file id."
                            + "Hence returning empty SeekPosList.");
                    return SeekPosList;
                }
                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            } else {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }


            int index = 1;

            getSeekPosPreparedStat.setInt(index++, cFID);
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE) {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }
            getSeekPosPreparedStat.setInt(index++, startOffset);
            getSeekPosPreparedStat.setInt(index++, endOffset);

            rSet = getSeekPosPreparedStat.executeQuery();
            while (rSet.next()) {
                // The value is read by position, so sPos must stay the first selected column in
                // both query forms.
                SeekPosList.add(rSet.getDouble(1));
            }
        } catch (SQLException ex) {
            log4j.error("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID
                    + ":error:" + ex.getMessage(), ex);
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        } finally {
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        return SeekPosList;
    }

    /**
     * Moves one block's seek position from skPos to newSkPos, or, when isDupl is nonzero, marks
     * the block with isDel -1 instead.
     */
    public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos,
            int isDupl, int cFID) {
        try {
            int index = 1;
            PreparedStatement preparedStatement;
            // Parameter order differs by branch. MySQL non-duplicate binds sPos, sSpos, cFID,
            // isDel and old sPos. SQLite binds sPos, cFID and old sPos. The duplicate branch binds
            // sSpos, cFID, isDel and old sPos.
            if (isDupl == 0) {
                String updateNewSposQuery = " update BLOCK_SEEK_POS set sPos=?, sSpos=?"
                        + " where cFID =? and isDel =? and sPos =?";
                // The SQLite layout updates CHUNK_META_DATA through chunkDBConn, not the sub-shard
                // connection.
                if (blockMetaDataDBType == SQLITE_SHARD_DATABASE) {
                    updateNewSposQuery = "update CHUNK_META_DATA set sPos=?"
                            + " where cFID =? and sPos =?";
                    preparedStatement = chunkDBConn.prepareStatement(updateNewSposQuery);
                } else {
                    preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
                }
                preparedStatement.setDouble(index++, newSkPos);
            } else {
                String updateNewSposQuery = " update BLOCK_SEEK_POS set isDel = -1, sSpos=?"
                        + " where cFID =? and isDel =? and sPos =?";
                preparedStatement = subShardDBConn.prepareStatement(updateNewSposQuery);
            }
            // For MySQL this fills sSpos, or in the non-duplicate case the second slot after sPos,
            // with the same new position.
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE) {
                preparedStatement.setDouble(index++, newSkPos);
            }
            preparedStatement.setInt(index++, cFID);
            if (blockMetaDataDBType != SQLITE_SHARD_DATABASE) {
                preparedStatement.setInt(index++, isDel);
            }
            preparedStatement.setDouble(index++, skPos);
            int rowCount = preparedStatement.executeUpdate();
            // A match on no rows is only logged as a warning, so callers cannot tell it apart from
            // success.
            if (rowCount == 0) {
                log4j.warn("Zero rows updated with new offsets in BLOCK_SEEK_POS :cFID:"
                        + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos);
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException ex) {
            String error = "Error while updating new offsets in BLOCK_SEEK_POS :cFID:"
                    + cFID + ":newSkPos:" + newSkPos + ":skPos:" + skPos + ":error"
                    + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();

            throw new RuntimeException(error);
        }
    }


}
