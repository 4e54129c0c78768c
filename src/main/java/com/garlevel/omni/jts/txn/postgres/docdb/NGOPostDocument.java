/*
 * Posts one or more documents by calling the PRTPostDocument database function with user, time,
 * document, parent-folder, name-length and rights values taken from the input XML. It then builds
 * an XML reply from the function's delimited result. The transaction is committed only when the
 * first result token is zero or positive. A negative status is written with its message, plus lock
 * owner, lock message and document name for four codes, and rolled back. Thrown failures are
 * rolled back in the finally block and rethrown as JTSException with a code chosen by the kind of
 * exception.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOPostDocument extends NGOServerInterface
{

	public String execute(Connection con, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen) throws JTSException
	{
		PreparedStatement pstmt = null;
		int jtsErrCode = 0;
		String errDesc = null;
		StringBuffer outputXml = null;
		String tmpBuff = null;
		int userDBId = 0;
		int userIndex = 0;

		try
		{
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select PRTPostDocument(?,?,?,?,?,?,?,?)");

			userDBId = Integer.parseInt(objInputXMLParser.getValueOf("UserDBId"));
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			tmpBuff = objInputXMLParser.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime, ParentFolderIndex, NameLength or RightsFlag is sent as SQL
			// NULL; the two numeric ones are trimmed first, so " 12 " parses as 12.
			if (tmpBuff.equals(""))
				pstmt.setNull(3, Types.CHAR);
			else
			pstmt.setString(3, tmpBuff);
			userIndex = Integer.parseInt(objInputXMLParser.getValueOf("UserIndex"));
			pstmt.setInt(4, userIndex);
			int noOfFields = objInputXMLParser.getNoOfFields("DocumentIndex");

			// document indexes are passed as one '#'-terminated list
			if (noOfFields > 0)
			{
				// The reply buffer is used here as scratch for the index list, for example indexes
				// 5 and 9 become "5#9#"; it is replaced with a fresh buffer before the reply is
				// written.
				outputXml = new StringBuffer(255);
				for (; noOfFields > 0; noOfFields--)
				{
					outputXml.append(objInputXMLParser.getNextValueOf("DocumentIndex"));
					outputXml.append("#");
				}
				pstmt.setString(5, outputXml.toString());
			}
			tmpBuff = objInputXMLParser.getValueOf("ParentFolderIndex");
			if (tmpBuff.equals(""))
				pstmt.setNull(6, Types.INTEGER);
		else
			pstmt.setInt(6, Integer.parseInt(tmpBuff.trim()));
			tmpBuff = objInputXMLParser.getValueOf("NameLength");
			if (tmpBuff.equals(""))
				pstmt.setNull(7, Types.INTEGER);
		else
			pstmt.setInt(7, Integer.parseInt(tmpBuff.trim()));
			tmpBuff = objInputXMLParser.getValueOf("RightsFlag");
			if (tmpBuff.equals(""))
				pstmt.setNull(8, Types.CHAR);
		else
			pstmt.setString(8, tmpBuff);
			pstmt.execute();
			
			java.lang.String funcName = new java.lang.String("NGOPostDocument");
			outputXml = new StringBuffer(500);
			outputXml.append(objOutputXMLGen.createOutputFile(funcName));
			ResultSet rs = pstmt.getResultSet();
			int dbErrCode = -1;
			if (rs != null && rs.next())
			{
				tmpBuff = rs.getString(1);
			}
			// An empty result string leaves dbErrCode at -1, so only the reply header and footer
			// are written and the transaction is rolled back.
			if (!tmpBuff.equals(""))
			{
				StringTokenizer st = new StringTokenizer(tmpBuff, JTSConstant.Char255);
				// The status token is parsed without trimming, so padding around it causes
				// NumberFormatException and code -1012.
				dbErrCode = Integer.parseInt(st.nextToken());
				if (dbErrCode >= 0)
				{
					outputXml.append(objOutputXMLGen.writeValueOf("Status", "0"));
					con.commit();
				}
				else
				{
					outputXml.append(objOutputXMLGen.writeValueOf("Status", String.valueOf(dbErrCode)));
					outputXml.append(objOutputXMLGen.writeValueOf("Error", JTSDBError.getMessage(dbErrCode)));
					// For these four codes the result must carry three more tokens; if one is
					// missing, nextToken throws and the request fails with -1000.
					if (dbErrCode == -50021 || dbErrCode == -50026 || dbErrCode == -50147 || dbErrCode == -50190)
					{
						// lock details of the document that blocked the operation
						outputXml.append(objOutputXMLGen.writeValueOf("LockByUser", (st.nextToken())));
						outputXml.append(objOutputXMLGen.writeValueOf("LockMessage", (st.nextToken())));
						outputXml.append(objOutputXMLGen.writeValueOf("DocumentName", (st.nextToken())));			
					}
					con.rollback();
				}
			}
			else
				con.rollback();
			outputXml.append(objOutputXMLGen.closeOutputFile("NGOPostDocument"));
		}
		catch (SQLException SQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("", SQLEx);
			jtsErrCode = -1003;
			errDesc = SQLEx.getMessage();
		}
		catch (NumberFormatException NumEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NumEx);
			jtsErrCode = -1012;
		}
		catch (NullPointerException NullEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NullEx);
			jtsErrCode = -1001;
		}
		catch (Exception Ex)
		{
			DatabaseTransactionServer.errorlog.debug("", Ex);
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		catch (Error Ex)
		{
			DatabaseTransactionServer.errorlog.debug("", Ex);
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		finally
		{
			try
			{
				// Rollback here happens only after a caught failure, because the status paths
				// above have already committed or rolled back. A failure while closing is thrown
				// as -1001 and takes the place of any earlier code.
				if (jtsErrCode != 0)
					con.rollback();
				if (pstmt != null)
					pstmt.close();
			}
			catch (Exception e)
			{
				throw new JTSException(-1001, e.getMessage());
			}
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, errDesc);
		}
		return outputXml.toString();
	}
}
