// Stand-in for the server that receives posted vacuum reports (HttpPostHelper.PostVacuumReport).
// Run: java stubs/VacuumReportServer.java PORT FILE
// Listens on 127.0.0.1:PORT, appends each POSTed report (one form-encoded line) to FILE and answers 200.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class VacuumReportServer
{
	public static void main(String[] args) throws Exception
	{
		Path l_oFile = Path.of(args[1]);
		HttpServer l_oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		l_oServer.createContext("/", exchange -> {
			int l_iStatus = 405;
			if (exchange.getRequestMethod().equals("POST")) {
				byte[] l_bReport = exchange.getRequestBody().readAllBytes();
				synchronized (VacuumReportServer.class) {
					Files.write(l_oFile, l_bReport, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					Files.write(l_oFile, "\n".getBytes(), StandardOpenOption.APPEND);
				}
				l_iStatus = 200;
			}
			exchange.sendResponseHeaders(l_iStatus, -1);
			exchange.close();
		});
		l_oServer.start();
		System.out.println("Receiving vacuum reports on 127.0.0.1:" + args[0] + " into " + l_oFile);
	}
}
