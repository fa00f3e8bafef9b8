/*
 * Exercises the wrapper's cloud upload queue, the cleanup of interrupted uploads, the decryption
 * of stored cloud and application secrets, and the immutability lookups, all against one database.
 * A single static wrapper, initialized once in setUp, serves every test except upsertOnMariaDB,
 * which points the configuration at a second server and restores it in finally. Only
 * CLOUD_UPLOAD_FILE_MASTER is emptied before each test, so rows put into the other tables stay for
 * later tests. As these tests use them, a status is 0 on queuing, becomes 1 once
 * GetDetailsFromCloudFileMaster has handed the row out, and then takes whatever value an update
 * sets.
 */
package com.talvovik.BDRMySQL;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cloud upload queue, interrupted uploads, cloud credentials and immutability. */
class CloudTest
{
	static final String DB = "bdr_cloud_test";
	static Connection db;
	static MySQLWrapper wrapper;

	@BeforeAll
	static void setUp() throws Exception
	{
		db = Fixture.freshDatabase(DB);
		wrapper = Fixture.wrapper();
		wrapper.InitializeServerDB();
	}

	@AfterAll
	static void tearDown() throws Exception
	{
		wrapper.Finalize();
		db.close();
	}

	@BeforeEach
	void emptyQueue() throws Exception
	{
		Fixture.exec(db, "DELETE FROM CLOUD_UPLOAD_FILE_MASTER");
	}

	static List<String> statuses() throws Exception
	{
		return Fixture.column(db, "SELECT LOCAL_FILE_NAME || '=' || UPLOAD_STATUS FROM CLOUD_UPLOAD_FILE_MASTER ORDER BY ID");
	}

	static void queue(int a_iCluster, int a_iSubDomain, String a_strFile, int a_iRepo)
	{
		// The arguments after the key are size 4096, the 11 that later lookups and deletes match
		// on, the repository, keep local 0 and added time 0; a fresh row gives the count 1.
		assertEquals(1, wrapper.InsertOrUpdateCloudUploadFileMaster(a_iCluster, a_iSubDomain, "SG-1", a_strFile, "key" + a_strFile, 4096, 11, a_iRepo, 0, 0, 1));
	}

	@Test
	void fileGoesThroughTheUploadStatuses() throws Exception
	{
		queue(1, 1, "/b/c1.sgcf", 9);
		queue(1, 1, "/b/c2.sgcf", 9);
		assertEquals(List.of("/b/c1.sgcf=0", "/b/c2.sgcf=0"), statuses());
		assertEquals(List.of(9), List.copyOf(wrapper.GetRepositoriesHavingBackupDataToUpload(0, 0, 1)));
		assertTrue(wrapper.IsFileExistsInCloudFileMaster("key/b/c1.sgcf", 9));

		var l_aQueued = wrapper.GetDetailsFromCloudFileMaster(0, -1, -1, 9, 0, 0, 0);
		assertEquals(List.of("/b/c1.sgcf", "/b/c2.sgcf"), l_aQueued.stream().map(d -> d.localFileName).toList());
		assertEquals("key/b/c1.sgcf", l_aQueued.getFirst().s3FileKey);
		assertEquals(4096, l_aQueued.getFirst().fileSize);
		assertEquals(List.of("/b/c1.sgcf=1", "/b/c2.sgcf=1"), statuses());
		// The first fetch moved both rows to status 1, so a second fetch for status 0 finds
		// nothing.
		assertTrue(wrapper.GetDetailsFromCloudFileMaster(0, -1, -1, 9, 0, 0, 0).isEmpty());
		// Now that both rows are at 1, repository 9 is listed as queued.
		assertEquals(List.of(9), List.copyOf(wrapper.GetRepositoriesHavingBackupDataQueuedToUpload(0, 0)));
		assertEquals(List.of("/b/c1.sgcf", "/b/c2.sgcf"), List.copyOf(wrapper.GetListOfChunksFromCloudFileMaster(0, -1, -1, 9, 1)));

		assertEquals(1, wrapper.UpdateUploadStatusForChunkFiles(9, "/b/c1.sgcf", 2));
		assertEquals(1, wrapper.UpdateUploadStatusForChunkFiles(9, "/b/c2.sgcf", 5, 1, 1));
		assertEquals(List.of("/b/c1.sgcf=2", "/b/c2.sgcf=5"), statuses());
		// With c1 at status 2 the key lookup no longer finds it, so that lookup does not match
		// every status.
		assertFalse(wrapper.IsFileExistsInCloudFileMaster("key/b/c1.sgcf", 9));
		// A failed file is fetched again when its status is asked for
		assertEquals(1, wrapper.GetDetailsFromCloudFileMaster(0, -1, -1, 9, 0, 5, 0).size());
		// Reset turns c2 from 5 back to 0 and leaves c1 at 2, hence the count 1.
		assertEquals(1, wrapper.ResetUploadStatusOfCloudUploadFileMaster(1, 1));
		assertEquals(List.of("/b/c1.sgcf=2", "/b/c2.sgcf=0"), statuses());

		// Queuing a known file again sets it back to waiting with the new size and time
		assertEquals(1, wrapper.InsertOrUpdateCloudUploadFileMaster(1, 1, "SG-1", "/b/c1.sgcf", "other", 8192, 11, 9, 1, 777, 1));
		// The re-queue passed the key "other", yet CLOUD_FILE_KEY keeps key/b/c1.sgcf, while size
		// 8192, added time 777 and keep local 1 replace the old values.
		assertEquals(List.of("/b/c1.sgcf=0:8192:777:1:key/b/c1.sgcf", "/b/c2.sgcf=0:4096:0:0:key/b/c2.sgcf"), Fixture.column(db,
				"SELECT LOCAL_FILE_NAME || '=' || UPLOAD_STATUS || ':' || FILE_SIZE || ':' || ADDED_TIME || ':' || KEEP_LOCAL || ':' || CLOUD_FILE_KEY FROM CLOUD_UPLOAD_FILE_MASTER ORDER BY ID"));
	}

