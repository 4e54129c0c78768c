/*
 * Fetches annotation group properties through the stored procedure PRTGetAnnotationGroupProperty
 * and returns them as XML text. execute reads the request values from the XMLParser and binds
 * them, together with the server host name, as procedure inputs. It runs the call with the
 * cabinet's query timeout, reads the return code, and reads the returned cursor's rows only when
 * that code is not negative. Each row's annotation text is streamed in chunks and written, with
 * the other columns, between the XMLGenerator's open and close markers. Any failure becomes a
 * numeric code, which the finally block throws as JTSException after closing the statement.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOGetAnnotationGroupProperty extends NGOServerInterface
{
	public String execute(Connection con,XMLParser xmlParser,XMLGenerator xmlGen) 
				throws JTSException
	{
	    // Stays null until the call has run, and is returned only when no error code was set,
	    // because otherwise the finally block throws first.
	    StringBuffer out = null; 

	    CallableStatement cstmt = null;
	    ResultSet rs = null;
	    Reader xmlStream = null;

	    // Set by the catch blocks: -1003 for SQL errors, -1012 for a non-numeric request value,
	    // -1001 for a null dereference and -1000 for anything else; zero means success.
	    int	osErrFound = 0;
	    String osErrMsg = null;

	    try
	    {
			int dbid = 0;

		    // Eight parameters: database id, host name, three optional indexes, two integer
		    // outputs and a ref cursor.
		    cstmt = con.prepareCall("{call PRTGetAnnotationGroupProperty(?,?,?,?,?,?,?,?)}");

            //Validate User Database Index
            dbid = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// A non-numeric or empty UserDBId makes parseInt throw NumberFormatException, which
			// ends the call with code -1012 before anything runs on the database.
			cstmt.setInt(1,dbid);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
	
			// DocumentIndex
			String temp1 = xmlParser.getValueOf("DocumentIndex");
			// An empty DocumentIndex is bound as SQL NULL rather than zero, and PageNo and
			// AnnotationIndex below follow the same rule; other non-numeric text, such as "12a",
			// fails parseInt with -1012.
			if (temp1.equals("")) {
			cstmt.setNull(3,java.sql.Types.INTEGER);	
			} else {
			cstmt.setInt(3,Integer.parseInt(temp1));
			}	
			
			// PageNo
			temp1 = xmlParser.getValueOf("PageNo");
			if (temp1.equals("")) {
			cstmt.setNull(4,java.sql.Types.INTEGER);	
			} else {
			cstmt.setInt(4,Integer.parseInt(temp1));
			}	

			// AnnotationIndex
			temp1 = xmlParser.getValueOf("AnnotationIndex");
			if (temp1.equals("")) {
			cstmt.setNull(5,java.sql.Types.INTEGER);	
			} else {
			cstmt.setInt(5,Integer.parseInt(temp1));
			}	

		 	// Outputs must be registered before execute; of the two integers, only parameter 6 is
		 	// read back below.
		 	cstmt.registerOutParameter(6,java.sql.Types.INTEGER); //OrRetCode
		 	cstmt.registerOutParameter(7,java.sql.Types.INTEGER); //OrReturn
		 	cstmt.registerOutParameter(8,oracle.jdbc.OracleTypes.CURSOR); //OrOutCur

	        // The timeout is looked up by the request's CabinetName in the server settings, so
	        // each cabinet can have its own limit.
	        cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			cstmt.execute();

	        // A 512-character buffer that is reused for every row while copying the annotation
	        // stream.
	        char tempChar[] = new char[512];
	        int c;
			// A negative return code means the procedure reported an error; zero or a positive
			// code lets the cursor be read.
			int dbErrFound=cstmt.getInt(6);

			StringBuffer buf = null;
	        out = new StringBuffer(500);
	        out.append(xmlGen.createOutputFile("NGOGetAnnotationGroupProperty"));
	        // Status is written before the branch, so it appears in both the error output and the
	        // success output.
	        out.append(xmlGen.writeValueOf("Status", String.valueOf(dbErrFound)));

	        if (dbErrFound < 0)
				out.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con,dbid)));
	        else
	        {
	            // The cursor comes from output parameter 8 and is cast because getObject returns
	            // Object; the Oracle CURSOR type yields a ResultSet.
	            rs = (ResultSet)cstmt.getObject(8);
	            // get the result
	            if(rs != null)
	            {
					while (rs.next())
					{
/*0*/					xmlStream = rs.getCharacterStream(1);
						buf = new StringBuffer();
						// Copies the whole character stream of column 1 in chunks of up to 512
						// characters, and a null stream leaves buf empty; for a 1,200-character
						// annotation the reads return 512, 512 and 176, then -1.
						while(xmlStream != null && (c = xmlStream.read(tempChar)) != -1)
						{
							buf.append(tempChar, 0, c);
						}
						
						// wasNull reflects column 1, the last column read, so a database NULL is
						// written as null rather than as an empty string; the lines after this
						// read columns 3 to 6 and 10 to 17 the same way, trimming each non-null
						// value.
						out.append(xmlGen.writeValueOf("AnnotationBuffer",(rs.wasNull() ? null : buf.toString().trim())));
