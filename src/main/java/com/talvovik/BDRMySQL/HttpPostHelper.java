/*
 * Sends one vacuum result as a form-encoded POST to the URL set on the VacuumReport element of
 * conf/SGConfiguration.conf. The configuration file is parsed again on every call. The eight
 * fields are encoded in a fixed order and joined with &, and a new HttpClient sends them with
 * five-second connect and request timeouts. Only the status code is read and the response body is
 * discarded.
 */
package com.talvovik.BDRMySQL;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Posts a vacuum report to the receiver named by the URL attribute of the VacuumReport element
 * of conf/SGConfiguration.conf.
 */
public class HttpPostHelper
{
	/**
	 * Returns true only when the receiver answered 2xx; no URL, another answer or any error gives
	 * false, and the caller then writes the report locally.
	 */
	public static boolean PostVacuumReport(int sCFID, int repoID, int sizeBefore, int sizeAfter, int sessionID, long vacStart, long vacEnd, int a_iDataSrcMcId)
	{
		// Parse, I/O, URI and interruption failures all land in the catch, so the caller only ever
		// sees true or false.
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("conf/SGConfiguration.conf"));
			Element l_oReportElmnt = (Element) doc.getElementsByTagName("VacuumReport").item(0);
			// A missing VacuumReport element and an element without a URL attribute both end up as
			// an empty string, because getAttribute returns "" for an absent attribute.
			String l_strURL = (l_oReportElmnt == null) ? "" : l_oReportElmnt.getAttribute("URL");
			if (l_strURL.isEmpty()) {
				return false;
			}
			String[][] l_aFields = { { "CHUNK_FILE_ID", "" + sCFID }, { "REPOSITORY_ID", "" + repoID },
					{ "SIZE_BEFORE", "" + sizeBefore }, { "SIZE_AFTER", "" + sizeAfter }, { "SESSION_ID", "" + sessionID },
					{ "VACUUM_START_TIME", "" + vacStart }, { "VACUUM_END_TIME", "" + vacEnd }, { "DATA_SRC_MC_ID", "" + a_iDataSrcMcId } };
			StringBuilder l_oForm = new StringBuilder();
			for (String[] l_aField : l_aFields) {
				if (l_oForm.length() > 0) {
					l_oForm.append("&");
				}
				// Keys are fixed ASCII names and go in as they are, and only the values are
				// encoded: a sizeBefore of 4096 becomes SIZE_BEFORE=4096.
				l_oForm.append(l_aField[0]).append("=").append(URLEncoder.encode(l_aField[1], StandardCharsets.UTF_8));
			}
			HttpClient l_oClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
			HttpRequest l_oRequest = HttpRequest.newBuilder(URI.create(l_strURL)).timeout(Duration.ofSeconds(5))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(l_oForm.toString())).build();
			int l_iStatus = l_oClient.send(l_oRequest, HttpResponse.BodyHandlers.discarding()).statusCode();
			// A 3xx answer also gives false, because the client keeps the default NEVER redirect
			// policy and so returns the redirect status itself.
			return l_iStatus >= 200 && l_iStatus < 300;
		} catch (Exception e) {
			System.out.println("Posting the vacuum report failed:" + e.getMessage());
			return false;
		}
	}
}