	@Test
	void queueFiltersByClusterAndPagesById() throws Exception
	{
		queue(1, 1, "/b/a.sgcf", 9);
		queue(1, 2, "/b/b.sgcf", 9);
		queue(1, 2, "/b/c.sgcf", 9);
		queue(1, 2, "/b/d.sgcf", 8);
		List<String> l_aIDs = Fixture.column(db, "SELECT ID FROM CLOUD_UPLOAD_FILE_MASTER ORDER BY ID");
		// Filters on cluster 1, sub domain 2, repository 9 and IDs above b's. a is in sub domain
		// 1, b is not above itself and d is in repository 8, so only c is fetched and set to 1.
		assertEquals(List.of("/b/c.sgcf"), wrapper.GetDetailsFromCloudFileMaster(1, 1, 2, 9, Integer.parseInt(l_aIDs.get(1)), 0, 0).stream().map(d -> d.localFileName).toList());
		assertEquals(List.of("/b/a.sgcf=0", "/b/b.sgcf=0", "/b/c.sgcf=1", "/b/d.sgcf=0"), statuses());
		// Cluster filters of the other queries
		assertEquals(List.of("/b/c.sgcf"), List.copyOf(wrapper.GetListOfChunksFromCloudFileMaster(1, 1, 2, 9, 1)));
		// c is the only row at status 1 and it sits in sub domain 2, so the filters for sub domain
		// 1 here and below find nothing queued.
		assertTrue(wrapper.GetListOfChunksFromCloudFileMaster(1, 1, 1, 9, 1).isEmpty());
		assertTrue(wrapper.GetRepositoriesHavingBackupDataQueuedToUpload(1, 1).isEmpty());
		assertEquals(List.of(9), List.copyOf(wrapper.GetRepositoriesHavingBackupDataToUpload(1, 1, 0)));
		assertEquals(0, wrapper.ResetUploadStatusOfCloudUploadFileMaster(1, 1));
		assertEquals(0, wrapper.UpdateUploadStatusForQueuedChunkFiles(1, 1, 1, 8, 0, 0, 0));
		// d is the only row of repository 8 and it sits in sub domain 2, so only this call counts
		// a row.
		assertEquals(1, wrapper.UpdateUploadStatusForQueuedChunkFiles(1, 1, 2, 8, 0, 0, 0));
		// Without a file name every queued file of the repository is set
		assertEquals(2, wrapper.UpdateUploadStatusForChunkFiles(0, "", 2) + wrapper.UpdateUploadStatusForChunkFiles(9, "", 2) + wrapper.UpdateUploadStatusForChunkFiles(8, "", 2));
		assertEquals(List.of("/b/a.sgcf=0", "/b/b.sgcf=0", "/b/c.sgcf=2", "/b/d.sgcf=2"), statuses());
	}