/*1*/					String tmpPageNo = rs.getString(3);						out.append(xmlGen.writeValueOf("PageNo",(rs.wasNull() ? null : tmpPageNo.trim())));
/*2*/					String tmpAnnotGroupIndex = rs.getString(4);			out.append(xmlGen.writeValueOf("AnnotGroupIndex",(rs.wasNull() ? null : tmpAnnotGroupIndex.trim())));
/*3*/					String tmpAnnotGroupName = rs.getString(5);				out.append(xmlGen.writeValueOf("AnnotGroupName",(rs.wasNull() ? null : tmpAnnotGroupName.trim())));
/*4*/					String tmpAccessType = rs.getString(6);					out.append(xmlGen.writeValueOf("AccessType",(rs.wasNull() ? null : tmpAccessType.trim())));
/*8*/					String tmpAnnotationType = rs.getString(10);			out.append(xmlGen.writeValueOf("AnnotationType",(rs.wasNull() ? null : tmpAnnotationType.trim())));
/*9*/					String tmpCreationDateTime = rs.getString(11);			out.append(xmlGen.writeValueOf("CreationDateTime",(rs.wasNull() ? null : tmpCreationDateTime.trim())));
/*10*/					String tmpLoginUserRights = rs.getString(12);			out.append(xmlGen.writeValueOf("LoginUserRights",(rs.wasNull() ? null : tmpLoginUserRights.trim())));
/*11*/					String tmpRevisedDateTime = rs.getString(13);			out.append(xmlGen.writeValueOf("RevisedDateTime",(rs.wasNull() ? null : tmpRevisedDateTime.trim())));
/*12*/					String tmpFinalizedFlag = rs.getString(14);				out.append(xmlGen.writeValueOf("FinalizedFlag",(rs.wasNull() ? null : tmpFinalizedFlag.trim())));
/*13*/					String tmpFinalizedDateTime = rs.getString(15);			out.append(xmlGen.writeValueOf("FinalizedDateTime",(rs.wasNull() ? null : tmpFinalizedDateTime.trim())));
/*14*/					String tmpFinalizedBy = rs.getString(16);				out.append(xmlGen.writeValueOf("FinalizedBy",(rs.wasNull() ? null : tmpFinalizedBy.trim())));
/*15*/					String tmpFinalizedByUser = rs.getString(17);			out.append(xmlGen.writeValueOf("FinalizedByUser",(rs.wasNull() ? null : tmpFinalizedByUser.trim())));
					}
					// The cursor is released here on success; the finally block closes only the
					// statement.
					rs.close();
					rs = null;
	            }
	        }  // End of if DB err found
	        out.append(xmlGen.closeOutputFile("NGOGetAnnotationGroupProperty"));
			xmlStream = null;
	    }
	    catch(SQLException ex)
	    {
	    	// Each handler logs the throwable through errorlog before it records the code.
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1003;
	    	// A vendor error code of zero means the driver supplied none, so the message is built
	    	// from the SQLState through JTSSQLError and the state itself is appended.
	    	if ( ex.getErrorCode()==0 )
				osErrMsg = (new JTSSQLError(ex.getSQLState())).getMessage() + "(SQL State : " + ex.getSQLState() + ")" ;
	    	else
				osErrMsg = ex.getMessage();
	    }
		catch(NumberFormatException e)
		{
	    	DatabaseTransactionServer.errorlog.debug("", e);
			osErrFound = -1012;
		}
	    catch(NullPointerException ex)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1001;
	    }
	    catch(Exception ex)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1000;
	    	osErrMsg = ex.toString();
	    }
	    catch(Error err)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", err);
	    	osErrFound = -1000;
	    	osErrMsg = err.toString();
	    }
	    finally
	    {
	        try
	        {
	            if (cstmt != null) cstmt.close();
	        }
	        catch(Exception e){}

	        // Throwing from finally takes the place of the return below, so the caller gets either
	        // the full XML or a JTSException; osErrMsg stays null for codes -1012 and -1001.
	        if(osErrFound != 0)
	            throw new JTSException(osErrFound, osErrMsg);
	    }
	    return out.toString();
	}
}
