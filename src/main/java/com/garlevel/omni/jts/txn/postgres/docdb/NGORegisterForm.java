/*
 * Registers a form through the database function PRTRegisterForm and, when that succeeds, stores
 * the request's form content as a PostgreSQL large object linked to the new form row. execute
 * binds the request fields and runs the call. It then splits the returned string into a status
 * and, on success, the name of a temporary table whose rows are written to the reply as Form
 * elements. That table is then dropped, the FormBuffer text is written into a new large object,
 * and PDBForm is updated with the object's oid. All of this shares one transaction that commits
 * only for a non-negative status.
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

public class NGORegisterForm extends NGOServerInterface 
{
	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException 
	{
		PreparedStatement pstmt = null;
		ResultSet   rsForm=null;
		StringTokenizer st=null;
		String Error = null;
		String outputXML =null;
		int code=0;
		String msg=null;
		StringBuffer strBuff = null;
		Statement st1 = null;
		String buffer = null;
		int index=0;
		String tempTable;
		String binClassName = null;

		try 
		{

			pstmt = con.prepareStatement(" select PRTRegisterForm(?,?,?,?,?,?,?,?,?)");
			con.setAutoCommit(false);
			LargeObject bf = null;
			// The cabinet's configured class name is resolved now but only instantiated later, by
			// reflection, to reach the driver connection beneath con for the large-object API.
			binClassName = ServerProperty.getReference().getBinClassName(parser.getValueOf("CabinetName"));

			pstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);

			String strCreationDateTime = parser.getValueOf("CreationDateTime");
			if( !strCreationDateTime.equals("") )
				pstmt.setString(3, strCreationDateTime);
			else
				pstmt.setNull(3, Types.CHAR);
			String strDataIndex = parser.getValueOf("DataDefIndex");
			// An empty DataDefIndex is sent as 0, not NULL, unlike the other optional fields.
			pstmt.setInt(4,Integer.parseInt(strDataIndex.equals("")?"0":strDataIndex));
			String strFormName = parser.getValueOf("FormName");
			if ( ! strFormName.equals("") )
				pstmt.setString(5, strFormName);
			else
				pstmt.setNull(5, Types.CHAR);
			String strFormType = parser.getValueOf("FormType");
			if ( ! strFormType.equals("") )
				pstmt.setString(6, strFormType);
			else
				pstmt.setNull(6, Types.CHAR);
			String strComment = parser.getValueOf("Comment");
			if ( ! strComment.equals("") )
				pstmt.setString(7, strComment);
			else
				pstmt.setNull(7, Types.CHAR);
			String strDuplicateName = parser.getValueOf("DuplicateName");
			if ( ! strDuplicateName.equals("") )
				pstmt.setString(8, strDuplicateName);
			else
				pstmt.setNull(8, Types.CHAR);
			String strNameLength = parser.getValueOf("NameLength");
			// NameLength, when given, must be an integer; otherwise the call reports -1012.
			if ( ! strNameLength.equals("") )
				pstmt.setInt(9, Integer.parseInt(strNameLength));
			else
				pstmt.setNull(9, Types.INTEGER);
			pstmt.execute();
			strBuff = new StringBuffer(500);
			outputXML = gen.createOutputFile("NGORegisterForm");
			strBuff.append(outputXML);
			int errorCode=-1;

			String strtring="";
			rsForm = pstmt.getResultSet();

			if (rsForm != null && rsForm.next())
			{
				strtring = rsForm.getString(1);
				if (!strtring.equals(""))
				{
					st = new StringTokenizer(strtring, JTSConstant.Char255);
					errorCode = Integer.parseInt(st.nextToken().trim());
					strBuff.append(gen.writeValueOf("Status",String.valueOf(errorCode)));

					if (errorCode < 0)
					{
						Error = JTSDBError.getMessage(errorCode);
						strBuff.append(gen.writeValueOf("Error",Error));
					}
					else
					{
						st1 = con.createStatement();
						// On success the second token names a table filled by the function; if the
						// string has no second token, nextToken throws and the call fails with
						// -1000.
						tempTable = st.nextToken();
						if (!tempTable.equals(""))
						{
							rsForm = st1.executeQuery(" SELECT * FROM  "+tempTable);
							if (rsForm != null)
							{
								while (rsForm.next()==true)
								{
									strBuff.append("<Form>\n");

									// index keeps the FormIndex of the last row read, and that
									// value selects the row updated with the large-object oid; if
									// the table has no rows it stays 0.
									index = Integer.parseInt(rsForm.getString(1).trim());
									strBuff.append(gen.writeValueOf("FormIndex", String.valueOf(index)));
									strBuff.append(gen.writeValueOf("FormName",rsForm.getString(2)));
									strBuff.append(gen.writeValueOf("FormType",rsForm.getString(3)));
									strBuff.append(gen.writeValueOf("Owner",rsForm.getString(4)));
									strBuff.append(gen.writeValueOf("CreationDateTime",rsForm.getString(5)));
									strBuff.append(gen.writeValueOf("RevisedDateTime",rsForm.getString(6)));
									strBuff.append(gen.writeValueOf("AccessedDateTime",rsForm.getString(7)));
									strBuff.append(gen.writeValueOf("DataDefIndex",rsForm.getString(8)));

									strComment = rsForm.getString(9);
									// wasNull is checked right after each getString so that SQL
									// NULLs in these four columns reach writeValueOf as null.
									strBuff.append(gen.writeValueOf("Comment",rsForm.wasNull()?null:strComment));
									String strDataDefName = rsForm.getString(10);
									strBuff.append(gen.writeValueOf("DataDefName",rsForm.wasNull()?null:strDataDefName));

									strBuff.append(gen.writeValueOf("Locked",rsForm.getString(11)));
									strBuff.append(gen.writeValueOf("LockedBy",rsForm.getString(12)));

									String strLockMessage = rsForm.getString(13);
									strBuff.append(gen.writeValueOf("LockMessage",rsForm.wasNull()?null:strLockMessage));

									String strLockByUser = rsForm.getString(14);
									strBuff.append(gen.writeValueOf("LockByUser",rsForm.wasNull()?null:strLockByUser));

									strBuff.append("</Form>\n");
								}
								rsForm.close();
								st1.execute(" DROP TABLE  "+tempTable);
								LargeObjectManager lm = ((LargeObjectInterface) Class.forName(binClassName).newInstance()).getUnderlyingConnection(con).getLargeObjectAPI();
								String formBufferCol = "Binary";
								int oid1 = 0;
								// The form content is taken from FormBuffer with the second
								// argument "Binary", encoded with
								// DatabaseTransactionServer.charSet, and written whole into a
								// newly created large object.
								buffer = parser.getValueOf("FormBuffer", formBufferCol);
								// PostgreSQL large-object calls only work inside a transaction,
								// which is why auto-commit was switched off before this point.
								oid1 = lm.create(LargeObjectManager.READWRITE);
								bf = lm.open(oid1, LargeObjectManager.WRITE );
								byte[] formBytes = buffer.getBytes( DatabaseTransactionServer.charSet );
								bf.write( formBytes, 0, formBytes.length);
								bf.close();
								// The oid is concatenated into the UPDATE as a number, so PDBForm
								// holds only a reference and the content lives in the large
								// object.
								st1.executeUpdate("UPDATE PDBForm SET FormBuffer = " + oid1 + " WHERE FormIndex = " + index);
								st1.close();
							}
						}
					}
				}
			}

			strBuff.append(gen.closeOutputFile("NGORegisterForm"));

			// The statement is closed and set to null here so the finally block does not close it
			// a second time.
			pstmt.close();
			pstmt = null;
			rsForm = null;
			// errorCode stays -1 when no result row or an empty string came back, so that case
			// rolls back like a failure.
			if (errorCode >= 0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			code = -1003;
			msg = e.getMessage();
		} 
		catch (NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			code = -1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			DatabaseTransactionServer.errorlog.debug("", e);
			code = -1001;
		} 
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			code = -1000;
			msg = e.toString();
		} 
		catch (Error e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			code = -1000;
			msg = e.toString();
		} 
		/**This is the finishing of try-catch block. The finally
		 * block refers the objects which are used in the try and catch block and release the resources .
		 */
		finally {
			try {				
				// Rolling back on every path discards the form row, the dropped-table work and the
				// large object whenever an exception prevented the commit.
				con.rollback();

				if (st1 != null)
					st1.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure during cleanup replaces code with -1000, turning an otherwise
				// successful call into a thrown JTSException.
				code = -1000;
				msg = e.toString();
			}
		}
		if (code != 0)
		{
			throw new JTSException(code, msg);
		}
		else

			return strBuff.toString();

	}
}