	@Test
	void queueLookupsAndDeletes() throws Exception
	{
		queue(1, 1, "/b/x.sgcf", 9);
		queue(1, 1, "/b/x.fbm", 9);
		queue(1, 1, "/b/y.fbm", 7);
		Fixture.exec(db, "INSERT INTO SG_GROUP_REPOSITORY_DETAILS VALUES (11, 4)");
		Fixture.exec(db, "INSERT INTO STOREGRID_CLUSTERS VALUES (5, 'east', 1), (6, 'west', 2)");
		Fixture.exec(db, "INSERT INTO CLUSTER_SUB_DOMAINS VALUES (5, 3)");
		Fixture.exec(db, "INSERT INTO STOREGRID_CLUSTER_SYSTEMS VALUES (5, 3, 'SG-1')");
		Fixture.exec(db, "INSERT INTO SG_CHUNK_REPOSITORY_DETAILS (REPOSITORY_ID, REPOSITORY_TYPE) VALUES (9, 11), (7, 12)");
		Fixture.exec(db, "INSERT INTO SG_REPOSITORY_PATH_DETAILS VALUES (9, 9, 'D:\\data\\sgstorage\\x'), (7, 7, '/mnt/bucket')");
		Fixture.exec(db, "INSERT INTO OBJECT_STORAGE_REPO_CONFIG (GLOBAL_REPO_ID) VALUES (9), (7)");

		// Repository 9 also holds x.sgcf, whereas repository 7 holds only y.fbm.
		assertFalse(wrapper.CheckIsMetaDataFileAloneInCloudMaster(9));
		assertTrue(wrapper.CheckIsMetaDataFileAloneInCloudMaster(7));
		// Every queued row carries 11, and SG_GROUP_REPOSITORY_DETAILS maps 11 to 4.
		assertEquals(Map.of(11, 4), wrapper.GetDistinctBackupGroupID(9));
		assertEquals(Integer.parseInt(Fixture.column(db, "SELECT ID FROM CLOUD_UPLOAD_FILE_MASTER WHERE LOCAL_FILE_NAME = '/b/x.fbm'").get(0)), wrapper.GetIDValueForChunkFile("x.fbm", 11));
		// The D:\data\sgstorage\x row comes back with forward slashes and without its last
		// segment, while /mnt/bucket comes back as stored.
		assertEquals(List.of("/mnt/bucket", "D:/data/sgstorage"), wrapper.GetConfiguredStorageRepoPaths().stream().sorted().toList());
		assertEquals(5, wrapper.GetClusterID("east"));
		// The west row has 2 instead of 1 in its third column and gives -1, the same as an unknown
		// name.
		assertEquals(-1, wrapper.GetClusterID("west"));
		assertEquals(3, wrapper.GetSubDomainID(5, "SG-1"));
		assertEquals(-1, wrapper.GetSubDomainID(5, "SG-2"));

		// Only a queued file moves to deletion failure
		assertEquals(0, wrapper.UpdateUploadStatusForDeletionFailureChunks(11, "/b/x.sgcf", 4));
		wrapper.GetDetailsFromCloudFileMaster(0, -1, -1, 9, 0, 0, 0);
		// The fetch set x.sgcf to 1, so one row now matches and takes status 4; y.fbm in
		// repository 7 was not fetched and stays at 0.
		assertEquals(1, wrapper.UpdateUploadStatusForDeletionFailureChunks(11, "/b/x.sgcf", 4));
		assertEquals(List.of("/b/x.sgcf=4", "/b/x.fbm=1", "/b/y.fbm=0"), statuses());

		assertEquals(1, wrapper.DeleteFromCloudFileMaster("/b/x.fbm"));
		assertEquals(0, wrapper.DeleteFromCloudFileMaster("/b/x.fbm"));
		// Both remaining rows carry 11, so this empties the queue.
		assertTrue(wrapper.DeleteFromCloudUploadFileMaster(11));
		assertEquals(List.of(), statuses());
	}

