/*
 * Registers a page thumbnail through PRTSetThumbnail and, on success, stores the image as a
 * PostgreSQL large object. ProcessType A creates a new large object and writes ImageData into it.
 * ProcessType M overwrites the object already referenced by PDBThumbNail for this document and
 * page. Either way the object id is written back to PDBThumbNail.ThumbNailData. Large-object
 * access needs an open transaction, so auto-commit is off. The method commits only when the
 * procedure's status is non-negative and otherwise rolls back; exceptions are mapped to
 * JTSException codes in finally.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class NGOSetThumbnail extends NGOServerInterface
{
	public String execute(Connection con, XMLParser input, XMLGenerator output)
    throws JTSException
	{
		int mainCode = 0;
		int offset = 0;
		String subCode = null;
		PreparedStatement pstmt = null;
		StringBuffer outputXML = null;
		int documentIndex = 0;
		int pageno = 0;
		try
		{
			con.setAutoCommit(false);
			// The class name configured for this cabinet is instantiated reflectively below. That
			// gives the underlying PostgreSQL connection, whose LargeObjectAPI handles the image.
			String lobClass = ServerProperty.getReference().getBinClassName(input.getValueOf("CabinetName"));
			pstmt = con.prepareStatement("Select PRTSetThumbnail(?,?,?,?,?,?)");
			pstmt.setInt(1, Integer.parseInt(input.getValueOf("UserDBId")));
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			String dateTime = input.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is sent as SQL NULL rather than as an empty string.
			if (dateTime.equals("")) {
				pstmt.setNull(3, Types.CHAR);
			} else {
				pstmt.setString(3, dateTime);
			}
			documentIndex = Integer.parseInt(input.getValueOf("DocumentIndex"));
			pstmt.setInt(4, documentIndex);
			// holds the page number text until the procedure result replaces it
			String strValue = input.getValueOf("PageNo");
			// An empty PageNo is sent as NULL and leaves pageno at 0. That 0 is then the page
			// number used in the PDBThumbNail queries below.
			if (strValue.equals("")) {
				pstmt.setNull(5, Types.CHAR);
			} else {
				pageno = Integer.parseInt(strValue.trim());
				pstmt.setInt(5, pageno);
			}
			String processType = input.getValueOf("ProcessType");
			if (processType.equals("")) {
				pstmt.setNull(6, Types.CHAR);
			} else {
				pstmt.setString(6, processType);
			}
			pstmt.execute();
			outputXML = new StringBuffer(100);
			outputXML.append(output.createOutputFile("NGOSetThumbnail"));
			ResultSet rs = pstmt.getResultSet();
			if ((rs != null) && (rs.next())) {
				strValue = rs.getString(1);
			}
			// An empty result rolls back and closes the response with no Status element.
			if (!strValue.equals(""))
			{
				StringTokenizer strTokens = new StringTokenizer(strValue, JTSConstant.Char255);
				// Any non-negative status is reported to the caller as "0".
				int status = Integer.parseInt(strTokens.nextToken());
				if (status >= 0)
				{
					outputXML.append(output.writeValueOf("Status", "0"));
					// Process types other than A or M only commit the procedure's own work and
					// touch no large object.
					if ((processType.equalsIgnoreCase("A")) || (processType.equalsIgnoreCase("M")))
					{
						int imageData = 0;
						LargeObject lo = null;
						// The image text is turned into bytes with
						// DatabaseTransactionServer.charSet before being written.
						String strImageData = input.getValueOf("ImageData", "Binary");
						LargeObjectManager lobj = ((LargeObjectInterface)Class.forName(lobClass).newInstance()).getUnderlyingConnection(con).getLargeObjectAPI();
						Statement Statement = con.createStatement();
						if (processType.equalsIgnoreCase("M"))
						{
							ResultSet rs1 = Statement.executeQuery("Select ThumbNailData from PDBThumbNail  Where DocumentIndex = " + documentIndex + " And PageNumber = " + pageno);
							// If no PDBThumbNail row matches, imageData stays 0 and the UPDATE
							// below writes 0 into ThumbNailData.
							if ((rs1 != null) && (rs1.next()))
							{
								imageData = rs1.getInt(1);
								lo = lobj.open(imageData, 131072);
								byte[] bytes = strImageData.getBytes(DatabaseTransactionServer.charSet);
								lo.write(bytes);
								// Writing starts at offset 0, so without the truncate a shorter
								// new image would keep the old object's tail. Example: an old
								// image of 10240 bytes and a new one of 6144 bytes leaves exactly
								// 6144 bytes.
								lo.truncate(bytes.length);
								lo.close();
							}
						}
						else
						{
							imageData = lobj.create(393216);
							lo = lobj.open(imageData, 131072);
							lo.write(strImageData.getBytes(DatabaseTransactionServer.charSet));
							lo.close();
						}
						Statement.executeUpdate("Update PDBThumbNail Set ThumbNailData = " + imageData + " Where DocumentIndex = " + documentIndex + " And PageNumber = " + pageno);
						Statement.close();
					}
					con.commit();
				}
				else
				{
					outputXML.append(output.writeValueOf("Status", String.valueOf(status)));
					outputXML.append(output.writeValueOf("Error", JTSDBError.getMessage(status)));
					// For these four statuses the result carries three more fields: lock user,
					// lock message and document name, in that order. If fields are missing,
					// nextToken throws and the call is reported as -1000.
					if ((status == -50021) || (status == -50026) || (status == -50147) || (status == -50190))
					{
						outputXML.append(output.writeValueOf("LockByUser", strTokens.nextToken()));
						outputXML.append(output.writeValueOf("LockMessage", strTokens.nextToken()));
						outputXML.append(output.writeValueOf("DocumentName", strTokens.nextToken()));
					}
					con.rollback();
				}
			}
			else
			{
				con.rollback();
			}
			outputXML.append(output.closeOutputFile("NGOSetThumbnail"));
			pstmt.close();
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			subCode = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		finally
		{
			try
			{
				if (pstmt != null) {
					pstmt.close();
				}
				// Only an exception path rolls back here; normal paths already committed or rolled
				// back above.
				if (mainCode != 0)
				{
					con.rollback();
				}
			}
			catch (Exception e)
			{
				// A failure during cleanup replaces any earlier code with -1001 and is thrown at
				// once.
				mainCode = -1001;
				subCode = e.getMessage();
				throw new JTSException(mainCode, subCode);
			}
			if (mainCode != 0)
			{
				throw new JTSException(mainCode, subCode);
			}
		}
		return outputXML.toString();
	}
}
