package com.talvovik.BDRMySQL;
import com.talvovik.SGLogger.SGLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MySQLWrapper
{
    Connection conn;
    Connection subShardDBConn;
    Connection chunkDBConnForOriDb;
    Statement stmt;
    /**
     * The result set is a shared field that most methods below overwrite and close, so calls on
     * one instance must not overlap.
     */
    ResultSet rSet;
    boolean m_isNewDb;
    SGLogger log4j;
    public static int SQLITE_SHARD_DATABASE = 2;
    int blockMetaDataDBType;
    
    /**
     * One block's location inside a chunk file. SBID holds whatever the third column of the query
     * was: SBID, BIDX or the recovery BIDX.
     */
    public class BlockSeekPosDetails
    {
        public int FBID;
        public int ICID;
        public int SBID;
        public String FileGUID;
    }

    /**
     * These constants are stored by ordinal in UPLOAD_STATUS columns. Reordering or inserting
     * values changes the numbers the queries match against, so new values belong at the end.
     */
    public enum UPLOAD_STATUS
    {
        WAITING_TO_BE_QUEUED_FOR_UPLOAD,
        QUEUED_FOR_UPLOAD,
        UPLOADED_SUCCESSFULLY,
        DELETED_FROM_LOCAL_CACHE,
        DELETION_FROM_LOCAL_CACHE_FAILED,
        UPLOAD_FAILED,
        CHUNK_FILE_DOWNLOAD_INPROGRESS,
        CHUNK_FILE_DOWNLOADED,
        FILE_NOT_FOUND,
        DO_NOT_PROCESS
    }

    /**
     * Returns start position to block index for one chunk file. Because the result is a HashMap,
     * the ascending SQL order is not kept, and a repeated sPos keeps only the last row read.
     * startOffset, endOffset and isDup do not affect the query.
     */
    public Map<Double, Integer> GetBlockSeekPosSet(int cFID, int startOffset, int endOffset, int isDel, int isDup)
    {
        Map<Double, Integer> SeekPosList = new HashMap<Double, Integer>();
        SeekPosList.clear();

        PreparedStatement getSeekPosPreparedStat = null;
        try
        {
            String getSeekPosQuery = " select sPos, bidx from BLOCK_SEEK_POS WHERE cFID =? and isDel =? order by sPos asc ";

            // On a new shard database the query text comes from GetValidBlockSeekPosQuery and runs
            // on the original chunk database connection, not the sub-shard connection.
            if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE && this.m_isNewDb == true)
            {
                getSeekPosQuery = GetValidBlockSeekPosQuery(cFID, false);

                // An empty query string means the chunk file has no valid blocks, so an empty map
                // is returned without touching the database.
                if(getSeekPosQuery.isEmpty())
                {
                    log4j.info("There is no block found for the chunk file id.Hence returning empty SeekPosList.");
                    return SeekPosList;
                }

                getSeekPosPreparedStat = chunkDBConnForOriDb.prepareStatement(getSeekPosQuery);
            }
            else
            {
                getSeekPosPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            }

            int index = 1;
            getSeekPosPreparedStat.setInt(index++, cFID);

            // Only the non-shard query filters on isDel, so the second parameter is bound only for
            // that layout. Adding a placeholder to either query means keeping this index sequence
            // in step.
            if(this.blockMetaDataDBType != SQLITE_SHARD_DATABASE)
            {
                getSeekPosPreparedStat.setInt(index++, isDel);
            }

            rSet = getSeekPosPreparedStat.executeQuery();

            while (rSet.next())
            {
                double sPos = 0;
                int bidx = 0;

                // Shard rows are read by column name and take FILE_VERSION_ID as the value. Other
                // rows are read by position, so the select list order must stay sPos, bidx.
                if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE)
                {
                    sPos = rSet.getDouble("sPos");
                    bidx = rSet.getInt("FILE_VERSION_ID");
                }
                else
                {
                    sPos = rSet.getDouble(1);
                    bidx = rSet.getInt(2);
                }

                SeekPosList.put(sPos,bidx);
            }
        } catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            // SQL failures reach the caller as an unchecked exception, so an empty map always
            // means no rows, never an error.
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        finally
        {
            CleanUpResources(getSeekPosPreparedStat, rSet);
        }

        return SeekPosList;
    }

    /**
     * Returns -1 when the repository has no row or the query fails, so callers cannot tell the two
     * apart.
     */
    public int GetBackupStorageFormat(int repoId)
    {
        int storageFormat = -1;

        try
        {
            String query = "select STORAGE_FORMAT from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";

            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);

            ResultSet resultSet = preparedStatement.executeQuery();

            if(resultSet.next())
            {
                storageFormat = resultSet.getInt("STORAGE_FORMAT");
            }

            resultSet.close();
            preparedStatement.close();
        }
        catch (SQLException e)
        {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + repoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }

        return storageFormat;
    }

    /**
     * Same contract as GetBackupStorageFormat: -1 means no row or a query error.
     */
    public int GetRepoStorageType(int repoId)
    {
        int repoStorageType = -1;

        try
        {
            String query = "select STORAGE_SERVER_TYPE from SG_CHUNK_REPOSITORY_DETAILS where REPOSITORY_ID = ?";

            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setInt(1, repoId);

            ResultSet resultSet = preparedStatement.executeQuery();

            if(resultSet.next())
            {
                repoStorageType = resultSet.getInt("STORAGE_SERVER_TYPE");
            }

            resultSet.close();
            preparedStatement.close();
        }
        catch (SQLException e)
        {
            String error = "Error while fetching REPOSITORY_TYPE from repoId:" + repoId + ":error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }

        return repoStorageType;
    }

    /**
     * Lists repositories that still have files to send: waiting, failed upload, or failed
     * local-cache deletion. Errors are logged and give an empty or partial queue.
     */
    public ArrayDeque<Integer> GetRepositoriesHavingBackupDataToUpload(int ClusterId,int SubDomainId,int DataContext)
    {
        ArrayDeque<Integer> backupRepoList = new ArrayDeque<Integer>();

        String getGlobalRepoIDQuery = "select distinct(GLOBAL_REPO_ID) from CLOUD_UPLOAD_FILE_MASTER where " +
                                        "(UPLOAD_STATUS = ? or UPLOAD_STATUS = ? or UPLOAD_STATUS = ? ) ";

        // The cluster filter applies only when both ids are positive. If one is zero, every
        // cluster is included.
        if(ClusterId > 0 && SubDomainId > 0)
        {
            getGlobalRepoIDQuery = getGlobalRepoIDQuery + " and CLUSTER_ID = ? and SUB_DOMAIN_ID = ?";
        }
        if(DataContext != 0)
        {
            // A non-zero DataContext also skips zero-length files.
            getGlobalRepoIDQuery = getGlobalRepoIDQuery + " and DATA_CONTEXT = ? and FILE_SIZE > 0";
        }
        try
        {
            // Parameters are bound in the same order the clauses were appended. The status values
            // come first, then cluster, then data context.
            int param = 1;
            PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
            stmt.setInt(param++,UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
            stmt.setInt(param++,UPLOAD_STATUS.DELETION_FROM_LOCAL_CACHE_FAILED.ordinal());
            stmt.setInt(param++,UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

            if(ClusterId > 0 && SubDomainId > 0)
            {
                stmt.setInt(param++,ClusterId);
                stmt.setInt(param++,SubDomainId);
            }
            if(DataContext != 0)
            {
                stmt.setInt(param++,DataContext);
            }

            rSet = stmt.executeQuery();

            while(rSet.next())
            {
                int globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
                backupRepoList.add(globalRepoID);
            }

            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }

            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException ex)
        {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }

        return  backupRepoList;
    }

    /**
     * Like the method above, but only for files already in QUEUED_FOR_UPLOAD.
     */
    public ArrayDeque<Integer> GetRepositoriesHavingBackupDataQueuedToUpload(int clusterID, int subDomainID)
    {
        ArrayDeque<Integer> backupRepoList = new ArrayDeque<>();
        String getGlobalRepoIDQuery = "select distinct(GLOBAL_REPO_ID) from CLOUD_UPLOAD_FILE_MASTER where UPLOAD_STATUS = ?";

        boolean isCluster = clusterID > 0 && subDomainID > 0;
        if (isCluster){
            getGlobalRepoIDQuery += " AND CLUSTER_ID=? AND SUB_DOMAIN_ID=?";
        }

        try
        {
            PreparedStatement stmt = conn.prepareStatement(getGlobalRepoIDQuery);
            int index = 1;
            stmt.setInt(index++, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
            if (isCluster)
            {
                stmt.setInt(index++, clusterID);
                stmt.setInt(index++, subDomainID);
            }

            rSet = stmt.executeQuery();

            while(rSet.next())
            {
                int globalRepoID = rSet.getInt("GLOBAL_REPO_ID");
                backupRepoList.add(globalRepoID);
            }

            if (rSet != null)
            {
                rSet.close();
                rSet = null;
            }

            if (stmt != null)
            {
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException ex)
        {
            System.out.println("Error while executing getGlobalRepoIDQuery");
            ex.printStackTrace();
            log4j.error("Error while executing getGlobalRepoIDQuery::" + ex.getMessage());
            log4j.error(ex.getStackTrace());
        }

        return  backupRepoList;
    }

    /**
     * isDel and a_pluginType choose the filter and the third column only for non-shard layouts.
     * The shard query ignores both and has no SPOS ordering.
     */
    public ArrayList<BlockSeekPosDetails> GetSeekPosDetailsSet(int cFID,int isDel,int a_pluginType)
    {
        ArrayList<BlockSeekPosDetails> SeekPosList = new ArrayList<BlockSeekPosDetails>();
        SeekPosList.clear();

        PreparedStatement getSeekPoslistPreparedStat = null;
        try
        {
            String getSeekPosQuery = "";
            if(this.blockMetaDataDBType == SQLITE_SHARD_DATABASE)
            {
                getSeekPosQuery = "select A.FBID, A.ICNUM, B.BIDX, A.FGUID from GUID_META_DATA as A, RECOVERY_META_DATA as B where A.FILE_VERSION_ID = B.FILE_VERSION_ID and B.CFID = ?";
            }
            else if(a_pluginType == 0 && this.blockMetaDataDBType != SQLITE_SHARD_DATABASE)
            {
                getSeekPosQuery = " select FBID, ICID, SBID, FGUID, SPOS from BLOCK_SEEK_POS where CFID =? and ISDEL =? order by SPOS asc ";
            }
            else
            {
                getSeekPosQuery = " select FBID, ICID, BIDX, FGUID, SPOS from BLOCK_SEEK_POS where CFID =? and ISDEL =? order by SPOS asc ";
            }

            getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            if(this.blockMetaDataDBType != SQLITE_SHARD_DATABASE)
            {
                getSeekPoslistPreparedStat.setInt(index++, isDel);
            }

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                BlockSeekPosDetails seekpos = new BlockSeekPosDetails();
                // Columns are read by position, so every variant of the query must keep the FBID,
                // ICID/ICNUM, block id, GUID order.
                seekpos.FBID = rSet.getInt(1);
                seekpos.ICID = rSet.getInt(2);
                seekpos.SBID = rSet.getInt(3);
                seekpos.FileGUID = rSet.getString(4);
                SeekPosList.add(seekpos);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            CleanUpResources(getSeekPoslistPreparedStat, rSet);
        }

        return SeekPosList;
    }

    /**
     * Shard-only variant. It returns details in the block order of CHUNK_META_DATA instead of
     * query order.
     */
    public ArrayList<BlockSeekPosDetails> GetSeekPosDetailsSet(int cFID)
    {
        ArrayList<BlockSeekPosDetails> SeekPosList = new ArrayList<BlockSeekPosDetails>();
        SeekPosList.clear();
        Map<Integer,BlockSeekPosDetails> SeekPosMap = new HashMap<Integer,BlockSeekPosDetails>();
        SeekPosMap.clear();
        try
        {
            String getSeekPosQuery = "select A.FBID, A.ICNUM, B.BIDX, A.FGUID from GUID_META_DATA as A, RECOVERY_META_DATA as B" +
                    " where A.FILE_VERSION_ID = B.FILE_VERSION_ID and B.CFID = ? ";

            PreparedStatement getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                BlockSeekPosDetails seekpos = new BlockSeekPosDetails();
                seekpos.FBID = rSet.getInt(1);
                seekpos.ICID = rSet.getInt(2);
                seekpos.SBID = rSet.getInt(3);
                seekpos.FileGUID = rSet.getString(4);
                // Keyed by block index. Two recovery rows with the same BIDX keep only the last
                // one read.
                SeekPosMap.put(seekpos.SBID,seekpos);
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }

            if (stmt != null) {
                stmt.close();
                stmt = null;
            }

            // Order the details by the block order of the chunk file
            ArrayList<Integer> BlockList = GetBlocksForChunkFileID(cFID);

            // Blocks in the chunk order that have no matching recovery row are left out. Detail
            // rows whose block is missing from CHUNK_META_DATA are dropped too.
            for(Integer key:BlockList)
            {
                BlockSeekPosDetails details = SeekPosMap.get(key);
                if(details != null)
                    SeekPosList.add(details);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return SeekPosList;
    }

    /**
     * Block indexes of one chunk file in ascending start position. The SPOS column is only used
     * for ordering.
     */
    public ArrayList<Integer> GetBlocksForChunkFileID(int cFID)
    {
        ArrayList<Integer> BlockIndexList = new ArrayList<>();
        BlockIndexList.clear();

        PreparedStatement getSeekPoslistPreparedStat = null;
        try
        {
            String getSeekPosQuery = "select BIDX, SPOS from CHUNK_META_DATA where CFID = ? order by SPOS";

            getSeekPoslistPreparedStat = subShardDBConn.prepareStatement(getSeekPosQuery);
            int index = 1;
            getSeekPoslistPreparedStat.setInt(index++, cFID);

            rSet = getSeekPoslistPreparedStat.executeQuery();

            while (rSet.next())
            {
                int blockIndex = rSet.getInt(1);
                BlockIndexList.add(blockIndex);
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
            log4j.error("Error while executing getSeekPosQuery for CFID:" + cFID + ":error:" + ex.getMessage(), ex);
            throw new RuntimeException("Error in getting spos from BLOCK_SEEK_POS for CFID :" + cFID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            CleanUpResources(getSeekPoslistPreparedStat, rSet);
        }

        return BlockIndexList;
    }

    // Define a record to hold the details
    public record HostUUIDAndDSMId(String uuid, int dsmId, int remoteDsmId) {}

    public ArrayList<HostUUIDAndDSMId> GetBackupHostDetails(int backupGroupId) {
        ArrayList<HostUUIDAndDSMId> hostUUIDAndDSMIds = new ArrayList<>();

        String query = "SELECT  BHM.DATA_SRC_MC_ID AS DATA_SRC_MC_ID,\n" +
                "\t\tREMOTE_DSM.HOST_ID AS REMOTE_DSM_ID,\n" +
                "\t\tDSM.HOST_UUID AS HOSTUUID\n" +
                "FROM DATA_SRC_MACHINES DSM\n" +
                "INNER JOIN BACKUP_HOST_MASTER BHM ON BHM.DATA_SRC_MC_ID = DSM.HOST_ID\n" +
                "INNER JOIN BACKUP_GROUP_DETAILS BGD ON BGD.SG_GROUP_ID = BHM.BACKUP_GROUP_ID\n" +
                "LEFT JOIN DATA_SRC_MACHINES_ODR_BDR_MAPPING REMOTE_DSM\n" +
                "\tON DSM.HOST_UUID = REMOTE_DSM.HOST_UUID\n" +
                "WHERE DSM.ACTIVE_STATUS = ? AND BGD.SG_GROUP_ID = ?\n";
        log4j.info(query);

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = conn.prepareStatement(query);
            // Only machines whose ACTIVE_STATUS is 1 are returned.
            preparedStatement.setInt(1, 1);
            preparedStatement.setInt(2, backupGroupId);
            rSet = preparedStatement.executeQuery();

            while (rSet.next()) {
                int getIndex = 1;
                // Read by position; the select list order is data source id, remote id, then UUID.
                int dataSrcMacID = rSet.getInt(getIndex++);
                int remoteDataSrcMcId = rSet.getInt(getIndex++);
                String hostUUID = rSet.getString(getIndex++);
                log4j.info("Host uuid : " + hostUUID + " :: Data Src Mc ID : " + dataSrcMacID + " :: (ODR)Remote Data Src Mc Id " + remoteDataSrcMcId);
                hostUUIDAndDSMIds.add(new HostUUIDAndDSMId(hostUUID, dataSrcMacID, remoteDataSrcMcId));
            }
            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        } catch (SQLException ex) {
            log4j.info("Exception Occured : " + ex.getMessage());
            ex.printStackTrace();
        }

        return hostUUIDAndDSMIds;
    }

    /**
     * Replaces every occurrence of originalValue with toBeReplaced in rows whose column contains
     * whereCondition. Failures are logged and not rethrown, so the caller cannot see whether
     * anything changed.
     */
    public void UpdateOrReplaceAColumn(String tableName, String columnName, String whereCondition, String originalValue, String toBeReplaced)
    {
        try
        {
            // Table and column names are concatenated into the query, so only plain identifiers are accepted
            if (tableName == null || columnName == null
                    || !tableName.matches("[A-Za-z0-9_.]+") || !columnName.matches("[A-Za-z0-9_]+"))
            {
                log4j.error("Error while Updating updateOrReplaceAColumn Function :error:invalid table or column name");
                return;
            }

            // SQL query to update the value in the column by replacing the substring
            String query = "UPDATE " + tableName + " SET " + columnName + " = REPLACE(" + columnName + ", ?, ?) WHERE "
                    + columnName + " LIKE ?";

            // Prepare the statement
            PreparedStatement preparedStatement = conn.prepareStatement(query);

            // Set the parameters for replacing the substring
            preparedStatement.setString(1, originalValue);  // Substring to replace
            preparedStatement.setString(2, toBeReplaced);  // New substring

            // Set the parameter for the WHERE clause
            preparedStatement.setString(3, "%" + whereCondition + "%");  // Check if the column contains the substring

            // Execute the update query
            int rowsAffected = preparedStatement.executeUpdate();
            System.out.println("Rows updated: " + rowsAffected);

            if (rSet != null) {
                rSet.close();
                rSet = null;
            }
            if (preparedStatement != null) {
                preparedStatement.close();
                preparedStatement = null;
            }
        }
        catch (SQLException ex)
        {
            String error = "Error while Updating updateOrReplaceAColumn Function :error:" + ex.getMessage();
            log4j.error(error);
            ex.printStackTrace();
        }
        catch (Exception e)
        {
            String error = "Error while Updating updateOrReplaceAColumn Function :error:" + e.getMessage();
            log4j.error(error);
            e.printStackTrace();
        }
    }

    /**Method overview:
     * This method is used to check IsMetaDataFileAloneInCloudMaster or not.
     *
     * */
    public boolean CheckIsMetaDataFileAloneInCloudMaster(int globalRepoID)
    {
        boolean status = false;
        String query = "SELECT " +
                "SUM(CASE WHEN LOCAL_FILE_NAME NOT LIKE '%.sgcf' THEN 1 ELSE 0 END) AS metaFileCount, " +
                "COUNT(*) AS totalFileCount " +
                "FROM CLOUD_UPLOAD_FILE_MASTER " +
                "WHERE GLOBAL_REPO_ID=? AND UPLOAD_STATUS IN (?,?,?)";
        try (PreparedStatement preparedStatement = conn.prepareStatement(query))
        {
            preparedStatement.setInt(1, globalRepoID);
            preparedStatement.setInt(2, UPLOAD_STATUS.WAITING_TO_BE_QUEUED_FOR_UPLOAD.ordinal());
            preparedStatement.setInt(3, UPLOAD_STATUS.QUEUED_FOR_UPLOAD.ordinal());
            preparedStatement.setInt(4, UPLOAD_STATUS.UPLOAD_FAILED.ordinal());

            try (ResultSet rSet = preparedStatement.executeQuery()) {
                if (rSet.next()) {
                    int metaFileCount = rSet.getInt("metaFileCount");
                    int totalFileCount = rSet.getInt("totalFileCount");

                    status = (totalFileCount == metaFileCount);

                }
            }

        }
        catch (SQLException e)
        {
            log4j.error("Error executing query in checkMetaDataFileOnlyInCloud: " + e.getMessage(), e);
        }
        return status;
    }



}
