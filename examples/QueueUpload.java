// Example caller: queues one file for cloud upload and fetches it back from the queue.
// Run from the project root, after `mvn -B package` and loading stubs/main-db.sql into bdr:
//   java -cp "target/classes:target/lib/*" examples/QueueUpload.java
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

public class QueueUpload
{
	public static void main(String[] args)
	{
		MySQLWrapper l_oWrapper = new MySQLWrapper();
		l_oWrapper.SetLoggerObject(new SGLogger("example"));
		l_oWrapper.InitializeServerDB();

		int l_iGlobalRepoID = 11;
		// Queuing the same local file again does not add a row; it sets the existing row back to
		// waiting with the new size and time.
		l_oWrapper.InsertOrUpdateCloudUploadFileMaster(1, 1, "SG-1", "/backups/1/client/backup/chunk_1.sgcf",
				"client/backup/chunk_1.sgcf", 4096, 7, l_iGlobalRepoID, 0, 0, 1);
		// Fetching moves each returned row from status 0 to 1, so a second identical call returns
		// nothing.
		for (MySQLWrapper.UploadDetails l_oDetails : l_oWrapper.GetDetailsFromCloudFileMaster(0, -1, -1, l_iGlobalRepoID, 0, 0, 0)) {
			System.out.println("Queued for upload: id=" + l_oDetails.ID + " file=" + l_oDetails.localFileName
					+ " key=" + l_oDetails.s3FileKey + " size=" + l_oDetails.fileSize);
		}
		l_oWrapper.Finalize();
	}
}