	@Test
	void upsertOnMariaDB() throws Exception
	{
		try (Connection l_oAdmin = DriverManager.getConnection(Fixture.MARIADB, "root", "")) {
			Fixture.exec(l_oAdmin, "DROP DATABASE IF EXISTS " + DB);
			Fixture.exec(l_oAdmin, "CREATE DATABASE " + DB);
		}
		// Points the configuration at the new database; finally writes the usual one back so the
		// later tests keep theirs.
		Fixture.writeConf(1, DB, "");
		try (Connection l_oMaria = DriverManager.getConnection(Fixture.MARIADB + DB, "root", "")) {
			Fixture.stubTables(l_oMaria, "CLOUD_UPLOAD_FILE_MASTER");
			MySQLWrapper l_oWrapper = Fixture.wrapper();
			l_oWrapper.InitializeServerDB();
			assertEquals(1, l_oWrapper.InsertOrUpdateCloudUploadFileMaster(1, 1, "SG-1", "/b/m.sgcf", "key/m", 4096, 11, 9, 0, 0, 1));
			// A failure status is set first so that the upsert can be seen resetting it to 0.
			Fixture.exec(l_oMaria, "UPDATE CLOUD_UPLOAD_FILE_MASTER SET UPLOAD_STATUS = 5");
			// Only a positive count is checked, so the number the server reports for updating an
			// existing row is not pinned.
			assertTrue(l_oWrapper.InsertOrUpdateCloudUploadFileMaster(1, 1, "SG-1", "/b/m.sgcf", "key/m", 8192, 11, 9, 1, 555, 1) > 0);
			assertEquals(List.of("0:8192:555:1"), Fixture.column(l_oMaria,
					"SELECT concat_ws(':', UPLOAD_STATUS, CAST(FILE_SIZE AS INTEGER), ADDED_TIME, KEEP_LOCAL) FROM CLOUD_UPLOAD_FILE_MASTER"));
			l_oWrapper.Finalize();
		} finally {
			Fixture.writeConf(2, DB, "");
		}
	}

	static void interrupted(String a_strFile, int a_iChunkFileId, int a_iStatus)
	{
		// Status and chunk file id come from the caller, and the 11 is the value the
		// interrupted-upload queries below filter on.
		wrapper.InsertIntoCloudUploadFileMaster(new MySQLWrapper.CloudUploadFileMaster(1, 1, "SG-1", a_strFile, "key" + a_strFile, 0, 0, 100,
				1, 11, 9, 0, a_iStatus, 0, a_iChunkFileId, -1, 2, ""));
	}

	@Test
	void interruptedUploadsAreRemoved() throws Exception
	{
		Path l_oDir = Fixture.freshDir("upload-host1");
		String l_strDir = l_oDir.toString();
		interrupted(l_strDir + "/c1.sgcf", 10, 2);
		interrupted(l_strDir + "/c2.sgcf", 11, 0);
		interrupted(l_strDir + "/c2.blkinfo", 11, 1);
		interrupted(l_strDir + "/SGBackupChunk.db", 12, 5);
		interrupted(l_strDir + "/c3.sgcf", 13, 1);
		interrupted(l_strDir + "/old.blkinfo", 5, 1);
		interrupted(l_strDir + "/m.fbm", 13, 4);
		for (String l_strFile : new String[] { "c2.blkinfo", "SGBackupChunk.db", "c3.sgcf", "old.blkinfo" }) {
			Files.writeString(l_oDir.resolve(l_strFile), "data");
		}
		// The same file queued again keeps its row
		interrupted(l_strDir + "/c3.sgcf", 13, 1);

		// The .blkinfo, .db and .fbm rows all come back whatever their status, and none of the
		// three .sgcf rows do.
		assertEquals(List.of("SGBackupChunk.db", "c2.blkinfo", "m.fbm", "old.blkinfo"), wrapper.GetInterruptedFileDetailsFromCloudFileMaster(11).stream()
				.map(d -> Path.of(d.localFileName).getFileName().toString()).sorted().toList());
		// c1.sgcf has the smaller id 10 but status 2, so the smallest id left is c2.sgcf's 11; a
		// host name that matches no directory gives an empty map.
		Map<String, Object> l_mMin = wrapper.SelectMinNonUploadedChunkFileId("upload-host1", 11);
		assertEquals(l_strDir + "/c2.sgcf", l_mMin.get("ChunkFilePath"));
		assertEquals(11, l_mMin.get("MinChunkFileId"));
		assertTrue(wrapper.SelectMinNonUploadedChunkFileId("upload-host9", 11).isEmpty());

		// Afterwards every row with chunk file id 11 or more is gone except m.fbm at status 4.
		// c2.blkinfo and SGBackupChunk.db lose their files as well, c3.sgcf keeps its file, and
		// old.blkinfo, with id 5, keeps both its row and its file.
		wrapper.DeleteNonUploadedChunkFiles("upload-host1", 11, (Integer) l_mMin.get("ID"), 11);
		assertFalse(Files.exists(l_oDir.resolve("c2.blkinfo")));
		assertFalse(Files.exists(l_oDir.resolve("SGBackupChunk.db")));
		assertTrue(Files.exists(l_oDir.resolve("c3.sgcf")));
		assertTrue(Files.exists(l_oDir.resolve("old.blkinfo")));
		assertEquals(List.of(l_strDir + "/c1.sgcf=2", l_strDir + "/old.blkinfo=1", l_strDir + "/m.fbm=4"), statuses());
	}

