/*
 * Sends a user, host name, source folder, destination folder, object type and optional list of
 * object indexes to the PRTMoveReferenceList database function, and turns its reply into
 * NGOMoveReferences XML output. The reply is one text value split by JTSConstant.Char255 into a
 * status, an object count and a SQL query. That query is run, and its rows are written as folder
 * entries or as document entries, depending on the ObjectType input. The work, including a DELETE
 * on successlist2, runs in one transaction that commits when the status is zero or above. Any
 * caught exception or error becomes a JTSException with a fixed code.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Keeps no fields, so everything a call needs lives in the locals of execute.
 */
public class NGOMoveReferences extends NGOServerInterface
{  
	//method execute 
    public String execute(Connection con, XMLParser jtsPIn,XMLGenerator jtsPOut) throws JTSException 
    {
    	int errCode = 0;
		// Stays -1 unless the function's reply holds a status, so a missing or empty reply leads
		// to the rollback branch.
		int result = -1;
		String errStr = null;
		StringBuffer sout = null;
		PreparedStatement pstmt = null;
        ResultSet rs  = null;
		try
		{
			// Auto-commit is turned off so the function's changes and the later DELETE succeed or
			// fail together at the commit or rollback below. It is not turned back on here.
			con.setAutoCommit(false);
            pstmt=con.prepareStatement("Select PRTMoveReferenceList(?,?,?,?,?,?)");
			
			// A value that is not a whole number makes parseInt throw NumberFormatException, which
			// ends as error code -1012.
			pstmt.setInt(1,Integer.parseInt(jtsPIn.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			pstmt.setInt(3, Integer.parseInt(jtsPIn.getValueOf("SourceFolder")));
			pstmt.setInt(4, Integer.parseInt(jtsPIn.getValueOf("DestinationFolder")));
			
			// Only the first character is bound. It also chooses the output layout below: 'F' or
			// 'f' gives folder rows, and any other character gives document rows. A NUL character
			// binds SQL NULL instead.
			char ObjectType = jtsPIn.getValueOf("ObjectType").charAt(0);
			if(ObjectType != '\0')
			{
				pstmt.setString(5, String.valueOf(ObjectType));
			}
			else
			{
				pstmt.setNull(5, Types.CHAR);
			}
			
			// Builds a parenthesised list of int8 casts passed as one string parameter. For
			// example, inputs "7" and " 12 " give "(7::int8,12::int8)". A non-numeric index throws
			// NumberFormatException, which becomes -1012. With no ObjectIndex fields, parameter 6
			// is NULL.
			int objIndexCount = (jtsPIn.getNoOfFields("ObjectIndex"));
			if (objIndexCount > 0)
			{
				StringBuffer strBObjectIndex = new StringBuffer(255);
				strBObjectIndex.append("(");
				strBObjectIndex.append(Long.parseLong(jtsPIn.getFirstValueOf("ObjectIndex").trim()));
				strBObjectIndex.append("::int8");
				for ( int index = 1; index < objIndexCount; index++)
				{
					strBObjectIndex.append(",");
					strBObjectIndex.append(Long.parseLong(jtsPIn.getNextValueOf("ObjectIndex").trim()));
					strBObjectIndex.append("::int8");
				}
				strBObjectIndex.append(")");

				String sB =  strBObjectIndex.toString();
				pstmt.setString(6, sB);
			}
			else
			{
				pstmt.setNull(6, Types.CHAR);
			}
            
			pstmt.execute();
			result = -1;
			sout = new StringBuffer(500);
			sout.append(jtsPOut.createOutputFile("NGOMoveReferences"));
			rs = pstmt.getResultSet();
			
			// With no row or an empty string, only the output wrapper is written and result stays
			// -1, so the transaction is rolled back.
			if(rs != null && rs.next()) 
			{
				String outStr = rs.getString(1);
				if(!outStr.equals("")) 
				{
					StringTokenizer st = new StringTokenizer(outStr,JTSConstant.Char255);
					
					// The first token is the status. The second token, when present, is the object
					// count, and the third is a query to run.
					result = (Integer.parseInt(st.nextToken().trim()));
					sout.append(jtsPOut.writeValueOf("Status", String.valueOf(result)));
					if (result < 0) 
					{
						// A negative status is written together with the text JTSDBError gives for
						// that code. No further tokens are read.
						sout.append(jtsPOut.writeValueOf("Error", JTSDBError.getMessage(result)));   
					} 
					else 
					{
						if(st.hasMoreTokens()) 
						{
							// The count is parsed and printed again, so surrounding spaces are
							// dropped and a non-numeric count fails with -1012.
							sout.append(jtsPOut.writeValueOf("NoOfObjects", String.valueOf(Integer.parseInt(st.nextToken().trim()))));
							Statement stmt = con.createStatement();
							if (ObjectType == 'F' || ObjectType == 'f')
							{
								
								// Runs the query text taken from the function's reply exactly as
								// it was returned, on a plain Statement in the same transaction.
								ResultSet rs1 = stmt.executeQuery(st.nextToken().trim());
								sout.append("<FolderReferences>\n");
								while(rs1.next()) 
								{
									sout.append("<Reference>\n");
									sout.append(jtsPOut.writeValueOf("FolderIndex",rs1.getString(1)));         
									String col2=rs1.getString(2);
									// Calling wasNull right after getString writes a SQL NULL as a
									// null value, rather than calling trim on a null string.
									sout.append(jtsPOut.writeValueOf("FolderName",(rs1.wasNull()?null:col2.trim())));           
									String col3=rs1.getString(3);
									sout.append(jtsPOut.writeValueOf("FileDatetime",(rs1.wasNull()?null:col3.trim())));             
									String col4=rs1.getString(4);
									sout.append(jtsPOut.writeValueOf("Rights",(rs1.wasNull()?null:col4.trim())));            
									sout.append("</Reference>\n");
								}							
								sout.append("</FolderReferences>\n");
								rs1.close();
								// The successlist2 rows are deleted only after the result set has
								// been read. The deletion becomes permanent only through the
								// commit below.
								stmt.execute(" DELETE from successlist2");
								stmt.close();
							}
							else 
							{
								// Document rows are read by fixed column position from 1 to 42.
								// Columns 3, 23, 24 and 37 are not written out.
								ResultSet rs1=stmt.executeQuery(st.nextToken().trim());
								sout.append("<Documents>\n");
								while(rs1.next())
								{
									sout.append("<Document>\n");
									sout.append(jtsPOut.writeValueOf("DocumentIndex",rs1.getString(1)));
									sout.append(jtsPOut.writeValueOf("DocumentVersionNo",rs1.getString(2)));
									String col4=rs1.getString(4);
									sout.append(jtsPOut.writeValueOf("DocumentName",(rs1.wasNull()?null:col4.trim())));
									sout.append(jtsPOut.writeValueOf("OwnerIndex",rs1.getString(5)));									
									String col6=rs1.getString(6);
									sout.append(jtsPOut.writeValueOf("CreationDateTime",(rs1.wasNull()?null:col6.trim())));
									String col7=rs1.getString(7);
									sout.append(jtsPOut.writeValueOf("RevisedDateTime",(rs1.wasNull()?null:col7.trim())));
									String col8=rs1.getString(8);
									sout.append(jtsPOut.writeValueOf("AccessDateTime",(rs1.wasNull()?null:col8.trim())));
									sout.append(jtsPOut.writeValueOf("DataDefIndex",rs1.getString(9)));
									String col10=rs1.getString(10);
									sout.append(jtsPOut.writeValueOf("VersionFlag",(rs1.wasNull()?null:col10.trim())));
									String col11=rs1.getString(11);
									sout.append(jtsPOut.writeValueOf("DocumentType",(rs1.wasNull()?null:col11.trim())));
									sout.append(jtsPOut.writeValueOf("CreatedByApp",rs1.getString(12)));
									// Joins two integer columns with '#' markers, so 5 and 12 give
									// "5#12#". getInt returns 0 for SQL NULL, which gives "0#".
									sout.append(jtsPOut.writeValueOf("ISIndex",rs1.getInt(13)+"#"+rs1.getInt(14)+"#"));
									sout.append(jtsPOut.writeValueOf("NoOfPages",rs1.getString(15)));
									sout.append(jtsPOut.writeValueOf("DocumentSize",rs1.getString(16)));
									sout.append(jtsPOut.writeValueOf("FTSDocumentIndex",rs1.getString(17)));
									String col18=rs1.getString(18);
									sout.append(jtsPOut.writeValueOf("ODMADocumentIndex",(rs1.wasNull()?null:col18.trim())));
									String col19=rs1.getString(19);
									sout.append(jtsPOut.writeValueOf("EnableLog",(rs1.wasNull()?null:col19.trim())));
									String col20=rs1.getString(20);
									sout.append(jtsPOut.writeValueOf("DocumentLock",(rs1.wasNull()?null:col20.trim())));
									String col21=rs1.getString(21);
									sout.append(jtsPOut.writeValueOf("Comment",(rs1.wasNull()?null:col21.trim())));
									String col22=rs1.getString(22);
									sout.append(jtsPOut.writeValueOf("Author",(rs1.wasNull()?null:col22.trim())));
									String col25=rs1.getString(25);
									sout.append(jtsPOut.writeValueOf("FTSFlag",(rs1.wasNull()?null:col25.trim())));
									String col26=rs1.getString(26);
									sout.append(jtsPOut.writeValueOf("DocStatus",(rs1.wasNull()?null:col26.trim())));
									String col27=rs1.getString(27);
									sout.append(jtsPOut.writeValueOf("ExpiryDateTime",(rs1.wasNull()?null:col27.trim())));
									String col28=rs1.getString(28);
									sout.append(jtsPOut.writeValueOf("FinalizedFlag",(rs1.wasNull()?null:col28.trim())));
									String col29=rs1.getString(29);
									sout.append(jtsPOut.writeValueOf("FinalizedDateTime",(rs1.wasNull()?null:col29.trim())));
									String col30=rs1.getString(30);
									sout.append(jtsPOut.writeValueOf("CheckoutStatus",(rs1.wasNull()?null:col30.trim())));
									String col31=rs1.getString(31);
									sout.append(jtsPOut.writeValueOf("UsefulInfo",(rs1.wasNull()?null:col31.trim())));
									String col32=rs1.getString(32);
									sout.append(jtsPOut.writeValueOf("Location",(rs1.wasNull()?null:col32.trim())));
									sout.append(jtsPOut.writeValueOf("DocOrderNo",rs1.getString(33)));
									String col34=rs1.getString(34);
									sout.append(jtsPOut.writeValueOf("ReferenceFlag",(rs1.wasNull()?null:col34.trim())));
									String col35=rs1.getString(35);
									sout.append(jtsPOut.writeValueOf("LoginUserRights",(rs1.wasNull()?null:col35.trim())));
									String col36=rs1.getString(36);
									sout.append(jtsPOut.writeValueOf("Owner",(rs1.wasNull()?null:col36.trim())));
									String col38=rs1.getString(38);
									sout.append(jtsPOut.writeValueOf("LockByUser",(rs1.wasNull()?null:col38.trim())));
									String col39=rs1.getString(39);
									sout.append(jtsPOut.writeValueOf("FinalizedBy",(rs1.wasNull()?null:col39.trim())));
									String col40=rs1.getString(40);
									sout.append(jtsPOut.writeValueOf("CheckoutBy",(rs1.wasNull()?null:col40.trim())));
									String col41=rs1.getString(41);
									sout.append(jtsPOut.writeValueOf("CreatedByUser",(rs1.wasNull()?null:col41.trim())));
									String col42=rs1.getString(42);
									sout.append(jtsPOut.writeValueOf("DataDefName",(rs1.wasNull()?null:col42.trim())));
									sout.append("</Document>\n"); 
								} 
                           	    sout.append("</Documents>\n");
								rs1.close();
								stmt.execute(" DELETE from successlist2");
								stmt.close();
							}
						}
					}
				}
			}
			sout.append(jtsPOut.closeOutputFile("NGOMoveReferences"));
			// A status of zero or above commits. A negative status, or the -1 left when there was
			// no reply, rolls back.
			if(result >= 0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
        }
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// Error codes depend on the exception type: SQLException gives -1003,
			// NumberFormatException -1012, NullPointerException -1001, and anything else -1000.
			// Only some cases keep a message.
			errCode = -1003;
			errStr = e.getMessage();
		} 
		catch(java.lang.NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		} 
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errStr = e.toString();
		}
		catch (Error e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errStr = e.toString();
		}
		finally 
		{
			try 
			{
				// The rollback runs on every path. After a successful commit it has nothing left
				// to undo. On error paths it discards the function's work.
				con.rollback();
				if (pstmt!=null) 
				{
					pstmt.close();
                }
            }
			catch (Exception e) 
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errCode = -1000;
				errStr = e.toString();
			}
            // The exception is thrown from finally, so the return below is reached only when no
            // error code was set.
            if (errCode != 0) 
			{
				throw new JTSException(errCode,errStr);
            }
		}
		return sout.toString();
	}
}