	/** What the stored secrets hold: a 4-byte little-endian length, then the AES/ECB text padded with zeros. */
	static byte[] storedSecret(String a_strKey, String a_strSecret) throws Exception
	{
		// The key is the first 16 bytes of the SHA-256 of the key text, built the same way as in
		// EncryptionAPI.
		byte[] l_bKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(a_strKey.getBytes(StandardCharsets.UTF_8)), 16);
		byte[] l_bPlain = a_strSecret.getBytes(StandardCharsets.UTF_8);
		Cipher l_oCipher = Cipher.getInstance("AES/ECB/NoPadding");
		l_oCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(l_bKey, "AES"));
		// Zero padding rounds up to a multiple of 16: a 30-byte secret gives (30 + 15) / 16 * 16 =
		// 32 bytes to encrypt.
		byte[] l_bCipher = l_oCipher.doFinal(Arrays.copyOf(l_bPlain, (l_bPlain.length + 15) / 16 * 16));
		// For that secret the record is 36 bytes, 30 as a little-endian int followed by the 32
		// cipher bytes, and the stored length lets the reader drop the two padding zeros.
		return ByteBuffer.allocate(4 + l_bCipher.length).order(ByteOrder.LITTLE_ENDIAN).putInt(l_bPlain.length).put(l_bCipher).array();
	}

	@Test
	void credentialsAreDecryptedAndEndpointLosesItsScheme() throws Exception
	{
		// The access key is stored Base64-encoded and the secret in the stored-secret form, both
		// under credential id 1.
		Fixture.exec(db, "INSERT INTO CREDENTIAL_MANAGER VALUES (1, ?, ?)", Base64.getEncoder().encodeToString("AKIA123".getBytes()),
				storedSecret("<ENCRYPTION_KEY>", "wJaupQHeyRZFF/T4TFJRD/uMbWjdNX"));
		// The sixth column is 0 for global id 21 and 1 for 22, and useSSL follows that column
		// rather than the https or http scheme.
		Fixture.exec(db, "INSERT INTO OBJECT_STORAGE_REPO_CONFIG VALUES (21, 1, 'bucket-a', 'https://s3.example.com', 'eu-1', 0, 2, 2, NULL, NULL), (22, 1, 'bucket-b', 'http://minio.local:9000', 'us-1', 1, 0, 1, NULL, NULL)");
		Fixture.exec(db, "INSERT INTO IMMUTABLE_STORAGE_REPO_CONFIG VALUES (21, 31, 1, 1), (22, 32, 0, 0)");
		Fixture.exec(db, "INSERT INTO SG_CHUNK_REPOSITORY_DETAILS (REPOSITORY_ID, REPOSITORY_TYPE, GLOBAL_REPO_ID, OWNER_SG_GROUP_ID) VALUES (21, 11, 21, 31), (22, 12, 22, 1), (41, 1, 21, 0), (42, 1, 22, 0)");
		Fixture.exec(db, "INSERT INTO SG_GROUP_REPOSITORY_DETAILS VALUES (31, 41), (32, 42)");

		MySQLWrapper.CloudCredentials l_oCred = wrapper.GetCloudCredentials(21);
		assertEquals("AKIA123", l_oCred.accessKey);
		assertEquals("wJaupQHeyRZFF/T4TFJRD/uMbWjdNX", l_oCred.secretKey);
		assertEquals("s3.example.com", l_oCred.endPoint);
		assertEquals(List.of("bucket-a", "eu-1", "1", "2", "2", "1"), List.of(l_oCred.bucketName, l_oCred.region, "" + l_oCred.m_iCredUniqId,
				"" + l_oCred.storageAccessTierType, "" + l_oCred.m_iEndPointAccessMethod, "" + l_oCred.m_objectLockMode));
		assertFalse(l_oCred.useSSL);
		assertTrue(l_oCred.m_isImmutabilityEnabled);

		// Group 32 maps to repository 42, whose global id is 22, so the second endpoint and its
		// credentials come back.
		l_oCred = wrapper.GetCloudCredentialsUsingBackupGroupId(32);
		assertEquals("minio.local:9000", l_oCred.endPoint);
		assertEquals("wJaupQHeyRZFF/T4TFJRD/uMbWjdNX", l_oCred.secretKey);
		assertTrue(l_oCred.useSSL);
		assertFalse(l_oCred.m_isImmutabilityEnabled);

		l_oCred = wrapper.GetCloudCredentials(99);
		// An unknown id gives empty strings and -1 for the credential id rather than null.
		assertEquals(List.of("", "", "", "-1"), List.of(l_oCred.accessKey, l_oCred.secretKey, l_oCred.endPoint, "" + l_oCred.m_iCredUniqId));
		assertEquals("", wrapper.GetCloudCredentialsUsingBackupGroupId(99).bucketName);

		// containsAll is used because rows from other tests may add entries; each global id maps
		// to its repository type, here 11 and 12.
		assertTrue(wrapper.GetGlobalRepoIDAssociatedWithS3Accounts().entrySet().containsAll(Map.of(21, 11, 22, 12).entrySet()));
		assertTrue(wrapper.UpdateEndpointAccessMethodForRepo(3, 21));
		assertFalse(wrapper.UpdateEndpointAccessMethodForRepo(3, 99));
		assertEquals(3, wrapper.GetCloudCredentials(21).m_iEndPointAccessMethod);
		assertTrue(wrapper.UpdateAccountAndRoleDetails("1234", "arn:aws:iam::1234:role/r", 21));
		assertEquals(List.of("MTIzNA==:YXJuOmF3czppYW06OjEyMzQ6cm9sZS9y"), Fixture.column(db, "SELECT S3_ACCOUNT_ID || ':' || IAM_ARN_ROLE FROM OBJECT_STORAGE_REPO_CONFIG WHERE GLOBAL_REPO_ID = 21"));

		assertTrue(wrapper.IsImmutableStorageConfiguredForRepoID(21));
		assertFalse(wrapper.IsImmutableStorageConfiguredForRepoID(22));
		assertFalse(wrapper.IsImmutableStorageConfiguredForRepoID(99));
		// Group 31 reaches repository 41 with global id 21, whose immutability flag is 1; group 32
		// reaches 22, where the flag is 0.
		assertTrue(wrapper.IsImmutableStorageConfiguredForBackupGroupID(31));
		assertFalse(wrapper.IsImmutableStorageConfiguredForBackupGroupID(32));
		// 31 is the owner group stored on repository 21, and no repository row names 32 as its
		// owner.
		assertTrue(wrapper.IsOwnStorageRepo(31));
		assertFalse(wrapper.IsOwnStorageRepo(32));
		assertFalse(wrapper.IsOwnStorageRepo(99));
	}

	@Test
	void azureApplicationSecretIsDecrypted() throws Exception
	{
		Fixture.exec(db, "INSERT INTO AZURE_AD_APPLICATION_DETAILS VALUES (5, 'app', 'tenant', 'subscription', 'client', 'group', ?)",
				storedSecret("ENCRYPTION_KEY_PLACEHOLDER", "az-secret-0123456789"));
		MySQLWrapper.AzureApplicationDetails l_oApp = wrapper.GetAzureAppDetails(5);
		assertEquals(List.of("5", "app", "tenant", "subscription", "client", "group", "az-secret-0123456789"), List.of("" + l_oApp.m_iAzureAppID,
				l_oApp.m_strApplicationName, l_oApp.m_strTenantID, l_oApp.m_strSubscriptionID, l_oApp.m_strClientID, l_oApp.m_resourceGroupName, l_oApp.m_strClientSecret));
		assertEquals("", wrapper.GetAzureAppDetails(6).m_strClientSecret);

		// Credentials is an inner class, so it is created through the wrapper instance, then
		// passed in and read back after the call.
		MySQLWrapper.Credentials l_oCred = wrapper.new Credentials();
		wrapper.GetCredentialDetails(l_oCred);
		assertEquals("", l_oCred.secretKey);
	}
}
